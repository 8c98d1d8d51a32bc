/* Stand-in for the Google Maps SDK (not served by any registry): position and icon of a marker to add. */
package com.google.android.gms.maps.model;

public class MarkerOptions {
	public LatLng position;
	public BitmapDescriptor icon;

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}
}
