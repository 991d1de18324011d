/*
 * Static helpers that keep app state in one private preferences file, turn settings into values,
 * and fetch remote content. Favourites and saved timers are stored as comma-joined id lists under
 * single keys. They are read back through getPreferenceList and rewritten whole on every change.
 * Downloads are cached in the app cache directory under a digest of their URL, and the bitmap
 * loader reads through that cache. Server requests build a URL from the SERVER_URL setting and
 * return the parsed XML root, passing failures on to the caller.
 */
package co.branevio.veam31000015;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Toast;

import org.w3c.dom.Element;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Static helpers shared by the screens: settings, colours, the download cache, the content
 * database, favourites, saved timers and the social server.
 */
public class VeamUtil {
	/**
	 * Every preference helper opens this one file, so a key written by any screen or test is seen
	 * by all the others.
	 */
	private static final String PREFERENCES_NAME = "veam";

	/** 0 for null or not a number. */
	public static int parseInt(String text) {
		// Integer.parseInt throws NumberFormatException for null as well as for non-numbers, so
		// both reach the catch.
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			// For example "12a" and null both give 0.
			return 0;
		}
	}

	/** null when nothing is stored under the key. */
	public static String getPreferenceString(Context context, String key) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, null);
	}

	public static void setPreferenceString(Context context, String key, String value) {
		// commit writes before returning, so a read straight after sees the value; a null value
		// removes the key, which is how a test clears TIMER_INDEX_ARRAY.
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/** The stored setting, or the string resource when none is stored. */
	public static String getSetting(Context context, String key, int defaultId) {
		String value = getPreferenceString(context, key);
		// A stored value wins even when it is empty; only a missing key falls back to the
		// resource, which lets tests point SERVER_URL at a local server.
		return value != null ? value : context.getString(defaultId);
	}

	/** "AARRGGBB" to a colour. */
	public static int getColorFromArgbString(String argb) {
		// Color.parseColor also accepts six digits: "FF336699" becomes "#FF336699", fully opaque;
		// text it can't read throws IllegalArgumentException.
		return Color.parseColor("#" + argb);
	}

	/**
	 * The file at the URL, downloaded once into the app's cache and read from there after; null
	 * when it can't be had.
	 */
	public static InputStream getCachedFileInputStream(Context context, String url, boolean flag) {
		try {
			// The name is the URL's MD5 written as a positive hex number; BigInteger drops leading
			// zeros, so a name can be shorter than 32 characters, but one URL always maps to one
			// file.
			String name = new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))).toString(16);
			File file = new File(context.getCacheDir(), name);
			if (!file.exists()) {
				// Copying into a ".part" file and renaming only when the copy is done keeps a
				// half-written download from ever sitting under the final name, so the exists
				// check above finds only complete files.
				File partFile = new File(context.getCacheDir(), name + ".part");
				InputStream inputStream = new URL(url).openStream();
				OutputStream outputStream = new FileOutputStream(partFile);
				byte[] buffer = new byte[8192];
				int length;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((length = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, length);
				}
				outputStream.close();
				inputStream.close();
				partFile.renameTo(file);
			}
			return new FileInputStream(file);
		} catch (Exception e) {
			return null;
		}
	}

	/** The cached image decoded at 1/sampleSize, scaled down to width when wider; null when it can't be had. */
	public static Bitmap getCachedFileBitmapWithWidth(Context context, String url, int width, int sampleSize, boolean flag) {
		InputStream inputStream = getCachedFileInputStream(context, url, flag);
		if (inputStream == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 2 decodes an 800x600 image as 400x300, before any scaling.
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
		try {
			inputStream.close();
		} catch (IOException e) {
		}
		if (bitmap != null && bitmap.getWidth() > width) {
			// Integer maths multiplies first and keeps the aspect ratio: 400x300 scaled to width
			// 100 gives a height of 300*100/400 = 75. Images no wider than width are left as
			// decoded.
			bitmap = Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);
		}
		return bitmap;
	}

	public static RecipeCategoryObject[] getRecipeCategoryObjects(ContentDatabase db) {
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT id, name FROM recipe_category ORDER BY id", null);
		// The array is sized from the row count, and each row fills one slot in id order.
		RecipeCategoryObject[] objects = new RecipeCategoryObject[cursor.getCount()];
		for (int i = 0; cursor.moveToNext(); i++) {
			objects[i] = new RecipeCategoryObject(cursor.getString(0), cursor.getString(1));
		}
		cursor.close();
		return objects;
	}

	public static RecipeObject[] getRecipeObjects(Context context, ContentDatabase db, String categoryId) {
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT id, title, image_url, ingredients, directions, nutrition FROM recipe WHERE category_id = ? ORDER BY id", new String[] { categoryId });
		RecipeObject[] objects = new RecipeObject[cursor.getCount()];
		for (int i = 0; cursor.moveToNext(); i++) {
			// The constructor gets the cursor on each row, with its columns in the order selected
			// above.
			objects[i] = new RecipeObject(cursor);
		}
		cursor.close();
		return objects;
	}

	public static boolean isFavoriteRecipe(Context context, String recipeId) {
		return getPreferenceList(context, "FAVORITE_RECIPES").contains(recipeId);
	}

	public static void addFavoriteRecipe(Context context, String recipeId) {
		List<String> recipeIds = getPreferenceList(context, "FAVORITE_RECIPES");
		// Adding an id that is already listed stores it a second time.
		recipeIds.add(recipeId);
		setPreferenceString(context, "FAVORITE_RECIPES", TextUtils.join(",", recipeIds));
	}

	public static void deleteFavoriteRecipe(Context context, String recipeId) {
		List<String> recipeIds = getPreferenceList(context, "FAVORITE_RECIPES");
		// remove drops only the first matching entry.
		recipeIds.remove(recipeId);
		setPreferenceString(context, "FAVORITE_RECIPES", TextUtils.join(",", recipeIds));
	}

	/** The saved timers' indexes in list order. */
	public static String[] getTimerIndexArray(Context context) {
		return getPreferenceList(context, "TIMER_INDEX_ARRAY").toArray(new String[0]);
	}

	public static void setTimerIndexArray(Context context, List<String> timerIndexes) {
		setPreferenceString(context, "TIMER_INDEX_ARRAY", TextUtils.join(",", timerIndexes));
	}

	public static String getTimerTitle(Context context, int timerIndex) {
		// For example, index 2 reads "TIMER_TITLE_2"; the result is null when that timer has no
		// title stored.
		return getPreferenceString(context, "TIMER_TITLE_" + timerIndex);
	}

	/** A comma-separated setting as a list to change; empty when none is stored. */
	private static List<String> getPreferenceList(Context context, String key) {
		String text = getPreferenceString(context, key);
		if (text == null || text.length() == 0) {
			return new ArrayList<String>();
		}
		// Arrays.asList is fixed-size, so copying it into an ArrayList is what lets callers add
		// and remove; split drops trailing empty pieces, so "1,2," gives [1, 2].
		return new ArrayList<String>(Arrays.asList(text.split(",")));
	}

	public static boolean hasNewNotification(Context context) {
		// Only the exact text "1" counts; null, "0" and anything else give false.
		return "1".equals(getPreferenceString(context, "HAS_NEW_NOTIFICATION"));
	}

	public static boolean isConnected(Context context) {
		NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// getActiveNetworkInfo is null when no network is active.
		return networkInfo != null && networkInfo.isConnected();
	}

	public static String getSocialUserId(Context context) {
		return getPreferenceString(context, "SOCIAL_USER_ID");
	}

	public static boolean isLogin(Context context) {
		// Any stored id counts as logged in, and only an absent key means logged out.
		return getSocialUserId(context) != null;
	}

	public static void showMessage(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sends a command to the social server (SERVER_URL) with its parameters as name, value pairs,
	 * and returns the root element of the XML answer.
	 */
	public static Element getServerElement(Context context, String command, String... parameters) throws Exception {
		StringBuilder url = new StringBuilder(getSetting(context, "SERVER_URL", R.string.server_url)).append(command);
		// Parameters are read two at a time, as name and value.
		for (int i = 0; i < parameters.length; i += 2) {
			// Only the values are URL-encoded. With SERVER_URL ".../" and command "checkin", the
			// pairs "id", "1", "name", "a b" give ".../checkin?id=1&name=a+b".
			url.append(i == 0 ? '?' : '&').append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], "UTF-8"));
		}
		InputStream inputStream = new URL(url.toString()).openStream();
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getDocumentElement();
		} finally {
			inputStream.close();
		}
	}
}
