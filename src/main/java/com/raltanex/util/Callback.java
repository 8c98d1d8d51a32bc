package com.raltanex.util;

import android.os.Handler;

public class Callback {
	Handler cb = null;
	
	public Callback(Handler cb) {
		
		this.cb = cb;
	}

	public void callback(String result) {
		
	}

	public void Process(String msg) {
	
	}

}
