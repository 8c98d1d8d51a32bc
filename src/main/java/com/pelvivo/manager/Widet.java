/*
 * Home-screen widget provider. On each update it broadcasts value 16 to the BLE service action and
 * wires two views: the status button sends value 17, and the icon opens MainActivity. onReceive
 * passes events to the parent, then logs the "status" extra, which is -1 when absent.
 */
package com.pelvivo.manager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.pelvivo.raltanex.MainActivity;
import com.pelvivo.xiaoyi.R;

public class Widet extends AppWidgetProvider
{
    boolean isFirst=true;  
    @Override  
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
    {  
    	Intent deviceServiceInt = new Intent("com.pelvivo.genesis.bleservice");
		deviceServiceInt.putExtra("value", 16);
		context.sendBroadcast(deviceServiceInt);
		 Log.e("", "hehe onUpdate");

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        
        Intent deviceServiceInt2 = new Intent("com.pelvivo.genesis.bleservice");
		deviceServiceInt2.putExtra("value", 17);
		// Request code 6 keeps this PendingIntent apart from others built for the same action with
		// codes 8 and 9, since matching ignores extras; FLAG_UPDATE_CURRENT refreshes the value
		// extra.
		PendingIntent pt = PendingIntent.getBroadcast(context, 6, deviceServiceInt2,
				PendingIntent.FLAG_UPDATE_CURRENT);
        
        rv.setOnClickPendingIntent(R.id.widget_btn_status, pt);


        Intent clickIntent = new Intent(Intent.ACTION_MAIN);
		clickIntent.setClass(context, MainActivity.class);// 防丢页面
		clickIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Request code 7 separates this from the notification PendingIntents, which use code 1 for
		// the same MainActivity intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 7, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.widget_image_icon, pendingIntent);  
    	
        // Applies one RemoteViews to every widget id in the update.
        appWidgetManager.updateAppWidget(appWidgetIds, rv);  
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }  


	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
		 Log.e("", "hehe onDeleted");
	}


	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The parent dispatches update and delete actions to onUpdate and onDeleted above.
		super.onReceive(context, intent);
		int status=intent.getIntExtra("status", -1);
		 Log.e("", "hehe onReceive  status:"+status);
	}  

}
