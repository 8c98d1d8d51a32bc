/* Stand-in for the Google Maps SDK (not served by any registry): makes marker icons. */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
	/**
	 * Works at any time here; Google Maps throws until its maps library is initialised.
	 */
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
