/*
 * Helpers the tests share to start the social-server replacement and the launcher, and to read
 * what a screen shows. views walks the view tree depth-first in child order, keeping only shown
 * views of one type; texts, shown and tab build on it. idle advances the main looper. waitFor
 * polls a condition while idling, so results posted from background threads reach the UI.
 */
package co.branevio.veam31000015;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import socialserver.SocialServer;

import static org.robolectric.Shadows.shadowOf;

/** What the tests read off a screen, and the social-server replacement they start. */
class Screens {
	/** The replacement on a data file (the shipped one by default), on a free port, as the app's SERVER_URL. */
	static SocialServer startServer() throws Exception {
		return startServer("stubs/server/social-data.xml");
	}

	static SocialServer startServer(String dataFile) throws Exception {
		// Port 0 lets the server pick a free port. That port is read back into SERVER_URL, which
		// the app prefers over its built-in setting.
		SocialServer server = new SocialServer(0, dataFile);
		Context context = RuntimeEnvironment.getApplication();
		VeamUtil.setPreferenceString(context, "SERVER_URL", "http://localhost:" + server.getPort() + "/");
		return server;
	}

	/** The launcher that the manifest names, started as Android starts it. */
	static Activity startLauncher() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// This is the same launch intent Android builds from the manifest, so the tests follow any
		// change of launcher activity.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		idle(0);
		return activity;
	}

	/** The texts of the shown text views, in screen order. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		for (TextView textView : views(view, TextView.class)) {
			texts.add(textView.getText().toString());
		}
		return texts;
	}

	/** The shown views of a type, in screen order. */
	static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> views = new ArrayList<T>();
		// isShown needs every ancestor to be visible, so children of a hidden group are never kept
		// even though the walk still goes into them.
		if (view.isShown() && type.isInstance(view)) {
			views.add(type.cast(view));
		}
		// A parent is added before its children, which gives the screen order the tests compare.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			views.addAll(views(((ViewGroup) view).getChildAt(i), type));
		}
		return views;
	}

	/** The shown view with the id. */
	static View shown(View root, int id) {
		for (View view : views(root, View.class)) {
			if (view.getId() == id) {
				return view;
			}
		}
		// null when no shown view has the id.
		return null;
	}

	/** Tab n of the screen's tab bar. */
	static View tab(Activity activity, int n) {
		for (View view : views(activity.getWindow().getDecorView(), View.class)) {
			// The tag must equal an Integer with the value, so a tag of any other type never
			// matches.
			if (view.getId() == VeamActivity.VIEWID_TAB_BUTTON && view.getTag().equals(n)) {
				return view;
			}
		}
		return null;
	}

	static void tapRow(ListView list, int position) {
		idle(0);
		// Child indexes count from the first visible row, so only rows on screen can be tapped.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
	}

	static void idle(long millis) {
		// A zero duration runs only the tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main thread until the condition holds, as background tasks finish; 10 s at most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms, running due main-thread tasks each round, and fails after 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle(0);
		}
	}
}
