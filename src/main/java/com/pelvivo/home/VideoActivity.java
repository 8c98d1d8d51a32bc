/*
 * Shows a two-tab list of videos (type 1 or 2) under a top banner video, filled first from the
 * local database and then from the server. getArrayList reads the cached banner and list rows at
 * once and posts message 2 to show them. When a network is present, a worker thread then posts a
 * request with Limit addNum and splits the returned items by isBanner into topInfosList and
 * listNetInfos. The handler applies the results: message 2 replaces the banner and list, message 1
 * replaces the list after a load-more, and message 3 reports failure. Shown rows are written back
 * to the database while holding the shared MyStatics.dbFreeFlag, and tapping a row or the banner
 * opens VideoPlayActivity with that VideoInfo.
 */
package com.pelvivo.home;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.SyncImageLoader;
import com.pelvivo.entity.VideoInfo;
import com.pelvivo.entity.VideokBaseAdapter;
import com.pelvivo.service.MyBleService;
import com.pelvivo.util.MyStatics;
import com.pelvivo.view.AutoListView;
import com.pelvivo.xiaoyi.R;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own pull-to-refresh, load-more and banner click listener; init registers the
 * first two on listView and the third on relative_firstLayout.
 */
public class VideoActivity extends Activity implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener, OnClickListener{
    // listView
    AutoListView listView;
    ImageView Image_top;
    TextView tv_video_name;
    TextView tv_video_photosname;
    TextView tv_video_date;
    TextView tv_video_playtimes;
    TextView tv_video_comments;
    RelativeLayout relative_firstLayout;
    ProgressBar run_bar;
    // list
    ArrayList<VideoInfo> videoInfos = new ArrayList<VideoInfo>();
    // adapter
    VideokBaseAdapter adapter;
    // 选择初级高级
    RadioGroup btn_all;
    RadioButton btn_left, btn_right;
    /**
     * Mirrors the selected tab; init reads it only to set the starting checked state, and the
     * radio listener keeps it in step with type.
     */
    boolean isRightChecked = false;

    // VideoInfo;
    static public String VIDEOINFO = "videoinfo";

    // 下载
    File file;
    String path = "";
    String path1 = "";
    String path2;
    Bitmap bitmap;
    // 每次查询条数
    public int addNum = 10;
    // video类型
    public int type = 1;
    // json请求
    private JSONObject param;
    /**
     * Like param, this is reassigned on every run of the fetch thread.
     */
    private JSONObject resultObject;

    // 是否加载更多
    boolean IsLoad = false;

    /**
     * init must run before the adapter is built, because the adapter takes listView, and
     * bitmapUtils must exist before message 2 displays the banner image. No load starts here:
     * onResume always follows onCreate, so the adapter already exists when startList first calls
     * notifyDataSetChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_main);
        init();
        bitmapUtils = new BitmapUtils(this);
        bindMainService();
        adapter = new VideokBaseAdapter(this, listView, videoInfos);
        listView.setAdapter(adapter);
    }

    // 图片加载
    BitmapUtils bitmapUtils = null;

    // 获取视频离线内容存储路径SD卡
    private String PHOTO_FILE_PATH = getPath(Environment
            .getExternalStorageDirectory() + "/FastWheel/");

    /**
     * Runs while the activity is being constructed, through the PHOTO_FILE_PATH initializer. mkdir
     * creates only the last path segment, and the absolute path is returned whether or not that
     * succeeds.
     */
    private static String getPath(String path) {
        File f = new File(path);
        if (!f.exists())
            f.mkdir();

        return f.getAbsolutePath();
    }

    /**
     * Binding needs a connection object; both callbacks are empty, so the binder passed in is not
     * kept.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Starting the service before binding makes it a started service, which keeps running after
     * onDestroy unbinds; the bind itself is undone in onDestroy.
     */
    private void bindMainService() {
        Intent serviceIntent = new Intent(this, MyBleService.class);
        startService(serviceIntent);
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

    }

