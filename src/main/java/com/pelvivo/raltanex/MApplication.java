/*
 * Application subclass holding a swDevicesList field, null until assigned, reachable through
 * getApplication().
 */
package com.pelvivo.raltanex;

import android.app.Application;

import com.pelvivo.manager.SwDeviceNew;

import java.util.List;

public class MApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}

	public List<SwDeviceNew> swDevicesList;

}
