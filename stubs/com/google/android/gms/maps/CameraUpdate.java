/* Stand-in for the Google Maps SDK (not served by any registry): a camera move (target, zoom or bounds; NaN zoom = unchanged). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	public final LatLng target;
	public final float zoom;
	public final LatLngBounds bounds;
	public final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}
}
