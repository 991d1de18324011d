// Stand-in for the Google Maps SDK (a renderer and a service, not served): see README.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	// Keeps the caller's bitmap: the map copies it only when a marker is added, so the caller may
	// recycle it after addMarker, not before.
	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		return new BitmapDescriptor(bitmap);
	}
}
