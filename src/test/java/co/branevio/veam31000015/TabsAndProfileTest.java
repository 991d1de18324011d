/*
 * Robolectric tests of the shared tab bar and top bar. assertOpens clicks a tab and checks which
 * activity starts next and its TAB_INDEX extra. The profile test stores a logged-in user and
 * toggles HAS_NEW_NOTIFICATION between pauses and resumes. It then follows the top bar's button
 * into the profile.
 */
package co.branevio.veam31000015;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabsAndProfileTest {

	private void assertOpens(Activity from, int tab, Class<?> screen) {
		Screens.tab(from, tab).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The default of 0 never equals a tab tested here, so a missing extra fails.
		assertEquals(tab, intent.getIntExtra("TAB_INDEX", 0));
	}

	@Test
	public void eachTabOpensItsScreenAndTheSelectedOneNothing() throws Exception {
		Activity recipes = Screens.startLauncher();
		assertOpens(recipes, 1, MapActivity.class);
		assertOpens(recipes, 2, CalendarActivity.class);
		// Clicking the tab that is already selected starts nothing.
		Screens.tab(recipes, 3).performClick();
		assertNull(shadowOf(recipes).getNextStartedActivity());

		// The TAB_INDEX extra decides which tab is selected on the started screen.
		Activity calendar = Robolectric.buildActivity(CalendarActivity.class, new Intent().putExtra("TAB_INDEX", 2)).setup().get();
		assertTrue(Screens.tab(calendar, 2).isSelected());
		assertOpens(calendar, 3, RecipesActivity.class);
	}

	@Test
	public void profileButtonOpensTheOwnProfileAndShowsNewNotifications() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		VeamUtil.setPreferenceString(context, "SOCIAL_USER_ID", "4");
		VeamUtil.setPreferenceString(context, "SOCIAL_USER_NAME", "Nao");
		ActivityController<RecipesActivity> controller = Robolectric.buildActivity(RecipesActivity.class).setup();
		RecipesActivity recipes = controller.get();
		Screens.tapRow(Screens.views(recipes.getWindow().getDecorView(), ListView.class).get(0), 0);
		Screens.idle(400);

		VeamUtil.setPreferenceString(context, "HAS_NEW_NOTIFICATION", "1");
		// A pause and resume makes the screen read the notification flag again, which sets the
		// button's image.
		controller.pause().resume();
		ImageView button = (ImageView) Screens.shown(recipes.getWindow().getDecorView(), VeamActivity.VIEWID_TOP_BAR_SETTINGS_BUTTON);
		assertEquals(R.drawable.top_profile_n, shadowOf(button.getDrawable()).getCreatedFromResId());
		VeamUtil.setPreferenceString(context, "HAS_NEW_NOTIFICATION", "0");
		controller.pause().resume();
		assertEquals(R.drawable.top_profile, shadowOf(button.getDrawable()).getCreatedFromResId());

		button.performClick();
		// The button opens the logged-in user's own profile, passing the stored id.
		Intent intent = shadowOf(recipes).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("4", intent.getStringExtra("SOCIAL_USER_ID"));
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		// The profile shows the stored user name.
		assertTrue(Screens.texts(profile.getWindow().getDecorView()).contains("Nao"));
		Screens.shown(profile.getWindow().getDecorView(), VeamActivity.VIEWID_TOP_BAR_BACK_BUTTON).performClick();
		assertTrue(profile.isFinishing());
	}
}
