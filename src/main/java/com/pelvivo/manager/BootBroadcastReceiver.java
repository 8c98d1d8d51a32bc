/*
 * Starts MyBleService whenever any broadcast reaches this receiver, without checking the intent's
 * action or extras.
 */
package com.pelvivo.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvivo.service.MyBleService;

public class BootBroadcastReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		 Intent intentService = new Intent(context,MyBleService.class);
	   	 context.startService(intentService); 
	}

}
