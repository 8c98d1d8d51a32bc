/* Stand-in for the Google Maps SDK (not served by any registry): a marker icon from a drawable id. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
