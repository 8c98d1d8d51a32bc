/*
 * Shows the user's distance ranking: cached rank, distance and rank text from shared preferences
 * appear at once, then a background thread posts the stored total distance and user id to the
 * "getRank" service. A successful reply is written back to preferences, the Top10 entries are
 * parsed into RankInfos, and the result is handed to the UI thread through the handler as message
 * 1; any failure sends message 2. The handler refreshes the header views and fills arrayList,
 * which the list adapter renders with special styling for the first three rows.
 */
package com.pelvivo.usermsg;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.entity.DeviceInfo;
import com.pelvivo.entity.RankInfos;
import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.view.MyDialog;
import com.pelvivo.xiaoyi.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * The tv_ views and progressBar are bound in init, so init must run before getList or the
	 * handler can touch them.
	 */
	RelativeLayout backLayout;
	TextView tv_name,tv_rank,tv_miles,tv_d,tv_n,tv_caution;
	ListView listView;
	ProgressBar progressBar;
	/**
	 * myRank and rankString are set by the worker thread and read by the handler once message 1
	 * arrives.
	 */
	int myRank,distance;
	String rankString="";
	/**
	 * Backing list for the adapter; it is only changed on the UI thread, inside the handler.
	 */
	ArrayList<RankInfos> arrayList=new ArrayList<RankInfos>();
	ArrayList<DeviceInfo> deviceInfosList=new ArrayList<DeviceInfo>();
	Thread thread=null;
	private JSONObject resultObject,param;
	MySharedPreferences mySharedPreferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rank);
		mySharedPreferences=MySharedPreferences.getInstance(this);
		Log.i("tag", "userId:"+MyStatics.userId+"  xml userId:"+mySharedPreferences.getUserId());
		Log.i("tag", "allWays:"+MyStatics.getTwo(mySharedPreferences.getAllWays()));
		// Copies the persisted user id into the static before init, so the request and the Top10
		// match below use the stored id.
		MyStatics.userId=mySharedPreferences.getUserId();
		init();
	}
	   void init(){
		
			tv_name=(TextView)findViewById(R.id.tv_rank_name);
			tv_miles=(TextView)findViewById(R.id.tv_rank_miles);
			tv_rank=(TextView)findViewById(R.id.tv_rank);
			tv_caution=(TextView)findViewById(R.id.tv_rank_caution);
			tv_d=(TextView)findViewById(R.id.tv_d);
			tv_n=(TextView)findViewById(R.id.tv_rank_n);
			progressBar=(ProgressBar)findViewById(R.id.rank_refreshing);
			backLayout=(RelativeLayout)findViewById(R.id.rank_back);
			backLayout.setOnClickListener(this);
			if(MyStatics.isChinese(RankActivity.this)){
				tv_n.setVisibility(View.VISIBLE);
			}else{
				tv_n.setVisibility(View.GONE);
			}
			// Cached values are shown first, so the screen is filled even when there is no network
			// or the request fails.
			tv_name.setText(MyStatics.Alais);
			tv_miles.setText(MyStatics.getTwo(mySharedPreferences.getAllWays())+"");
			tv_rank.setText(mySharedPreferences.getRankNum()+"");
			rankString=mySharedPreferences.getrankString();
			// The rank_caution resource is a format string whose placeholder takes the stored rank
			// text.
			tv_caution.setText(String.format(getText(R.string.rank_caution).toString(), rankString));
			listView=(ListView)findViewById(R.id.rank_list);
			listView.setAdapter(adapter);
		    
			// With no network only a notice is shown and no request is made, so the progress bar
			// stays hidden.
			if(!MyStatics.hasNetwork(RankActivity.this)){
			    showCautionDialog(getString(R.string.foot_map_no_net));
			}else{
				progressBar.setVisibility(View.VISIBLE);
				getList();
			}
			
	   }
	   
	   void getList(){
		   // Interrupts any earlier worker before a new one is stored in thread, which onDestroy
		   // interrupts in turn.
		   if(thread!=null){
				thread.interrupt();
		   }
		   thread=new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					param = new JSONObject();
					Log.e("tag", "userId:"+MyStatics.userId);
					param.put("Distance", mySharedPreferences.getAllWays());
					param.put("userId", MyStatics.userId);
					// Result code 1 in "err" means success; any other value or a JSONException is
					// reported to the handler as message 2.
					resultObject = MyStatics.doPost(param, "getRank", "requestString", 0);
					if (resultObject.getInt("err") == 1) {
						// Rank, rank text and total distance are saved before parsing Top10, so
						// they persist even if the array parsing later throws.
						mySharedPreferences.saveRankNum(resultObject.getInt("rank1"));
						mySharedPreferences.saverankString(resultObject.getString("rank2"));
						mySharedPreferences.saveAllWays(resultObject.getInt("TotalDistance"));
						myRank=resultObject.getInt("rank1");
						rankString=resultObject.getString("rank2");
						JSONObject jsonObject1= new JSONObject(resultObject.toString());
						JSONArray mArray = jsonObject1.getJSONArray("Top10");
						// The list is built on the worker thread and passed in the message, so
						// arrayList itself is only touched on the UI thread.
						ArrayList<RankInfos> list = new ArrayList<RankInfos>();// 在界面线程放进列表
						if(mArray.length()!=0){
							for (int i = 0; i < mArray.length(); i++) {
								// The alias defaults to an empty string for the row.
								String alais="";
								if (((JSONObject) mArray.opt(i)).getString("Alias")!= null) {
									alais= ((JSONObject) mArray.opt(i)).getString("Alias");
								}
								int rank_num=((JSONObject) mArray.opt(i)).getInt("Rank");
								int userId=((JSONObject) mArray.opt(i)).getInt("userId");
								int Distance=((JSONObject) mArray.opt(i)).getInt("Distance");
								// When a Top10 entry belongs to the current user, its alias
								// becomes the displayed name, both in the static and in
								// preferences.
								if(userId==MyStatics.userId){
									MyStatics.Alais=alais;
									Log.e("tag", "alais:"+alais+" :"+MyStatics.Alais);
									mySharedPreferences.saveAlais(alais);
								}
								RankInfos rankInfos=new RankInfos(rank_num, alais, Distance,userId);
								list.add(rankInfos);
							}
						}
						// Sent even when Top10 is empty, so the progress bar is still hidden and
						// the header refreshed.
						handler.obtainMessage(1, list).sendToTarget();
					} else {
						handler.sendEmptyMessage(2);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				}
			}
			});
		   thread.start();
	   }
	    
		// 1: rank loaded, 2: request failed
		Handler handler=new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1: 
					progressBar.setVisibility(View.INVISIBLE);
					// Distance is reread from preferences, which now hold the server's
					// TotalDistance saved by the worker.
					tv_miles.setText(MyStatics.getTwo(mySharedPreferences.getAllWays())+"");
					tv_name.setText(MyStatics.Alais);
					tv_rank.setText(myRank+"");
					String caution = String.format(getText(R.string.rank_caution).toString(), rankString);
					tv_caution.setText(caution);
					if (arrayList != null) {
						// New rows are appended to whatever arrayList already holds, then the
						// adapter is told to redraw.
						arrayList.addAll((ArrayList<RankInfos>) msg.obj);
						adapter.notifyDataSetChanged();
					}
					break;
				case 2: 
					// On failure only the spinner is hidden; the cached header values from init
					// stay on screen.
					progressBar.setVisibility(View.INVISIBLE);
					break;
				}	
			};
		};
	boolean b=false;
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rank_back:
			onBackPressed();
			break;

		default:
			break;
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Finishes the activity and plays the slide-back transition, the same animation pair used
		// in the settings screens.
		finish();
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}

	BaseAdapter adapter=new BaseAdapter() {
		
		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			// Uses the view holder pattern: a recycled row keeps its tag, so findViewById runs
			// only when a new row is inflated.
			ViewHold viewHold;
			if(view==null){
				viewHold=new ViewHold();
				view=LayoutInflater.from(RankActivity.this).inflate(R.layout.list_rank_line, null);
				viewHold.imageView=(ImageView)view.findViewById(R.id.tv_order_image);
				viewHold.tv_order_num=(TextView)view.findViewById(R.id.tv_order_num);
				viewHold.tv_order_alias=(TextView)view.findViewById(R.id.tv_order_alias);
				viewHold.tv_order_mile=(TextView)view.findViewById(R.id.tv_order_mile);
				view.setTag(viewHold);
			}else{
				viewHold=(ViewHold)view.getTag();
			}
			viewHold.tv_order_num.setText(arrayList.get(position).getNum()+"");
			viewHold.tv_order_alias.setText(arrayList.get(position).getAlais());
			viewHold.tv_order_mile.setText(MyStatics.getTwo(arrayList.get(position).getMiles())+"");
			// Rows 0, 1 and 2 get a round badge image and white number text; all others hide the
			// image and use black text. Every branch sets both visibility and color because a
			// recycled row may still carry a top-three style.
			switch (position) {
			case 0:
				viewHold.imageView.setVisibility(View.VISIBLE);
				viewHold.imageView.setImageResource(R.drawable.yello_round);
				viewHold.tv_order_num.setTextColor(getResources().getColor(R.color.item_white));
				break;
			case 1:
				viewHold.imageView.setVisibility(View.VISIBLE);
				viewHold.imageView.setImageResource(R.drawable.gray_round);
				viewHold.tv_order_num.setTextColor(getResources().getColor(R.color.item_white));
				break;
			case 2:
				viewHold.imageView.setVisibility(View.VISIBLE);
				viewHold.imageView.setImageResource(R.drawable.zong_round);
				viewHold.tv_order_num.setTextColor(getResources().getColor(R.color.item_white));
				break;
			default:
				viewHold.imageView.setVisibility(View.INVISIBLE);
				viewHold.tv_order_num.setTextColor(getResources().getColor(R.color.item_black));
				break;
			}
			return view;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}
		
		@Override
		public int getCount() {
			// Returns 0 rows while arrayList is null.
			return arrayList==null?0:arrayList.size();
		}
	};
	class ViewHold{
		TextView tv_order_num,tv_order_alias,tv_order_mile;
		ImageView imageView;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupts the worker when the activity is destroyed.
		if(thread!=null){
			thread.interrupt();
		}
	}
	/**
	 * Shows a non-cancelable notice whose only button dismisses it.
	 */
	void showCautionDialog(String string) {
		
		final MyDialog myDialog=new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(string);
		myDialog.setLeftButtonText(getText(R.string.ok));
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
		myDialog.show();
	}
}
