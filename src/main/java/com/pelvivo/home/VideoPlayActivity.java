/*
 * Shows one video in a WebView sized to the screen width at 16:9, together with its title, author,
 * date, play count, comment count and a comment list, and lets the user post comments. Background
 * threads send JSON requests through MyStatics.doPost and report back to the Handler with message
 * codes 1 to 5. Only the handler changes the list, the adapter and most views. The first touch on
 * the WebView sends one play-count update. The size button and the back key request an
 * orientation, and onConfigurationChanged resizes the WebView and hides or shows the comment area
 * to match.
 */
package com.pelvivo.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.VideoInfo;
import com.pelvivo.entity.VideoPlayBaseAdapter;
import com.pelvivo.entity.VideoPlayInfo;
import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.view.VideoPlayListView;
import com.pelvivo.xiaoyi.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class VideoPlayActivity extends BaseActivity implements android.view.View.OnClickListener,VideoPlayListView.OnLoadListener,VideoPlayListView.OnRefreshListener
{

	
	WebView webView;
	VideoInfo videoInfo;
	ProgressBar progressBar_runBar;
	
	/**
	 * Tapping this image switches between portrait and landscape requests in onClick.
	 */
	ImageView changVideoSizeView; 
	RelativeLayout reLayout_screen,re_back,re_comment,re_top;
	TextView tv_title,tv_user,tv_photo_date,tv_playtimes,tv_comment;
	TextView tv_no_comment;
	
	EditText edt_msgText;
	Button sendButton;
	
	VideoPlayListView listView;
	VideoPlayBaseAdapter adapter;
	
	String title;
	String path = "";
	/**
	 * Screen size is read once in onCreate; onConfigurationChanged uses height as the landscape
	 * width and width as the landscape height.
	 */
	int width = 0;
	int height = 0;
	
	/**
	 * These are seeded from VideoInfo in init; the handler then bumps comentNum on a posted
	 * comment and playTimes on a counted play, without re-reading them from the server.
	 */
	int videoId = 0;
	int comentNum = 0;
	int playTimes = 0;
	private int count = 0;
	
	private WebChromeClient.CustomViewCallback xCustomViewCallback;  
	private xWebChromeClient xwebchromeclient;
    MySharedPreferences mySharedPreferences = null;
 
	/**
	 * Backing list handed to the adapter, so whatever it holds is what the list shows; it is
	 * changed only inside the handler on the main thread.
	 */
	ArrayList<VideoPlayInfo> videoPlayInfos = new ArrayList<VideoPlayInfo>();
	/**
	 * Filled by the fetch thread and copied into videoPlayInfos by handler case 5;
	 * onConfigurationChanged also checks it to choose between the list and the no-comment label.
	 */
	ArrayList<VideoPlayInfo> playInfos;
	
    private JSONObject resultObject,param;    //发送和接收数据
	
    /**
     * Keeps the latest fetch thread so that a new fetch can interrupt it first.
     */
    Thread threadNet = null; 
    
    /**
     * Both strings are set on the main thread before the send thread starts, and that thread reads
     * them.
     */
    String nowDateString = "";
    String commentString = "";
    /**
     * Holds the newly posted comment for handler case 1, which then places the older comments
     * after it.
     */
    ArrayList<VideoPlayInfo> playSendInfos = null;
    
    private Boolean isPortrait = true;
    int firstTime;
    int secTime;
    int cnt = 0;
    /**
     * Set on the first touch so that sendPlayTimesToNet runs at most once per activity instance,
     * even if that call finds no network.
     */
    boolean b_playtimes = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoplay);
		
		mySharedPreferences = MySharedPreferences.getInstance(this);
		webView = (WebView)findViewById(R.id.web_view);
		
		WindowManager wm = this.getWindowManager();
		// Integer division in the next height keeps the box near 16:9; a 1080-pixel width gives
		// 1080*9/16 = 607 pixels.
		width = wm.getDefaultDisplay().getWidth();
		height = wm.getDefaultDisplay().getHeight();
		ViewGroup.LayoutParams layoutparam = webView.getLayoutParams();
		layoutparam.height = width*9 / 16;
		layoutparam.width = width;
		webView.setLayoutParams(layoutparam);
			
		
		WebSettings webSettings = webView.getSettings();
		// JavaScript and automatic window opening are enabled so the web player page can run.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		
		
		Intent intent = getIntent();
		// The VideoInfo extra must be present; its path is loaded as a URL right away, so a
		// missing extra ends in a NullPointerException here.
		videoInfo = (VideoInfo)intent.getSerializableExtra(VideoActivity.VIDEOINFO);
		
		webView.loadUrl(videoInfo.getPath());
		Log.e("tag", "path:" + videoInfo.getPath());
		
		// A reference is kept so hideCustomView can reach the same chrome client.
		xwebchromeclient = new xWebChromeClient();  
		webView.setWebViewClient(new HelloWebViewClient());
		webView.setWebChromeClient(xwebchromeclient);
		
		
		webView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				
				if(!b_playtimes)
				{
					b_playtimes = true;
					sendPlayTimesToNet();
				}
				
				return false;
					
			} 
			
						
		});
		
		
		// Restores the WebView state that onSaveInstanceState wrote into the bundle.
		if (savedInstanceState != null)  { 
			webView.restoreState(savedInstanceState);
		}
		
		// init must follow the VideoInfo read because it fills the header from it, and startList
		// needs the adapter that init creates.
		init();
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		startList();
		
	}
	
	/**
	 * Binds the views and click listeners, fills the header from VideoInfo, seeds the counters and
	 * connects the adapter to videoPlayInfos.
	 */
	void init()
	{
		
		changVideoSizeView = (ImageView)findViewById(R.id.big_small_image);
		changVideoSizeView.setOnClickListener(this);
		
		re_comment = (RelativeLayout)findViewById(R.id.r_comment);
		reLayout_screen = (RelativeLayout)findViewById(R.id.video_play_screen);
		re_back = (RelativeLayout)findViewById(R.id.videoplay_back);
		re_back.setOnClickListener(this);
		
		re_top =(RelativeLayout)findViewById(R.id.videoplay_top);
		tv_title = (TextView)findViewById(R.id.videoplay_title);
		tv_user = (TextView)findViewById(R.id.tv_videoplay_photographer);
		tv_photo_date = (TextView)findViewById(R.id.tv_videoplay_date);
		tv_playtimes = (TextView)findViewById(R.id.tv_videoplay_playtime);
		tv_comment = (TextView)findViewById(R.id.tv_videoplay_comment);
		tv_no_comment = (TextView)findViewById(R.id.tv_videoplay_no_comment);
		progressBar_runBar = (ProgressBar)findViewById(R.id.video_play_refreshing);
		
		tv_title.setText(videoInfo.getTitle());
		tv_user.setText(videoInfo.getName());
		tv_photo_date.setText(videoInfo.getDate());
		tv_playtimes.setText(videoInfo.getPlayTimes() + "");
		tv_comment.setText(videoInfo.getCommentsNum() + "");
		
		playTimes = videoInfo.getPlayTimes();
		comentNum = videoInfo.getCommentsNum();
		videoId = videoInfo.getVideoId();
		
		edt_msgText = (EditText)findViewById(R.id.edt_videoplay_msg);
		sendButton = (Button)findViewById(R.id.videoplay_sendmsg);
		sendButton.setOnClickListener(this);
		
		listView = (VideoPlayListView)findViewById(R.id.video_play_comment_list);
		listView.setOnLoadListener(this);
		listView.setOnRefreshListener(this);
		
		adapter = new VideoPlayBaseAdapter(this,listView,videoPlayInfos);
		listView.setAdapter(adapter);
				
	}
	
	/**
	 * Empties the list view and its data before fetching, so a fetch never shows old rows mixed
	 * with new ones.
	 */
	void startList()
	{
		listView.setClearListView();
		videoPlayInfos.clear();
		adapter.notifyDataSetChanged();
		getArrayList();
		
	}

	@Override
	public void onLoad() {

		
		
	}

	@Override
	public void onRefresh()
	{
		// A pull-to-refresh does not fetch again; case 3 only finishes the refresh state and
		// redraws the current data.
		handler.sendEmptyMessage(3);	
	}
	
	/**
	 * With no network it hides the spinner, shows a toast and sends nothing. Otherwise a
	 * background thread fetches the comments into playInfos and sends code 5, or code 2 on
	 * failure.
	 */
	void getArrayList()
	{
		
		if(!MyStatics.hasNetwork(this))
		{
			progressBar_runBar.setVisibility(View.GONE);
			showToast(getString(R.string.foot_map_no_net).toString());
		}
		else
		{
			if(playInfos != null)
			{
				playInfos.clear();
			}
			else
			{
				playInfos = new ArrayList<VideoPlayInfo>();
			}
			
			// An interrupt only stops the older thread where it is blocked in an interruptible
			// call such as Thread.sleep.
			if(threadNet != null)
			{
				threadNet.interrupt();
			}
			
			threadNet = new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					
					try
					{
						
						 JSONObject param = new JSONObject();
							// This file sends operationType 2 to fetch the comment list for the
							// video and 1 to post a comment.
							param.put("operationType", 2);
							param.put("videoId", videoId);
							
						 //发送数据，并获得返回值
						 JSONObject resultObject = MyStatics.doPost(param, "comments", "requestString",0);
						 Log.i("tag", resultObject.toString()+">>>>>>>>>>>>>>>>>>>>>>>");
						 
						 Message msg = new Message();
					
						 // The fetch counts only an err of exactly 1 as success, while posting and
						 // play-count updates accept any value of 1 or more.
						 if(resultObject.getInt("err") == 1)
						 {
							 JSONArray mArray = new JSONObject(resultObject.toString()).getJSONArray("comments");
				             
								 // An empty array still reaches code 5, which shows the no-comment
								 // label.
								 if(mArray.length() != 0)
								 {
									 for (int i = 0; i < mArray.length(); i++) 
						                {
										 
						                	// Each element needs all five keys; one missing key
						                	// throws JSONException, which drops the whole list and
						                	// sends code 2.
						                	String date      = ((JSONObject) mArray.opt(i)).getString("date");
						                	String imagePath = ((JSONObject) mArray.opt(i)).getString("headImageURL");
						                	String comment   = ((JSONObject) mArray.opt(i)).getString("content");
						                	String alias     = ((JSONObject) mArray.opt(i)).getString("Alias");
						                	int user_id      = ((JSONObject) mArray.opt(i)).getInt("userId");
						                	
						                	VideoPlayInfo playInfo = new VideoPlayInfo(user_id,imagePath,alias,comment,date);
						                	playInfos.add(playInfo);	
						                	
						                	//添加userid获取网络头像
						                	if(MyStatics.userId == user_id && imagePath != null && !imagePath.equals(""))
											{
												// A head image URL that is already known is never
												// overwritten; only the first matching comment by
												// the current user fills it in.
												if(MyStatics.headImageNetUrl == null || MyStatics.headImageNetUrl.equals(""))
												{
													MyStatics.headImageNetUrl = imagePath;
													mySharedPreferences.saveUserImageUrl(imagePath);
													
													if(MyStatics.headImageName == null || MyStatics.headImageName.equals(""))
													{
														// The file name is the last part after the final
														// slash, so "a/b/face.png" gives "face.png".
														String[] splitAddress = imagePath.split("\\/");
														String str = splitAddress[splitAddress.length-1];
														MyStatics.headImageName = str;
														mySharedPreferences.saveHeadImageName(str);
													}
													
													// The thread waits in 50 ms steps for
													// MyStatics.dbFreeFlag, then clears it around the
													// database update and sets it again, so code that
													// follows the same flag rule does not use the
													// database at the same time.
													while(!MyStatics.dbFreeFlag)
													{
														try {
															Thread.sleep(50);
														} catch (InterruptedException e) {
															e.printStackTrace();
														}
													}
													
												    MyStatics.dbFreeFlag = false;
													DBRecord dbRecord = new DBRecord(VideoPlayActivity.this);
													dbRecord.open();
													dbRecord.updateUserAccountInfoByheadImageUrl(MyStatics.userId,imagePath);
													dbRecord.close();
													MyStatics.dbFreeFlag = true;
												}
											}
						                	
						                }
								 }
						            
								 // Sent only after the loop ends, so the handler copies a complete
								 // playInfos.
								 handler.sendEmptyMessage(5);
						 }
						 else
						 {
							    msg.what = 2;
							    msg.obj = getString(R.string.net_fail);
								handler.sendMessage(msg);
						 }
						
					} catch (JSONException e)
					{
						e.printStackTrace();
						handler.obtainMessage(2, getString(R.string.net_fail)).sendToTarget();
					}
						
						
				}
				
				
			});
			
			threadNet.start();
			
		}
		
		
		
	}

	/**
	 * An empty comment shows the comment_null toast and sends nothing. Otherwise a background
	 * thread posts the text with the video id, user id and a timestamp, then sends code 1 or 2.
	 */
	void sendMsgThread()
	{
		
		if(!MyStatics.hasNetwork(this))
		{
			showToast(getString(R.string.foot_map_no_net).toString());
		}
		else
		{
			commentString = edt_msgText.getText().toString();
			if(commentString == null || commentString.equals(""))
			{
				showToast(getString(R.string.comment_null).toString());
				return;
			}
			progressBar_runBar.setVisibility(View.VISIBLE);
			

			if(playSendInfos != null)
			{
				playSendInfos.clear();
			}
			else
			{
				playSendInfos = new ArrayList<VideoPlayInfo>();
			}
			
			// The timestamp is fixed before the thread starts, so the request and the local list
			// entry carry the same date.
			nowDateString = MyStatics.formatTime(System.currentTimeMillis());  

			new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					
					try
					{
						 JSONObject param = new JSONObject();   			 
							 param.put("operationType", 1);
							 
							 param.put("videoId", videoId);
					         param.put("date",nowDateString);
					         param.put("userId", MyStatics.userId);
					         param.put("content",commentString);
					         
					         //发送数据，并获得返回值
								JSONObject resultObject = MyStatics.doPost(param, "comments", "requestString",0);
								Log.i("tag", resultObject.toString()+">>>>>>>>>>>>>>>>>>>>>>>");

						         
								Message msg = new Message();
								
								 if(resultObject.getInt("err") >= 1)
								 {
									// On success the new row is built from the current user's
									// MyStatics fields instead of fetching the list again.
									VideoPlayInfo playInfo = new VideoPlayInfo(MyStatics.userId,MyStatics.headImageNetUrl,MyStatics.Alais, commentString, nowDateString);
									playSendInfos.add(playInfo);
									
									handler.sendEmptyMessage(1); 
								 }
								 else
								 {

									 msg.what = 2;
									 msg.obj = getString(R.string.net_fail);
									 handler.sendMessage(msg);
								 }

						
					} catch (JSONException e)
					{
						e.printStackTrace();
						handler.obtainMessage(2, getString(R.string.net_fail)).sendToTarget();
					}
						
						
				}
				
				
			}).start();
			
		}
		
		
	}
	
	
	
	
	/**
	 * Runs on the thread that created the activity. Codes: 1 comment posted, 2 failure toast from
	 * msg.obj, 3 refresh finished, 4 play counted, 5 list fetched.
	 */
	Handler handler = new Handler() 
	{   
		@Override    
		public void handleMessage(Message msg)
		{	
			switch(msg.what)
			{
				case 1:
					
					progressBar_runBar.setVisibility(View.GONE);
					
					// Puts the new comment first: with the list [A,B] and a new comment N,
					// playSendInfos becomes [N,A,B], and that is copied back into videoPlayInfos.
					if(videoPlayInfos != null && videoPlayInfos.size() > 0)
					{
						for(int i = 0; i < videoPlayInfos.size(); i++)
						{
							playSendInfos.add(videoPlayInfos.get(i));
						}
						videoPlayInfos.clear();
						adapter.notifyDataSetChanged();
						
						for(int i = 0; i < playSendInfos.size(); i++)
						{
							videoPlayInfos.add(playSendInfos.get(i));
						}
					}
					else
					{
						videoPlayInfos.addAll(playSendInfos);
					}
					
					// Clears the input box only after the server has accepted the comment.
					edt_msgText.setText("");
					
					listView.onRefreshComplete();
					comentNum ++;
					tv_comment.setText(comentNum + "");
					listView.setVisibility(View.VISIBLE);
					tv_no_comment.setVisibility(View.GONE);
					
					
					listView.setResultSize(videoPlayInfos.size());
					adapter.notifyDataSetChanged();
					
					break;
					
				case 2:
					{
						progressBar_runBar.setVisibility(View.GONE);
						String showString = (String)msg.obj;
						showToast(showString);
					}
					break;
				case 3:
					
					listView.onRefreshComplete();
					listView.setResultSize(videoPlayInfos.size());
					adapter.notifyDataSetChanged();
					break;
				case 4:
					playTimes++;
					tv_playtimes.setText(playTimes + "");
					break;
				case 5:
					
					progressBar_runBar.setVisibility(View.GONE);
					// An empty result hides the list and shows the no-comment label in its place.
					if(playInfos != null && playInfos.size() > 0)
					{
						tv_no_comment.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						videoPlayInfos.clear();
						adapter.notifyDataSetChanged();
						videoPlayInfos.addAll(playInfos);
						listView.setResultSize(videoPlayInfos.size());
						adapter.notifyDataSetChanged();
					}
					else
					{
						tv_no_comment.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
					break;
				default:
					break;
			}
		}

	};
	
	@SuppressLint("NewApi")
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// Only the WebView state is saved, and onCreate restores it from the same bundle.
		webView.saveState(outState);
		
	}
	
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		

		// Back first steps through the WebView history, then returns from landscape to portrait,
		// and only after that finishes the activity; keys other than Back return false.
		if(keyCode == KeyEvent.KEYCODE_BACK)    
		{  
			if(webView.canGoBack())
			{
			
				webView.goBack();   
				return true;
			}  
			else
			{
				if(!isPortrait)
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					return true;
				}
				else
				{
					finish();
				}  
			}
		} 
		
		return false;
	}

	/**
	 * Link clicks load inside this same WebView because the client loads the URL itself and
	 * returns true.
	 */
	private class HelloWebViewClient extends WebViewClient 
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			view.loadUrl(url);
			return true;
		}
		
		@SuppressLint("NewApi")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,String url) 
		{
			return super.shouldInterceptRequest(view, url);
		}
	}
	
	
	
	
	public class xWebChromeClient extends WebChromeClient
	{
		
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) 
		{
			
			Log.i("tag", "sg*****************************");
		}  

		@Override
		public void onHideCustomView()   
		{  
			Log.i("tag", "sg22222*****************************");
			
		} 
		
			
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) 
		{
			
			// Forwards the page's console output to logcat with its source and line.
			Log.d("ZR", consoleMessage.message() + " at " +   
		               consoleMessage.sourceId() + ":" + consoleMessage.lineNumber()); 
			
			return super.onConsoleMessage(consoleMessage);
		} 
		
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig)   
	{  
		
		Log.i("testwebview", "=====<<<  onConfigurationChanged  >>>=====" );                   
		super.onConfigurationChanged(newConfig);                  
		// In landscape the window goes full screen and the WebView takes the swapped screen size,
		// so a 1080x1920 portrait screen gives a 1920x1080 player; the header and comment areas
		// are hidden.
		if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE)   
		{  
			Log.i("webview","ORIENTATION_LANDSCAPE");  
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,                           
			WindowManager.LayoutParams.FLAG_FULLSCREEN);   
			
			ViewGroup.LayoutParams params = webView.getLayoutParams();
			params.width  = height;
			params.height = width;
			re_top.setVisibility(View.GONE);
			listView.setVisibility(View.INVISIBLE);
			re_comment.setVisibility(View.GONE);
			tv_no_comment.setVisibility(View.GONE);
			isPortrait = false;  
		}   

		else if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT)   
		{  
			Log.i("webview","ORIENTATION_PORTRAIT");  
			
			final WindowManager.LayoutParams attrs = getWindow().getAttributes();         
			// Clears the full-screen bit directly in the window attributes, and also clears the
			// no-limits layout flag before the portrait size comes back.
			attrs.flags &=(~ WindowManager.LayoutParams.FLAG_FULLSCREEN);           
			getWindow().setAttributes(attrs);         
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			
			ViewGroup.LayoutParams params = webView.getLayoutParams();
			params.width  = width;
			params.height = width*9 / 16;
			re_top.setVisibility(View.VISIBLE);
			re_comment.setVisibility(View.VISIBLE);
			// The last fetched list, not the displayed one, decides whether the list or the
			// no-comment label reappears.
			if(playInfos != null && playInfos.size() > 0)
			{
				listView.setVisibility(View.VISIBLE);
				tv_no_comment.setVisibility(View.GONE);
			}
			else
			{
				listView.setVisibility(View.GONE);
				tv_no_comment.setVisibility(View.VISIBLE);
			}
			
			isPortrait = true; 
		} 

	}  
	
	/**
	 * Only calls the chrome client's onHideCustomView, which just writes a log line.
	 */
	public void hideCustomView()   
	{ 
		xwebchromeclient.onHideCustomView();
	}
	
	public static int getPhoneAndroidSDK()
	{		
		int version = 0;		
		try
		{			
			// Build.VERSION.SDK is a string; a value that does not parse leaves the result at 0.
			version = Integer.valueOf(Build.VERSION.SDK);		
		}
		catch (NumberFormatException e)		
		{			
			e.printStackTrace();		
		}
		return version;
	} 
	
	
	@Override
	public void onPause()
	{
	   super.onPause();
	   // Passes the pause and resume of the activity on to the WebView.
	   webView.onPause();
	}
	 
	@Override
	public void onResume()
	{
	   super.onResume();
	   webView.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The WebView is detached from its container before it is destroyed.
		reLayout_screen.removeView(webView);
		webView.removeAllViews();
		webView.destroy();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.videoplay_back:
			finish();
			break;
			
		case R.id.big_small_image:
		{
			  if(isPortrait)
		      {
		          // In portrait the flag is cleared at once; switching back to portrait leaves the
		          // flag for onConfigurationChanged to set.
		          isPortrait = !isPortrait;  
		          Log.i("testwebview", "横屏");  
		          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  
		      }else
		      { 
		          Log.i("testwebview", "竖屏");  
		          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
		      }
		      break;
		}
		case R.id.videoplay_sendmsg:
			// The keyboard is hidden right after the send thread starts, whether or not the post
			// later succeeds.
			sendMsgThread();
			hideKeyboard();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Posts the video id to updatePlayTimes; success sends code 4 to bump the shown count, and a
	 * server failure sends code 2. A JSON error is only printed, with no toast.
	 */
	void sendPlayTimesToNet()
	{
		if(!MyStatics.hasNetwork(this))
		{
			showToast(getString(R.string.foot_map_no_net).toString());
		}
		else
		{
			new Thread(new Runnable() 
			{

				@Override
				public void run()
				{
					
					try
					{
						 JSONObject param = new JSONObject();
							param.put("videoId", videoId);
							
						 JSONObject resultObject = MyStatics.doPost(param, "updatePlayTimes", "requestString",0);
						 Log.i("tag", resultObject.toString()+">>>>>>>>>>>>>>>>>>>>>>>");
						 
						 Message msg = new Message();
						
						 if(resultObject.getInt("err") >= 1)
						 {
							 handler.sendEmptyMessage(4);
						 }
						 else
						 {
							 msg.what = 2;
							 msg.obj = getString(R.string.net_fail);
							 handler.sendMessage(msg);
						 }
						
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
						
				}
				
				
			}).start();
		}
	}
	
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when the input method is active and a focused view still has
		// a window token.
		if(imm.isActive()&&getCurrentFocus()!=null){
			if (getCurrentFocus().getWindowToken()!=null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

	}
	
	void showToast(String str)
	{
		View view_s = getLayoutInflater().inflate(R.layout.toastshow, null);
		TextView tv = (TextView)view_s.findViewById(R.id.toastshow);
		tv.setText(str);
		
		Toast newtoast = new Toast(this);
		
		DisplayMetrics dm = getResources().getDisplayMetrics();  
		double density  = dm.density;//屏幕密度  
		// The toast sits 100 dp above the bottom, converted to pixels: a density of 3.0 gives 300
		// pixels.
		int x = (int)(100 * density);//单位转换  
		
		newtoast.setGravity(Gravity.BOTTOM|Gravity.FILL_HORIZONTAL, 0, x);
		newtoast.setDuration(1500);
		newtoast.setView(view_s);
		newtoast.show();
	}

	
	
}
