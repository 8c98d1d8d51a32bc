/*
 * Passes each Process result to the stored Handler as a Message with the response string in obj.
 * This moves HttpIo's result onto the handler's thread.
 */
package com.raltanex.util;

import android.os.Handler;
import android.os.Message;

public class PhoneCallBack extends Callback {

	public PhoneCallBack(Handler handler){
		super(handler);
	}
	
	@Override
	public void Process(String msg){
		try {
			
			Message message = Message.obtain();
			message.obj = msg;
			this.handler.sendMessage(message); 
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
