/*
 * Runs an HTTP GET on its own thread and passes the response body to the Callback's Process. The
 * thread starts only when Util reports a network connection. Otherwise the constructor dismisses
 * Util's shared progress dialog, shows a tip and starts nothing.
 */
package com.raltanex.util;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class HttpIo extends Thread {
	/**
	 * The Request url.
	 */
	String url = "";
	Callback cb = null;
	
	/**
	 * The constructor starts the thread itself, so callers must not call start again; Thread
	 * throws IllegalThreadStateException on a second start.
	 */
	public HttpIo(Activity active, String url, Callback cb) {
		if (Util.isNetworkConnected(active)) {
			this.url = url;
			this.cb = cb;
			this.start();
		}else {
			if (Util.xh_pDialog != null) {
				Util.xh_pDialog.dismiss();
			}
			Util.showTips(active, "network connection is failed！");
		}
	}

	
	@Override
	public void run() {
		 //发送GET请求  
		this.sendGet();
	}
	
	
	/**  
	 * 发送GET请求
	 *   
	 * @return url请求的响应结果  
	 */  
	public String sendGet(){  
	    // Each line is given a leading newline, so a body of lines a and b becomes "\na\nb".
	    String result = "";  
	    BufferedReader in = null;  
	    try {  
	        URL realUrl = new URL(url);  
	        // 打开和URL之间的连接  
	        URLConnection connection = realUrl.openConnection();  
	        // 建立实际的连接  
	        connection.connect();  
	        //用于读取URL的响应  
	       
	        in = new BufferedReader(new InputStreamReader(connection.getInputStream()));  
	        String line;  
	        while ((line = in.readLine()) != null) {  
	            result += "\n" + line;  
	        }  
	        // On an exception, the catch below calls Process with whatever lines were read before
	        // the error, possibly "".
	        cb.Process(result);
	    } catch (Exception e) {  
	        e.printStackTrace();  
	        cb.Process(result); // 失败也回调, 调用者据此结束等待
	    }  
	    finally{  
	        try{  
	            if(in!=null){  
	                in.close();  
	            }  
	        }catch(IOException ex){  
	            ex.printStackTrace();  
	        }  
	    }  
	    // run ignores this value; it matters only when sendGet is called directly.
	    return result;  
	}  
}
