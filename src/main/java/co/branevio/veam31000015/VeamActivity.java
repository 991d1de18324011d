/*
 * Provides the shared frame of the tab screens. onCreate measures the screen and opens the content
 * database. Subclasses then build their layout with addTab, addMainView and addTopBar in that
 * order, because addTab shrinks viewHeight before the layer and list sizes read it. onClick
 * handles the tab and profile buttons shared by every screen, doTranslateAnimation slides layers
 * and can call a named method afterwards, and onStart reports the page using tabNo and pageName.
 */
package co.branevio.veam31000015;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Base of the app's tab screens: screen metrics, the content database, the top bar (the same as
 * MapActivity's), the tab bar, sliding layers, the profile button and page tracking.
 */
public class VeamActivity extends Activity implements View.OnClickListener {
	/**
	 * All tab buttons share one id and are told apart by their tag, which holds the tab number
	 * starting at 1.
	 */
	public static final int VIEWID_TAB_BUTTON					= 0x30000;
	public static final int VIEWID_TOP_BAR_BACK_BUTTON			= 0x30001;
	public static final int VIEWID_TOP_BAR_SETTINGS_BUTTON		= 0x30002;
	public static final int VIEWID_TOP_BAR						= 0x30007;
	public static final int VIEWID_TOP_BAR_TITLE				= 0x30008;

	// Tab n opens TAB_ACTIVITIES[n - 1].
	private static final Class<?>[] TAB_ACTIVITIES = { MapActivity.class, CalendarActivity.class, RecipesActivity.class };
	private static final String[] TAB_NAMES = { "Map", "Calendar", "Recipes" };

	/**
	 * Opened in onCreate and closed in onDestroy.
	 */
	protected ContentDatabase mDb;
	/**
	 * Set by subclasses in onCreate, before onStart reports it.
	 */
	protected String pageName = "";
	protected int tabNo;

	protected float scaledDensity;
	protected int deviceWidth;
	protected int deviceHeight;
	// Height of the screen above the tab bar.
	protected int viewHeight;
	protected int topBarHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		scaledDensity = dm.scaledDensity;
		deviceWidth = dm.widthPixels;
		deviceHeight = dm.heightPixels;
		viewHeight = deviceHeight;
		// 14% of the width: 1080 px gives 151 px.
		topBarHeight = deviceWidth * 14 / 100;

		// 0 when the screen was not opened from a tab button or the profile button.
		tabNo = getIntent().getIntExtra("TAB_INDEX", 0);
		mDb = new ContentDatabase(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resetProfileButton();
	}

	@Override
	protected void onDestroy() {
		mDb.close();
		super.onDestroy();
	}

	protected void addBaseBackground(RelativeLayout parent) {
		parent.setBackgroundColor(Color.WHITE);
	}

	/** The tab bar along the bottom, with selectedTab shown as selected; true is passed at every call. */
	protected void addTab(RelativeLayout parent, int selectedTab, boolean flag) {
		// For a 1080 by 1920 screen each tab is 360 by 151 px, and viewHeight becomes 1769.
		int tabHeight = deviceWidth * 14 / 100;
		int tabWidth = deviceWidth / TAB_NAMES.length;
		viewHeight = deviceHeight - tabHeight;
		for (int i = 0; i < TAB_NAMES.length; i++) {
			TextView tabView = new TextView(this);
			tabView.setId(VIEWID_TAB_BUTTON);
			tabView.setTag(i + 1);
			tabView.setText(TAB_NAMES[i]);
			tabView.setGravity(Gravity.CENTER);
			tabView.setTextColor(Color.WHITE);
			tabView.setTextSize(deviceWidth * 4.0f / 100.0f / scaledDensity);
			// The tab matching selectedTab gets the highlight colour; its selected flag also makes
			// onClick ignore taps on it.
			tabView.setSelected(i + 1 == selectedTab);
			tabView.setBackgroundColor(tabView.isSelected() ? Color.rgb(0xff, 0x80, 0xbd) : Color.rgb(0x28, 0x28, 0x28));
			tabView.setOnClickListener(this);
			RelativeLayout.LayoutParams tabParam = createParam(tabWidth, tabHeight);
			// The top margin of viewHeight places every tab directly below the content area.
			tabParam.setMargins(tabWidth * i, viewHeight, 0, 0);
			parent.addView(tabView, tabParam);
		}
	}

	/** A layer the size of the screen above the tab bar, added to parent; index is 0 at every call. */
	protected RelativeLayout addMainView(RelativeLayout parent, int index) {
		RelativeLayout view = new RelativeLayout(this);
		parent.addView(view, createParam(deviceWidth, viewHeight));
		return view;
	}

	protected RelativeLayout.LayoutParams createParam(int w, int h) {
		return new RelativeLayout.LayoutParams(w, h);
	}