    // 初始化
    void init() {
        // 广告
        WindowManager wm = this.getWindowManager();

        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        Image_top = (ImageView) findViewById(R.id.video_first_image);
        // The banner spans the full screen width at a 2.1:1 ratio; for example, width 1080 gives
        // height (int)(1080 / 2.1) = 514. The params object is changed in place before the first
        // layout pass.
        ViewGroup.LayoutParams layoutparam = Image_top.getLayoutParams();
        layoutparam.width = width;
        layoutparam.height = (int) (width / 2.1);

        tv_video_name = (TextView) findViewById(R.id.video_first_tv_title);
        tv_video_photosname = (TextView) findViewById(R.id.tv_first_photographer);
        tv_video_date = (TextView) findViewById(R.id.tv_first_date);
        tv_video_comments = (TextView) findViewById(R.id.tv_first_comment);
        tv_video_playtimes = (TextView) findViewById(R.id.tv_first_playtime);
        relative_firstLayout = (RelativeLayout) findViewById(R.id.video_first_relate);
        relative_firstLayout.setOnClickListener(this);
        run_bar = (ProgressBar) findViewById(R.id.video_refreshing);
        // 选项
        btn_all = (RadioGroup) findViewById(R.id.radioGroup_select_video);
        btn_left = (RadioButton) findViewById(R.id.radio_lefe_video);
        btn_right = (RadioButton) findViewById(R.id.radio_right_video);

        btn_left.setText(getString(R.string.beginer).toString());
        btn_right.setText(getString(R.string.killer).toString());

        // 下拉滑动
        listView = (AutoListView) findViewById(R.id.video_listview);
        listView.setOnItemClickListener(listener);
        listView.setOnRefreshListener(this);
        listView.setOnLoadListener(this);
        // Checked states are set before the group listener is attached, so this starting selection
        // does not call startList; the first load comes from onResume.
        if (isRightChecked) {
            btn_left.setChecked(false);
            btn_right.setChecked(true);
        } else {
            btn_left.setChecked(true);
            btn_right.setChecked(false);
        }
        btn_all.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkId) {
                // A tab switch starts over at the first page: IsLoad is set false so the next
                // network result takes the refresh path (message 2), addNum returns to 10, and the
                // banner is blanked before startList reloads type 1 or 2.
                switch (checkId) {
                    case R.id.radio_lefe_video:
                        isRightChecked = false;
                        IsLoad = false;
                        addNum = 10;
                        type = 1;
                        resetTopUI();
                        startList(type);
                        break;
                    case R.id.radio_right_video:
                        isRightChecked = true;
                        IsLoad = false;
                        addNum = 10;
                        type = 2;
                        resetTopUI();
                        startList(type);
                        break;
                    default:
                        break;
                }

            }

        });

    }

    // 恢复默认
    void resetTopUI() {
        // Blanks the banner so the previous tab's video is not shown while new rows load; the
        // counts show 0 rather than an empty string.
        tv_video_name.setText("");
        tv_video_photosname.setText("");
        tv_video_date.setText("");
        tv_video_comments.setText("" + 0);
        tv_video_playtimes.setText("" + 0);
        Image_top.setImageDrawable(null);
    }

    // Listview监听
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                long arg3) {
            Log.e("tag", "监听列表");
            Intent intent = new Intent(getApplicationContext(),
                    VideoPlayActivity.class);
            // The clicked position minus one indexes videoInfos, so position 1 opens
            // videoInfos.get(0).
            intent.putExtra(VIDEOINFO, videoInfos.get(arg2 - 1));
            startActivity(intent);
        }
    };

    /**
     * list holds cached regular rows, topLoadList cached banner rows, and topInfosList and
     * listNetInfos the network banner and regular rows; all four are shared by getArrayList, the
     * fetch thread and the handler.
     */
    ArrayList<VideoInfo> list = null;
    ArrayList<VideoInfo> topLoadList = null;
    // 获取json
    ArrayList<VideoInfo> topInfosList = null;
    ArrayList<VideoInfo> listNetInfos = null;
    Thread threadNet = null;

    /**
     * Loads up to limit items of the given type, showing the cached rows at once and then, if
     * MyStatics.hasNetwork is true, fetching from the server on threadNet. No message is posted
     * when the server reports success with an empty items array, and a JSONException is only
     * printed, so in both cases the cached view stays on screen.
     */
    void getArrayList(final int limit, final int type) {

        // 获取list集合
        if (list != null)
            list.clear();
        else
            list = new ArrayList<VideoInfo>();
        if (topInfosList != null)
            topInfosList.clear();
        else
            topInfosList = new ArrayList<VideoInfo>();

        if (listNetInfos != null)
            listNetInfos.clear();
        else
            listNetInfos = new ArrayList<VideoInfo>();

        if (topLoadList != null)
            topLoadList.clear();
        else
            topLoadList = new ArrayList<VideoInfo>();

        // 读取置顶离线数据
        DBRecord dbRecord = new DBRecord(this);
        dbRecord.open();
        // The cleared objects are replaced by whatever the database returns; flag 1 reads banner
        // rows and flag 0 reads regular rows of this type.
        topLoadList = dbRecord.getVideoInfosByType(type, 1);
        dbRecord.close();

        // 读取离线数据
        DBRecord dbRecord1 = new DBRecord(this);
        dbRecord1.open();
        list = dbRecord1.getVideoInfosByType(type, 0);
        dbRecord1.close();
        Log.e("tag", "jjjjjjjjjjjjjjj:" + list.size());

        // Sent now, while listNetInfos and topInfosList are still empty, so message 2 falls back
        // to the cached banner and list.
        handler.sendEmptyMessage(2);

        if (MyStatics.hasNetwork(this)) {
            // Any earlier fetch thread is interrupted before threadNet is pointed at a new one.
            if (threadNet != null) {
                threadNet.interrupt();
            }
            threadNet = new Thread(new Runnable() {
                public void run() {
                    try {

                        param = new JSONObject();
                        // Limit carries the full depth, so a second load-more sends 30 and gets
                        // items from the start, not the next 10.
                        param.put("Limit", limit);
                        param.put("VideoType", type);
                        resultObject = MyStatics.doPost(param, "getVideo",
                                "requestString", 0);
                        Log.i("tag", "" + resultObject.toString()
                                + ">>>>>>>>>>>>>>>>>>>>>>>");
                        Message msg = new Message();
                        // err 1 counts as success; any other value posts message 3 carrying the
                        // net_fail text.
                        if (resultObject.getInt("err") == 1) {
                            JSONArray mArray = new JSONObject(resultObject
                                    .toString()).getJSONArray("items");
                            if (mArray.length() != 0) {

                                String name = "";
                                for (int i = 0; i < mArray.length(); i++) {

                                    int videoId = ((JSONObject) mArray.opt(i))
                                            .getInt("id");
                                    int topId = ((JSONObject) mArray.opt(i))
                                            .getInt("isBanner");
                                    String date = ((JSONObject) mArray.opt(i))
                                            .getString("date");
                                    String imagePath = ((JSONObject) mArray
                                            .opt(i)).getString("previewImageURL");
                                    String videoPath = ((JSONObject) mArray
                                            .opt(i)).getString("videoURL");
                                    int zanNum = ((JSONObject) mArray.opt(i))
                                            .getInt("zanNum");
                                    String title = ((JSONObject) mArray.opt(i))
                                            .getString("videoTitle");
                                    int commentsNum = ((JSONObject) mArray
                                            .opt(i)).getInt("commentsNum");
                                    int playTimes = ((JSONObject) mArray.opt(i))
                                            .getInt("playTimes");

                                    try {
                                        // optString returns an empty string for a missing key, so
                                        // name is overwritten for every item.
                                        name = ((JSONObject) mArray.opt(i))
                                                .optString("userAlias");
                                    } catch (Exception e) {
                                    }
                                    int userId = ((JSONObject) mArray.opt(i))
                                            .getInt("userId");
                                    int videoType = ((JSONObject) mArray.opt(
                                            i)).getInt("videoType");
                                    VideoInfo videoInfo = new VideoInfo(topId,
                                            videoId, zanNum, date, imagePath,
                                            videoPath, title, name,
                                            commentsNum, playTimes, userId,
                                            videoType);

                                    // isBanner 0 marks a regular row; any other value sends the
                                    // item to the banner list, of which only the first entry is
                                    // shown or opened.
                                    if (topId == 0) {
                                        listNetInfos.add(videoInfo);
                                    } else {
                                        topInfosList.add(videoInfo);
                                    }
                                }

                                // IsLoad chooses how the handler applies the result: message 2 for
                                // a first load or pull-to-refresh, message 1 for a load-more.
                                if (!IsLoad) {
                                    handler.sendEmptyMessage(2);
                                } else {
                                    handler.sendEmptyMessage(1);
                                }
                                return;
                            }

                        } else {
                            msg.what = 3;
                            msg.obj = getString(R.string.net_fail);
                            handler.sendMessage(msg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            threadNet.start();
        }

    }

    void startList(int n) {
        videoInfos.clear();
        listView.setClearListView();
        adapter.notifyDataSetChanged();
        getArrayList(addNum, n);
    }

    SyncImageLoader.OnImageLoadListener imageLoadListener = new SyncImageLoader.OnImageLoadListener() {

        @Override
        public void onImageLoad(Integer t, Drawable drawable) {

        }

        @Override
        public void onError(Integer t) {

        }
    };
    VideoInfo info = null;

    void uodateUI() {

    }

    /**
     * Created as a field on the main thread, so it runs on the main looper; the fetch thread hands
     * results here, so every view update and database write below happens on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 更新
                case 0:
                    listView.onRefreshComplete();
                    listView.setResultSize(videoInfos.size());
                    adapter.notifyDataSetChanged();
                    break;
                case 1:
                    // Ends a load-more. The whole list is replaced by listNetInfos, because each
                    // request fetches from the first item.
                    IsLoad = false;
                    // 加载
                    listView.onLoadComplete();
                    videoInfos.clear();
                    videoInfos.addAll(listNetInfos);
                    // Passes how many items this load added, since the earlier depth was addNum -
                    // 10; with addNum 30 and 25 items returned this passes 25 + 10 - 30 = 5.
                    listView.setResultSize(listNetInfos.size() + 10 - addNum);
                    adapter.notifyDataSetChanged();
                    if (list != null) {
                        Log.e("tag", "hhhhhhhhhhhhhhhhhhhhhhhhh:"
                                + videoInfos.size());
                        saveDB(listNetInfos);
                    }
                    break;
                // Sent twice per load: first from getArrayList with cached data only, then from
                // the fetch thread with network data.
                case 2:
                    // 加载第一条数据
                    if (topInfosList != null && topInfosList.size() > 0) {
                        // The network banner wins over the cached one; only the network banner is
                        // saved back, because the cached one already came from the database.
                        tv_video_name.setText(topInfosList.get(0).getTitle());
                        tv_video_photosname.setText(topInfosList.get(0)
                                .getName());
                        tv_video_date.setText(topInfosList.get(0).getDate());
                        tv_video_playtimes.setText(""
                                + topInfosList.get(0).getPlayTimes());
                        tv_video_comments.setText(""
                                + topInfosList.get(0).getCommentsNum());

                        // 下载置顶图片
                        bitmapUtils.display(Image_top,
                                topInfosList.get(0).getImagePath());
                        // 保存置顶离线数据
                        saveDBTop(topInfosList.get(0));
                    } else if (topLoadList != null && topLoadList.size() > 0) {
                        tv_video_name.setText(topLoadList.get(0).getTitle());
                        tv_video_photosname.setText(topLoadList.get(0)
                                .getName());
                        tv_video_date.setText(topLoadList.get(0).getDate());
                        tv_video_playtimes.setText(""
                                + topLoadList.get(0).getPlayTimes());
                        tv_video_comments.setText(""
                                + topLoadList.get(0).getCommentsNum());
                        bitmapUtils.display(Image_top,
                                topLoadList.get(0).getImagePath());
                    }

                    // The list also prefers network rows and falls back to cached rows; if both
                    // are empty, videoInfos keeps whatever it already held.
                    run_bar.setVisibility(View.GONE);
                    listView.onRefreshComplete();
                    // 设置列表
                    if (listNetInfos != null && listNetInfos.size() > 0) {
                        videoInfos.clear();
                        adapter.notifyDataSetChanged();
                        videoInfos.addAll(listNetInfos);
                    } else if (list != null && list.size() > 0) {
                        videoInfos.clear();
                        adapter.notifyDataSetChanged();
                        videoInfos.addAll(list);
                    }
                    listView.setResultSize(videoInfos.size());
                    adapter.notifyDataSetChanged();
                    if (videoInfos != null) {
                        Log.e("tag", "hhhhhhhhhhhhhhhhhhhhhhhhh:"
                                + videoInfos.size());
                        // Writes back whatever is now shown, so network rows add to or overwrite
                        // the cache, and cached rows are rewritten with their own values.
                        saveDB(videoInfos);
                    }
                    break;
                case 3:
                    // Ends both the progress display and any pending load-more, so the list can
                    // request again after the toast.
                    run_bar.setVisibility(View.GONE);
                    IsLoad = false;
                    listView.onLoadComplete();
                    String message = (String) msg.obj;
                    Toast.makeText(getApplicationContext(), message,
                            Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    // 保存视频离线数据
    void saveDB(ArrayList<VideoInfo> vInfos) {
        // Polls MyStatics.dbFreeFlag every 10 ms, blocking the calling thread (here the UI thread)
        // until it is true. It then clears the flag while writing and sets it back after close.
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
        for (int i = 0; i < vInfos.size(); i++) {
            // Rows are matched by videoId: with no match the item is inserted, otherwise the first
            // matching row is updated by its id.
            ArrayList<VideoInfo> infos = dbRecord.getVideoInfos(vInfos.get(i).getVideoId());
            if (infos == null || infos.size() == 0) {
                dbRecord.insertVideoInfos(vInfos.get(i));
            } else {
                dbRecord.updateVideoInfos(vInfos.get(i), infos.get(0).getId());
            }

        }
        dbRecord.close();
        MyStatics.dbFreeFlag = true;
    }

    /**
     * Keeps one banner row per type: the first flag-1 row of the current type field (not the
     * item's own videoType) is updated, or the item is inserted when there is none.
     */
    void saveDBTop(VideoInfo vInfo) {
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
        ArrayList<VideoInfo> infos = dbRecord.getVideoInfosByType(type, 1);
        if (infos == null || infos.size() == 0) {
            dbRecord.insertVideoInfos(vInfo);
        } else {
            dbRecord.updateVideoInfos(vInfo, infos.get(0).getId());
        }
        dbRecord.close();
        MyStatics.dbFreeFlag = true;
    }

    // 上滑触发
    @Override
    public void onLoad() {
        // Routes the result through message 1 and widens the request by 10, for example from 10 to
        // 20 items.
        IsLoad = true;
        addNum += 10;
        getArrayList(addNum, type);
    }

    // 下滑
    @Override
    public void onRefresh() {
        // Keeps the current depth, so a refresh after loading more re-fetches every loaded item;
        // IsLoad is left unchanged.
        getArrayList(addNum, type);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(mConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the activity, for example back from VideoPlayActivity: it
        // reapplies the tab labels, blanks the banner and clears and reloads the current type.
        btn_left.setText(getString(R.string.beginer).toString());
        btn_right.setText(getString(R.string.killer).toString());
        resetTopUI();
        startList(type);

    }

    @Override
    public void onClick(View arg0) {

        switch (arg0.getId()) {
            case R.id.video_first_relate:
                // Opens the network banner when there is one, otherwise the cached banner; with
                // neither, the tap does nothing.
                if (topInfosList != null && topInfosList.size() > 0) {
                    Intent intent = new Intent(getApplicationContext(),
                            VideoPlayActivity.class);
                    intent.putExtra(VIDEOINFO, topInfosList.get(0));
                    startActivity(intent);
                } else if (topLoadList != null && topLoadList.size() > 0) {
                    Intent intent = new Intent(getApplicationContext(),
                            VideoPlayActivity.class);
                    intent.putExtra(VIDEOINFO, topLoadList.get(0));
                    startActivity(intent);
                }

                break;

            default:
                break;
        }
    }

}
