/* Stand-in for the Google Maps SDK (not served by any registry): keeps the map's control settings. */
package com.google.android.gms.maps;

public class UiSettings {
	public boolean zoomControlsEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
