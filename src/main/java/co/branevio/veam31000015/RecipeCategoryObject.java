/*
 * Holds a category's id and name.
 */
package co.branevio.veam31000015;

/** One recipe category of the content database. */
public class RecipeCategoryObject {
	private String id;
	private String name;

	public RecipeCategoryObject(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
