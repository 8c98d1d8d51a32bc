/* Stand-in for the AMap 2D map SDK (not served by any registry): position and icon of a marker to add. */
package com.amap.api.maps2d.model;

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
