/*
 * Holds one recipe row's fields as strings, for the recipe list and details.
 */
package co.branevio.veam31000015;

import android.database.Cursor;

/** One recipe of the content database. */
public class RecipeObject {
	private String id;
	private String title;
	private String imageUrl;
	private String ingredients;
	private String directions;
	private String nutrition;

	/** From a row of id, title, image_url, ingredients, directions, nutrition. */
	public RecipeObject(Cursor cursor) {
		// Columns are read by index, so the query must select them in exactly this order.
		id = cursor.getString(0);
		title = cursor.getString(1);
		imageUrl = cursor.getString(2);
		ingredients = cursor.getString(3);
		directions = cursor.getString(4);
		nutrition = cursor.getString(5);
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getIngredients() {
		return ingredients;
	}

	public String getDirections() {
		return directions;
	}

	public String getNutrition() {
		return nutrition;
	}
}
