/*
 * Robolectric tests of the map screen against a local social-server replacement, started on a free
 * port before each test and stopped after it. startMap builds the activity from an intent,
 * captures the map through the fragment's async callback, and idles so that callback has run.
 * markers then waits for the progress bar to go before reading markers by title. Coordinates
 * travel as strings of millionths of a degree, so "35681236" is asserted as 35.681236. The tests
 * cover centring, markers and their icons, profiles, check-in on a simulated fix, invisible mode,
 * an unreachable server, and login through dialogs.
 */
package co.branevio.veam31000015;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import socialserver.SocialServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapActivityTest {
	/**
	 * The ids the tests pass to findViewById to reach the owner, check-in and invisible-mode
	 * buttons.
	 */
	private static final int VIEWID_OWNER_BUTTON = 0x10001;
	private static final int VIEWID_CHECKIN_BUTTON = 0x10004;
	private static final int VIEWID_INVISIBLE_MODE = 0x10008;

	private SocialServer server;
	private ActivityController<MapActivity> controller;
	private MapActivity activity;
	private GoogleMap map;

	@Before
	public void setUp() throws Exception {
		server = Screens.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
		// Clearing the test account keeps a login made in one test from carrying into the next.
		Session.setTestAccount(null);
	}

	private void startMap(Intent intent) {
		controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
		activity = controller.get();
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
			}
		});
		// getMapAsync calls back on the main thread, so map stays null until this idle runs the
		// callback.
		Screens.idle(0);
	}

	private Intent tokyoStation() {
		return new Intent().putExtra("TAB_INDEX", 1).putExtra("LATITUDE", "35681236").putExtra("LONGITUDE", "139767125");
	}

	/** The markers by title, once the map's marker load has finished. */
	private Map<String, Marker> markers() throws InterruptedException {
		// The progress bar shows while markers load, so its absence marks the load as over,
		// whether it worked or not.
		Screens.waitFor(() -> Screens.views(activity.getWindow().getDecorView(), ProgressBar.class).isEmpty());
		Map<String, Marker> markers = new HashMap<String, Marker>();
		for (Marker marker : map.getMarkers()) {
			// Markers are keyed by title, so when two share a title only the last is kept.
			markers.put(marker.getTitle(), marker);
		}
		return markers;
	}

	private void assertAt(double latitude, double longitude, LatLng position) {
		// A tolerance of 1e-9 degrees allows for floating-point rounding only.
		assertEquals(latitude, position.latitude, 1e-9);
		assertEquals(longitude, position.longitude, 1e-9);
	}

	private void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The fix carries the current time, and idling delivers it to the activity's location
		// listeners.
		location.setTime(System.currentTimeMillis());
		shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
		Screens.idle(0);
	}

	private ListView placeList() {
		// null means the place list is not showing.
		return Screens.views(activity.getWindow().getDecorView(), ListView.class).stream().findFirst().orElse(null);
	}

	@Test
	public void showsCheckedInUsersMovesAndOpensProfiles() throws Exception {
		// Aiko's icon can be had: a green image, drawn into the orange annotation.
		String data = new String(Files.readAllBytes(Paths.get("stubs/server/social-data.xml")), "UTF-8")
				.replaceFirst("image_url=\"\"", "image_url=\"" + new File("src/main/res/drawable/unreg_on.png").toURI() + "\"");
		// Only the first empty image_url is replaced, so exactly one marker gets an icon; a new
		// server is then started on the edited copy.
		File dataFile = File.createTempFile("social", ".xml");
		Files.write(dataFile.toPath(), data.getBytes("UTF-8"));
		server.stop();
		server = Screens.startServer(dataFile.getPath());

		startMap(tokyoStation());
		assertAt(35.681236, 139.767125, map.getCameraPosition().target);
		Map<String, Marker> markers = markers();
		assertEquals(Arrays.asList("Aiko", "Kenji"), Arrays.asList(markers.keySet().stream().sorted().toArray()));
		assertAt(35.683, 139.764, markers.get("Aiko").getPosition());
		assertAt(35.6717, 139.765, markers.get("Kenji").getPosition());
		Bitmap icon = markers.get("Aiko").icon.bitmap;
		// Both pixels are read at the same point, half the icon width across and down, so the two
		// annotations are compared like for like.
		int withIcon = icon.getPixel(icon.getWidth() / 2, icon.getWidth() / 2);
		int withoutIcon = markers.get("Kenji").icon.bitmap.getPixel(icon.getWidth() / 2, icon.getWidth() / 2);
		// Where the icon loaded, green outweighs red at that point; without an icon, the
		// annotation's own colour shows, with red ahead.
		assertTrue(Color.green(withIcon) > Color.red(withIcon));
		assertTrue(Color.red(withoutIcon) > Color.green(withoutIcon));

		activity.findViewById(VIEWID_OWNER_BUTTON).performClick();
		// The owner button re-centres the camera on a fixed point.
		assertAt(35.658581, 139.745433, map.getCameraPosition().target);

		// A new intent on the running activity re-centres the camera and reloads the markers, as
		// the next lines check.
		controller.newIntent(new Intent().putExtra("TAB_INDEX", 1).putExtra("LATITUDE", "34702485").putExtra("LONGITUDE", "135495951"));
		assertAt(34.702485, 135.495951, map.getCameraPosition().target);
		markers = markers();
		assertAt(34.702485, 135.495951, markers.get("Mika").getPosition());

		// Clicking an info window opens that user's profile, with the id and name as extras.
		activity.onInfoWindowClick(markers.get("Kenji"));
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("2", profile.getStringExtra("SOCIAL_USER_ID"));
		assertEquals("Kenji", profile.getStringExtra("SOCIAL_USER_NAME"));

		Screens.shown(activity.getWindow().getDecorView(), MapActivity.VIEWID_TOP_BAR_BACK_BUTTON).performClick();
		// The top bar's back button finishes the map.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void opensOnTheFallbackCentreWithoutCoordinates() {
		startMap(new Intent());
		// With no coordinate extras, the camera starts on a fixed fallback point and the title
		// reads "Studio Map".
		assertAt(34.052728, -118.243774, map.getCameraPosition().target);
		assertTrue(Screens.texts(activity.getWindow().getDecorView()).contains("Studio Map"));
	}

	@Test
	public void checksInAtANearbyPlaceThenGoesInvisible() throws Exception {
		// A stored user id counts as logged in, so check-in skips the login dialog.
		VeamUtil.setPreferenceString(application(), "SOCIAL_USER_ID", "1");
		startMap(tokyoStation());
		ImageView checkinButton = activity.findViewById(VIEWID_CHECKIN_BUTTON);
		checkinButton.performClick();
		Screens.idle(0);
		// Without a location fix, the click shows no place list and the button keeps its off
		// image.
		assertNull("no fix yet: nothing", placeList());
		assertEquals(R.drawable.checkin_off, shadowOf(checkinButton.getDrawable()).getCreatedFromResId());

		fix(35.681236, 139.767125);
		// The first fix switches the button to its on image.
		assertEquals(R.drawable.checkin_on, shadowOf(checkinButton.getDrawable()).getCreatedFromResId());
		checkinButton.performClick();
		Screens.waitFor(() -> placeList() != null);
		ListView placeList = placeList();
		// The place names come from the server replacement, in the order asserted.
		assertEquals(Arrays.asList("Tokyo Station", "Marunouchi Studio", "Ginza Studio", "Shibuya Studio", "Osaka Studio"),
				Screens.texts(placeList));

		Screens.tapRow(placeList, 0);
		// Tapping a place stores IS_CHECKED_IN as "1"; the markers then reload, with one at the
		// check-in point.
		assertEquals("1", VeamUtil.getPreferenceString(activity, "IS_CHECKED_IN"));
		Screens.waitFor(() -> map.getMarkers().size() == 2);
		assertAt(35.681236, 139.767125, markers().get("Aiko").getPosition());

		checkinButton.performClick();
		// Clicking check-in again while checked in offers invisible mode; choosing it removes the
		// marker and stores "0".
		Screens.shown(activity.getWindow().getDecorView(), VIEWID_INVISIBLE_MODE).performClick();
		assertFalse(markers().containsKey("Aiko"));
		assertEquals("0", VeamUtil.getPreferenceString(activity, "IS_CHECKED_IN"));
		// Reloading through the owner button keeps that marker hidden.
		activity.findViewById(VIEWID_OWNER_BUTTON).performClick();
		Screens.idle(0);
		assertEquals(Arrays.asList("Kenji"), Arrays.asList(markers().keySet().toArray()));
	}

	@Test
	public void staysUsableWhenTheServerCantBeHad() throws Exception {
		// With the server stopped before the screen starts, every request fails; the screen must
		// show no markers and, after a check-in, no place list.
		server.stop();
		VeamUtil.setPreferenceString(application(), "SOCIAL_USER_ID", "1");
		startMap(tokyoStation());
		assertTrue(markers().isEmpty());
		fix(35.681236, 139.767125);
		activity.findViewById(VIEWID_CHECKIN_BUTTON).performClick();
		Screens.waitFor(() -> Screens.views(activity.getWindow().getDecorView(), ProgressBar.class).isEmpty());
		assertNull(placeList());
	}

	@Test
	public void checkInAsksForALoginFirst() throws Exception {
		startMap(tokyoStation());
		fix(35.681236, 139.767125);
		View checkinButton = activity.findViewById(VIEWID_CHECKIN_BUTTON);

		checkinButton.performClick();
		// Cancelling does nothing. Accepting with no test account fails the login, so the toast
		// shows and no id is stored.
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		checkinButton.performClick();
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
		assertNull(VeamUtil.getSocialUserId(activity));
		assertNull(placeList());

		// With a test account, login succeeds: the replacement answers with user id "4", the name
		// is stored and the place list opens.
		Session.setTestAccount(new GraphUser("fb-100", "Nao"));
		checkinButton.performClick();
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		Screens.waitFor(() -> placeList() != null);
		assertEquals("4", VeamUtil.getSocialUserId(activity));
		assertEquals("Nao", VeamUtil.getPreferenceString(activity, "SOCIAL_USER_NAME"));
	}

	private void dialogButton(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(which).performClick();
		Screens.idle(0);
	}

	@Test
	public void twitterSignsInWithTheReplacementsAccount() throws Exception {
		// Read before startMap so the OAuth URLs can point at the same local server.
		String serverUrl = VeamUtil.getPreferenceString(application(), "SERVER_URL");
		startMap(tokyoStation());
		fix(35.681236, 139.767125);
		activity.findViewById(VIEWID_CHECKIN_BUTTON).performClick();
		// The neutral dialog button starts the Twitter sign-in screen.
		dialogButton(DialogInterface.BUTTON_NEUTRAL);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(TwitterAuthActivity.class.getName(), intent.getComponent().getClassName());

		// A path the server doesn't serve makes sign-in finish with the failure toast.
		VeamUtil.setPreferenceString(activity, "TWITTER_OAUTH_URL", serverUrl + "nowhere/");
		TwitterAuthActivity failing = Robolectric.buildActivity(TwitterAuthActivity.class, intent).setup().get();
		Screens.waitFor(() -> failing.isFinishing());
		assertEquals("Login failed", ShadowToast.getTextOfLatestToast());

		VeamUtil.setPreferenceString(activity, "TWITTER_OAUTH_URL", serverUrl + "oauth/");
		TwitterAuthActivity twitterAuth = Robolectric.buildActivity(TwitterAuthActivity.class, intent).setup().get();
		WebView webView = Screens.views(twitterAuth.getWindow().getDecorView(), WebView.class).get(0);
		Screens.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
		// The page is fetched directly, without following redirects, to get the 302's Location.
		// That Location is handed to the WebViewClient as the browser would hand it, and true
		// means the client took that URL over.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location")));
		Screens.waitFor(() -> twitterAuth.isFinishing());
		assertEquals("4", VeamUtil.getSocialUserId(activity));
		assertEquals("studio_owner", VeamUtil.getPreferenceString(activity, "SOCIAL_USER_NAME"));
	}

	/**
	 * The application context is used where no activity exists yet.
	 */
	private Context application() {
		return RuntimeEnvironment.getApplication();
	}
}
