// Stand-in for the Google Maps SDK (a renderer and a service, not served): see README.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
