// Stand-in for the Google Maps SDK (a renderer and a service, not served): see README.
// A plain view shows no controls and takes no gestures, so these settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
	public void setZoomControlsEnabled(boolean enabled) {}
	public void setCompassEnabled(boolean enabled) {}
	public void setMyLocationButtonEnabled(boolean enabled) {}
	public void setAllGesturesEnabled(boolean enabled) {}
	public void setRotateGesturesEnabled(boolean enabled) {}
	public void setScrollGesturesEnabled(boolean enabled) {}
	public void setTiltGesturesEnabled(boolean enabled) {}
	public void setZoomGesturesEnabled(boolean enabled) {}
}
