/*
 * Lists the wireless sensors the application currently knows about, with their nickname, version
 * and battery level, and lets the user rename a sensor or take it offline. refreshSensorList
 * rebuilds the list from the application's wireless device map and the stored sensor records, then
 * queues itself on CheckSensorHandler every 2 seconds while the fragment is resumed. A broadcast
 * receiver registered between onAttach and onDetach parses Bluetooth heartbeat data into the power
 * and version maps, which getView reads on the next refresh. The isDialogShow flag is shared by
 * the refresh loop and the offline confirmation dialog, so the list is not rebuilt while a dialog
 * is showing.
 */
package robot.kidsmind.com.fragment;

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
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import robot.kidsmind.com.R;
import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.SettingsActivity;
import robot.kidsmind.com.entity.Sensor;
import robot.kidsmind.com.entity.Wireless;
import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.utils.GlobalUtil;

/**
 * desc: 附加传感器管理功能
 */
public class SensorManageFragment extends Fragment { 
	private static final String TAG = "SensorManageFragment";
	private SettingsActivity mAct;
	private TextView no_data;
    /**
     * Set by onPause and onDetach and cleared by onAttach and onResume; CheckSensorHandler skips
     * the periodic refresh while it is true, which stops the polling loop when the fragment is not
     * resumed.
     */
    private boolean isDetach = false;
	private ListView list_view;
	private SensorManageAdapter adapter;
	private ArrayList<SensorItem> mSensorIdList;
	private View space_line;
	/**
	 * Busy flag: true while refreshSensorList is rebuilding the list or the offline dialog is
	 * open. While set, refreshes are postponed, so the position captured by the dialog still
	 * points at the same row of mSensorIdList.
	 */
	private boolean isDialogShow=false;


