/*
 * Reuses RecipeCategoryAdapter's row layout and changes only the text.
 */
package co.branevio.veam31000015;

import android.content.Context;

/** Rows of the recipes of one category, drawn as RecipeCategoryAdapter draws categories. */
public class RecipeAdapter extends RecipeCategoryAdapter {

	public RecipeAdapter(Context context, RecipeObject[] objects, int width, int topMargin, float scaledDensity) {
		super(context, objects, width, topMargin, scaledDensity);
	}

	@Override
	protected String getText(int position) {
		// The objects passed in must be RecipeObjects, since the cast would fail otherwise.
		return ((RecipeObject) getItem(position)).getTitle();
	}
}
