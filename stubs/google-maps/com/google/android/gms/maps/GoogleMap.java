// Stand-in for the Google Maps SDK (a renderer and a service, not served): see README.
// Keeps its markers and camera; tells the camera-change listener after each move (not when the
// camera stays), and hands the platform LocationManager's fixes to the my-location listener while
// my-location is enabled.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final Context context;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition cameraPosition;
	private OnCameraChangeListener cameraChangeListener;
	private OnMyLocationChangeListener myLocationChangeListener;
	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			if (myLocationChangeListener != null) {
				myLocationChangeListener.onMyLocationChange(location);
			}
		}
	};

	GoogleMap(Context context) {
		this.context = context;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * Ignored here; the SDK changes the drawn tiles.
	 */
	public void setMapType(int type) {}

	/**
	 * These two listeners are never called here, unlike the SDK, which calls them on taps.
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(locationListener);
		if (enabled) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
		}
	}

	/**
	 * Jumps at once and calls the listener inside this call; the SDK animates and tells it
	 * afterwards.
	 */
	public void animateCamera(CameraUpdate update) {
		CameraPosition from = cameraPosition;
		cameraPosition = update.position;
		boolean moved = from == null || from.zoom != cameraPosition.zoom || from.target.latitude != cameraPosition.target.latitude
				|| from.target.longitude != cameraPosition.target.longitude;
		if (moved && cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(cameraPosition);
		}
	}

	/**
	 * Null before the first animateCamera; the SDK always has a position.
	 */
	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	/** What the map shows now; a reader's view of the map, for tests. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public void clear() {
		markers.clear();
	}
}
