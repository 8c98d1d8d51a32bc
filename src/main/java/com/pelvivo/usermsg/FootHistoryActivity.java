/*
 * Lists the current user's saved tracks from the local database, reloading them on every onResume
 * and hiding records whose operate type is 2. Tapping a row opens FootMapShowActivity when
 * isChinese is true and the Google map screen otherwise, passing the FootInfo under FOOTINFOS. A
 * row's delete button deletes a type 1 record locally and marks any other type as 2. Type 0
 * records also get a background server delete when network is available, and after success the
 * local row is removed. Every database access goes through the shared MyStatics.dbFreeFlag
 * wait-claim-release sequence.
 */
package com.pelvivo.usermsg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.FootInfo;
import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.view.SlideListView;
import com.pelvivo.xiaoyi.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 导航轨迹 列表界面
 */
public class FootHistoryActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	SlideListView listView;// 可滑动ListView
	/**
	 * Holds only records whose operate type is not 2; every row position indexes into it.
	 */
	ArrayList<FootInfo> arrayList = new ArrayList<FootInfo>();
	// 返回按钮
	RelativeLayout back_layout;
	// 刷新进度条
	ProgressBar progress_runBar;

	/**
	 * Intent extra key for the chosen FootInfo; the Google map screen reads the same key.
	 */
	public static String FOOTINFOS = "footinfos";

	// 删除数据的网络请求
	private JSONObject resultObject, param;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_foot_history);

		// Same unit rule as the map screen: divide by 0.6213712 and label km when on, else divide
		// by 1.0 and label miles.
		if (MySharedPreferences.getInstance(this).getMiSwich()) {
			miUnit = "km";
			miPer = 0.6213712;
		} else {
			miUnit = "miles";
			miPer = 1.0;
		}

		init();
	}

	/**
	 * 主界面初始化
	 */
	void init() {
		// 刷新进度条
		progress_runBar = (ProgressBar) findViewById(R.id.foot_history_refreshing);

		// 返回按钮
		back_layout = (RelativeLayout) findViewById(R.id.foot_history_back);
		back_layout.setOnClickListener(this);

		listView = (SlideListView) findViewById(R.id.foot_history_list);


		listView.setOnItemClickListener(this);
		// The adapter reads arrayList directly, which stays empty until onResume loads it.
		listView.setAdapter(adapter);

	}

	void getArrayList() {

		// The list is cleared first, so no stale rows show while loading. The load copies every
		// record for MyStatics.userId whose operate type is not 2; e.g. five records with two of
		// type 2 give three rows. The progress bar ends hidden on every path, including an empty
		// result.
		if (arrayList != null) {
			arrayList.clear();
			adapter.notifyDataSetChanged();
		}
		ArrayList<FootInfo> infosList = new ArrayList<FootInfo>();
		// Database guard: wait in 10 ms sleeps until dbFreeFlag is true, claim it by setting it
		// false, use the database, then set it true again. This runs on the main thread here.
		while (!MyStatics.dbFreeFlag) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		MyStatics.dbFreeFlag = false;
		DBRecord dbRecord = new DBRecord(this);
		dbRecord.open();

		infosList = dbRecord.getFootTotalInfos(MyStatics.userId);

		dbRecord.close();
		MyStatics.dbFreeFlag = true;
		if (infosList != null && infosList.size() > 0) {
			Log.e("tag", "infosList.size()1:" + infosList.size());
			for (int i = 0; i < infosList.size(); i++) {
				// 跳过已标记删除的记录
				if (infosList.get(i).getOperateType() == 2) {
					continue;
				}
				arrayList.add(infosList.get(i));
			}
			Log.e("tag", "infosList.size()2:" + infosList.size());
			if (arrayList != null && arrayList.size() > 0) {
				Log.e("tag", "arrayList.size():" + arrayList.size());
				progress_runBar.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			} else {
				progress_runBar.setVisibility(View.GONE);
			}

		}
		progress_runBar.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.foot_history_back:
			FootHistoryActivity.this.finish();
			overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getArrayList();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		FootHistoryActivity.this.finish();
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		editHistory(position);
	}

	/**
	 * 编辑
	 * 
	 * @param position
	 */
	void editHistory(int position) {
		Intent intent = null;
		// position must be a valid index into arrayList.
		if (MyStatics.isChinese(this)) {
			intent = new Intent(this, FootMapShowActivity.class);
		} else {
			intent = new Intent(this, FootGoogleMapShowActivity.class);
		}

		intent.putExtra(FootHistoryActivity.FOOTINFOS, arrayList.get(position));
		startActivity(intent);
	}

	/**
	 * 自定义适配项ViewHold
	 */
	private class ViewHold {

		/**
		 * Cached child views of one row, stored in the row's tag so recycled rows skip
		 * findViewById.
		 */
		RelativeLayout layout_left;
		TextView tv_title, tv_date, tv_time, tv_distance, tv_speed;
		Button btn_delete;
	}

	double miPer = 0.6213712;
	String miUnit = null;
	/**
	 * getItem and getItemId return null and 0, so the position is the only link from a row to its
	 * FootInfo in arrayList.
	 */
	BaseAdapter adapter = new BaseAdapter() {

		@Override
		public View getView(int position, View view, ViewGroup group) {
			ViewHold viewHold;
			// 首次赋值
			if (view == null) {
				viewHold = new ViewHold();
				view = LayoutInflater.from(FootHistoryActivity.this).inflate(
						R.layout.history_foot_map_line, group, false);

				viewHold.tv_title = (TextView) view
						.findViewById(R.id.tv_history_title_line);
				viewHold.tv_date = (TextView) view
						.findViewById(R.id.tv_history_date_line);
				viewHold.tv_time = (TextView) view
						.findViewById(R.id.tv_history_time_line);
				viewHold.tv_distance = (TextView) view
						.findViewById(R.id.tv_history_distance_line);
				viewHold.tv_speed = (TextView) view
						.findViewById(R.id.tv_history_speed_line);
				viewHold.btn_delete=(Button)view.findViewById(R.id.btn_delete_foot_history);

				view.setTag(viewHold);
			}
			// 到这这view不为null了
			else {
				viewHold = (ViewHold) view.getTag();
			}

			Log.i("tag",
					"totalDistance:11:"
							+ arrayList.get(position).getTotalDistance());
			viewHold.tv_title.setText(arrayList.get(position).getTitle());
			viewHold.tv_date.setText(MyStatics.formatTime(arrayList.get(
					position).getStartTime()));

			long startTime = arrayList.get(position).getStartTime();
			long endTime = arrayList.get(position).getEndTime();
			int playTime = (int) (endTime - startTime);

			int distance = arrayList.get(position).getTotalDistance();
			int speedInt = 0;
			// Same speed rule as the map screen: zero distance or zero duration gives 0, otherwise
			// distance*100000/duration is computed in long.
			if (distance == 0) {
				speedInt = 0;
			} else {
				if (playTime == 0) {
					speedInt = 0;
				} else {
					speedInt = (int) (distance * 100000L / playTime);
				}

			}

			double speed = MyStatics.getFootSpeedTwo(speedInt);

			viewHold.tv_time.setText(MyStatics
					.formatTimeToHourAndMinAndSecond(playTime));

			viewHold.tv_distance.setText(MyStatics
					.getTwoDouble(MyStatics.getTwo(distance) / miPer)
					+ miUnit);
			viewHold.tv_speed.setText(MyStatics.getTwoDouble(speed / miPer)
					+ miUnit + "/h");

			// 按钮监听在外部
			viewHold.btn_delete.setTag(position);
			viewHold.btn_delete.setOnClickListener(clickListener);
			return view;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			return arrayList == null ? 0 : arrayList.size();
		}
	};

	/**
	 * ListView按下后点击删除按钮时监听
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 行position
			int position = (Integer) v.getTag();
			switch (v.getId()) {
			case R.id.layout_left:

				editHistory(position);
				break;
			case R.id.btn_delete_foot_history:
				Log.e("", "delete position :" + position);

				// A server delete is sent only for operate type 0 and only with network. The
				// background request and the local change below both wait on dbFreeFlag, in either
				// order.
				if (arrayList.get(position).getOperateType() == 0) {
					if (MyStatics.hasNetwork(FootHistoryActivity.this)) {
						threadDeleteNet(arrayList.get(position));
					}
				}
				// 删除控件内数据
				deleteHistoryItem(arrayList.get(position), position);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * 数据库删除
	 * 
	 * @param historyInfo
	 */

	void deleteHistoryItem(FootInfo historyInfo, int position) {
		while (!MyStatics.dbFreeFlag) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		MyStatics.dbFreeFlag = false;
		DBRecord dbRecord = new DBRecord(this);
		dbRecord.open();
		long n = 0;
		// Type 1 is deleted outright; any other type is updated to 2, which getArrayList hides. A
		// type 0 record therefore becomes type 2 here and is deleted later by the background
		// thread after server success; without network it stays as a hidden type 2 row.
		if (historyInfo.getOperateType() == 1) {

			n = dbRecord.delectFootTotalInfosById(historyInfo.getId());
		} else {
			n = dbRecord.updateFootTotalInfosById(historyInfo.getId(), 2);
		}
		Log.e("tag", "n:" + n);
		dbRecord.close();
		MyStatics.dbFreeFlag = true;
		// 重置滑动列表
		listView.reset();
		// The slide state is reset first, then the row is removed by index, so position must still
		// match historyInfo's place in arrayList.
		arrayList.remove(position);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Posts {"operationType":3,"userId":...,"Footprints":[{"startTime":...}]}. The request names
	 * the record only by its start time, while the local delete uses its id. An err of 1 or more
	 * leads to the local delete, and a JSONException ends the thread without touching the
	 * database.
	 */
	void threadDeleteNet(final FootInfo historyInfo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 删除请求的json内容
				param = new JSONObject();
				try {
					JSONArray footprints = new JSONArray();

					JSONObject jsonObject = new JSONObject();
					jsonObject
							.put("startTime", historyInfo.getStartTime());
					footprints.put(jsonObject);
					param.put("operationType", 3);
					param.put("userId", MyStatics.userId);
					param.put("Footprints", footprints);
					Log.i("tag", param.toString());

					resultObject = MyStatics.doPost(param, "footprint",
							"requestString", 0);
					Log.i("tag", resultObject.toString());
					// 服务器删除成功后删除本地记录
					if (resultObject.getInt("err") >= 1) {

						// Same database guard as on the main thread, here run on the background
						// thread.
						while (!MyStatics.dbFreeFlag) {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						MyStatics.dbFreeFlag = false;
						DBRecord dbRecord = new DBRecord(FootHistoryActivity.this);
						dbRecord.open();
						dbRecord.delectFootTotalInfosById(
								historyInfo.getId());
						dbRecord.close();
						MyStatics.dbFreeFlag = true;

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}


	/**
	 * Message 1 hides the bar and replaces the rows with footInfosList, leaving the list empty
	 * when that list is null or empty. Message 2 only hides the bar.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				progress_runBar.setVisibility(View.GONE);
				if (arrayList != null) {
					arrayList.clear();
					adapter.notifyDataSetChanged();
				}
				if (footInfosList != null && footInfosList.size() > 0) {

					arrayList.addAll(footInfosList);
					adapter.notifyDataSetChanged();
				}
				break;
			case 2:
				progress_runBar.setVisibility(View.GONE);
				break;
			}
		};
	};

	/**
	 * Source list for message 1; null until assigned.
	 */
	ArrayList<FootInfo> footInfosList = null;

}
