package co.branevio.veam31000015;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import socialserver.SocialServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (README): starts the launcher that the manifest names, as Android does, with
 * the social-server replacement running on its data file, and prints the texts its screen shows.
 * Run by name only: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		SocialServer server = new SocialServer(0, "stubs/server/social-data.xml");
		Context context = RuntimeEnvironment.getApplication();
		VeamUtil.setPreferenceString(context, "SERVER_URL", "http://localhost:" + server.getPort() + "/");
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		shadowOf(activity.getMainLooper()).idle();
		System.out.println("Started " + intent.getComponent().getClassName() + ", showing:");
		print(activity.getWindow().getDecorView());
		server.stop();
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println("  " + ((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
