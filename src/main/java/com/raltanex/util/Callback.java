/*
 * Holds a Handler for subclasses; callback and Process are empty here, so only overrides act on
 * results.
 */
package com.raltanex.util;

import android.os.Handler;

public class Callback {
	Handler handler = null;
	
	public Callback(Handler handler) {
		
		this.handler = handler;
	}

	public void callback(String result) {
		
	}

	public void Process(String msg) {
	
	}

}
