CREATE TABLE recipe_category (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE recipe (id INTEGER PRIMARY KEY, category_id INTEGER, title TEXT, image_url TEXT, ingredients TEXT, directions TEXT, nutrition TEXT);
