package com.raltanex.util;

import android.os.Handler;
import android.os.Message;

public class PhoneCallBack extends Callback {

	public PhoneCallBack(Handler cb){
		super(cb);
	}
	
	@Override
	public void Process(String msg){
		try {
			
			Message message = Message.obtain();
			message.obj = msg;
			this.cb.sendMessage(message); 
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
