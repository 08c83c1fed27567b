/*
 * Shows a screen that searches for wireless sensors over BLE and lets the user register one of
 * them. onCreate registers a receiver and asks BluetoothLeServiceNew for the connection state.
 * Once connected, the receiver puts the module in search mode, parses each function-06 data packet
 * into a SensorItem and lists it once per id. Meanwhile BleControlHandler empties the list every
 * 20 seconds and, when BLE is down, opens the connect screen once. Clicking an item checks the
 * application's registered-sensor map, asks for confirmation, sends the add frame and records the
 * sensor, and onDestroy puts the module back to idle and stops the receiver and the clear timer.
 */
package robot.kidsmind.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import robot.kidsmind.com.entity.Sensor;
import robot.kidsmind.com.entity.Wireless;
import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.utils.GlobalUtil;

public class SensorDiscoveryActivity extends Activity{
	private final static String TAG = "SensorDiscoveryActivity";
	/**
	 * Sensors found in the current search window, at most one entry per id. DeviceAdapter reads
	 * this list directly, so every change must be followed by notifyDataSetChanged.
	 */
	private ArrayList<SensorItem> mSensorIdList;
	private ListView list;
	private DeviceAdapter adapter;
	private ImageView light_searching;
	private BleControlHandler mHandler;	//用于处理界面UI逻辑的Handler
	/**
	 * Set only from the service's broadcasts in receiver; while it is false, connectBluetooth
	 * blocks every write.
	 */
	private boolean ble_connected = false;	//标记BLE设备是否已连接
	private RelativeLayout light_searching_layout;
	/**
	 * Saved sensors loaded from the database in onCreate, used only to look up nicknames.
	 */
	private ArrayList<Sensor> historySensorList;
	/**
	 * Cleared once message 2 first opens the connect screen, so later disconnects in this activity
	 * do not open it again.
	 */
	private boolean isExeOnce = true;
	
