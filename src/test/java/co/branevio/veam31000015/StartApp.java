/*
 * Runs the app from a test: the server replacement on its shipped data file, then the manifest's
 * launcher activity, printing each shown text in screen order before stopping the server. It
 * asserts nothing.
 */
package co.branevio.veam31000015;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import socialserver.SocialServer;

/**
 * The start example (README): starts the launcher that the manifest names, as Android does, with
 * the social-server replacement running on its data file, and prints the texts its screen shows.
 * Run by name only: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		SocialServer server = Screens.startServer();
		Activity activity = Screens.startLauncher();
		System.out.println("Started " + activity.getClass().getName() + ", showing:");
		for (String text : Screens.texts(activity.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
		server.stop();
	}
}
