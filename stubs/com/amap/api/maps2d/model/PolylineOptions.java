/* Stand-in for the AMap 2D map SDK (not served by any registry): points and colour of a line to add. */
package com.amap.api.maps2d.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PolylineOptions {
	public final List<LatLng> points = new ArrayList<LatLng>();
	public int color = 0xff000000;

	public PolylineOptions add(LatLng... more) {
		Collections.addAll(points, more);
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}
}