	/**
	 * Returns the current state. When disconnected it drops any pending message 2 and posts a new
	 * one after 10 ms, so repeated calls collapse into a single connect-screen request.
	 */
	public boolean connectBluetooth() {
		if (!ble_connected) {
			mHandler.removeMessages(2);
			mHandler.sendEmptyMessageDelayed(2, 10L);
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Hands the hex frame to the service as COMMAND_WRITE_DATA. When BLE is not connected the
	 * frame is dropped, not queued, and only the connect request is posted.
	 */
	public void writeBluetoothData(String mWriteMsg) {
		if (connectBluetooth()) {
			Intent intent = new Intent(this, BluetoothLeServiceNew.class);
			intent.setAction(BluetoothLeServiceNew.COMMAND_WRITE_DATA);
			intent.putExtra("mWriteMsg", mWriteMsg);
			startService(intent);
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) return;
			if ("amarino.intent.action.ACTION_CONNECTED_DEVICES".equals(action)) {	//BleService通知设备连接状态
				ble_connected =	intent.getBooleanExtra("amarino.intent.extra.DEVICE_STATE", false);
				if (!ble_connected) {
					connectBluetooth();
				} else {
					// set wireless mode: search
					writeBluetoothData("FF011001" + intToHex (2));
				}
			} else if ("amarino.intent.action.CONNECTION_FAILED".equals(action)) {
				ble_connected =	false;
				if (!ble_connected) {
					connectBluetooth();
				}
			}else if (BluetoothLeServiceNew.ACTION_DATA_AVAILABLE.equals(action)) {		
	            String para = intent.getStringExtra(BluetoothLeServiceNew.ACTION_EXTRA_DATA);             
	            // Packets shorter than 20 chars cannot hold the id, type and function fields read
	            // below.
	            if (para == null || para.length() < 20) return;
	            // Fields sit at fixed hex character offsets: id is chars 8 to 13, type 16 to 17,
	            // function 18 to 19.
	            final String sensor_id = para.substring(8,14);
	            final String sensor_type = para.substring(16,18);				
	            final String version_func = para.substring(18,20);
	            
	            // Any function-06 packet, even a repeated or short one, stops the searching
	            // animation and shows the list.
	            if ("06".equals(version_func)) {
					list.setVisibility(View.VISIBLE);
					light_searching.clearAnimation();// 停止动画
					light_searching.setVisibility(View.GONE);
					light_searching_layout.setVisibility(View.GONE);
					
					boolean exist = false;
					for (int i = 0; i< mSensorIdList.size(); i++) {
						if (mSensorIdList.get(i).getSensorId().equals(sensor_id)){
							exist = true;
							break;
						}
			    	}

					// The version bytes sit at chars 28 to 35, so shorter packets are never
					// listed. A packet with a bad hex digit there is skipped without adding
					// anything.
					if (!exist && para.length() >= 36) {
						String ver;
						try {
							String tmp = para.substring(28,30);
							StringBuilder sb = new StringBuilder();
							sb.append(GlobalUtil.hexString2String(tmp));
							tmp = para.substring(30,32);
							// The three bytes are appended as unpadded decimals, e.g. "01", "00",
							// "0C" append "1", "0", "12", so the version ends in "1012".
							sb.append(Integer.parseInt(tmp, 16));
							tmp = para.substring(32,34);
							sb.append(Integer.parseInt(tmp, 16));
							tmp = para.substring(34,36);
							sb.append(Integer.parseInt(tmp, 16));
							ver = sb.toString();
						} catch (NumberFormatException e) {
							return;
						}
						
						Logger.i(TAG, "sensorVersion=" + ver);
						mSensorIdList.add(new SensorItem(sensor_id, sensor_type, ver));
						adapter.notifyDataSetChanged();
					}
	        	}	
			}
		}
	};
	
	@Override
	public
	void onBackPressed() {
		// The result intent is empty; the caller only gets RESULT_OK.
		Intent resultIntent = new Intent();
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// set wireless mode: idle
		writeBluetoothData("FF011001" + intToHex (1));
		
		unregisterReceiver(receiver);
		// Stops the 20 s clear loop, which otherwise keeps rescheduling itself.
		mHandler.removeMessages(3);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_sensor_discovery);		
		
		NotchScreenManager.getInstance().setDisplayInNotch(this);		
		NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
	            @Override
	            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
		                Logger.d(TAG, "Is this screen notch = " +  notchScreenInfo.hasNotch);
		                if (!notchScreenInfo.hasNotch)
							return;
						
						RelativeLayout main_panel = (RelativeLayout) findViewById(R.id.main_panel);	
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)main_panel.getLayoutParams();
		                // Margins are in pixels and are added only on notched screens.
		                params.leftMargin = 40;
		                params.rightMargin = 40;
						main_panel.setLayoutParams(params);  
	            }
		});
		
		findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((RobotApplication)getApplication()).playAudio("click.mp3");
				onBackPressed();
			}
		});
		
		light_searching_layout = (RelativeLayout) findViewById (R.id.light_searching_layout);
		light_searching = (ImageView) findViewById(R.id.light_searching);
    	Animation anim = AnimationUtils.loadAnimation(SensorDiscoveryActivity.this, R.anim.comm_loop_anim);
    	light_searching.setAnimation(anim);	
    	
        mHandler = new BleControlHandler(SensorDiscoveryActivity.this);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeServiceNew.ACTION_DATA_AVAILABLE);
		intentFilter.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");		
		intentFilter.addAction("amarino.intent.action.CONNECTION_FAILED");		
		// Registered before historySensorList is loaded below; onReceive runs on the main thread,
		// so it cannot run before onCreate returns.
		registerReceiver(receiver, intentFilter);
		
		// Asks the service for the connection state; its ACTION_CONNECTED_DEVICES answer drives
		// the receiver into search mode or the connect request.
		Intent mIntent = new Intent(this, BluetoothLeServiceNew.class);
		mIntent.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
		startService(mIntent);

		historySensorList = ((RobotApplication)getApplication()).getDatabaseHelper().getSensorDbAdapter().fetchAllSensors();
		mSensorIdList = new ArrayList<SensorItem>();
    	adapter = new DeviceAdapter();
    	list = (ListView) findViewById(R.id.list_sensor);
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick (view, position);
			}
		});

		mHandler.removeMessages(3);
		// First clear of the found list comes 20 s after start.
		mHandler.sendEmptyMessageDelayed(3, 20000L);
	}	
	
	/**
	 * Uppercase hex, padded to two digits only for 0 to 15, e.g. 2 gives "02" and 26 gives "1A",
	 * while 256 gives "100".
	 */
	private String intToHex (int num) {
		String hex = Integer.toHexString(num).toUpperCase();
		if (hex.length() == 1) {
			hex = "0" + hex;
		}
		return hex;
	}
	
	private void onListItemClick (View v, final int position) {	
		//add a new sensor
		Logger.d(TAG,"onListItemClick");
		((RobotApplication)getApplication()).playAudio("click.mp3");
		boolean exist = false;
		// Adding is blocked when any registered sensor has the same type as the clicked one, or
		// when any registered sensor has version B011 in any letter case.
		for (Map.Entry<String, Wireless> entry : ((RobotApplication)getApplication()).getWirelessSensorDeviceMap().entrySet()) {
			Wireless value = entry.getValue();
			String type = value.getSensorType();
			String ver = value.getSensorVersion();
			if (mSensorIdList.get(position).getSensorType().equals(type)
					|| ver.toUpperCase().equals("B011")
					) {
				exist = true;
				break;
			}
		}
		
		if (exist) {
			String text = getResources().getString(R.string.sensor_type_existed);
			Toast.makeText(SensorDiscoveryActivity.this, text, Toast.LENGTH_LONG).show();
    		return;
		}
		
		// Confirming sends FF02000803 + id + 02 + type + 0600, 24 hex chars for a 6-char id, then
		// records the sensor in the application's map keyed by its id.
		final String chosenId = mSensorIdList.get(position).getSensorId();
		final AlertDialog.Builder builder = new AlertDialog.Builder(SensorDiscoveryActivity.this);
		builder.setTitle(R.string.confirm_title).setMessage(getString(R.string.confirm_add_sensor));
		builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The periodic clear may empty and refill the list while this dialog is open, so
				// the chosen sensor is looked up again by its id. If it is no longer listed, the
				// click ends without sending anything.
				int position = 0;
				while (position < mSensorIdList.size() && !mSensorIdList.get(position).getSensorId().equals(chosenId)) {
					position++;
				}
				if (position == mSensorIdList.size()) {
					return;
				}
				// add sensor: id, status, type, group
				writeBluetoothData("FF02000803"
						+ mSensorIdList.get(position).getSensorId()
						+ "02"
						+ mSensorIdList.get(position).getSensorType()
						+ "0600");

				((RobotApplication)getApplication()).getWirelessSensorDeviceMap().put(mSensorIdList.get(position).getSensorId(), new Wireless(mSensorIdList.get(position).getSensorId(), mSensorIdList.get(position).sensorType,
						mSensorIdList.get(position).getSensorVersion()));
				String text = getResources().getString(R.string.sensor_added) + " " + mSensorIdList.get(position).getSensorName();
				Toast.makeText(SensorDiscoveryActivity.this, text, Toast.LENGTH_SHORT).show();
				// Removing the added sensor keeps it off the list until the next 20 s clear and a
				// fresh packet from it.
				mSensorIdList.remove(position);
				adapter.notifyDataSetChanged();

				// An emptied list brings the searching animation back, as at start.
				if (mSensorIdList.size() == 0){
					light_searching_layout.setVisibility(View.VISIBLE);
					light_searching.setVisibility(View.VISIBLE);
					Animation anim = AnimationUtils.loadAnimation(SensorDiscoveryActivity.this, R.anim.comm_loop_anim);
					light_searching.setAnimation(anim);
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
		// Only the two buttons can close the dialog.
		builder.setCancelable(false);
		builder.show();
	}
	
	/**
	 * Not static, because the constructor uses the activity's resources and findSensorNickname.
	 * The default name follows type and version: "02" with B011 gives sensor_group2, other "02"
	 * gives sensor_group0, "01" gives sensor_group1, anything else "unknown".
	 */
	class SensorItem {				
		private String sensorId;
		private String sensorType;
		private String sensorName;
		private String sensorVersion;
		
		public SensorItem(String id, String type, String ver){
			this.sensorId = id;
			this.sensorType = type;
			this.sensorVersion = ver;
			if (type.equals("02")) {
				if (this.sensorVersion.toUpperCase().equals("B011"))
					this.sensorName = getResources().getString(R.string.sensor_group2);
				else
					this.sensorName = getResources().getString(R.string.sensor_group0);
			}
			else if (type.equals("01"))
				this.sensorName = getResources().getString(R.string.sensor_group1);				
			else 
				this.sensorName = "unknown";

			// A saved nickname for the same id replaces the default name; null keeps the default.
			String tmp = findSensorNickname(id);
			if (tmp != null) {
				this.sensorName = tmp;
			}
		}
		
		public String getSensorId(){
			return sensorId;
		}
		public void setSensorId(String sensorId){
			this.sensorId = sensorId;
		}
		public String getSensorType(){
			return sensorType;
		}
		public void setSensorType(String sensorType){
			this.sensorType = sensorType;
		}
		public String getSensorName(){
			return sensorName;
		}
		public void setSensorName(String name){
			this.sensorName = name;
		}
		public String getSensorVersion (){
			return sensorVersion;
		}
		public void setSensorVersion (String ver){
			this.sensorVersion = ver;
		}
	}
		
	/**
	 * Caches a row's two TextViews in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView sensorId;
		TextView sensorName;
	}
	
	private class DeviceAdapter extends BaseAdapter {
		private LayoutInflater mInflator;
		
		public DeviceAdapter() {
			super();
			mInflator = SensorDiscoveryActivity.this.getLayoutInflater();
		}
		@Override
		public int getCount() {
			return mSensorIdList.size();
		}

		@Override
		public Object getItem(int position) {
			return mSensorIdList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; the list does not rely on stable ids.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 Log.i("listdbg", "getView position=" + position);
			ViewHolder holder;
			// A new row is inflated only when the ListView has none to recycle.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflator.inflate(R.layout.sensor_discovery_list_item, null);
				holder.sensorId = (TextView)convertView.findViewById(R.id.sensor_id);
				holder.sensorName = (TextView)convertView.findViewById(R.id.sensor_name);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			SensorItem item = mSensorIdList.get(position);
			// Shows e.g. "Id: 0A1B2C; Ver: 1012".
			holder.sensorId.setText("Id: " + item.getSensorId() + "; Ver: " + item.getSensorVersion());
			holder.sensorName.setText(item.getSensorName());
			
			return convertView;
		}
	}
	
	/**
	 * Linear scan of the history: the first matching id wins, and null comes back when none
	 * matches.
	 */
	private String findSensorNickname (String id) {
		String ret = null;
		int size = historySensorList.size();
    	
    	for ( int i = 0; i < size; i++) {
    		if 	(historySensorList.get(i).getSensorId().equals(id)) {
    			ret = historySensorList.get(i).getNickname();
    			break;
    		}
    	}
		
		return ret;
	}
	
    /**
     * 用于处理界面UI逻辑的Handler
     */
    private static class BleControlHandler extends Handler{
        /**
         * Held weakly so delayed messages, pending up to 20 s, do not keep a closed activity
         * alive; handleMessage drops them once it is gone or finishing.
         */
        private final WeakReference<SensorDiscoveryActivity> mTarget;
        
        BleControlHandler(SensorDiscoveryActivity target) {
        	mTarget = new WeakReference<SensorDiscoveryActivity>(target);
        }
        
        @Override
        public void handleMessage (Message msg) {
        	SensorDiscoveryActivity act = mTarget.get();
        	if (act != null && !act.isFinishing()) {
	            switch (msg.what) {
		            case 2:	// BLE not connected: open the connect screen once
		            	if (act.isExeOnce) {
		            		act.startActivity(new Intent(act, DeviceMainBLEActivity.class));
		            		act.isExeOnce = false;
		            	}
		                break;
		            case 3:	// periodically clear the found list and restart searching
						// Sensors still sending reappear from their next packet, so the list only
						// holds those seen since the last clear.
						act.mSensorIdList.clear();
						act.adapter.notifyDataSetChanged();
						act.light_searching_layout.setVisibility(View.VISIBLE);
						act.light_searching.setVisibility(View.VISIBLE);
						Animation anim = AnimationUtils.loadAnimation(act, R.anim.comm_loop_anim);
						act.light_searching.setAnimation(anim);	
						removeMessages(3);
						// Reschedules itself until onDestroy removes it.
						sendEmptyMessageDelayed(3, 20000L);
		                break;
		            default:
		            	break;
	        	}
        	}
        }
    }	
}
