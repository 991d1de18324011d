/*
 * Shows a Google map of social users around the visible area, refreshes their markers whenever the
 * camera settles, and lets the user check in at a nearby place or switch to invisible mode.
 * onCreate measures the screen, builds every overlay view in code with sizes as percentages of the
 * screen, and asks the map fragment for its map asynchronously. onMapReady configures the map and
 * animates to the start point; each later camera change turns the zoom level into a
 * latitude/longitude box and starts a LoadMarkerTask for it. addMarker merges a MarkerXml into a
 * table of markers keyed by social user id. The check-in flow needs a location fix and a login,
 * then fills the place list through setPlace, and the chosen place or invisible mode is sent with
 * CheckInToSocialTask.
 */
package co.branevio.veam31000015;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * The activity registers itself as the map, list, click and login listener, so every event is
 * routed through its own methods and they all share the fields below.
 */
public class MapActivity extends FragmentActivity implements GoogleMap.OnMyLocationChangeListener,
		GoogleMap.OnCameraChangeListener, AdapterView.OnItemClickListener, View.OnClickListener,
		SocialLoginTask.SocialLoginTaskActivityInterface, GoogleMap.OnMarkerClickListener,
		GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {
	/**
	 * View ids set on views built in code so onClick can tell them apart by getId(); of these, the
	 * top bar back button id leads to finishMap.
	 */
	public static final int VIEWID_TAB_BUTTON					= 0x30000;
	public static final int VIEWID_TOP_BAR_BACK_BUTTON			= 0x30001;
	public static final int VIEWID_TOP_BAR_SETTINGS_BUTTON		= 0x30002;
	public static final int VIEWID_BROWSER_BACKWARD_BUTTON		= 0x30003;
	public static final int VIEWID_BROWSER_FORWARD_BUTTON		= 0x30004;
	public static final int VIEWID_ADD_FAVORITE_VIDEO         	= 0x30005;
	public static final int VIEWID_CAMERA_BUTTON				= 0x30006;
	public static final int VIEWID_TOP_BAR						= 0x30007;
	public static final int VIEWID_TOP_BAR_TITLE				= 0x30008;
	public static final int VIEWID_FIND_USER_TEXT				= 0x30009;
	public static final int VIEWID_FORUM_GROUP_SEGMENT_POST		= 0x3000a;
	public static final int VIEWID_FORUM_GROUP_SEGMENT_NUMBER	= 0x3000b;
	
	protected RelativeLayout topBarView 					= null;
	/**
	 * Fourteen percent of screen width, set in onCreate before addTopBar and the check-in layout
	 * use it; a 1080 px wide screen gives 151.
	 */
	protected int topBarHeight								= 0;
	protected TextView topBarTitleTextView					= null;
	protected ImageView topBarBackImageView					= null;
	protected ImageView topBarMenuImageView                 = null;
	
	/**
	 * Pixels per sp, used to turn pixel sizes into setTextSize values and to scale the marker
	 * search box in onCameraChange.
	 */
	protected float scaledDensity;
	protected int deviceWidth;
	protected int deviceHeight;
	
	protected int currentTitleNo;

	protected ImageView titleCircleImageView;
	protected int circleLeft;
	protected int circleTop;
	protected int circleBoundaryLeft;
	protected int circleBoundaryRight;
	protected int circleBoundaryTop;
	protected int circleBoundaryBottom;
	protected int circleSize;
	protected ImageView animationCircleImageView;
	protected boolean isCircleMoving;
	
	/**
	 * Ids for the owner, check-in and invisible-mode views, which onClick compares against.
	 */
	private final int VIEWID_OWNER_BUTTON			= 0x10001;
	private final int VIEWID_CHECKIN_BUTTON			= 0x10004;
	public final int VIEWID_REPLY_BUTTON			= 0x10005;
	private final int VIEWID_INVISIBLE_MODE			= 0x10008;
	public final int VIEWID_FOLLOW_BUTTON			= 0x10009;
	public final int VIEWID_LIST_CELL				= 0x1000a;
	public final int VIEWID_REPLY_LIST_CELL			= 0x1000b;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult takes no action for either.
	 */
	private final int REQUEST_CODE_TWITTER_AUTH     = 1;
	private final int REQUEST_CODE_POST_COMMENT     = 2;
	
	private ProgressBar progressBar;
	private int listWidth;
	private int bottomMargin;
	private ListView placeListView;
	private Bitmap annotationBaseBitmap;
	private Bitmap unregOnBitmap;
	private Bitmap unregOffBitmap;
	/**
	 * Places from the last setPlace call; while null, operateCheckIn starts a fresh place load
	 * instead of showing the list.
	 */
	private PlaceXml locations;
	/**
	 * Last MarkerXml given to addMarker; moveToOwnerLocation reads the owner's coordinates from
	 * it.
	 */
	private MarkerXml socialUsers;
	private RelativeLayout rootLayout;
	private View invisibleModeView;
	private ImageView invisibleModeImageView;
	private TextView invisibleModeTextView;
	/**
	 * The load in flight; executeMarkerTask asks it to cancel before replacing it.
	 */
	private LoadMarkerTask loadMarkerTask					= null;
	/**
	 * Start centre in degrees, read from intent extras given in millionths of a degree.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Stays null until the first location fix; the check-in button does nothing before then.
	 */
	private Location myLocation								= null;
	private int tabNo;
	/**
	 * Open/closed state of the place list, flipped by operateCheckIn and cleared when a choice is
	 * made.
	 */
	private boolean isShowingPlaceList						= false;
	/**
	 * Keyed by social user id so addMarker can move an existing marker instead of adding a second
	 * one, and getSocialUserIdForMarker can look the id up in reverse.
	 */
	private Hashtable<String, Marker> markers;
	private ImageView ownerButtonImageView;
	/**
	 * False until the first camera change, which alone gets a special load delay.
	 */
	private boolean markerLoaded							= false;
	private ImageView checkinButtonImageView;
	private GoogleMap mMap;
	private final static int PENDING_OPERATION_CHECK_IN		= 1;
	/**
	 * Holds PENDING_OPERATION_CHECK_IN while a login started from the check-in button is in
	 * progress.
	 */
	private int pendingOperation;
	
	/**
	 * Last box passed to executeMarkerTask, kept so onCheckInFinished can reload markers without
	 * moving the camera.
	 */
	double currentNorth												= 0.0;
	double currentSouth												= 0.0;
	double currentEast												= 0.0;
	double currentWest												= 0.0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_social);
		rootLayout = findViewById(R.id.rootLayout);
		System.gc();
		
		// Set here because onCreate runs before onStart, where trackPageView reads it.
		pageName = "Map";

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		scaledDensity = dm.scaledDensity;
		
		deviceWidth = dm.widthPixels;
		deviceHeight = dm.heightPixels;
		Intent intent = getIntent();
		// Coordinates arrive as strings of whole microdegrees; the int is widened to double before
		// dividing so the fraction survives, e.g. "51500000" becomes 51.5.
		tabNo = intent.getIntExtra("TAB_INDEX", 0);
		String latitudeText = intent.getStringExtra("LATITUDE");
		String longitudeText = intent.getStringExtra("LONGITUDE");
		
		latitude = VeamUtil.parseInt(latitudeText);
		latitude = latitude / 1000000;
		longitude = VeamUtil.parseInt(longitudeText);
		longitude = longitude / 1000000;
		
		Typeface tfRobotoLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

		// A pair of zeros is taken as no location, so the map opens on a fixed fallback point
		// instead.
		if (latitude == 0 && longitude == 0) {
			latitude = 34.052728;
			longitude = -118.243774;
		}

		topBarHeight = deviceWidth * 14 / 100;
        
        // The annotation frame is the backdrop for every marker icon built in getMarkerBitmap; the
        // unreg bitmaps are the on and off states of the invisible-mode radio image.
        annotationBaseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.annotation);
        unregOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.unreg_on);
        unregOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.unreg_off);
        
        markers = new Hashtable<String, Marker>();
        
        // The map arrives later in onMapReady, so mMap stays null until then and map code must
        // allow for that.
        setUpMapIfNeeded();
        
        // Square spinner five percent of screen width, centred on screen and hidden until a marker
        // or place load starts.
        int progressBarSize = deviceWidth * 5 / 100;
        progressBar = new ProgressBar(this);
		progressBar.setIndeterminate(true);
		RelativeLayout.LayoutParams progressBarParam = new RelativeLayout.LayoutParams(progressBarSize, progressBarSize);
		progressBarParam.setMargins(deviceWidth / 2 - progressBarSize / 2, deviceHeight / 2 - progressBarSize / 2, 0, 0);
		progressBar.setVisibility(View.GONE);
		rootLayout.addView(progressBar, progressBarParam);
		
		listWidth = deviceWidth * 75 / 100;
		// The owner button's top sits this far above the bottom edge; 1920 px tall gives 326.
		bottomMargin = deviceHeight * 17 / 100;
		
		listWidth = deviceWidth * 80 / 100;
		
		// Owner button is 18 percent of width and centred horizontally; at 1080 px it is 194 px
		// with a 443 px left margin.
		int ownerButtonSize = deviceWidth * 18 / 100;
		ownerButtonImageView = new ImageView(this);
		ownerButtonImageView.setId(VIEWID_OWNER_BUTTON);
		ownerButtonImageView.setImageResource(R.drawable.owner_button);
		RelativeLayout.LayoutParams ownerButtonParam = new RelativeLayout.LayoutParams(ownerButtonSize, ownerButtonSize);
		ownerButtonParam.setMargins((deviceWidth - ownerButtonSize) / 2, deviceHeight - bottomMargin, 0, 0);
		ownerButtonImageView.setOnClickListener(this);
		rootLayout.addView(ownerButtonImageView, ownerButtonParam);
		
		// Check-in button at 16 percent of width sits one 6 percent margin below the top bar and
		// from the left edge; at 1080 px that is 172 px at (64, 215).
		int checkinButtonSize = deviceWidth * 16 / 100;
		int buttonMargin = deviceWidth * 6 / 100;

		checkinButtonImageView = new ImageView(this);
		checkinButtonImageView.setId(VIEWID_CHECKIN_BUTTON);
		checkinButtonImageView.setImageResource(R.drawable.checkin_off);
		RelativeLayout.LayoutParams checkinButtonParam = new RelativeLayout.LayoutParams(checkinButtonSize, checkinButtonSize);
		checkinButtonParam.setMargins(buttonMargin, topBarHeight + buttonMargin, 0, 0);
		checkinButtonImageView.setOnClickListener(this);
		rootLayout.addView(checkinButtonImageView, checkinButtonParam);
		
    	// The list, gap and invisible-mode row stack below the check-in button. At 1080x1920 the
    	// row is 952 wide and 159 high (94:560), the gap is 19, and listHeight is
    	// 1920-151-128-172-50-19-159 = 1241, so the row ends 50 px plus one margin above the
    	// bottom.
    	listWidth = deviceWidth - buttonMargin * 2;
    	int invisibleModeHeight = listWidth * 94 / 560;
    	int buttonGap = listWidth * 2 / 100;
		int listHeight = deviceHeight - topBarHeight - buttonMargin * 2 - checkinButtonSize - 50 - buttonGap - invisibleModeHeight;
		placeListView = new ListView(this);
		placeListView.setBackgroundColor(Color.TRANSPARENT);
		placeListView.setCacheColorHint(Color.TRANSPARENT);
		placeListView.setBackgroundResource(R.drawable.map_unreg);
		placeListView.setVerticalScrollBarEnabled(false);
		placeListView.setOnItemClickListener(this);
		placeListView.setPadding(0, deviceWidth * 1 / 100, 0, deviceWidth * 1 / 100);
        RelativeLayout.LayoutParams placeListViewParam = new RelativeLayout.LayoutParams(listWidth, listHeight);
        placeListViewParam.setMargins(buttonMargin, topBarHeight + buttonMargin + checkinButtonSize, 0, 0);
        placeListView.setVisibility(View.GONE);
		rootLayout.addView(placeListView, placeListViewParam);
      
		// Only the value "1" counts as checked in; null or anything else shows the off state, and
		// onItemClick and onClick keep this preference and the two views in step.
		String isCheckedIn = VeamUtil.getPreferenceString(this, "IS_CHECKED_IN");
		
		int invisibleModeTop = topBarHeight + buttonMargin + checkinButtonSize + listHeight + buttonGap;
		// A clickable background row; its text and radio image are separate views laid over it at
		// the same top, so showCheckInList must toggle all three.
		invisibleModeView = new ImageView(this);
		invisibleModeView.setId(VIEWID_INVISIBLE_MODE);
		invisibleModeView.setBackgroundResource(R.drawable.map_unreg);
		invisibleModeView.setOnClickListener(this);
		invisibleModeView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams invisibleModeParam = new RelativeLayout.LayoutParams(listWidth, invisibleModeHeight);
        invisibleModeParam.setMargins(buttonMargin, invisibleModeTop, 0, 0);
		rootLayout.addView(invisibleModeView, invisibleModeParam);
		
		String text = "Invisible mode";
		invisibleModeTextView = new TextView(this);
		if (isCheckedIn == null || !isCheckedIn.equals("1")) {
			invisibleModeTextView.setTextColor(VeamUtil.getColorFromArgbString("FFC3C3C3"));
		}
		else {
			invisibleModeTextView.setTextColor(VeamUtil.getColorFromArgbString("FF282828"));
		}
        // setTextSize takes sp, so five percent of width in pixels is divided by scaledDensity; 54
        // px at density 3 gives 18 sp.
        invisibleModeTextView.setTextSize(deviceWidth * 5.0f / 100.0f / scaledDensity);
        invisibleModeTextView.setGravity(Gravity.CENTER);
        invisibleModeTextView.setText(text);
        invisibleModeTextView.setTypeface(tfRobotoLight);
        invisibleModeTextView.setVisibility(View.GONE);
        TextPaint textPaint = invisibleModeTextView.getPaint();
        
        int textPadding = listWidth * 3 / 100;
        // The label is as wide as its measured text plus padding on each side, centred in the row
        // and then shifted right by 8 percent of the row to leave room for the radio image on its
        // left.
        int textWidth = (int)Layout.getDesiredWidth(text, textPaint) + textPadding * 2;
        int marginLeft = (listWidth - textWidth) / 2 + listWidth * 8 / 100;

		RelativeLayout.LayoutParams invisibleModeTextViewParam = new RelativeLayout.LayoutParams(textWidth, invisibleModeHeight);
		invisibleModeTextViewParam.setMargins(marginLeft, invisibleModeTop, 0, 0);
		rootLayout.addView(invisibleModeTextView, invisibleModeTextViewParam);
      
        // Radio image is half the row height, placed just left of the label and centred
        // vertically; a 159 px row gives a 79 px image offset 40 px down.
        int radioButtonSize = invisibleModeHeight * 50 / 100;
        invisibleModeImageView = new ImageView(this);
		if (isCheckedIn == null || !isCheckedIn.equals("1")) {
			invisibleModeImageView.setImageBitmap(unregOffBitmap);
		}
		else {
			invisibleModeImageView.setImageBitmap(unregOnBitmap);
		}
        invisibleModeImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        invisibleModeImageView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams invisibleModeImageViewParam = new RelativeLayout.LayoutParams(radioButtonSize, radioButtonSize);
        invisibleModeImageViewParam.setMargins(marginLeft - radioButtonSize, invisibleModeTop + (invisibleModeHeight - radioButtonSize) / 2, 0, 0);
		rootLayout.addView(invisibleModeImageView, invisibleModeImageViewParam);

		// Added last so the bar and its buttons draw above the map and the other overlays.
		addTopBar(rootLayout, "Studio Map", true, false);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		tabNo = intent.getIntExtra("TAB_INDEX", 0);
		String latitudeText = intent.getStringExtra("LATITUDE");
		String longitudeText = intent.getStringExtra("LONGITUDE");
		
		double new_latitude = VeamUtil.parseInt(latitudeText);
		new_latitude = new_latitude / 1000000;
		double new_longitude = VeamUtil.parseInt(longitudeText);
		new_longitude = new_longitude / 1000000;
		
		if (new_latitude != 0 || new_longitude != 0) {
			if (latitude != new_latitude || longitude != new_longitude) {
				latitude = new_latitude;
				longitude = new_longitude;
				moveToLocation(latitude, longitude);
			}
		}
	}

	/**
	 * Animates to a fixed zoom of 10, north up and flat; the camera change that follows triggers
	 * onCameraChange and thus a marker reload.
	 */
	private void moveToLocation(double latitude, double longitude) {
        CameraPosition cameraPosition = new CameraPosition.Builder()
	    	.target(new LatLng(latitude, longitude))    // Sets the center of the map to this location
	        .zoom(10)								    // Sets the zoom
	        .bearing(0)								    // Sets the orientation of the camera to north
	        .tilt(0)								    // Sets the tilt of the camera to 0 degrees
	        .build();								    // Creates a CameraPosition from the builder
	    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	/**
	 * Asks the fragment again on each call until onMapReady has stored the map; it runs from
	 * onCreate and again from onResume.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				    .findFragmentById(R.id.map);
			mapFragment.getMapAsync(this);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		if (mMap != null) {
			setUpMap();
		}
	}
	
	/**
	 * Registers this activity for location, camera, marker and info-window events and starts on
	 * the initial centre, whose camera change starts the first marker load.
	 */
	private void setUpMap() {
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setOnMyLocationChangeListener(this);
        // Turning on the my-location layer is what makes onMyLocationChange fire.
        mMap.setMyLocationEnabled(true);
        mMap.setOnCameraChangeListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
        
        UiSettings ui = mMap.getUiSettings();
        ui.setCompassEnabled(false);
        ui.setMyLocationButtonEnabled(false);
        ui.setZoomControlsEnabled(false);
        // setAllGesturesEnabled(false) has to come first; placed after the scroll and zoom lines
        // it would switch those off again, leaving only scroll and zoom enabled as intended.
        ui.setAllGesturesEnabled(false);
        ui.setRotateGesturesEnabled(false);
        ui.setScrollGesturesEnabled(true);
		ui.setTiltGesturesEnabled(false);
		ui.setZoomGesturesEnabled(true);
        
        CameraPosition cameraPosition = new CameraPosition.Builder()
	    	.target(new LatLng(latitude, longitude))    // Sets the center of the map to this location
	        .zoom(10)								    // Sets the zoom
	        .bearing(0)								    // Sets the orientation of the camera to north
	        .tilt(0)								    // Sets the tilt of the camera to 0 degrees
	        .build();								    // Creates a CameraPosition from the builder
	    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}
	
	/**
	 * Requires myLocation to be set, which onClick checks; removing the listener afterwards
	 * freezes myLocation at this fix, so place searches use it and later fixes no longer move
	 * anything.
	 */
	private void moveToMyLocation() {
        CameraPosition cameraPosition = new CameraPosition.Builder()
	    	.target(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()))    // Sets the center of the map to this location
	        .zoom(10)								// Sets the zoom
	        .bearing(0)								// Sets the orientation of the camera to north
	        .tilt(0)								// Sets the tilt of the camera to 0 degrees
	        .build();								// Creates a CameraPosition from the builder
	    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	    mMap.setOnMyLocationChangeListener(null);
	}
	
	@Override
	public void onMyLocationChange(Location location) {
		// Each fix replaces the stored location and shows the check-in button in its active state.
		myLocation = location;
		checkinButtonImageView.setImageResource(R.drawable.checkin_on);
	}

	/**
	 * Does nothing until addMarker has stored a MarkerXml; it also stops location updates like
	 * moveToMyLocation.
	 */
	public void moveToOwnerLocation() {
		if (socialUsers != null) {
			double latitude = socialUsers.getOwnerLatitude();
			double longitude = socialUsers.getOwnerLongitude();
	        CameraPosition cameraPosition = new CameraPosition.Builder()
		    	.target(new LatLng(latitude, longitude))    // Sets the center of the map to this location
		        .zoom(10)								// Sets the zoom
		        .bearing(0)								// Sets the orientation of the camera to north
		        .tilt(0)								// Sets the tilt of the camera to 0 degrees
		        .build();								// Creates a CameraPosition from the builder
		    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		    mMap.setOnMyLocationChangeListener(null);
		}
	}
	
	@Override
	public void onCameraChange(CameraPosition position) {
		if (VeamUtil.isConnected(this)) {
			LatLng center = position.target;
			float zoom = position.zoom;
			
			final double WIDTH_RATE = 0.18d;
			final double HEIGHT_RATE = 0.14d;
			
			double deltaWidth = deviceWidth * WIDTH_RATE / 2 / Math.pow(2, zoom - 3) / scaledDensity;
			double deltaHeight = deviceHeight * HEIGHT_RATE / 2 / Math.pow(2, zoom - 3) / scaledDensity;
			
			double west = center.longitude - deltaWidth;
			double east = center.longitude + deltaWidth;
			double north = center.latitude + deltaHeight;
			double south = center.latitude - deltaHeight;
			
			// Longitude wraps across the antimeridian, so west can end up greater than east;
			// latitude is clamped at the poles instead.
			if (west < -180) {
				west += 360;
			}
			if (east > 180) {
				east -= 360;
			}
			if (north > 90) {
				north = 90;
			}
			if (south < -90) {
				south = -90;
			}
			
			// Delay handed to LoadMarkerTask: 3000 ms for ordinary camera moves, while the first
			// move waits 5000 ms on API 10 and older and 0 ms on newer ones.
			long pendingTime = 3000;
			// Hidden again in addMarker once results are merged into an existing map.
			progressBar.setVisibility(View.VISIBLE);
			if (!markerLoaded) {
				markerLoaded = true;
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					pendingTime = 5000l;
				}
				else {
					pendingTime = 0l;
				}
			}
			executeMarkerTask(north, south, east, west, pendingTime);
		}
	}

	/**
	 * Records the box for onCheckInFinished, then replaces any running load so an older box's task
	 * is asked to cancel first.
	 */
	public void executeMarkerTask(double north, double south, double east, double west, long pendingTime) {
		currentNorth = north;
		currentSouth = south;
		currentEast = east;
		currentWest = west;
		if (loadMarkerTask != null) {
			loadMarkerTask.cancel(true);
		}
		loadMarkerTask = new LoadMarkerTask(this, north, south, east, west, pendingTime);
		loadMarkerTask.execute("");
	}
	
	/**
	 * Merges a marker set into the map: ids not yet in markers get an icon built and are queued,
	 * known ids are moved in place, and ids missing from markerXml keep their current marker.
	 */
	public void addMarker(MarkerXml markerXml) {
		if (mMap != null) {
			
			if (markerXml != null) {
				try {
					ArrayList<MarkerOptions> markerOptionses = new ArrayList<MarkerOptions>();
					ArrayList<String> socialUserIds = new ArrayList<String>();
					ArrayList<Bitmap> displayBitmaps = new ArrayList<Bitmap>();
					
					int markerCount = markerXml.getNumberOfMarkers();
					for (int i=0; i<markerCount; i++) {
						String socialUserId = markerXml.getSocialUserIdAt(i);
						String latitudeText = markerXml.getLatitudeAt(i);
						String longitudeText = markerXml.getLongitudeAt(i);
						String imageUrl = markerXml.getImageUrlAt(i);
						// Marker coordinates are microdegree strings like the intent extras and
						// are divided the same way.
						double markerLatitude = Double.parseDouble(latitudeText);
						markerLatitude = markerLatitude / 1000000;
						double markerLongitude = Double.parseDouble(longitudeText);
						markerLongitude = markerLongitude / 1000000;
						
						Marker marker = markers.get(socialUserId);
						if (marker == null) {
							String title = markerXml.getNameAt(i);
							Bitmap displayBitmap = getMarkerBitmap(socialUserId, imageUrl);
	
							MarkerOptions markerOptions = new MarkerOptions()
							        .position(new LatLng(markerLatitude, markerLongitude))
							        .title(title)
							        .icon(BitmapDescriptorFactory.fromBitmap(displayBitmap));
							markerOptionses.add(markerOptions);
							socialUserIds.add(socialUserId);
							displayBitmaps.add(displayBitmap);
						}
						else {
							LatLng latLng = marker.getPosition();
							double deltaLatitude = latLng.latitude - markerLatitude;
							double deltaLongitude = latLng.longitude - markerLongitude;
							if (deltaLatitude < 0) {
								deltaLatitude = -deltaLatitude;
							}
							if (deltaLongitude < 0) {
								deltaLongitude = -deltaLongitude;
							}
							
							// Only moves a marker when it has shifted more than 0.0001 degree on
							// either axis, so repeated loads with tiny changes do not touch the
							// map.
							if (0.0001 < deltaLatitude || 0.0001 < deltaLongitude) {
								marker.setPosition(new LatLng(markerLatitude, markerLongitude));
							}
						}
					}

					// New markers go on the map in a second pass. The three lists stay index-aligned
					// so each Marker is stored under its user id, and each icon bitmap is recycled
					// only once the map has taken it. If memory runs out partway, markers already
					// added stay, and socialUsers is still replaced.
					int count = markerOptionses.size();
					for (int i = 0; i < count; i++) {
						MarkerOptions markerOptions = markerOptionses.get(i);
						String socialUserId = socialUserIds.get(i);
						
						Marker marker = mMap.addMarker(markerOptions);
						markers.put(socialUserId, marker);
						displayBitmaps.get(i).recycle();
					}
				}
				catch (OutOfMemoryError e){}
				socialUsers = markerXml;
			}
			// The spinner is hidden even when markerXml is null, so a failed load still clears it,
			// as long as the map exists.
			progressBar.setVisibility(View.GONE);
			System.gc();
		}
	}
	
	/**
	 * Builds a marker icon: the cached user image is stretched into a square 80 percent of the
	 * frame width, inset by 10 percent from the left and top, then the whole frame is scaled to 20
	 * percent of screen width keeping its aspect. For a 100x120 frame on a 1080 px screen the icon
	 * goes to (10,10)-(90,90) and the result is 216x259. The caller owns and must recycle the
	 * returned bitmap.
	 */
	private Bitmap getMarkerBitmap(String socialUserId, String imageUrl) {
		InputStream iconInputStream = VeamUtil.getCachedFileInputStream(this, imageUrl, false);
		Bitmap iconBitmap = BitmapFactory.decodeStream(iconInputStream);
		if (iconInputStream != null) {
			try {
				iconInputStream.close();
			} catch (IOException e) {
			}
		}
		
		int annotationWidth = annotationBaseBitmap.getWidth();
		int annotationHeight = annotationBaseBitmap.getHeight();
		int displayWidth = deviceWidth * 20 / 100;
		int displayHeight = annotationHeight * displayWidth / annotationWidth;
		
		Bitmap workingBitmap = Bitmap.createBitmap(annotationWidth, annotationHeight, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(workingBitmap);
        canvas.drawBitmap(annotationBaseBitmap, 0, 0, null);
		// When no image decodes, the icon is just the empty frame.
		if (iconBitmap != null) {
	        int iconWidth = iconBitmap.getWidth();
	        int iconHeight = iconBitmap.getHeight();

	        int iconSize = annotationWidth * 80 / 100;
	        int iconStart = (annotationWidth - iconSize) / 2;

	        Rect srcRect = new Rect(0, 0, iconWidth, iconHeight);
	        Rect destRect = new Rect(iconStart, iconStart, iconStart + iconSize, iconStart + iconSize);
	        canvas.drawBitmap(iconBitmap, srcRect, destRect, null);

			iconBitmap.recycle();
		}
		Bitmap displayBitmap = Bitmap.createScaledBitmap(workingBitmap, displayWidth, displayHeight, false);
		workingBitmap.recycle();
		
		return displayBitmap;
	}
	
	@Override
	public void onItemClick(AdapterView <?> listView, View view, int position, long id) {
		// Row position indexes locations directly because setPlace builds the adapter from that
		// same PlaceXml.
		if (listView == placeListView) {
			String name = locations.getLocationNameAt(position);
			String latitude = locations.getLatitudeAt(position);
			String longitude = locations.getLongitudeAt(position);
			
			CheckInToSocialTask checkInToSocialTask = new CheckInToSocialTask(this, name, latitude, longitude);
			checkInToSocialTask.execute("");
			
			// Marks the user as checked in and shows the radio as on, mirroring the invisible-mode
			// branch in onClick.
			VeamUtil.setPreferenceString(this, "IS_CHECKED_IN", "1");
			invisibleModeImageView.setImageBitmap(unregOnBitmap);
			invisibleModeTextView.setTextColor(VeamUtil.getColorFromArgbString("FF282828"));
			isShowingPlaceList = false;
			showCheckInList(false);
			
			String my_social_user_id = VeamUtil.getSocialUserId(this);
			if (my_social_user_id != null) {
				// Dropping the user's own marker means that if the next marker set includes this
				// user, addMarker creates a fresh one at the new place rather than moving the old
				// one.
				Marker my_marker = markers.get(my_social_user_id);
				if (my_marker != null) {
					 my_marker.remove();
					 markers.remove(my_social_user_id);
				}
			}
		}
	}

	/**
	 * The list and the three invisible-mode views always share visibility, and the owner button
	 * takes the opposite state so it never sits under the open list.
	 */
	public void showCheckInList(boolean showing) {
		if (showing) {
			placeListView.setVisibility(View.VISIBLE);
			invisibleModeView.setVisibility(View.VISIBLE);
			invisibleModeImageView.setVisibility(View.VISIBLE);
			invisibleModeTextView.setVisibility(View.VISIBLE);
			ownerButtonImageView.setVisibility(View.GONE);
		}
		else {
			placeListView.setVisibility(View.GONE);
			invisibleModeView.setVisibility(View.GONE);
			invisibleModeImageView.setVisibility(View.GONE);
			invisibleModeTextView.setVisibility(View.GONE);
			ownerButtonImageView.setVisibility(View.VISIBLE);
		}
	}

	public void onClick(View v) {
		if (v.getId() == VIEWID_OWNER_BUTTON) {
			moveToOwnerLocation();
		}
		else if (v.getId() == VIEWID_INVISIBLE_MODE) {
			// Invisible mode is sent as a check-in to the place name UNREGISTERED at zero
			// coordinates.
			CheckInToSocialTask checkInToSocialTask = new CheckInToSocialTask(this, "UNREGISTERED", "0", "0");
			checkInToSocialTask.execute("");
			
			String my_social_user_id = VeamUtil.getSocialUserId(this);
			if (my_social_user_id != null) {
				Marker my_marker = markers.get(my_social_user_id);
				if (my_marker != null) {
					 my_marker.remove();
					 markers.remove(my_social_user_id);
				}
			}
			
			isShowingPlaceList = false;
			showCheckInList(false);
			VeamUtil.setPreferenceString(this, "IS_CHECKED_IN", "0");
			invisibleModeImageView.setImageBitmap(unregOffBitmap);
			invisibleModeTextView.setTextColor(VeamUtil.getColorFromArgbString("FFC3C3C3"));
		}
		else if (v.getId() == VIEWID_CHECKIN_BUTTON) {
			// Taps before the first location fix are ignored.
			if (myLocation != null) {
				moveToMyLocation();
				if (VeamUtil.isLogin(this)) {
					operateCheckIn();
				}
				else {
					// Remembered so that doPendingOperation can run the check-in once login
					// completes.
					pendingOperation = PENDING_OPERATION_CHECK_IN;
					login();
				}
			}
		}
		else if (v.getId() == VIEWID_TOP_BAR_BACK_BUTTON) {
			finishMap();
		}
	}
	
	/**
	 * Clears the markers and drops the map before finishing, then slides the screen out to the
	 * right.
	 */
	public void finishMap() {
		if (mMap != null) {
			mMap.clear();
			mMap = null;
		}
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	@Override
	public void onDestroy() {
		// Hashtable never stores null values, so every key here has a marker to remove.
		if (markers != null) {
			Set<String> keys = markers.keySet();
			Iterator<String> keysIter = keys.iterator();
			while (keysIter.hasNext()) {
				String key = keysIter.next();
				Marker marker = markers.get(key);
				marker.remove();
			}
			markers.clear();
		}
		super.onDestroy();
	}

	/**
	 * Toggles the place list; the first opening loads places near myLocation, and later openings
	 * reuse the cached locations from that first load.
	 */
	public void operateCheckIn() {
		if (isShowingPlaceList) {
			isShowingPlaceList = false;
			showCheckInList(false);
		}
		else {
			isShowingPlaceList = true;
			
			if (locations == null) {
				progressBar.setVisibility(View.VISIBLE);
				LoadPlaceTask loadPlaceTask = new LoadPlaceTask(this, myLocation.getLatitude(), myLocation.getLongitude());
				loadPlaceTask.execute("");
			}
			else {
				showCheckInList(true);
			}
		}
	}
	
	public void setPlace(PlaceXml placeXml) {
		progressBar.setVisibility(View.GONE);
		
		if (placeXml != null) {
			locations = placeXml;
			// Row text size is five percent of list width in pixels, converted to sp.
			PlaceAdapter adapter = new PlaceAdapter(this, placeXml, listWidth * 5.0f / 100.0f / scaledDensity);
			placeListView.setAdapter(adapter);
        
			showCheckInList(true);
		}
	}
	
	public void onLoginFinished(Integer result) {
	}

	public void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		
		switch (request) {
		case REQUEST_CODE_TWITTER_AUTH:
			break;
		case REQUEST_CODE_POST_COMMENT:
			break;
		default:
			break;
		}
	}
	
	public void onCheckInFinished(Integer result) {
		// Reloads markers for the last box with no delay, so the check-in shows without the user
		// moving the map.
		executeMarkerTask(currentNorth, currentSouth, currentEast, currentWest, 0l);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false keeps the map's default handling, which opens the info window for the
		// marker.
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Opens the profile for the tapped marker, sending the reverse-looked-up user id and using
		// the marker title as the user name.
		Intent intent = new Intent(this, ProfileActivity.class);
		
		intent.putExtra("TAB_INDEX", tabNo);
		intent.putExtra("SOCIAL_USER_ID", getSocialUserIdForMarker(marker));
		intent.putExtra("SOCIAL_USER_NAME", marker.getTitle());
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	/**
	 * Linear scan of markers for an equal Marker; returns an empty string when none matches.
	 */
	public String getSocialUserIdForMarker(Marker marker) {
		String retValue = "";
		
		if (markers != null) {
			Collection<String> keys = markers.keySet();
			Iterator<String> keysIter = keys.iterator();
			while (keysIter.hasNext()) {
				String key = keysIter.next();
				Marker workMarker = markers.get(key);
				if (workMarker != null) {
					if (workMarker.equals(marker)) {
						retValue = key;
						break;
					}
				}
			}
		}
		
		return retValue;
	}

	public void doPendingOperation() {
		// Resumes the check-in that onClick set aside before starting login.
		if (pendingOperation == PENDING_OPERATION_CHECK_IN) {
			operateCheckIn();
		}
	}
	
	/**
	 * Offers Facebook or Twitter login; Cancel only closes the dialog, leaving pendingOperation as
	 * it was.
	 */
	public void login() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle("Login");
		alertDialogBuilder.setMessage("Please pick an existing account to login & join the forum!");

		alertDialogBuilder.setPositiveButton("Facebook",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				loginFacebook();
			}
		});	
		alertDialogBuilder.setNeutralButton("Twitter",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				loginTwitter();
			}
		});	
		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
			}
		});

		alertDialogBuilder.setCancelable(true);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	public void loginFacebook() {
		facebookLogin();
	}
	
	public void loginTwitter() {
		twitterLogin();
	}
	
	public void facebookLogin() {
	    // Opens a Facebook session, allowing the login UI; once it is open, fetches the user and
	    // hands their id and name to SocialLoginTask with this activity as its callback.
	    Session.openActiveSession(this, true, new Session.StatusCallback() {
	      @Override
	      public void call(final Session session, SessionState state, Exception exception) {
	        if (state == SessionState.CLOSED_LOGIN_FAILED) {
	        	VeamUtil.showMessage(MapActivity.this, "Login failed");
	        }
	        else if (session.isOpened()) {
	        	Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
					public void onCompleted(GraphUser user, Response response) {
						if (user != null) {
							SocialLoginTask socialLoginTask = new SocialLoginTask(MapActivity.this, MapActivity.this, user.getId(), user.getName());
							socialLoginTask.execute();
						}
					}
				});
	        }
	      }
	    });
	}

	public void twitterLogin() {
	    // The auth screen is started under REQUEST_CODE_TWITTER_AUTH, which onActivityResult
	    // receives but takes no action on.
	    Intent twitterAuthIntent = new Intent(this, TwitterAuthActivity.class);
	    
    	startActivityForResult(twitterAuthIntent, REQUEST_CODE_TWITTER_AUTH);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	protected RelativeLayout.LayoutParams createParam(int w, int h) {
		return new RelativeLayout.LayoutParams(w, h);
	}

	/**
	 * Adds a translucent black bar the full width and topBarHeight tall, a title 60 percent wide
	 * starting at 20 percent so it is centred, an optional square back button at the left, and an
	 * optional settings icon two percent from the right. With a 151 px bar the settings icon is
	 * 101x135 at (957, 8).
	 */
	protected void addTopBar(RelativeLayout vg, String title, boolean hasBackButton, boolean hasSettings) {
		topBarView = new RelativeLayout(this);
		topBarView.setId(VIEWID_TOP_BAR);
		topBarView.setBackgroundColor(Color.argb(224, 0, 0, 0));
		topBarView.setVisibility(View.VISIBLE);
		vg.addView(topBarView, createParam(deviceWidth, topBarHeight));

		Typeface tf = Typeface.createFromAsset(getAssets(), "Roboto-Italic.ttf");
		
		int labelWidth = deviceWidth * 60 / 100;

		TextView labelTextView = new TextView(this);
		labelTextView.setId(VIEWID_TOP_BAR_TITLE);
		labelTextView.setText(title);
		labelTextView.setTextColor(Color.WHITE);
		labelTextView.setGravity(Gravity.CENTER);
		labelTextView.setVisibility(View.VISIBLE);
        labelTextView.setTextSize(deviceWidth * 5.0f / 100.0f / scaledDensity);
        labelTextView.setSingleLine();
        labelTextView.setEllipsize(TextUtils.TruncateAt.END);
        labelTextView.setTypeface(tf);

		RelativeLayout.LayoutParams labelTextViewParam = createParam(labelWidth, topBarHeight);
		// Ellipsizing on one line keeps long titles inside the centred 60 percent band.
		labelTextViewParam.setMargins(deviceWidth * 20 / 100, 0, 0, 0);
		vg.addView(labelTextView, labelTextViewParam);
		
		ImageView iv;
		if (hasBackButton) {
			iv = new ImageView(this);
			iv.setImageResource(R.drawable.top_bar_back);
			iv.setId(VIEWID_TOP_BAR_BACK_BUTTON);
			iv.setOnClickListener(this);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			RelativeLayout.LayoutParams backImagePm = createParam(topBarHeight, topBarHeight);
			vg.addView(iv, backImagePm);
		}

        if (hasSettings) {
        	int settingsHeight = topBarHeight * 90 / 100;
        	int settingsWidth = settingsHeight * 60 / 80;
        	iv = new ImageView(this);

			// A pending notification swaps in the alternate profile image.
			if (VeamUtil.hasNewNotification(this)) {
				iv.setImageResource(R.drawable.top_profile_n);
			} else {
				iv.setImageResource(R.drawable.top_profile);
        	}
        	iv.setId(VIEWID_TOP_BAR_SETTINGS_BUTTON);
			iv.setOnClickListener(this);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			RelativeLayout.LayoutParams settingsImagePm = createParam(settingsWidth,
					settingsHeight);
			settingsImagePm.setMargins(deviceWidth * 98 / 100 - settingsWidth, (topBarHeight - settingsHeight) / 2, 0, 0);
			vg.addView(iv, settingsImagePm);
        }
	}

	protected String pageName = "";

	@Override
	public void onStart() {
		super.onStart();

		trackPageView();
	}

	protected void trackPageView() {
		// Page paths take the form /31000015/tab2/Map/, built from tabNo and pageName.
		String pageName = String.format("/31000015/tab%d/%s/", tabNo, this.pageName);
		doTrack(pageName);
	}

	protected void trackPageView(String suffix) {
		String pageName = String.format("/31000015/tab%d/%s/", tabNo, suffix);
		doTrack(pageName);
	}

	protected void doTrack(String pageName) {
	}
}
