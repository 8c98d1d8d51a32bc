/* Stand-in for the AMap 2D map SDK (not served by any registry): keeps the map's control settings. */
package com.amap.api.maps2d;

public class UiSettings {
	public boolean zoomControlsEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
