/*
 * Lists the saved BLE robot devices for the selected robot type and lets the user connect,
 * disconnect, cancel a pending connect, rename, delete or power off each one. A repeating BLE scan
 * marks which saved devices are nearby. Each user action becomes an intent to
 * BluetoothLeServiceNew, and the service's broadcasts are turned by the receiver into MyHandler
 * messages. MyHandler then updates the stored BTDevice state and any visible row. mLeDevicesMac,
 * isScanOver, signConnect and connectionDeviceNunber are shared between the adapter, the handler
 * and the click handlers. The receiver lives only between onResume and onPause, and scanning
 * alternates through delayed SEACRCHING_BLE messages.
 */
package robot.kidsmind.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import robot.kidsmind.com.entity.BTDevice;
import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.utils.GlobalUtil;

public class DeviceMainBLEActivity extends Activity implements View.OnClickListener{
	
	 /**
	  * Request codes that onActivityResult switches on; the location-settings request uses the
	  * literal 3 and has no case there.
	  */
	 private static final int REQUEST_BLUETHOOTH_ENABLE = 1;//蓝牙打开
     public static final int REQUEST_DISCOVERY = 2;//搜索蓝牙进行连接
     /**
      * Length in milliseconds of each scan phase and of each pause between scans; doScan posts the
      * next toggle after this delay.
      */
     private static final long SCAN_PERIOD = 6000;
    
     private static final String TAG = "DeviceMainBLEActivity";
     private BluetoothAdapter mBluetoothAdapter;

     private MyHandler mHandler;
     /**
      * Addresses seen by the current scan, plus devices just added from discovery. The handler
      * clears it when a new scan starts, and getView reads it to mark rows online or offline.
      */
     private ArrayList<String> mLeDevicesMac;
     
     private DeviceListAdapter deviceListAdapter;
     private TextView no_data;
     private ListView list;
     private TextView rename_button_cancel; // 重命名界面退出
 	 private TextView rename_button_confirm;// 重命名界面确定
 	 private RelativeLayout rename_layout; // 重命名界面 布局文件
 	 private EditText rename_edit_text;//重命名界面 名字编辑
     
     /**
      * True from a scan stop until the next scan start. Only then does getView write the offline
      * label; during a scan it only ever sets online.
      */
     private boolean isScanOver = false;
     /**
      * List position of the device that is connected or connecting, or -1 for none. onClick
      * refuses a connect on any other position while this is set.
      */
     private int connectionDeviceNunber = -1;
     /**
      * Keys are list positions. The value is 1 while a connect request is pending and 0 otherwise.
      */
     private Map<Integer, Integer> signConnect = new HashMap<Integer, Integer>();//用来标记该设备是否链接
     /**
      * True while the location prompt is showing. It keeps showOpenLocationTips from opening a
      * second one and lets onResume dismiss the prompt once location is on.
      */
     private boolean isLocationWanOpen = false;
     private AlertDialog dialog;
     
     /**
      * Handles the two service broadcasts. A state report goes through updateDeviceStates, which
      * maps its code to a handler message; a failure is forwarded straight to the handler as
      * CONNECTION_FAILED with the address.
      */
     BroadcastReceiver receiver = new BroadcastReceiver() {
         public void onReceive(Context context, Intent intent) {
             String action = intent.getAction();
             if(action == null)
            	 return;
            
             Logger.i(TAG, action+" received");
             if("amarino.intent.action.ACTION_CONNECTED_DEVICES".equals(action)) {
                 String extra = intent.getStringExtra("amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES");
                 // A missing state code defaults to 0, which updateDeviceStates treats as
                 // disconnected.
                 int extraState = intent.getIntExtra("amarino.intent.extra.EXTRA_DEVICE_STATE_CODE", 0);
                 updateDeviceStates(extra, extraState);
             }
             else if("amarino.intent.action.CONNECTION_FAILED".equals(action)){
                 String extra = intent.getStringExtra("amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES");

                 // This bypasses the saved-device lookup. If the address matches no entry, the
                 // handler's loop finds nothing and changes nothing.
                 Message msg = new Message();
                 msg.what = MyHandler.CONNECTION_FAILED;
                 msg.obj = extra;
                 mHandler.sendMessage(msg);
             }
         }
     };
     @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // Keeps the screen on while this list is visible, including during scans.
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
         setContentView(R.layout.activity_device_main);
         