	@Override
	public void onAttach(Activity activity) {
		// The host must be a SettingsActivity; it supplies showRenameLayout and writeBluetoothData
		// and registers the receiver.
		mAct = (SettingsActivity) activity;
		super.onAttach(activity);		
		isDetach = false;
		Logger.d(TAG, "onAttach");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_HEART");
        mAct.registerReceiver(receiver, intentFilter);
	}
	@Override
	public void onDetach() {
		super.onDetach();
        Logger.d(TAG, "onDetach");
		isDetach = true;
        mAct.unregisterReceiver(receiver);
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.d(TAG, "onPause");
		// Dropping the adapter makes the next refreshSensorList create and attach a new one
		// instead of only notifying the old one.
		adapter = null;
		isDetach = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.d(TAG, "onResume");
		isDetach = false;
        // Starts the 2-second polling loop; mHandler and the views already exist because
        // onViewCreated runs before onResume.
        refreshSensorList();
    }
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_sensor_manage, container, false);
		
		return view;
	}
	

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);		
		Logger.d(TAG, "onViewCreated");
        list_view = (ListView) view.findViewById(R.id.list_view);
        no_data = (TextView) view.findViewById(R.id.no_data);        
		space_line = view.findViewById(R.id.space_line);
		
        mSensorIdList = new ArrayList<SensorItem>();
		// Created on the main thread, so its messages, and the refreshes they trigger, run on the
		// UI thread.
		mHandler = new CheckSensorHandler(this);
	}

	/**
	 * One list row. Its default name depends on the type code: "02" gives sensor_group2 when the
	 * version is "B011" in any letter case and sensor_group0 otherwise, "01" gives sensor_group1,
	 * and any other code gives "unknown". A stored nickname overrides all of these, so
	 * historySensorList must be loaded before an item is built.
	 */
	class SensorItem {
		private String sensorId;
		private String sensorType;
		private String sensorName;
		private String sensorVersion;
		
		public SensorItem(String id, String type, String version) {
			sensorId = id;
			sensorType = type;
			sensorVersion = version;
			if(type.equals("02")){
				if(sensorVersion.toUpperCase().equals("B011"))
					sensorName = getResources().getString(R.string.sensor_group2);
				else
					sensorName = getResources().getString(R.string.sensor_group0);
			}else if(type.equals("01")){
				sensorName =getResources().getString(R.string.sensor_group1);
			}else{
				sensorName = "unknown";			
			}
			
			//如果数据库中有对应的名称，就用对应的，否则用设定的模式字符串.
			String nickName = findSensorNameById(id);
			if(nickName != null){
				sensorName = nickName;
			}
		}
		
		public String getSensorId() {
			return sensorId;
		}
		public void setSensorId(String sensorId) {
			this.sensorId = sensorId;
		}
		public String getSensorType() {
			return sensorType;
		}
		public void setSensorType(String sensorType) {
			this.sensorType = sensorType;
		}
		public String getSensorName() {
			return sensorName;
		}
		public void setSensorName(String sensorName) {
			this.sensorName = sensorName;
		}
	}
	
	private boolean isInteger(String value){
		// Accepts an optional sign followed by digits, so a value such as "-12" or "385" passes
		// and "3A5" does not.
		return Pattern.compile("^[-\\+]?[\\d]*$").matcher(value).matches();
	}
	
    BroadcastReceiver  receiver = new BroadcastReceiver() {   
    	
	    @Override  
	    public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
	        if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_HEART".equals(action)) {
                String data = intent.getStringExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA");
                
                // When the command is "07", the hex payload is read up to index 32, so it must
                // hold at least 32 characters.
                if (GlobalUtil.isEmpty(data)) {
                    return;
                }

                // Fixed-offset fields of the hex string: the two characters at 14–16 select the
                // command, and only "07" is handled.
                String command = data.substring(14, 16);
                if ("07".equals(command)) {
                    String value = data.substring(18, 22);//电池电量数据
                    value = GlobalUtil.hexPower2String(value);
                    String version;
                    int power;
                    if (isInteger(value)) {
                        
                        int level = Integer.valueOf(value);
                        // Clamps the reading to 350–420, so the percentage below stays within
                        // 0–100.
                        if (level < 350) {
                        	level = 350;
                        } else if(level > 420) {
                        	level = 420;
                        }

                        // Maps the range linearly and truncates: a reading of 400 gives (400 −
                        // 350) × 100 / 70 = 71.4, stored as 71; any reading of 350 or less gives
                        // 0.
                        power = new Double((level - 350) * (100.0 / (float) (420 - 350))).intValue();
                        // The six hex characters at 4–10 identify the sensor and match the keys of
                        // the application's wireless device map.
                        String sensorId = data.substring(4, 10);
                        Logger.d(TAG, "sensorId= "+ sensorId +", wireLess power data=" + value);
                        
                        sensorPowerMap.put(sensorId, power);

                        // The version string is the converted text of the characters at 24–26
                        // followed by three bytes written in decimal: a byte "0A" at 26–28 appends
                        // "10".
                        version = data.substring(24, 26);//软件版本号
                        version = GlobalUtil.hexString2String(version);
                        version += (Integer.parseInt(data.substring(26, 28), 16));
                        version += (Integer.parseInt(data.substring(28, 30), 16));
                        version += (Integer.parseInt(data.substring(30, 32), 16));
                        Logger.i(TAG, "sensor version="+version);  
                        sensorVersionMap.put(sensorId, version);
                    }
                }
            }
		}
    };

	/**
	 * Can be called from onResume and from the handler. If a dialog is showing it only reschedules
	 * itself; otherwise it marks itself busy and rebuilds the rows.
	 */
	public void refreshSensorList() {
	    if (isDialogShow) {
	        mHandler.sendEmptyMessageDelayed(0, 2000);
	        return;
	    } else {
	        isDialogShow = true;
	    }

	    // Clears any refresh already queued, so only the single message sent at the end stays
	    // pending and the loop never runs twice as fast.
	    mHandler.removeMessages(0);

	    mSensorIdList.clear();
	    
	    // Loaded before any SensorItem is built, because each constructor looks up its nickname in
	    // this list.
	    historySensorList = ((RobotApplication)mAct.getApplication()).getDatabaseHelper().getSensorDbAdapter().fetchAllSensors();
	    
	    Map<String, Wireless> wirelessSensorDeviceMap = ((RobotApplication)mAct.getApplication()).getWirelessSensorDeviceMap();
	    
	    // Rows follow the map's iteration order, so row positions can change from one refresh to
	    // the next.
	    for (Map.Entry<String, Wireless> entry : wirelessSensorDeviceMap.entrySet()) {  
	         mSensorIdList.add(new SensorItem(entry.getKey(), entry.getValue().getSensorType(), entry.getValue().getSensorVersion()));
	    }
	    
	    if (mSensorIdList.size() == 0) {
	    	no_data.setVisibility(View.VISIBLE);
	        list_view.setVisibility(View.GONE);
	        space_line.setVisibility(View.GONE);
	    } else {
	    	no_data.setVisibility(View.GONE);
	        list_view.setVisibility(View.VISIBLE);
	        space_line.setVisibility(View.VISIBLE);
	    }
	    
	    // After onPause clears the adapter, the first refresh on resume attaches a new one; later
	    // refreshes only notify it.
	    if (adapter == null) {
	        Logger.d(TAG, "mSensorIdList size=" + mSensorIdList.size());
	        adapter = new SensorManageAdapter();
	        list_view.setAdapter(adapter);
	    } else {
	        Logger.d(TAG, "notifyDataSetChanged mSensorIdList size=" + mSensorIdList.size());
        	adapter.notifyDataSetChanged();
	    }
	    isDialogShow = false;
        // Reschedules the next poll; the handler drops it if the fragment has been paused or
        // detached by then.
        mHandler.sendEmptyMessageDelayed(0, 2000);

	}
	class ViewHolder {
		TextView sensorId;
		TextView sensorName;
		TextView sensorRename;
		TextView sensorOffline;
		TextView sensorStatus;
	}
	
	private class SensorManageAdapter extends BaseAdapter {

        private LayoutInflater mInflator;

        public SensorManageAdapter() {
            super();
            mInflator = mAct.getLayoutInflater();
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
            return 0;
        }  
  
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View view = convertView;
            // Inflates a row only when there is no recycled view and caches its TextViews in a
            // ViewHolder kept in the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                view = mInflator.inflate(R.layout.sensor_manage_list_item, null);
                holder.sensorId = (TextView) view.findViewById(R.id.sensor_id);
                holder.sensorName = (TextView) view.findViewById(R.id.sensor_name);
                holder.sensorOffline = (TextView) view.findViewById(R.id.sensor_offline);
                holder.sensorRename = (TextView) view.findViewById(R.id.sensor_rename);
                holder.sensorStatus= (TextView) view.findViewById(R.id.sensor_status);
                
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Logger.d(TAG, "getView sensor name=" + mSensorIdList.get(position).getSensorName());
            // The version and power maps are filled by the receiver; a sensor that has not yet
            // sent a "07" packet shows only its Id and the plain connected text.
            String version = sensorVersionMap.get(mSensorIdList.get(position).getSensorId());
            if (GlobalUtil.isEmpty(version)) {
                holder.sensorId.setText("Id:"+mSensorIdList.get(position).getSensorId());
            } else {
                holder.sensorId.setText("Id:"+mSensorIdList.get(position).getSensorId() + "; Ver:" + version);
            }
            holder.sensorName.setText(mSensorIdList.get(position).getSensorName());
            
            //set status：
            if(sensorPowerMap.containsKey(mSensorIdList.get(position).getSensorId())){				
			    holder.sensorStatus.setText(String.format(getResources().getString(R.string.connected_tips_with_power), sensorPowerMap.get(mSensorIdList.get(position).getSensorId()) + "%"));
            }else{
			    holder.sensorStatus.setText(getResources().getString(R.string.connected_tips));
            }

            // Listeners are set again on every bind, so a recycled row always acts on the position
            // it currently shows.
            holder.sensorOffline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	doOfflineAction(position);
                }
            });

            holder.sensorRename.setOnClickListener(new View.OnClickListener() {//进行重命名修改
                @Override
                public void onClick(View v) {
                    mAct.showRenameLayout(mSensorIdList.get(position).getSensorId(),mSensorIdList.get(position).getSensorName(),position);
                }
            });
            return view; 
        }  
  
    }
    
	/**
	 * Updates the in-memory history, the visible row and then the database, creating the record
	 * when no record with this id exists yet, so a later refresh finds the new nickname.
	 */
	public void saveRenameSensor(String id, String name,int pos) {
	    	updateSensorBySensorId(id, name);
	    	mSensorIdList.get(pos).setSensorName(name);
	    	adapter.notifyDataSetChanged();
            Sensor sensor = new Sensor(id, name);
	    	if (((RobotApplication)mAct.getApplication()).getDatabaseHelper().getSensorDbAdapter().existSensor(id)) {
	    		((RobotApplication)mAct.getApplication()).getDatabaseHelper().getSensorDbAdapter().updateSensor(sensor);
	    	} else {
	    		((RobotApplication)mAct.getApplication()).getDatabaseHelper().getSensorDbAdapter().createSensor(sensor);
	    	}
	    }

	
    /**
     * Asks for confirmation before dropping a sensor. Setting isDialogShow after show() postpones
     * refreshes until a button is pressed, so position still refers to the same row.
     */
    private void doOfflineAction(final int position) {
        ((RobotApplication) mAct.getApplication()).playAudio("click.mp3");
        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        builder.setTitle(R.string.warn).setMessage(getString(R.string.confirm_offline_sensor));
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Nothing is sent or removed when the application's device map is empty.
                if (((RobotApplication) mAct.getApplication()).getWirelessSensorDeviceMap().size() > 0) {
                    // Sends the sensor's id and type code inside a fixed hex frame, then forgets
                    // the sensor in the application map, the power map and the list, so the next
                    // refresh does not bring it back.
                    mAct.writeBluetoothData("FF02" + "00" + "08" + "03" +
                            mSensorIdList.get(position).getSensorId() + "02"
                            + mSensorIdList.get(position).getSensorType() + "09" + "00");
                    ((RobotApplication) mAct.getApplication()).getWirelessSensorDeviceMap()
                            .remove(mSensorIdList.get(position).getSensorId());
                    if (sensorPowerMap.containsKey(mSensorIdList.get(position).getSensorId())) {
                        sensorPowerMap.remove(mSensorIdList.get(position).getSensorId());
                    }
                    mSensorIdList.remove(position);
                    if (mSensorIdList.size() == 0) {
                        no_data.setVisibility(View.VISIBLE);
                        list_view.setVisibility(View.GONE);
                        space_line.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                }
                dialog.dismiss();
                isDialogShow = false;
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                isDialogShow = false;
            }
        });

        // The dialog cannot be dismissed without a button, so isDialogShow is always cleared by
        // one of the two listeners.
        builder.setCancelable(false);
        builder.show();
        isDialogShow = true;
    }

	/**
	 * Changes only the first history record with a matching id; an unknown id changes nothing.
	 */
	private void updateSensorBySensorId(String id, String nickName) {
    	int len = historySensorList.size();
    	for (int i = 0; i < len; i++) {
    		if (historySensorList.get(i).getSensorId().equals(id)) {
    			historySensorList.get(i).setNickname(nickName);
    			break;
    		}
    	}
	}
	
	/**
	 * Returns the nickname of the first matching history record, or null when no record matches,
	 * in which case the type-based default name is kept.
	 */
	private String findSensorNameById(String id) {
    	int len = historySensorList.size();
    	for (int i = 0; i < len; i++) {
    		if (historySensorList.get(i).getSensorId().equals(id)) {
    			return historySensorList.get(i).getNickname();
    		}
    	}
    	
    	return null;
	}
	
	private ArrayList<Sensor> historySensorList;

	/**
	 * Battery percentage (0–100) for each sensor id. Refreshes never clear it, so a value stays
	 * until its sensor is taken offline.
	 */
	private Map<String,Integer> sensorPowerMap = new HashMap<String,Integer>();
	private Map<String,String> sensorVersionMap = new HashMap<String,String>();

    private CheckSensorHandler mHandler;

    /**
     * Holds the fragment through a weak reference, so queued refresh messages do not keep a
     * destroyed fragment alive.
     */
    private class CheckSensorHandler  extends Handler {
    	
        private final WeakReference<SensorManageFragment> mTarget;

        CheckSensorHandler(SensorManageFragment target) {
            mTarget = new WeakReference<SensorManageFragment>(target);
        }

        @Override
        public void handleMessage(Message msg) {
        	SensorManageFragment target = mTarget.get();

            if (target == null) {
                return;
            }
            // Message 0 is the only one that triggers a refresh, and only while the fragment is
            // resumed; other messages are ignored.
            if (!target.isDetach) {
                switch (msg.what) {
                    case 0:
                        refreshSensorList();
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
