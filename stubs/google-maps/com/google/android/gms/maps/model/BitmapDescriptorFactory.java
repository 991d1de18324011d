// Stand-in for the Google Maps SDK (a renderer and a service, not served): see README.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	// A copy, as the real map takes one: the caller may recycle its bitmap at once.
	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		return new BitmapDescriptor(bitmap.copy(bitmap.getConfig(), false));
	}
}
