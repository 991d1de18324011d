/*
 * Robolectric tests of the recipe screens reached from the launcher: categories, one category's
 * recipes, and one recipe's detail. These show in the same activity, next to the tab bar's labels
 * and the top bar. Navigation goes through list rows and the top bar's back button. Each step is
 * followed by 400 ms of main-looper time, so work the tap schedules in that span has run before
 * the shown texts are compared.
 */
package co.branevio.veam31000015;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecipesActivityTest {
	private RecipesActivity activity;

	private List<String> texts() {
		return Screens.texts(activity.getWindow().getDecorView());
	}

	private void tap(int position) {
		Screens.tapRow(Screens.views(activity.getWindow().getDecorView(), ListView.class).get(0), position);
		Screens.idle(400);
	}

	private void back() {
		Screens.shown(activity.getWindow().getDecorView(), VeamActivity.VIEWID_TOP_BAR_BACK_BUTTON).performClick();
		Screens.idle(400);
	}

	private ImageView favoriteButton() {
		return (ImageView) Screens.shown(activity.getWindow().getDecorView(), RecipesActivity.VIEWID_ADD_FAVORITE_RECIPE);
	}

	@Test
	public void browsesCategoriesRecipesAndDetailThenBack() throws Exception {
		activity = (RecipesActivity) Screens.startLauncher();
		assertEquals(Arrays.asList("Map", "Calendar", "Recipes", "Smoothies", "Salads", "Soups", "Recipes"), texts());
		// Tab 3 is the selected one on the recipes screen.
		assertTrue(Screens.tab(activity, 3).isSelected());
		assertNotNull(Screens.shown(activity.getWindow().getDecorView(), VeamActivity.VIEWID_TOP_BAR_SETTINGS_BUTTON));

		// Recipe 3 gets a file URI for its image, so the cached loader reads a local file and not
		// the network.
		activity.mDb.getWritableDatabase().execSQL("UPDATE recipe SET image_url = ? WHERE id = 3",
				new Object[] { new File("src/main/res/drawable/annotation.png").toURI().toString() });
		tap(1);
		assertEquals(Arrays.asList("Map", "Calendar", "Recipes", "Quinoa Salad", "Salads"), texts());

		tap(0);
		assertEquals(Arrays.asList("Map", "Calendar", "Recipes", "Quinoa Salad", "Ingredients",
				"1 cup cooked quinoa, 1 cucumber, 10 cherry tomatoes, lemon juice", "Directions",
				"Toss everything together and season.", "Nutrition Info", "320 kcal, 11 g protein", "Salads"), texts());
		List<ImageView> images = Screens.views(activity.getWindow().getDecorView(), ImageView.class);
		// The detail image arrives 100 pixels wide.
		assertEquals(100, ((BitmapDrawable) images.get(0).getDrawable()).getBitmap().getWidth());

		// Back steps one level at a time, from detail to recipes and then from recipes to
		// categories.
		back();
		assertEquals(Arrays.asList("Map", "Calendar", "Recipes", "Quinoa Salad", "Salads"), texts());
		back();
		assertEquals(Arrays.asList("Map", "Calendar", "Recipes", "Smoothies", "Salads", "Soups", "Recipes"), texts());
	}

	@Test
	public void favouriteTogglesAndIsKeptAcrossRestarts() throws Exception {
		activity = (RecipesActivity) Screens.startLauncher();
		// Category row 0, then recipe row 1; the favourite button starts off.
		tap(0);
		tap(1);
		assertEquals(R.drawable.add_off, shadowOf(favoriteButton().getDrawable()).getCreatedFromResId());
		favoriteButton().performClick();
		assertEquals(R.drawable.add_on, shadowOf(favoriteButton().getDrawable()).getCreatedFromResId());

		// Starting the launcher again reads the favourite back from preferences.
		activity = (RecipesActivity) Screens.startLauncher();
		tap(0);
		tap(1);
		assertEquals(R.drawable.add_on, shadowOf(favoriteButton().getDrawable()).getCreatedFromResId());
		favoriteButton().performClick();
		assertEquals(R.drawable.add_off, shadowOf(favoriteButton().getDrawable()).getCreatedFromResId());
		// The recipe opened has id "2", and the second click removed it from the stored list.
		assertFalse(VeamUtil.isFavoriteRecipe(activity, "2"));
	}
}
