/* Stand-in for the AMap location SDK (not served by any registry): an Android fix with an address built from its coordinates. */
package com.amap.api.location;

import android.location.Location;
import android.location.LocationManager;

import java.util.Locale;

public class AMapLocation extends Location {
	private final String address;

	public AMapLocation(Location location) {
		super(location);
		if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
			setProvider("lbs"); // AMap's name for network positioning
		}
		address = String.format(Locale.US, "%.6f,%.6f", getLatitude(), getLongitude());
	}

	public String getAddress() {
		return address;
	}
}
