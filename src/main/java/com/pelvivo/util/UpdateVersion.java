/*
 * Holds update details and builds file paths in the app-private OAD_bin directory; both isDownload
 * checks always return false.
 */
package com.pelvivo.util;

import android.content.Context;

import java.io.File;

public class UpdateVersion {
	public boolean isDownload(Context c)
	{
		return false;
	}
	
	public boolean isDownload_2(Context c)
	{
		return false;
	}	
	
	public String sversion;
	public String desc;
	public String url;
	public String url_2;
	public String hversion; 

	public String getFilePath(Context c){
		File d = c.getDir("OAD_bin", Context.MODE_PRIVATE);
		// The file is named by sversion, and getFilePath2 adds "_sub", e.g. "2.1" and "2.1_sub".
		File file = new File(d, this.sversion);
		return file.getAbsolutePath();	
	}

	public String getFilePath2(Context c){
		File d = c.getDir("OAD_bin", Context.MODE_PRIVATE);
		File file = new File(d, this.sversion+"_sub");
		return file.getAbsolutePath();
	}	

}
