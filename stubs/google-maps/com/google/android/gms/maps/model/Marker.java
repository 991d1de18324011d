// Stand-in for the Google Maps SDK (a renderer and a service, not served): see README.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> map;
	private LatLng position;
	private final String title;
	public final BitmapDescriptor icon;

	public Marker(List<Marker> map, MarkerOptions options) {
		this.map = map;
		this.position = options.position;
		this.title = options.title;
		// Needs an icon, where the SDK shows its default marker.
		this.icon = new BitmapDescriptor(options.icon.bitmap.copy(options.icon.bitmap.getConfig(), false));
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void remove() {
		map.remove(this);
	}
}
