/*
 * Shows a top bar titled with the account name from the intent. Only the back button is handled.
 */
package co.branevio.veam31000015;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

/** Profile of one social account (SOCIAL_USER_ID, SOCIAL_USER_NAME): a top bar titled with its name. */
public class ProfileActivity extends VeamActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		RelativeLayout rootLayout = new RelativeLayout(this);
		setContentView(rootLayout);

		// The id becomes part of the tracked page path; tabNo comes from the TAB_INDEX extra sent
		// by VeamActivity.
		pageName = "Profile/" + getIntent().getStringExtra("SOCIAL_USER_ID");

		addBaseBackground(rootLayout);
		addTopBar(rootLayout, getIntent().getStringExtra("SOCIAL_USER_NAME"), true, false);
	}

	@Override
	public void onClick(View v) {
		// super.onClick is not called, so only the back button reacts; it closes the screen with
		// the push-right pair, reversing the push-left pair used to open it.
		if (v.getId() == VIEWID_TOP_BAR_BACK_BUTTON) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}
}
