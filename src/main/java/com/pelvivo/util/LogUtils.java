/*
 * Wraps Android error and debug logging behind the isLog switch, which is false, so both calls log
 * nothing; the toast method is empty.
 */
package com.pelvivo.util;

import android.content.Context;
import android.util.Log;

public class LogUtils {  
    private static final boolean isLog = false;  
  
    public static void logE(String msg1, String msg2) {  
        if (isLog)  
        	Log.e(msg1, msg2);  
    }  
  
    public static void logD(String msg1, String msg2) {  
          
       if (isLog)  
        	Log.d(msg1, msg2);  
    }  
    public static void ToastShowTip(Context context,String msg,int showtime){  
    }  
}
