/*
 * Base activity that, on creation, hides the navigation bar of its window through reflection, but
 * only when hasSmartBar() reports true.
 */
package com.pelvivo.raltanex;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		hide(getWindow().getDecorView());
	}
	

	public static void hide(View view) { 
		if (hasSmartBar()) { 
		    try { 
		        Method method = View.class.getMethod( "setSystemUiVisibility", int.class); 
		        Field field = View.class.getField("SYSTEM_UI_FLAG_HIDE_NAVIGATION"); 
		        Object value = null; 
		        try { 
		            // If reading the flag fails, value stays null, the int setter's invoke throws
		            // and the outer catch prints the trace.
		            value = field.get(null ); 
		        } catch (Exception ignored) { 
		        } 
		        method.invoke(view, value); 
		    } catch (Exception e) { 
		        e.printStackTrace(); 
		    } 
		} 
		} 


		public static boolean hasSmartBar() { 
		    try { 
		        // Uses Build.hasSmartBar() when the platform has it; otherwise the lowercased
		        // fingerprint is matched against two substrings.
		        Method method = Class.forName("android.os.Build" ).getMethod( "hasSmartBar"); 
		        return ((Boolean) method.invoke(null )).booleanValue(); 
		    } catch (Exception e) { 
		    } 
		   

		    if (Build.FINGERPRINT.toLowerCase().contains("meizu" ) || Build.FINGERPRINT.toLowerCase().contains("flm" )) { 
		        return true; 
		    } 
		     
		    if (Build.DEVICE.equals("mx" ) || Build.DEVICE.equals("m9" )) { 
		        return false; 
		    } 
		    return false; 
		}

}
