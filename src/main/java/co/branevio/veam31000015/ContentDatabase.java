/*
 * Builds and fills the content database the first time it is opened. SQLiteOpenHelper calls
 * onCreate only when contents.db doesn't exist yet, so both assets are read once per install. The
 * schema is run statement by statement, then each data line becomes one parameterized INSERT into
 * the table its first field names.
 */
package co.branevio.veam31000015;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;

/**
 * The app's content database: recipe categories and recipes. A new install creates the tables
 * from assets/schema.sql and fills them from assets/contents.tsv, one row a line: the table, then
 * its values, separated by tabs.
 */
public class ContentDatabase extends SQLiteOpenHelper {
	private Context context;

	public ContentDatabase(Context context) {
		super(context, "contents.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String statement : readAsset("schema.sql").split(";")) {
			// Skips the empty piece after the final semicolon and any blank gaps between
			// statements.
			if (statement.trim().length() > 0) {
				db.execSQL(statement);
			}
		}
		for (String line : readAsset("contents.tsv").split("\n")) {
			// The -1 limit keeps trailing empty fields: a line with a table, 1, Title and an empty
			// last field gives four values and three placeholders.
			String[] values = line.split("\t", -1);
			String marks = TextUtils.join(",", Collections.nCopies(values.length - 1, "?"));
			db.execSQL("INSERT INTO " + values[0] + " VALUES (" + marks + ")", Arrays.copyOfRange(values, 1, values.length));
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private String readAsset(String name) {
		try {
			// The \A delimiter makes the whole stream a single token, so next() returns the entire
			// asset.
			return new Scanner(context.getAssets().open(name), "UTF-8").useDelimiter("\\A").next();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
