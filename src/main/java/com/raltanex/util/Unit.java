/*
 * Both methods multiply by 0.6213712, for km/h to mph and km to miles.
 */
package com.raltanex.util;

public class Unit {
	public static double Kmh2Mph(double kmh) {
		return 0.6213712 * kmh;
	}

	public static double km2miles(double km) {
		return 0.6213712 * km;
	}
}