         // On a notched screen, main_panel gets 40 pixel left and right margins so the list clears
         // the cutout.
         NotchScreenManager.getInstance().setDisplayInNotch(this);
         //获取刘海信息
         NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
             @Override
             public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                 Logger.d(TAG,"Is this screen notch = " + notchScreenInfo.hasNotch);
                 if (notchScreenInfo.hasNotch) {
                	 RelativeLayout main_panel = (RelativeLayout)findViewById(R.id.main_panel);
		             RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)main_panel.getLayoutParams();
		             lp.leftMargin = 40;
		             lp.rightMargin = 40;
		             main_panel.setLayoutParams(lp);
                 }
             }
         });

         final BluetoothManager bluetoothManager =(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
         // Taken before the BLE feature check below. The handler and the list are set up whether
         // or not finish() is called.
         mBluetoothAdapter = bluetoothManager.getAdapter();
         mHandler = new MyHandler(this);
         mLeDevicesMac = new ArrayList<String>();
         
         findViewById(R.id.add_device_btn).setOnClickListener(this);//添加设备
         findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RobotApplication app = ((RobotApplication)getApplication());
				app.playAudio("click.mp3");
				onBackPressed();
			}
		});
         no_data = (TextView)findViewById(R.id.no_data);
         rename_button_cancel = (TextView) findViewById(R.id.rename_button_cancel);
     	 rename_button_confirm = (TextView) findViewById(R.id.rename_button_confirm);
     	 rename_layout = (RelativeLayout) findViewById(R.id.rename_layout);
     	 rename_edit_text = (EditText) findViewById(R.id.rename_edit_text);
     	 rename_button_cancel.setOnClickListener(this);
     	 rename_button_confirm.setOnClickListener(this);
         // Without BLE support, a toast is shown and the activity is finished. finish() does not
         // return from onCreate, so the rest of this method still runs.
         if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
             Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
             finish();
         }
         
         ArrayList<BTDevice> dataList = null;
         // Picks which stored device set to show. Index 6 loads entries filed under "VScode", any
         // other index above 2 gets an empty list, and 2 or below loads "V2". For example, index 4
         // gives an empty list, so the discovery screen opens at once below.
         int robot_select_index = ((RobotApplication)getApplication()).getRobot_select_index();
         if(robot_select_index == 6) {
        	 dataList = ((RobotApplication)getApplication()).getDatabaseHelper().getBleDbAdapter().fetchAllDevices("VScode");
         }else if(robot_select_index > 2){
        	 dataList = new ArrayList<BTDevice>();
         }else {
        	 dataList = ((RobotApplication)getApplication()).getDatabaseHelper().getBleDbAdapter().fetchAllDevices("V2");
         }
         deviceListAdapter = new DeviceListAdapter(this, dataList);
         list = ((ListView)this.findViewById(R.id.list_manage));
         list.setAdapter(deviceListAdapter);
         // A long press opens the delete dialog. Returning true consumes the press, so the item
         // click does not fire as well.
         list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				onListItemLongClick(view);
				return true;
			}
		});
         
         // A tap opens the power-off confirmation for that row.
         list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					onListItemClickForPowerOff(view, position);
				}
			});
         // With no saved devices, discovery opens straight away. Its result arrives in
         // onActivityResult under REQUEST_DISCOVERY.
         if(dataList == null || dataList.size() == 0){
        	 Intent requestConnectIntent = new Intent(this, DeviceDiscoveryBLEActivity.class);
             startActivityForResult(requestConnectIntent, REQUEST_DISCOVERY);
         }
     }
     
     @Override
     protected void onResume() {
         super.onResume();
         // Registered here and unregistered in onPause, so service broadcasts are handled only
         // while this screen is in the foreground.
         IntentFilter intentFilter = new IntentFilter();
         intentFilter.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");
         intentFilter.addAction("amarino.intent.action.CONNECTION_FAILED");
         registerReceiver(receiver, intentFilter);
 		// 修改连接状态
         final Intent intent = new Intent(this, BluetoothLeServiceNew.class);
 		intent.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
 		startService(intent);
 		
 		// Message -1 shows or hides the no-data label from the adapter count once the first layout
 		// has settled.
 		mHandler.sendEmptyMessageDelayed(-1, 100);
         // If Bluetooth is off, the system enable prompt is shown, and declining it finishes the
         // activity. Otherwise scanning starts only once GlobalUtil reports location enabled.
         if(mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()){
             Intent intent1 = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
             startActivityForResult(intent1, REQUEST_BLUETHOOTH_ENABLE);
         }else{
        	 if (!GlobalUtil.isLocationEnable(this)) {
     			showOpenLocationTips();
        	 }else{
        		 // Coming back from location settings with location now on, a prompt that is still
        		 // showing is dismissed and its flag is cleared before scanning.
        		 if (isLocationWanOpen && dialog != null) {
        			 isLocationWanOpen = false;
        			 dialog.dismiss();
        			 dialog = null;
     			}
        		 doScan(true);
        	 }
         }
     }
     
     @Override
     protected void onPause() {
         super.onPause();
         unregisterReceiver(receiver);
         // Removing pending SEACRCHING_BLE messages stops the scan and pause cycle. Without this,
         // a delayed toggle would restart scanning while the screen is paused.
         if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
             mHandler.removeMessages(MyHandler.SEACRCHING_BLE);
             mBluetoothAdapter.stopLeScan(mLeScanCallback);
         }
     }
     
     @Override
     protected void onDestroy() {
         Logger.i(TAG, "DeviceMainBLEActivity onDestroy");
         super.onDestroy();
     }
     
     
     /**
      * Draws each saved BTDevice. The activity also edits deviceEntries directly to add, rename
      * and remove entries. Each row combines the entry's own state with the activity's
      * mLeDevicesMac, signConnect and isScanOver.
      */
     private class DeviceListAdapter extends BaseAdapter{
    	 ArrayList<BTDevice> deviceEntries;
         Context context;

         public DeviceListAdapter(Context context){
             this.context = context;
         }
         public DeviceListAdapter(Context context, ArrayList<BTDevice> deviceEntries){
             this.context = context;
             this.deviceEntries = deviceEntries;
         }
         /**
          * Matching uses BTDevice equality, and removing an entry that is not present does
          * nothing.
          */
         public void removeItem(BTDevice deviceEntry){
             if(deviceEntries.contains(deviceEntry))
                 deviceEntries.remove(deviceEntry);
         }
         @Override
         public int getCount() {
             // A null list is shown as zero rows rather than failing.
             if(deviceEntries != null)
                 return deviceEntries.size();
             else
                 return 0;
         }

         @Override
         public Object getItem(int position) {
             return deviceEntries.get(position);
         }

         @Override
         public long getItemId(int position) {
             return position;
         }

         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
             LinearLayout entryView;
             BTDevice deviceEntry = deviceEntries.get(position);
             // A new row is a LinearLayout with the item layout inflated inside it. A recycled
             // convertView is assumed to be one of these wrappers.
             if(convertView == null) {//Originally, no view exists. Create a new one.
                 entryView = new LinearLayout(context);
                 LayoutInflater li = (LayoutInflater) context
                         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                 li.inflate(R.layout.devices_list_item, entryView, true);
             } else {
                 entryView = (LinearLayout) convertView; // recycle existing view..
             }
             entryView.setTag("view_"+position);
             TextView deviceNameView = ((TextView)entryView.findViewById(R.id.device_name));
             TextView deviceAddressView = ((TextView)entryView.findViewById(R.id.device_address));
             TextView connectTipsView = ((TextView)entryView.findViewById(R.id.connect_tips));
             TextView status_tipsView = ((TextView)entryView.findViewById(R.id.status_tips));//搜索到的设备
             Button connectBtn = ((Button)entryView.findViewById(R.id.connect_btn));
             Button optionBtn = ((Button)entryView.findViewById(R.id.option_btn));
             // After a scan ends, each row shows online or offline by whether its address was
             // seen. During a scan, only seen rows are set online and other rows keep their
             // current label.
             if(isScanOver){
                 Log.d(TAG, "getView, isScanOver="+isScanOver+", device.getAddress()="+deviceEntry.getAddress());
                 for(int i = 0, count = mLeDevicesMac.size(); i < count; i++){
                     Log.d(TAG, "getView, mLeDevicesMac="+mLeDevicesMac.get(i));
                 }
                 if(mLeDevicesMac.contains(deviceEntry.getAddress())) {
                	 status_tipsView.setText(R.string.connect_tips_online);
                 }else {
                	 status_tipsView.setText(R.string.connect_tips_offline);
                 }
             }else{
            	 if(mLeDevicesMac.contains(deviceEntry.getAddress())) {
                	 status_tipsView.setText(R.string.connect_tips_online);
            	 }
             }

             // 1001 is the state MyHandler stores on CONNECTED. Any other value draws the
             // disconnected look.
             if(deviceEntry.getState() == 1001) {
            	 entryView.findViewById(R.id.bt_icon).setBackgroundResource(R.drawable.bluetooth_connected);
            	 connectBtn.setBackgroundResource(R.drawable.btn_connected_selector);
                 connectBtn.setTextColor(getResources().getColor(R.color.device_connected_btn_color));
                 connectBtn.setText(R.string.disconnect);
                 connectTipsView.setVisibility(View.VISIBLE);
                 status_tipsView.setVisibility(View.GONE);
             }else {
            	 entryView.findViewById(R.id.bt_icon).setBackgroundResource(R.drawable.bluetooth);
            	 connectBtn.setBackgroundResource(R.drawable.btn_connect_selector);
                 connectBtn.setTextColor(getResources().getColor(R.color.gray));
                 // A pending connect keeps the connecting label across redraws. onClick compares
                 // the button text with that string to decide whether to offer a cancel.
                 if(signConnect.get(position) != null && signConnect.get(position) == 1) {
                	 connectBtn.setText(R.string.connecting);
                 }else {
                     connectBtn.setText(R.string.connect);
                 }
                 connectTipsView.setVisibility(View.GONE);
                 status_tipsView.setVisibility(View.VISIBLE);
             }
             
             deviceNameView.setText(deviceEntry.getNickname());
             deviceAddressView.setText("MAC: "+deviceEntry.getAddress());
             
             // Both buttons carry the row position under connect_btn_tag_first. onClick and
             // onListItemLongClick read it back from there.
             connectBtn.setTag(R.id.connect_btn_tag_first, position);
             connectBtn.setOnClickListener(DeviceMainBLEActivity.this);
            
             optionBtn.setTag(R.id.connect_btn_tag_first, position);
             optionBtn.setOnClickListener(DeviceMainBLEActivity.this);
             return entryView;
         }
     }
     
     /**
      * Message codes posted to this handler. The literal -1 is also used for the no-data check.
      */
     private class MyHandler extends Handler {
         private static final int CONNECTED = 1;
         private static final int DISCONNECTED = 2;
         private static final int CONNECTION_FAILED = 3;
         private static final int CONNECTING = 4;
         private static final int SHUTTING_SUCCESS = 5;
         private static final int SEACRCHING_BLE = 6;
         private static final int POWER_OFF_SUCCESS = 7;
         private final WeakReference<DeviceMainBLEActivity> mTarget;

         MyHandler(DeviceMainBLEActivity activity) {
             mTarget = new WeakReference<DeviceMainBLEActivity>(activity);
         }

         @Override
         public void handleMessage(android.os.Message msg) {
             final DeviceMainBLEActivity activity = mTarget.get();
             // A message that arrives after the activity is finishing or collected is dropped, for
             // example a scan toggle still pending after finish().
             if (activity == null || activity.isFinishing()) {
                 return;
             }
             if(msg.what == SEACRCHING_BLE){
                 // obj holds the next scan direction. doScan always posts the opposite of what it
                 // just did. For example, doScan(true) posts false; 6000 ms later doScan(false)
                 // stops the scan and posts true; 6000 ms after that the list is cleared and
                 // scanning restarts.
                 boolean enable = Boolean.valueOf(msg.obj.toString());
                 // Clearing before each new scan makes the online marks reflect only devices seen
                 // in this scan.
                 if(enable)//启动搜索之前清空mLeDevicesMac
                     mLeDevicesMac.clear();
                 doScan(enable);
             }else if(msg.what == POWER_OFF_SUCCESS) {
            	 Intent intent = new Intent(DeviceMainBLEActivity.this, BluetoothLeServiceNew.class);
        	     intent.setAction(BluetoothLeServiceNew.COMMAND_DISCONNECTING_SERVER);
        	     startService(intent);
             }else if(msg.what == SHUTTING_SUCCESS) {
	    		 Toast.makeText(DeviceMainBLEActivity.this, getResources().getString(R.string.shut_connecting_success), Toast.LENGTH_LONG).show();
             }else if (msg.what == -1) {
            	 // Message -1 shows the empty-list label when no saved devices remain.
            	 if(deviceListAdapter.getCount() == 0){
                     no_data.setVisibility(View.VISIBLE);
                 }else{
                     no_data.setVisibility(View.GONE);
                 }
             }else{
                 // CONNECTED, DISCONNECTED, CONNECTING and CONNECTION_FAILED all arrive here with
                 // the device address in obj. The loop stops at the first entry whose address
                 // matches. Its stored state becomes 1001 only for CONNECTED and 1002 for all
                 // others, so getView can rebuild rows that are off screen. The connected position
                 // and signConnect are kept here too, whether or not the row is on screen.
                 String extra = (String) msg.obj;
                 for(int i = 0; i < deviceListAdapter.getCount(); i++){
                     BTDevice item = (BTDevice)deviceListAdapter.getItem(i);
                     if(extra.equals(item.getAddress())){
                    	 item.setState(msg.what == CONNECTED?1001:1002);
                         connectionDeviceNunber = (msg.what == CONNECTED || msg.what == CONNECTING) ? i : -1;
                         // signConnect is 1 only while a connect is in progress, and that value
                         // blocks new connects and deletion of the row.
                         signConnect.put(i, msg.what == CONNECTING ? 1 : 0);
                         // Only a row currently attached to the list can be found by its "view_"
                         // tag. If it is not found, the state set above alone carries the change.
                         View view = list.findViewWithTag("view_"+i);
                         if(view != null){
                             Button btnView = (Button)view.findViewById(R.id.connect_btn);
                             ImageView icon = (ImageView)view.findViewById(R.id.bt_icon);
                             TextView connectTipsView = ((TextView)view.findViewById(R.id.connect_tips));//已连接
                             TextView status_tipsView = ((TextView)view.findViewById(R.id.status_tips));
                             
                             switch (msg.what) {
							case CONNECTED:
								status_tipsView.setVisibility(View.GONE);
								connectTipsView.setVisibility(View.VISIBLE);
								// The sound plays only when this row showed connecting, that is,
								// after a connect started from here. A CONNECTED report from the
								// status query on resume plays nothing.
								if(btnView.getText().equals(getResources().getString(R.string.connecting)) ){
									RobotApplication app = ((RobotApplication)getApplication());
									app.playAudio("bluetooth.mp3");
								}
								btnView.setTextColor(getResources().getColor(R.color.device_connected_btn_color));
								btnView.setText(R.string.disconnect);
								btnView.setBackgroundResource(R.drawable.btn_connected_selector);
								icon.setBackgroundResource(R.drawable.bluetooth_connected);
								break;

							case DISCONNECTED:
								connectTipsView.setVisibility(View.GONE);
								status_tipsView.setVisibility(View.VISIBLE);
								btnView.setTextColor(getResources().getColor(R.color.gray));
								btnView.setText(R.string.connect);
								btnView.setBackgroundResource(R.drawable.btn_connect_selector);
								icon.setBackgroundResource(R.drawable.bluetooth);
								break;
								
							case CONNECTING:
				            	 connectTipsView.setVisibility(View.GONE);
				            	 status_tipsView.setVisibility(View.VISIBLE);
				            	 btnView.setTextColor(getResources().getColor(R.color.gray));
				            	 btnView.setText(R.string.connecting);
				            	 btnView.setBackgroundResource(R.drawable.btn_connect_selector);
				            	 icon.setBackgroundResource(R.drawable.bluetooth);
								break;

							case CONNECTION_FAILED:
								connectTipsView.setVisibility(View.GONE);
								status_tipsView.setVisibility(View.VISIBLE);
								btnView.setTextColor(getResources().getColor(R.color.gray));
								btnView.setText(R.string.connect);
								btnView.setBackgroundResource(R.drawable.btn_connect_selector);
								icon.setBackgroundResource(R.drawable.bluetooth);
								break;
							}
                             // The row is redrawn at once, and break ends the search after the
                             // first visible match.
                             view.invalidate();
                             break;
                         }
                     }
                 }
             }
         }
     }
     
     /**
      * Scan results may arrive off the main thread. addDevice touches the list and the adapter, so
      * it is moved to the UI thread when needed.
      */
     private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
         @Override
         public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
             if (Looper.myLooper() == Looper.getMainLooper()) {
                 addDevice(device);
             } else {
            	 runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         addDevice(device);
                     }
                 });
             }
         }
     };
     
     /**
      * Devices advertising no name are ignored, and each address is recorded once. Only saved rows
      * whose address matches change to online when the adapter redraws.
      */
     private void addDevice(BluetoothDevice device){
         if(device.getName() == null)
             return;
         if(!mLeDevicesMac.contains(device.getAddress())){
             mLeDevicesMac.add(device.getAddress());
             deviceListAdapter.notifyDataSetChanged();
         }
     }
     
     private void doScan(boolean enable){
         // Stop ble scan after the scan period.
         mHandler.removeMessages(MyHandler.SEACRCHING_BLE);
         Message msg = mHandler.obtainMessage();
         msg.what = MyHandler.SEACRCHING_BLE;
         Logger.i(TAG, "DeviceMainBLEActivity doScan enable="+enable);
         if(enable){
             isScanOver = false;
             mBluetoothAdapter.startLeScan(mLeScanCallback);
             msg.obj = false;
         }else{
             // Marking the scan over and redrawing lets getView switch rows that were not seen to
             // offline.
             isScanOver = true;
             mBluetoothAdapter.stopLeScan(mLeScanCallback);
             deviceListAdapter.notifyDataSetChanged();
             msg.obj = true;
         }
         // Both branches schedule the next toggle, so scanning keeps alternating until onPause
         // removes the message.
         mHandler.sendMessageDelayed(msg, SCAN_PERIOD);
     }
     
     /**
      * Translates a service state code for one address into a handler message: 1 becomes
      * CONNECTED, 2 becomes CONNECTING, and any other value becomes DISCONNECTED. Only the first
      * saved entry with that address is used, and an address with no match sends nothing.
      */
     private void updateDeviceStates(String address, int state){
         for(BTDevice deviceEntry : deviceListAdapter.deviceEntries){
             if(!deviceEntry.getAddress().equals(address))
                 continue;
             else {
                 Message msg = new Message();
                 if(state == 1){
                	 msg.what = MyHandler.CONNECTED;
                     Logger.i(TAG, "connected devices connected");
                 }else if(state == 2){
                	 msg.what = MyHandler.CONNECTING;
                     Logger.i(TAG, "connecting devices");
                 }else {
                	 msg.what = MyHandler.DISCONNECTED;
                     Logger.i(TAG, "no connected devices");
                 }
                 msg.obj = deviceEntry.getAddress();
                 mHandler.sendMessage(msg);
                 break;
             }
         }
     }
     
     @Override
 	public void onClick(View v) {
		 RobotApplication app = ((RobotApplication)getApplication());
		 app.playAudio("click.mp3");
     	switch (v.getId()) {
 			case R.id.add_device_btn: // 添加设备
 				Intent requestConnectIntent = new Intent(DeviceMainBLEActivity.this, DeviceDiscoveryBLEActivity.class);
                startActivityForResult(requestConnectIntent, REQUEST_DISCOVERY);
 				break;
 			case R.id.connect_btn:
 				final Button connectBtn = (Button)v;
 				int position = (Integer)v.getTag(R.id.connect_btn_tag_first);
 				// The connecting label means a connect is pending for this row, so a tap offers to
 				// cancel it instead of connecting again.
 				if (connectBtn.getText().toString().equals(getResources().getString(R.string.connecting))) {
 					alertShutForConnecting(position);
                 }else{
                     // For example, with position 0 connected (connectionDeviceNunber 0), tapping
                     // row 1 shows the toast, while tapping row 0 goes on to disconnect.
                     if(connectionDeviceNunber != -1 && connectionDeviceNunber != position){
                    	 Toast.makeText(this, getResources().getString(R.string.other_device_connected), Toast.LENGTH_LONG).show();
                         return;
                     }
                     
                     // Any pending connect blocks a new connect or disconnect until the service
                     // reports a result.
                     if(signConnect.containsValue(1)){
                    	 Toast.makeText(this, getResources().getString(R.string.other_device_connected), Toast.LENGTH_LONG).show();
                         return;
                     }
                     onConnectBtnClick(connectBtn, position);
                 }
 				break;
 				
 			case R.id.option_btn:
 				// 获取当前
 				int position2 = (Integer)v.getTag(R.id.connect_btn_tag_first);
 				// The confirm button carries the position so the rename case below knows which
 				// entry to change.
 				rename_button_confirm.setTag(R.id.connect_btn_tag_first, position2);
 				String nickname = deviceListAdapter.deviceEntries.get(position2).getNickname();
 				rename_layout.setVisibility(View.VISIBLE);
 				rename_edit_text.setText(nickname);
 				break;
 			
 			case R.id.rename_button_cancel:
 				rename_layout.setVisibility(View.GONE);
 				break;
 			case R.id.rename_button_confirm:
 				int position3 = (Integer)v.getTag(R.id.connect_btn_tag_first);
 				// The trimmed name updates the entry, the list is redrawn, and the entry is then
 				// written back through updateBTDevice.
 				deviceListAdapter.deviceEntries.get(position3).setNickname(rename_edit_text.getText().toString().trim());
 				deviceListAdapter.notifyDataSetChanged();
 				((RobotApplication)getApplication()).getDatabaseHelper().getBleDbAdapter().updateBTDevice(deviceListAdapter.deviceEntries.get(position3));
 				rename_layout.setVisibility(View.GONE);
 				break;
     	}
     }
     /**
      * The button text decides the command. The connect label sends a connect with name and
      * address, marks the row pending and shows connecting before any reply arrives. Any other
      * label sends a disconnect without an address. The state is settled later when the service's
      * broadcast reaches MyHandler.
      */
     private void onConnectBtnClick(Button btnView, int position) {
         Intent intent = new Intent(DeviceMainBLEActivity.this, BluetoothLeServiceNew.class);
         if(btnView.getText().equals(getString(R.string.connect))) {
             intent.putExtra("mDeviceName", deviceListAdapter.deviceEntries.get(position).getName());
             intent.putExtra("mDeviceAddress", deviceListAdapter.deviceEntries.get(position).getAddress());
             intent.setAction(BluetoothLeServiceNew.COMMAND_CONNECTING_SERVER);//连接数据
             signConnect.put(position, 1);
             btnView.setText(R.string.connecting);
         }else{
             intent.setAction(BluetoothLeServiceNew.COMMAND_DISCONNECTING_SERVER);
         }
         startService(intent);//启动server
     }

 	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 		super.onActivityResult(requestCode, resultCode, data);
 		switch(requestCode) {
 		// 用来处理蓝牙打开操作
         case REQUEST_BLUETHOOTH_ENABLE:
             // Declining the Bluetooth enable prompt closes this screen, since scanning needs an
             // enabled adapter.
             if(resultCode == Activity.RESULT_CANCELED){
                 finish();
             }
             break;
         case REQUEST_DISCOVERY:
             if (Activity.RESULT_OK == resultCode) {
                 no_data.setVisibility(View.GONE);
                 // Discovery returns the chosen device as a serialized BTDevice under the
                 // "BTDevice" extra.
                 BTDevice deviceEntry = (BTDevice)data.getSerializableExtra("BTDevice");
                 // Duplicates are found through BTDevice equality. A new device is stored in the
                 // database, appended, and added to the seen addresses so its row shows online
                 // straight away.
                 if (!deviceListAdapter.deviceEntries.contains(deviceEntry)) {
                     ((RobotApplication)getApplication()).getDatabaseHelper().getBleDbAdapter().createDevice(deviceEntry);//如果数据表中找不到设备，就将它插入数据表中
                     deviceListAdapter.deviceEntries.add(deviceEntry);
                     if(!mLeDevicesMac.contains(deviceEntry.getAddress()))
                         mLeDevicesMac.add(deviceEntry.getAddress());
                     deviceListAdapter.notifyDataSetChanged();

                 } else {
                     Logger.i(TAG, "Duplicate entry: device already added");
                     // A device already in the list is not stored again; only a toast is shown.
                     Toast.makeText(this, getResources().getString(R.string.device_existed), Toast.LENGTH_LONG).show();
                     return;
                 }
             }
             break;
         }
 	}
 	/**
 	 * Shows one location prompt at a time, and it cannot be dismissed by back or outside touch.
 	 * Open goes to location settings, and onResume checks again on return. Cancel starts scanning
 	 * anyway.
 	 */
 	private void showOpenLocationTips() {
 		if(isLocationWanOpen) {
			return;
		}
 		isLocationWanOpen = true;
 		AlertDialog.Builder builder = new AlertDialog.Builder(this);
 		builder.setTitle(getString(R.string.location_open_require));
 		builder.setPositiveButton(getString(R.string.open_title), new DialogInterface.OnClickListener() {
 			@Override
 			public void onClick(DialogInterface dialog, int which) {
 				isLocationWanOpen = false;
 				dialog.dismiss();
 				DeviceMainBLEActivity.this.dialog = null;
 				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
 				startActivityForResult(intent, 3);
 			}
 		});
 		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
 			@Override
 			public void onClick(DialogInterface dialog, int which) {
 				isLocationWanOpen = false;
 				dialog.dismiss();
 				DeviceMainBLEActivity.this.dialog = null;
 				doScan(true);
 			}
 		});
 		builder.setCancelable(false);
 		dialog = builder.show();
 	}
 	
 	
 	/**
 	 * Asks before powering off the tapped device. Confirming works only for a device whose stored
 	 * state is 1001. It sends the fixed command through COMMAND_WRITE_DATA, and 200 ms later
 	 * POWER_OFF_SUCCESS tells the service to disconnect.
 	 */
 	private void onListItemClickForPowerOff(final View view, final int position) {
 		RobotApplication app = ((RobotApplication)getApplication());
		 app.playAudio("click.mp3");
 		AlertDialog.Builder builder = new AlertDialog.Builder(this);
 		final BTDevice power_off_device = deviceListAdapter.deviceEntries.get(position);
 		builder.setTitle(power_off_device.getNickname())
 			.setMessage(getString(R.string.confirm_power_off));
     	builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

 			@Override
 			public void onClick(DialogInterface dialog, int which) {
 				if(power_off_device.getState() != 1001){
 					Toast.makeText(DeviceMainBLEActivity.this, getResources().getString(R.string.power_off_status_error), Toast.LENGTH_LONG).show();
 				}else {
        	     			Intent intent = new Intent(DeviceMainBLEActivity.this, BluetoothLeServiceNew.class);
        	     			intent.setAction(BluetoothLeServiceNew.COMMAND_WRITE_DATA);//通过命令从Service中向蓝牙发送数据
        	     			intent.putExtra("mWriteMsg", "FF011400");
        	     			startService(intent);
        	     			mHandler.sendEmptyMessageDelayed(MyHandler.POWER_OFF_SUCCESS, 200L);
        	     	} 
 				dialog.dismiss();
 			}
 		});
     	builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

 			@Override
 			public void onClick(DialogInterface dialog, int which) {
 				dialog.dismiss();
 			}
 		});
     	builder.setCancelable(false);
     	builder.show();
     }
 	
     //长按删除设备
     private void onListItemLongClick(final View view) {
    	 RobotApplication app = ((RobotApplication)getApplication());
		 app.playAudio("click.mp3");
         AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
         // The position comes from the connect button's tag set in getView, not from the list
         // callback.
         final int position = (Integer) view.findViewById(R.id.connect_btn).getTag(R.id.connect_btn_tag_first);
         
         // A row with a pending connect opens no delete dialog at all.
         if(signConnect.get(position) != null && signConnect.get(position) == 1)
        	 return;
         final BTDevice device = deviceListAdapter.deviceEntries.get(position);
         builder.setTitle(device.getNickname())
         	.setMessage(getString(R.string.remove_device));
         builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

 			@Override
 			public void onClick(DialogInterface dialog, int which) {
 				// A connected device must be disconnected before it can be removed.
 				if(device.getState() == 1001){
 					Toast.makeText(DeviceMainBLEActivity.this, getResources().getString(R.string.disconnect_before_remove), Toast.LENGTH_LONG).show();
 				}else{
 					signConnect.remove(position);//存储连接RemoveItem状态。若对应的item被移除，则signConnect也必须同时移除该项，否则影响ListView对"连接"状态的显示
					// The rows below move up by one, so their position-keyed state moves with them.
					Map<Integer, Integer> shifted = new HashMap<Integer, Integer>();
					for (Map.Entry<Integer, Integer> entry : signConnect.entrySet()) {
						shifted.put(entry.getKey() > position ? entry.getKey() - 1 : entry.getKey(), entry.getValue());
					}
					signConnect = shifted;
					// For example, with rows 0 to 3, deleting row 1 while row 3 is connected moves
					// connectionDeviceNunber to 2. The same deletion turns signConnect {2:0, 3:1}
					// into {1:0, 2:1}.
					if (connectionDeviceNunber > position)
						connectionDeviceNunber--;
                     ((RobotApplication)getApplication()).getDatabaseHelper().getBleDbAdapter().deleteDevice(device.getAddress());
                     deviceListAdapter.removeItem(device);
                     deviceListAdapter.notifyDataSetChanged();
                     mHandler.sendEmptyMessageDelayed(-1, 100);
 				}
 				dialog.dismiss();
 			}
 		});
         builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

 			@Override
 			public void onClick(DialogInterface dialog, int which) {
 				dialog.dismiss();
 			}
 		});
         builder.setCancelable(false);
         builder.show();
     }
     
     /**
      * Offers to cancel a pending connect. On confirm it acts only if the row is still marked
      * pending, since the connect may have finished while the dialog was open. It then sends the
      * shut-connecting command for the address. An earlier SHUTTING_SUCCESS still queued is
      * dropped, so repeated cancels give one toast.
      */
     private void alertShutForConnecting(final int position) {
         android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
         final BTDevice device = deviceListAdapter.deviceEntries.get(position);
         builder.setTitle(device.getNickname())
         	.setMessage(getString(R.string.shut_connecting));
         builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

 			@Override
 			public void onClick(DialogInterface dialog, int which) {
 				if(signConnect.get(position) != 1)
	       				 return;
 				Intent intent = new Intent(DeviceMainBLEActivity.this, BluetoothLeServiceNew.class);
 				intent.putExtra("mDeviceAddress", device.getAddress());
 				intent.setAction(BluetoothLeServiceNew.COMMAND_SHUT_CONNECTING_SERVER);
 				startService(intent);
 				mHandler.removeMessages(MyHandler.SHUTTING_SUCCESS);
 				mHandler.sendEmptyMessageDelayed(MyHandler.SHUTTING_SUCCESS, 200L);
 				dialog.dismiss();
 			}
 		});
         builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

 			@Override
 			public void onClick(DialogInterface dialog, int which) {
 				dialog.dismiss();
 			}
 		});
         builder.setCancelable(false);
         builder.show();
     }
     
 }
