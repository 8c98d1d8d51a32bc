/* Stand-in for the Google Maps SDK (not served by any registry): a marker on a GoogleMap. */
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
	public final LatLng position;
	public final BitmapDescriptor icon;
	public boolean infoWindowShown;
	private final List<Marker> map;

	public Marker(List<Marker> map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		icon = options.icon;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public void remove() {
		map.remove(this);
	}
}
