/* Stand-in for the AMap 2D map SDK (not served by any registry): a line on an AMap (the options' points when it was added). */
package com.amap.api.maps2d.model;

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
