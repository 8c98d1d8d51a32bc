/*
 * Shows a list of device types the user can add to one device slot, and stores the chosen type.
 * onCreate checks the first three entries of the application's swDevicesList and sets a flag for
 * each type it finds. It then builds arrayList from those of the types 4, 3, 1 and 6 that no slot
 * holds. The adapter shows one row per entry in arrayList. A row's add button calls setType, which
 * saves the type for the slot named by the CHOICE extra, broadcasts ACTION_RefreshImage and closes
 * the screen; its buy button passes the type to sendToNet to open a web page.
 */
package com.pelvivo.device;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.DeviceTypeinfo;
import com.pelvivo.raltanex.BaseActivity;
import com.pelvivo.raltanex.MApplication;
import com.pelvivo.service.MyBleService;
import com.pelvivo.util.MyStatics;
import com.pelvivo.xiaoyi.R;

import java.util.ArrayList;

public class DeviceTypeActivity extends BaseActivity {

    RelativeLayout backLayout;
    MApplication application;

    ListView listView;
    /**
     * Each flag is true when at least one of the first three device slots already holds the
     * matching type code, from 1 to 6 in the order the flags are declared.
     */
    boolean eva_flag = false;
    boolean ring_flag = false;
    boolean n1_flag = false;
    boolean f0_flag = false;
    boolean f6_flag = false;
    boolean sbv_flag = false;
    /**
     * Type codes offered in the list, in display order; the adapter takes its row count and each
     * row's content from here.
     */
    ArrayList<Integer> arrayList = new ArrayList<>();
    /**
     * Index of the device slot being edited, read in init from the CHOICE extra; it is 0 when the
     * extra is absent.
     */
    int select_choice = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_type);
        application = (MApplication)getApplication();

        // Expects swDevicesList to hold at least three entries. A slot whose type is not between 1
        // and 6 sets no flag.
        for(int i = 0;i<3;i++){
            if(application.swDevicesList.get(i).getDeviceType()==1){
                eva_flag = true;
            }else if(application.swDevicesList.get(i).getDeviceType()==2){
                ring_flag = true;
            }else if(application.swDevicesList.get(i).getDeviceType()==3){
                n1_flag = true;
            }else if(application.swDevicesList.get(i).getDeviceType()==4){
                f0_flag = true;
            }else if(application.swDevicesList.get(i).getDeviceType()==5){
                f6_flag = true;
            }else if(application.swDevicesList.get(i).getDeviceType()==6){
                sbv_flag = true;
            }
        }

        // Missing types are added in the fixed order 4, 3, 1, 6, which becomes the row order. For
        // example, slots holding types 1, 3 and 0 set eva_flag and n1_flag, which leaves arrayList
        // as [4, 6].
        if(!f0_flag){
            arrayList.add(4);
        }

        if(!n1_flag){
            arrayList.add(3);
        }

        if(!eva_flag){
            arrayList.add(1);
        }
        if(!sbv_flag){
            arrayList.add(6);
        }


        // init runs after arrayList is filled, so the adapter it attaches sees the final list from
        // its first layout.
        init();
    }

    void init() {
        Intent intent = getIntent();
        select_choice = intent.getIntExtra(MyBleService.CHOICE,0);

        backLayout = (RelativeLayout) findViewById(R.id.device_type_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Plays the same slide-out animation as setType and onBackPressed.
                overridePendingTransition(R.anim.enter_left,R.anim.exit_right);
            }
        });

        listView = (ListView) findViewById(R.id.device_type_list);
        listView.setAdapter(adapter);
    }


    /**
     * Applies the chosen type to the in-memory slot first, then saves it, then notifies listeners
     * and closes the screen. The broadcast carries the slot index so the receiver knows which
     * device image to refresh.
     */
    void setType(int type) {
        application.swDevicesList.get(select_choice).setDeviceType(type);

        Intent intent = new Intent(DeviceActivity.ACTION_RefreshImage);
        intent.putExtra(MyBleService.CHOICE, select_choice);
        // wait until no one else is using the database
        while (!MyStatics.dbFreeFlag) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        MyStatics.dbFreeFlag = false;
        DBRecord db = new DBRecord(this);
        db.open();


        // Looks up stored rows for this user and slot. If any exist, only the first one is
        // updated; otherwise a new row is inserted, so each user and slot pair keeps a single
        // stored type.
        ArrayList<DeviceTypeinfo> typeInfos = db.getDeviceTypeinfos(MyStatics.userId,select_choice);


        if(typeInfos!=null&&typeInfos.size()>0){
            db.updateDeviceTypeInfo(typeInfos.get(0).getId(),type);
        }else{

            DeviceTypeinfo typeInfo = new DeviceTypeinfo(select_choice,type, MyStatics.userId);
            db.insertDeviceTypeInfo(typeInfo);
        }


        db.close();
        MyStatics.dbFreeFlag = true;

        // Sent only after the write has finished and the flag is released, so a receiver that
        // reads the store sees the new type.
        sendBroadcast(intent);
        finish();
        overridePendingTransition(R.anim.enter_left,R.anim.exit_right);
    }


    void sendToNet(int type){
        Uri uri = null;
        // Each branch maps a type code to a page address; a code outside 1 to 6 leaves uri null.
        if(type == 1){
            uri = Uri.parse("https://store.example/");
        }else if(type == 2){
            uri = Uri.parse("https://store.example/");
        }else if(type == 3){
            uri = Uri.parse("https://store.example/");
        }else if(type == 4){
            uri = Uri.parse("https://store.example/");
        }else if(type == 5 || type == 6){
            uri = Uri.parse("https://store.example/");
        }

        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        // Opens the page in a viewer activity started in its own task.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(it);
    }


    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // The row count follows arrayList; a null list gives zero rows.
            return arrayList==null ? 0 : arrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;

            // Rows are recycled. A new view is inflated, and its child views are cached in a
            // ViewHolder tag, only when no convertView is supplied; a reused view gets its holder
            // back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_type_item_list, null);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.tv_devicetype_item_image);
                viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_devicetype_item_title);
                viewHolder.tv_device_title = (TextView) convertView.findViewById(R.id.tv_devicetype_name);
                viewHolder.tv_caution = (TextView) convertView.findViewById(R.id.tv_devicetype_item_caution);
                viewHolder.btn_know = (Button)convertView.findViewById(R.id.tv_devicetype_item_know);
                viewHolder.btn_add = (Button)convertView.findViewById(R.id.tv_devicetype_item_add);
                viewHolder.btn_buy = (Button)convertView.findViewById(R.id.tv_devicetype_item_buy);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Fills the row's image and texts from its type code; for type 6 the caution text is
            // set to an empty string.
            switch (arrayList.get(position)){
                case 1:
                    viewHolder.imageView.setImageResource(R.drawable.image_eva);
                    viewHolder.tv_title.setText(getString(R.string.device_type_eva));
                    viewHolder.tv_device_title.setText(getString(R.string.device_eva));
                    viewHolder.tv_caution.setText(getString(R.string.device_eva_caution));
                    break;
                case 2:
                    viewHolder.imageView.setImageResource(R.drawable.image_ring);
                    viewHolder.tv_title.setText(getString(R.string.device_type_ring));

                    viewHolder.tv_caution.setText(getString(R.string.device_ring_caution));
                    break;
                case 3:
                    viewHolder.imageView.setImageResource(R.drawable.image_n1);
                    viewHolder.tv_title.setText(getString(R.string.device_type_n1));
                    viewHolder.tv_device_title.setText(getString(R.string.device_n1));
                    viewHolder.tv_caution.setText(getString(R.string.device_n1_caution));
                    break;
                case 4:
                    viewHolder.imageView.setImageResource(R.drawable.image_f0);
                    viewHolder.tv_title.setText(getString(R.string.device_type_f0));
                    viewHolder.tv_device_title.setText(getString(R.string.device_f0));
                    viewHolder.tv_caution.setText(getString(R.string.device_f0_caution));
                    break;
                case 5:
                    viewHolder.imageView.setImageResource(R.drawable.image_f6);
                    viewHolder.tv_title.setText(getString(R.string.device_type_f6));
                    viewHolder.tv_caution.setText(getString(R.string.device_f6_caution));
                    break;
                case 6:
                    viewHolder.imageView.setImageResource(R.drawable.image_sbv);
                    viewHolder.tv_title.setText(getString(R.string.device_type_sbv));
                    viewHolder.tv_device_title.setText(getString(R.string.device_sbv));
                    viewHolder.tv_caution.setText("");
                    break;
            }

            viewHolder.btn_know.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (arrayList.get(position)){
                        default:
                            return;
                    }
                }
            });
            // Listeners are set again on every bind, which replaces the ones left from the row's
            // previous position. Each listener reads the type code at click time through the
            // captured final position.
            viewHolder.btn_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setType(arrayList.get(position));
                }
            });
            viewHolder.btn_buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendToNet(arrayList.get(position));
                }
            });
            return convertView;
        }
    };


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.enter_left,R.anim.exit_right);
    }

    /**
     * Holds a row's child views so getView looks them up only once per inflated row.
     */
    class ViewHolder{
        ImageView imageView;
        TextView tv_title;
        TextView tv_device_title;
        TextView tv_caution;
        Button btn_know;
        Button btn_add;
        Button btn_buy;
    }

}