	protected void addTopBar(RelativeLayout vg, String title, boolean hasBackButton, boolean hasSettings) {
		RelativeLayout topBarView = new RelativeLayout(this);
		topBarView.setId(VIEWID_TOP_BAR);
		// The bar is only a backdrop, because the title and buttons are added to vg, not to it.
		topBarView.setBackgroundColor(Color.argb(224, 0, 0, 0));
		vg.addView(topBarView, createParam(deviceWidth, topBarHeight));

		Typeface tf = Typeface.createFromAsset(getAssets(), "Roboto-Italic.ttf");

		TextView labelTextView = new TextView(this);
		labelTextView.setId(VIEWID_TOP_BAR_TITLE);
		labelTextView.setText(title);
		labelTextView.setTextColor(Color.WHITE);
		labelTextView.setGravity(Gravity.CENTER);
		labelTextView.setTextSize(deviceWidth * 5.0f / 100.0f / scaledDensity);
		labelTextView.setSingleLine();
		labelTextView.setEllipsize(TextUtils.TruncateAt.END);
		labelTextView.setTypeface(tf);
		// The title spans the middle 60% and is cut with an ellipsis, which leaves room for the
		// side buttons.
		RelativeLayout.LayoutParams labelTextViewParam = createParam(deviceWidth * 60 / 100, topBarHeight);
		labelTextViewParam.setMargins(deviceWidth * 20 / 100, 0, 0, 0);
		vg.addView(labelTextView, labelTextViewParam);

		ImageView iv;
		if (hasBackButton) {
			iv = new ImageView(this);
			iv.setImageResource(R.drawable.top_bar_back);
			iv.setId(VIEWID_TOP_BAR_BACK_BUTTON);
			iv.setOnClickListener(this);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			// A square the height of the bar at the left edge.
			vg.addView(iv, createParam(topBarHeight, topBarHeight));
		}

		if (hasSettings) {
			int settingsHeight = topBarHeight * 90 / 100;
			// 90% of the bar's height, at a 60:80 ratio: a 151 px bar gives a 101 by 135 px
			// button.
			int settingsWidth = settingsHeight * 60 / 80;
			iv = new ImageView(this);
			iv.setId(VIEWID_TOP_BAR_SETTINGS_BUTTON);
			// The new button isn't in the window yet, so it is passed directly; findViewById
			// matches a view's own id.
			resetProfileButtonForView(iv, VeamUtil.hasNewNotification(this));
			iv.setOnClickListener(this);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			RelativeLayout.LayoutParams settingsImagePm = createParam(settingsWidth, settingsHeight);
			// Right edge at 98% of the width and centred vertically: for 1080 px, x 957 and y 8.
			settingsImagePm.setMargins(deviceWidth * 98 / 100 - settingsWidth, (topBarHeight - settingsHeight) / 2, 0, 0);
			vg.addView(iv, settingsImagePm);
		}
	}

	/**
	 * Slides the view from (fromX, fromY) to (toX, toY), shown while it moves and kept where it
	 * ends; then calls the public method named endMethod, when there is one and the view is still
	 * in its layout (a layer removed and replaced meanwhile is left to its replacement).
	 */
	public void doTranslateAnimation(final View view, long duration, float fromX, float toX, float fromY, float toY, final String endMethod, Object argument) {
		TranslateAnimation animation = new TranslateAnimation(fromX, toX, fromY, toY);
		animation.setDuration(duration);
		// Fill-after keeps the view drawn at its end position once the animation stops.
		animation.setFillAfter(true);
		if (endMethod != null) {
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					// A view without a parent has been removed meanwhile, so its end method is
					// skipped.
					if (view.getParent() == null) {
						return;
					}
					try {
						// getMethod finds only public methods without parameters on the runtime
						// class, which lets a subclass provide them; a missing or failing method
						// is rethrown as a RuntimeException.
						VeamActivity.this.getClass().getMethod(endMethod).invoke(VeamActivity.this);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
		}
		// Made visible first so that a hidden layer can be seen during the slide.
		view.setVisibility(View.VISIBLE);
		view.startAnimation(animation);
	}

	public void onClick(View v) {
		if (v.getId() == VIEWID_TAB_BUTTON) {
			if (!v.isSelected()) {
				int tab = (Integer) v.getTag();
				// Tags start at 1, hence the minus one.
				Intent intent = new Intent(this, TAB_ACTIVITIES[tab - 1]);
				intent.putExtra("TAB_INDEX", tab);
				// An existing instance of that tab is brought forward instead of a new one being
				// stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		} else if (v.getId() == VIEWID_TOP_BAR_SETTINGS_BUTTON) {
			Intent intent = new Intent(this, ProfileActivity.class);
			// Passes the current tab on, so the profile page is tracked under the same tab.
			intent.putExtra("TAB_INDEX", tabNo);
			intent.putExtra("SOCIAL_USER_ID", VeamUtil.getSocialUserId(this));
			intent.putExtra("SOCIAL_USER_NAME", VeamUtil.getPreferenceString(this, "SOCIAL_USER_NAME"));
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	/** Shows whether a new notification is stored on the screen's profile button. */
	public void resetProfileButton() {
		// Runs on every resume and searches the whole window, so a change in the notification
		// state appears on return.
		resetProfileButtonForView(getWindow().getDecorView(), VeamUtil.hasNewNotification(this));
	}

	/** Sets the profile button in view (or view itself) to top_profile_n or top_profile. */
	public void resetProfileButtonForView(View view, boolean hasNew) {
		ImageView button = view == null ? null : view.findViewById(VIEWID_TOP_BAR_SETTINGS_BUTTON);
		if (button != null) {
			button.setImageResource(hasNew ? R.drawable.top_profile_n : R.drawable.top_profile);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs every time the screen becomes visible, including when a tab is brought back to the
		// front.
		trackPageView();
	}

	protected void trackPageView() {
		// With tabNo 2 and pageName Calendar, the path ends in tab2/Calendar/.
		String pageName = String.format("/31000015/tab%d/%s/", tabNo, this.pageName);
		doTrack(pageName);
	}

	protected void trackPageView(String suffix) {
		String pageName = String.format("/31000015/tab%d/%s/", tabNo, suffix);
		doTrack(pageName);
	}

	protected void doTrack(String pageName) {
	}
}
