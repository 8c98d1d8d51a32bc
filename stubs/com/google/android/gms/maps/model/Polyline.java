/* Stand-in for the Google Maps SDK (not served by any registry): a line on a GoogleMap (the options' points when it was added). */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
	public final List<LatLng> points;
	public final int color;

	public Polyline(PolylineOptions options) {
		points = new ArrayList<LatLng>(options.points);
		color = options.color;
	}
}
