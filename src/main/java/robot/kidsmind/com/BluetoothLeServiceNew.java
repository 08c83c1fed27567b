/*
 * A started and bound Android service that owns the robot's Bluetooth LE link, sends it hex
 * commands and turns its replies into broadcasts and shared sensor state. When robot_select_index
 * is 7 the link is handed to CbrickNewBleUtil and its BleStatusCallback; otherwise the service
 * drives a BluetoothGatt itself. Intents arriving through handleStart connect, disconnect or
 * write, and writes go from setCommandWriteData through doWrite to writeCharacteristic.
 * Notifications enter broadcastUpdate, which updates the sensor maps held by RobotApplication and
 * sensorHeartMap. A scheduled sweep drops wireless sensors whose heartbeat stopped, and mHandler
 * shows toasts and sends delayed commands on the main thread.
 */
package robot.kidsmind.com;

import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.raldezo.blelibrary.callback.BleStatusCallback;
import com.raldezo.blelibrary.data.BleDevice;
import com.raldezo.blelibrary.utils.BleLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import robot.kidsmind.com.blueutils.CbrickNewBleUtil;
import robot.kidsmind.com.entity.UUidAbout;
import robot.kidsmind.com.entity.Wireless;
import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.utils.GlobalUtil;

public class BluetoothLeServiceNew extends Service {
	private final static String TAG = "BluetoothLeServiceNew";

	/**
	 * Despite its name this is the extra key, not an action: every broadcast from this service
	 * puts its payload under it.
	 */
	public final static String ACTION_EXTRA_DATA =
			"com.example.bluetooth.le.ACTION_EXTRA_DATA";
	/**
	 * Only broadcast while RobotApplication.isDevOpen() is true; it echoes raw traffic as hex
	 * text, prefixed "S：" for sent and "R：" for received.
	 */
	public final static String ACTION_DATA_DEV =
			"com.example.bluetooth.le.ACTION_DATA_DEV";

	/**
	 * The COMMAND_* strings are intent actions dispatched in handleStart; connect reads the
	 * "mDeviceAddress" and "mDeviceName" extras and write reads "mWriteMsg".
	 */
	public final static String COMMAND_SHUT_SERVICE =
			"command.shut.service";
	public final static String COMMAND_CONNECTING_SERVER =
			"command.connecting.server";
	public final static String COMMAND_SHUT_CONNECTING_SERVER =
			"command.shut.connecting.server";
	public final static String COMMAND_DISCONNECTING_SERVER =
			"command.disconnecting.server";
	public final static String COMMAND_WRITE_DATA =
			"command.write.data";

	/**
	 * Carries frames that broadcastUpdate passes through or rewrites, the offline frame built by
	 * the heartbeat sweep, and "type&choose" pairs for robot 6.
	 */
	public final static String ACTION_DATA_AVAILABLE =
			"com.example.bluetooth.le.ACTION_DATA_AVAILABLE";

	/**
	 * Carries the flag plus converted voltage text from frame type 01, which broadcastUpdate sends
	 * only on this action.
	 */
	public final static String ACTION_DATA_AVAILABLE_POWER =
			"com.example.bluetooth.le.ACTION_DATA_AVAILABLE_POWER";

	/**
	 * Carries a heartbeat frame (event 07) without its first four hex characters; such frames
	 * never reach ACTION_DATA_AVAILABLE.
	 */
	public final static String ACTION_DATA_AVAILABLE_HEART =
			"com.example.bluetooth.le.ACTION_DATA_AVAILABLE_HEART";

	private BluetoothManager mBluetoothManager;//用于管理蓝牙设备
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceName;
	/**
	 * Centre board charge as a percentage from 0 to 100, taken from the last type 01 frame; it
	 * selects the low-power wording when the board reports power loss and is reset to 0 on several
	 * reset paths.
	 */
	private int mBluetoothDevicePower;
	/**
	 * Address and name are kept after connect so the single automatic retry in
	 * onConnectionStateChange can reconnect to the same device and failure broadcasts can name it.
	 */
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Holds one of the STATE_* codes declared further down and is sent as EXTRA_DEVICE_STATE_CODE
	 * on the GATT path.
	 */
	private int mConnectionState = 0;

	/**
	 * Target of every doWrite. It is assigned in onServicesDiscovered and stays null until the
	 * first discovery finds one of the expected services.
	 */
	private BluetoothGattCharacteristic characteristic;

	private BluetoothGattCharacteristic readCharacteristic;

	/**
	 * Notifications are enabled on this characteristic after discovery; for some service layouts
	 * it is the same characteristic used for writing.
	 */
	private BluetoothGattCharacteristic notifyCharacteristic;

	private BleServiceControlHandler mHandler;

	/**
	 * Either 0 or 1: it is 1 only while the one automatic reconnect after a failed connection is
	 * pending.
	 */
	private int retryTimes = 0;
	/**
	 * Assigned only in sendConnectionEstablished, copied from RobotApplication, so every branch on
	 * 6 or 7 uses the value from the last such call and sees 0 before the first one.
	 */
	private int robot_select_index = 0;

	/**
	 * Message codes for mHandler. WRITE sends "0&0&2", SEND builds a sensor command from an
	 * "id&type" obj, CODE_EXE_COMPLETE clears the execution flag and MSG_TIPS toasts msg.obj.
	 */
	private static final int	HANDLER_WRITE = 0;
	private static final int	HANDLER_SEND = 1;
	private static final int	HANDLER_CODE_EXE_COMPLETE = 2;
	private static final int	HANDLER_MSG_TIPS = 3;

	// Filled on the GATT callback thread and swept on the pool's thread.
	private Map<String,String> sensorHeartMap = new ConcurrentHashMap<String,String>();
	/**
	 * Maps a sensor index to its battery percentage (0 to 100) from heartbeats, or 0 after event
	 * 06; it decides whether offline tips use the low-power wording.
	 */
	private Map<String,Integer> sensorPowerMap = new ConcurrentHashMap<>();

	/**
	 * Time of the previous write while dev mode is on; 0 means none yet, so the first write only
	 * records the time.
	 */
	private long histroyExeTime = 0l;

	/**
	 * Writes one hex command on the GATT path. setCommandWriteData, the event 06 branch of
	 * broadcastUpdate and the heartbeat sweep all reach it, and only setCommandWriteData checks
	 * characteristic and the text first.
	 */
	private void doWrite(String value) {
		if (((RobotApplication)getApplication()).isDevOpen()) {
			final Intent intent = new Intent(ACTION_DATA_DEV);
			intent.putExtra(ACTION_EXTRA_DATA, "S：" + value);
			sendBroadcast(intent);
			if (histroyExeTime == 0l) {
				histroyExeTime = System.currentTimeMillis();
			} else {
				// Example: writes at 1000 ms and 1250 ms log time=250.
				long pastTime = System.currentTimeMillis() - histroyExeTime;
				Log.d(TAG, "send arduino data, time="+pastTime);
				histroyExeTime = System.currentTimeMillis();
			}
		}
		// Every command except this one sets the execution flag to 1 and re-arms the 5 s timer.
		// Removing the pending message first means the flag clears 5 s after the last such write:
		// writes at 0 s and 3 s clear it at 8 s.
		if (!value.equals("FF011B00")) {
			((RobotApplication)getApplication()).setBleCodeExeFlag(1);
			mHandler.removeMessages(HANDLER_CODE_EXE_COMPLETE);
			mHandler.sendEmptyMessageDelayed(HANDLER_CODE_EXE_COMPLETE, 5*1000);
		}
		// GlobalUtil.getHexBytes turns the hex text into the bytes that are written. The write
		// itself runs inside the Log.d call below, so deleting that log line would stop all sends.
		characteristic.setValue(GlobalUtil.getHexBytes(value));
		// 发送数据到设备
		Log.d(TAG, "send arduino data=" + value+", writeCharacteristic, result="+writeCharacteristic(characteristic));
	}

	/**
	 * Holds the service only weakly, so a queued or delayed message does not keep a destroyed
	 * service reachable; messages that arrive after the service is gone are dropped.
	 */
	private static class BleServiceControlHandler extends Handler{
		private final WeakReference<BluetoothLeServiceNew> mTarget;

		BleServiceControlHandler(BluetoothLeServiceNew service) {
			this.mTarget = new WeakReference<>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			BluetoothLeServiceNew service = mTarget.get();
			if (service != null) {
				switch (msg.what) {
					case HANDLER_WRITE:
						// Both motor speeds are "0" with apply type 2, so on the CB05 path
						// translateMotorData gives 0x80 for motor A and for motor B.
						service.setCommandWriteData("0&0&2");
						break;
					case HANDLER_SEND:
						// obj must be "id&type" as queued by clearSensorRecord; text without "&"
						// would make valuesArr[1] throw.
						String[] valuesArr = msg.obj.toString().split("&");
						String command = "FF02000803"+valuesArr[0]+"02"+valuesArr[1]+"0900";
						service.setCommandWriteData(command);
						break;
					case HANDLER_CODE_EXE_COMPLETE:
						((RobotApplication)service.getApplication()).setBleCodeExeFlag(0);
						break;
					case HANDLER_MSG_TIPS:
						// Toasts use the application context because the service has no window of
						// its own.
						Toast.makeText(service.getApplication(),msg.obj.toString(),Toast.LENGTH_LONG).show();
						break;
				}
			}
		}
	}


	/**
	 * Returned by onBind for every bind; clients call getService on it to reach this instance
	 * directly.
	 */
	private final IBinder mBinder = new LocalBinder();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// All start handling is in handleStart, whose return value sets the restart policy.
		return handleStart(intent, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG,"BluetoothLeServiceNew onCreate");
		// The handler must exist before the library callback is registered, since
		// bleStatusCallback posts to it.
		mHandler = new BleServiceControlHandler(this);
		initialize();

		// The library is set up even on the GATT path, but this service calls it only when
		// robot_select_index is 7.
		CbrickNewBleUtil.getInstance().init((RobotApplication)getApplication());
		BleLog.isPrint = true;
		CbrickNewBleUtil.getInstance().setBleStatusCallback(bleStatusCallback);
	}

	@Override
	public void onDestroy() {
		// close runs before super.onDestroy and tears down either the library connection or the
		// GATT link together with the shared sensor state.
		close();
		super.onDestroy();
		Log.d(TAG,"BluetoothLeServiceNew onDestroy");
	}

	/**
	 * Null intents, null actions and COMMAND_WRITE_DATA return START_STICKY.
	 */
	private int handleStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent == null) {
			return START_STICKY;
		}
		String action = intent.getAction();
		if (action == null) {
			return START_STICKY;
		}

		// clearSensorRecord queues its commands 50 ms apart starting at once, so the commands for
		// the first ten sensors fall due before stopSelf runs 500 ms later and onDestroy calls
		// close.
		if (action.equals(COMMAND_SHUT_SERVICE)) {
			clearSensorRecord();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					stopSelf();
				}
			}, 500);
			return START_NOT_STICKY;
		}

		// Only reports the current state, and in doing so refreshes robot_select_index from
		// RobotApplication.
		if (action.equals("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES")) {
			sendConnectionEstablished();
			return START_NOT_STICKY;
		} else if (action.equals(COMMAND_CONNECTING_SERVER)) {
			// On the CB05 path the address is cached before connecting, so a failure broadcast
			// from onConnectFail can name it.
			if (robot_select_index == 7) {
				mBluetoothDeviceCB05Address = intent.getStringExtra("mDeviceAddress");
				BleDevice bleDevice = new BleDevice(mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceCB05Address));
				CbrickNewBleUtil.getInstance().connectDevice(bleDevice);
			} else {
				connect(intent.getStringExtra("mDeviceAddress"),
						intent.getStringExtra("mDeviceName"));
			}
			return START_NOT_STICKY;
		} else if (action.equals(COMMAND_DISCONNECTING_SERVER)) {
			if (robot_select_index == 7) {
				CbrickNewBleUtil.getInstance().disconnect();
			} else {
				// On the GATT path the sensor commands are queued first and the GATT disconnect
				// follows 500 ms later.
				clearSensorRecord();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						disconnect();
					}
				}, 500);
			}
			return START_NOT_STICKY;
		} else if (action.equals(COMMAND_SHUT_CONNECTING_SERVER)) {
			// close releases the GATT object, so the disconnected state is set and broadcast here
			// directly instead of waiting for a callback.
			close();
			mConnectionState = STATE_DISCONNECTED;
			sendConnectionEstablished();
			return START_NOT_STICKY;
		} else if (action.equals(COMMAND_WRITE_DATA)) {
			setCommandWriteData(intent.getStringExtra("mWriteMsg"));
		}
		return START_STICKY;
	}

	/**
	 * Routes a write either to the CB05 motor calls or to a raw hex write, depending on
	 * robot_select_index.
	 */
	private void setCommandWriteData(String paramString) {
		if (robot_select_index == 7) {
			//解析命令数据
			/**
			 * paramString参数协议规定：
			 * paramString[0]: A马达速度
			 * paramString[1]: B马达速度
			 * paramString[2]: 速度的值应用类型。0：表示A；1：表示B；2：表示A和B
			 */
			String[] arrData = paramString.split("&");
			// Any other number of parts, such as "50&50", is ignored without logging.
			if (arrData == null || arrData.length != 3) {
				return;
			}
			String sParA = arrData[0];
			String sParB = arrData[1];
			String type = arrData[2];

			int newParA, newParB;
			// Type "0" drives only motor A and "1" only motor B; any other type, including "2",
			// drives both.
			if (type.equals("0")) {
				newParA = translateMotorData(sParA);
				Log.d(TAG, "setCommandWriteData sParA="+sParA+", newParA="+newParA);
				CbrickNewBleUtil.getInstance().controlMotorA((byte) newParA);

			} else if (type.equals("1")) {
				newParB = translateMotorData(sParB);
				Log.d(TAG, "setCommandWriteData sParB="+sParB+", newParB="+newParB);
				CbrickNewBleUtil.getInstance().controlMotorB((byte) newParB);
			} else {
				newParA = translateMotorData(sParA);
				newParB = translateMotorData(sParB);
				Log.d(TAG, "setCommandWriteData sParA="+sParA+", sParB="+sParB+", newParA="+newParA+", newParB="+newParB);
				CbrickNewBleUtil.getInstance().controlMotor((byte) newParA, (byte) newParB);
			}


		} else {
			// On the GATT path, writes made before service discovery has set characteristic, and
			// blank text, are dropped with a warning.
			if ((characteristic == null) || (paramString == null) || (paramString.trim().length() <= 0)) {
				Log.w(TAG, "BluetoothCharacteristic or Content should not be null");
				return;
			}
			int properties = characteristic.getProperties();
			if ((BluetoothGattCharacteristic.PROPERTY_WRITE | properties) > 0) {
				doWrite(paramString);
			}
		}
	}

	/**
	 * Library callbacks for the CB05 path, turned into the same ACTION_CONNECTED_DEVICES and
	 * CONNECTION_FAILED broadcasts as the GATT path, with state code 1 for connected and 0
	 * otherwise.
	 */
	private BleStatusCallback bleStatusCallback = new BleStatusCallback() {
		@Override
		public void onDisConnected() {
			super.onDisConnected();
			Log.d(TAG, "CB05 onDisConnected");
			Intent intent = new Intent("amarino.intent.action.ACTION_CONNECTED_DEVICES");
			intent.putExtra("amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES", mBluetoothDeviceCB05Address);
			intent.putExtra("amarino.intent.extra.DEVICE_STATE", false);
			intent.putExtra("amarino.intent.extra.EXTRA_DEVICE_STATE_CODE", 0);
			sendBroadcast(intent);
		}

		@Override
		public void onConnectSuccess() {
			super.onConnectSuccess();
			Log.d(TAG, "CB05 onConnectSuccess");
			BleDevice bleDevice =  CbrickNewBleUtil.getInstance().getMyBleDevice();
			// Caches the MAC so later disconnect and state broadcasts report the same address.
			mBluetoothDeviceCB05Address = bleDevice.getMac();
			Intent intent = new Intent("amarino.intent.action.ACTION_CONNECTED_DEVICES");
			intent.putExtra("amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES", mBluetoothDeviceCB05Address);
			intent.putExtra("amarino.intent.extra.DEVICE_STATE", true);
			intent.putExtra("amarino.intent.extra.EXTRA_DEVICE_STATE_CODE", 1);
			sendBroadcast(intent);
			// 连接成功1秒后发送马达停止命令
			mHandler.removeMessages(HANDLER_WRITE);
			mHandler.sendEmptyMessageDelayed(HANDLER_WRITE,1000);
		}

		@Override
		public void onConnectFail() {
			super.onConnectFail();
			Log.d(TAG, "CB05 onConnectFail");
			Intent intent = new Intent("amarino.intent.action.CONNECTION_FAILED");
			intent.putExtra("amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES", mBluetoothDeviceCB05Address);
			intent.putExtra("amarino.intent.extra.DEVICE_STATE", false);
			intent.putExtra("amarino.intent.extra.EXTRA_DEVICE_STATE_CODE", 0);
			sendBroadcast(intent);

			Message message = new Message();
			message.what = HANDLER_MSG_TIPS;
			// The failure tip goes through mHandler so the toast is shown on the handler's thread.
			message.obj = getString(R.string.connect_fail);
			mHandler.sendMessage(message);
		}
	};

	/**
	 * 小车移动参数预算
	 * @param paramStr		Trodde主板波控参数
	 * @return				新中心板马达速度控制
	 */
	private int translateMotorData(String paramStr) {
		//全速按80%来运行
		int maxSpeed = 80;
		// Zero maps to 0x80 (128). Other values are scaled by 0.8 and truncated: "50" gives
		// 40+165=205 and "100" gives 245; "-50" gives 95-40=55 and "-100" gives 15. Callers cast
		// to byte, so results above 255 wrap ("120" gives 261, sent as 5). Text that is not an
		// integer makes parseInt throw to the caller.
		if ("0".equals(paramStr)) {
			return 0x80;
		}
		//后退
		if (paramStr.startsWith("-")) {
			String temp = paramStr.substring(1, paramStr.length());
			double per = (double)Math.round(maxSpeed)/100;
			int result = Double.valueOf(per*Integer.parseInt(temp)).intValue();
			return 95-result;
		} else {
			double per = (double)Math.round(maxSpeed)/100;
			int result = Double.valueOf(per*Integer.parseInt(paramStr)).intValue();
			return result + 165;
		}
	}

	/**
	 * Clears power state and re-sends the command built from HANDLER_SEND for every registered
	 * wireless sensor, then stores the same sensor list for replay after the next notification
	 * setup.
	 */
	private void clearSensorRecord() {
		this.mBluetoothDevicePower = 0;
		sensorPowerMap.clear();
		String newSensorRecord = "";
		int delayTime = 0;
		for (Map.Entry<String, Wireless> entry : ((RobotApplication)getApplication()).getWirelessSensorDeviceMap().entrySet()) {
			String id = entry.getKey();
			String type = entry.getValue().getSensorType();
			newSensorRecord += id+"&"+type+"!";
			Message msg = new Message();
			msg.what = HANDLER_SEND;
			msg.obj = id+"&"+type;
			mHandler.sendMessageDelayed(msg, delayTime);
			// Sends are spaced 0, 50, 100 ms and so on, one message per sensor; an empty sensor
			// map queues nothing and stores an empty record.
			delayTime+=50;
		}
		// Each entry is stored as "id&type!", so two sensors give "A1&02!B2&01!", the format
		// onDescriptorWrite splits again.
		GlobalUtil.setStringSharedPreferences(getApplication(),"sensor_record_arr",newSensorRecord);
	}

	/**
	 * Broadcasts the connection state for whichever path robot_select_index selects; it is also
	 * the only place that refreshes robot_select_index.
	 */
	private void sendConnectionEstablished() {
		robot_select_index = ((RobotApplication)getApplication()).getRobot_select_index();
		if (robot_select_index == 7) {
			// The library's isConnecting result decides the CB05 state here, and the MAC is
			// refreshed only in that case.
			if (CbrickNewBleUtil.getInstance().isConnecting()) {
				BleDevice bleDevice =  CbrickNewBleUtil.getInstance().getMyBleDevice();
				mBluetoothDeviceCB05Address = bleDevice.getMac();
				mCB05ConnectionState = STATE_CONNECTED;
			} else {
				mCB05ConnectionState = STATE_DISCONNECTED;
			}

			Intent intent = new Intent("amarino.intent.action.ACTION_CONNECTED_DEVICES");
			intent.putExtra("amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES", mBluetoothDeviceCB05Address);
			intent.putExtra("amarino.intent.extra.DEVICE_STATE", mCB05ConnectionState == STATE_CONNECTED);
			intent.putExtra("amarino.intent.extra.EXTRA_DEVICE_STATE_CODE", mCB05ConnectionState);
			sendBroadcast(intent);

		} else {
			Intent intent = new Intent("amarino.intent.action.ACTION_CONNECTED_DEVICES");
			intent.putExtra("amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES", mBluetoothDeviceAddress);
			intent.putExtra("amarino.intent.extra.DEVICE_STATE", mConnectionState == STATE_CONNECTED);
			intent.putExtra("amarino.intent.extra.EXTRA_DEVICE_STATE_CODE", mConnectionState);
			sendBroadcast(intent);
		}

	}


	/**
	 * Parses one hex frame from the board, updates the shared sensor, servo and power state, may
	 * write replies or show tips, and finally broadcasts the frame on action unless a branch
	 * returned or cleared it.
	 */
	private void broadcastUpdate(final String action,
								 final BluetoothGattCharacteristic characteristic ) {
		String readMsg = GlobalUtil.bytesToHexString(characteristic.getValue());
		if (((RobotApplication)getApplication()).isDevOpen()) {
			final Intent intent = new Intent(ACTION_DATA_DEV);
			intent.putExtra(ACTION_EXTRA_DATA, "R："+readMsg);
			sendBroadcast(intent);
		}

		Log.e(TAG, "read hex string="+readMsg);

		// Shorter text has no frame type field at characters 2 to 4.
		if (readMsg == null || readMsg.length() < 4) {
			return;
		}

		//非6号机器人只处理FE开头且长度足够的协议
		if (robot_select_index != 6 && (!readMsg.startsWith("FE") || readMsg.length()<12)) {
			return;
		}

		// Offsets below count hex characters, and characters 2 to 4 select the frame type.
		if (readMsg.substring(2, 4).equals("03")) {//传感器协议解析

			if (readMsg.length() < 20) {
				//协议都截断了,直接返回
				return;
			}

			// Sensor frames hold the sensor index at 8 to 14, the sensor type at 16 to 18 and the
			// event at 18 to 20; the length check above guarantees all three.
			String sensorIndex = readMsg.substring(8, 14);
			String sensorType = readMsg.substring(16, 18);
			String eventType = readMsg.substring(18, 20);

			//首次断开
			if (eventType.equals("06")) {
				//电量设置为0
				sensorHeartMap.put(sensorIndex,sensorType);
				// Event 06 still counts as a heartbeat, so the sweep keeps the sensor, while its
				// charge reads 0 until the next heartbeat reports one.
				sensorPowerMap.put(sensorIndex,0);

				//查看此传感器是否在有记录，无则就不用发送连接通知
				String headCmd = readMsg.substring(4, 6);
				// Replaces characters 6 to 8 with "03" and forces the "FE03" prefix, so
				// "FE030A05AABBCC…" becomes "FE030A03AABBCC…".
				String tailCmd = "03"+readMsg.substring(8, readMsg.length());
				readMsg = "FE03"+headCmd+tailCmd;

				//这里不发送离线通知，因为通知在连接连接的接口处理
				if (((RobotApplication)getApplication()).getWirelessSensorDeviceMap().containsKey(sensorIndex)) {
					//发送连接消息
					String writeStr = "FF02000803"+sensorIndex+"02"+sensorType+"0600";
					// Only sensors still registered in RobotApplication get this command, built
					// like HANDLER_SEND but ending "0600"; for other sensors the frame is only
					// broadcast.
					doWrite(writeStr);
				}
			}//成功连接或重新连接
			else if (eventType.equals("02")) {
				sensorHeartMap.put(sensorIndex,sensorType);

				// For a frame that already starts with "FE03" this leaves the text unchanged; for
				// robot 6, whose frames skip the "FE" check, it forces the prefix.
				String tailCmd = readMsg.substring(4, readMsg.length());
				readMsg = "FE03"+tailCmd;
			}//连接失败
			else if (eventType.equals("01")) {
				sensorHeartMap.put(sensorIndex,sensorType);

				String tailCmd = readMsg.substring(4, readMsg.length());
				readMsg = "FE03"+tailCmd;
			} else if (eventType.equals("08") || eventType.equals("09")){
				// Same rewrite as event 06; the sensor is then dropped from the registry only if
				// it was registered.
				String headCmd = readMsg.substring(4, 6);
				String tailCmd = "03"+readMsg.substring(8, readMsg.length());
				readMsg = "FE03"+headCmd+tailCmd;

				if (((RobotApplication)getApplication()).getWirelessSensorDeviceMap().containsKey(sensorIndex)) {
					// The version is read before the entry is removed, since it chooses between
					// the two group names for sensor type 02.
					String deviceVersion = ((RobotApplication)getApplication()).getWirelessSensorDeviceMap().get(sensorIndex).getSensorVersion();
					((RobotApplication)getApplication()).getWirelessSensorDeviceMap().remove(sensorIndex);

					//提示用户此传感器已掉线
					String name = "unknown";
					if (sensorType.equals("02")) {
						if (deviceVersion.toUpperCase().equals("B011")) {
							name = getResources().getString(R.string.sensor_group2);
						} else {
							name = getResources().getString(R.string.sensor_group0);
						}
					} else if (sensorType.equals("01")) {
						name = getResources().getString(R.string.sensor_group1);
					}
					String tipsFmt;
					// The low-power wording is used when the last known charge is between 0 and 20
					// inclusive.
					if (sensorPowerMap.containsKey(sensorIndex) && sensorPowerMap.get(sensorIndex)<= 20 && sensorPowerMap.get(sensorIndex)>= 0) {
						tipsFmt = getResources().getString(R.string.sensor_offline_little_power_tips);
					} else {
						tipsFmt = getResources().getString(R.string.sensor_offline_tips);
					}
					String tips = String.format(tipsFmt,name);

					Message msg = new Message();
					msg.what = HANDLER_MSG_TIPS;
					msg.obj = tips;
					mHandler.sendMessage(msg);

					// The charge entry goes with the sensor, so a later heartbeat starts a fresh
					// value.
					sensorPowerMap.remove(sensorIndex);
				}
			} else if (eventType.equals("07")) {
				//提取心跳数据
				sensorHeartMap.put(sensorIndex,sensorType);

				// The charge field is characters 18 to 22 of headCmd, which are characters 22 to
				// 26 of the frame, so it is parsed only when headCmd has at least 22 characters.
				String headCmd = readMsg.substring(4, readMsg.length());
				final Intent intent = new Intent(ACTION_DATA_AVAILABLE_HEART);
				intent.putExtra(ACTION_EXTRA_DATA, headCmd);
				Log.i(TAG, "parse hex heart string="+headCmd);

				if (headCmd.length() >= 22) {
					String powerHex = headCmd.substring(18, 22);
					powerHex = GlobalUtil.hexPower2String(powerHex);
					if (GlobalUtil.isInteger(powerHex)) {
						int pow = Integer.valueOf(powerHex);
						// The value is clamped to 350..420 and scaled linearly: 385 gives
						// 35×100/70 = 50, 420 or more gives 100, and 350 or less gives 0.
						if (pow < 350) {
							pow = 350;
						} else if (pow > 420) {
							pow = 420;
						}
						int avp = 0;
						double power = (pow-350)*(100.0/(420-350));
						avp = Double.valueOf(power).intValue();
						sensorPowerMap.put(sensorIndex,avp);
					}
				}

				// Heartbeats go out on their own action and return here, so they skip the generic
				// broadcast at the end.
				sendBroadcast(intent);
				return;
			} else {
				// Unknown sensor events are cleared, which suppresses the final broadcast.
				readMsg = "";
			}
		} else if (readMsg.substring(2, 4).equals("01")) {//中心板电压解析
			// Centre board power frames: the flag is at 6 to 8 and the voltage at 8 to 12, and the
			// version block is optional.
			if (readMsg.length() < 12) {
				return;
			}
			final Intent intent = new Intent(ACTION_DATA_AVAILABLE_POWER);
			String flag = readMsg.substring(6, 8);
			String powerHex = readMsg.substring(8, 12);
			String powerMsg = flag + GlobalUtil.hexPower2String(powerHex);

			//得到mainBoard软件版本号
			String versionFlag = readMsg.length() >= 14 ? readMsg.substring(12, 14) : "";
			// The version is parsed only once, while RobotApplication holds none, and only if the
			// block marker "04" and all 22 characters are present.
			if ("04".equals(versionFlag) && readMsg.length() >= 22 && GlobalUtil.isEmpty(((RobotApplication)getApplication()).getMainBoardVersion())) {
				String name = GlobalUtil.hexString2String(readMsg.substring(14, 16));
				// Each part is a hex byte printed in decimal: "01", "02", "0A" give
				// name+"1"+"2"+"10".
				int versionI = Integer.parseInt(readMsg.substring(16, 18), 16);
				int versionII = Integer.parseInt(readMsg.substring(18, 20), 16);
				int versionIII = Integer.parseInt(readMsg.substring(20, 22), 16);
				String version = name+versionI+versionII+versionIII;
				Log.i(TAG, "center controller version="+version);
				((RobotApplication) getApplication()).setMainBoardVersion(version);
			}

			intent.putExtra(ACTION_EXTRA_DATA, powerMsg);
			Log.i(TAG, "parse center controller power string="+powerMsg);

			// Drops the two-character flag so only the converted voltage is range-checked.
			String power = powerMsg.substring(2, powerMsg.length());

			if (GlobalUtil.isInteger(power)) {
				int pow = Integer.valueOf(power);
				// Same clamp and scale as the sensor heartbeat, so 400 gives 71.
				if (pow < 350) {
					pow = 350;
				} else if (pow > 420) {
					pow = 420;
				}
				int avp = 0;
				double  percent = (pow-350)*(100.0/(420-350));
				avp = Double.valueOf(percent).intValue();
				mBluetoothDevicePower = avp;
			}

			// Type 01 returns after its own broadcast and never reaches ACTION_DATA_AVAILABLE.
			sendBroadcast(intent);

			return;
		} else if (readMsg.substring(2, 4).equals("02")) { //中心板低电压断电
			// The tip is chosen from the charge known before this frame, and only after that is
			// the charge reset.
			disconnect();

			String tips = "";
			if (this.mBluetoothDevicePower <= 20 && this.mBluetoothDevicePower>= 0) {
				tips = getApplication().getString(R.string.power_is_little_off);
			} else {
				tips = getApplication().getString(R.string.power_is_off);
			}

			this.mBluetoothDevicePower = 0;
			sensorPowerMap.clear();

			Message msg = new Message();
			msg.what = HANDLER_MSG_TIPS;
			msg.obj = tips;
			mHandler.sendMessage(msg);
			return;
		} else if (readMsg.substring(2, 4).equals("04")) { //有线传感器状态
			// Wired sensor frames are cut to 12 characters; event "06" at 8 to 10 removes the
			// sensor keyed by its type at 6 to 8, and the cut frame is still broadcast.
			if (readMsg.length() < 12) {
				return;
			}
			readMsg = readMsg.substring(0, 12);
			String sensorType = readMsg.substring(6, 8);
			if (readMsg.substring(8, 10).equals("06")) {
				if (((RobotApplication)getApplication()).getWiredSensorDeviceMap().containsKey(sensorType)) {
					((RobotApplication)getApplication()).getWiredSensorDeviceMap().remove(sensorType);
				}
			}
		} else if (readMsg.substring(2, 4).equals("00")) { //中心板温度过高弹窗提示
			// GATT callbacks do not run on the main thread, so the dialog is built and shown on
			// the main looper.
			new Handler(Looper.getMainLooper()).post(new Runnable(){
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
					builder.setTitle(getApplication().getString(R.string.warn))
							.setMessage(getApplication().getString(R.string.temperature_is_high));
					builder.setPositiveButton(BluetoothLeServiceNew.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog	alert = builder.create();
					// A dialog shown from a service context needs an overlay window type, and
					// TYPE_APPLICATION_OVERLAY replaces TYPE_SYSTEM_ALERT from Android O on.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
						alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);//实现悬浮
					} else {
						alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
					}
					alert.show();
				}
			});
			// Cleared so the temperature frame is not broadcast.
			readMsg = "";


			//总线舵机上下线通知
		} else if (readMsg.substring(2, 4).equals("05")){
			if (readMsg.length() < 20) {
				//协议都截断了,直接返回
				return;
			}
			// Subtype "FC" reports bus servo counts or sleep; subtype "FB" reports four-pin sensor
			// ports.
			String type = readMsg.substring(8, 10);
			if ("FC".equals(type.toUpperCase())) {

				String port1Notify = readMsg.substring(10, 12);
				String port2Notify = readMsg.substring(12, 14);

				if (port1Notify.equals("00") && port2Notify.equals("00")) {
					// Each count is the single hex digit at 17 or 19, so characters 16 to 20 equal
					// to "0302" store "3&2".
					String port1Num = readMsg.substring(17, 18);
					String port2Num = readMsg.substring(19, 20);
					Logger.i(TAG,"总线舵机上线通知：Port1 servo num="+port1Num+", Port2 servo num="+port2Num);
					((RobotApplication) getApplication()).setInsertServoCount(port1Num + "&" + port2Num);
				} else if (port2Notify.toUpperCase().equals("0C")) {
					Logger.i(TAG,"总线舵机休眠通知：Port1 and Port2 servo sleep");

					Message msg = new Message();
					msg.what = HANDLER_MSG_TIPS;
					msg.obj = getApplication().getString(R.string.servo_is_sleep);
					mHandler.sendMessage(msg);
				}
			} else if ("FB".equals(type.toUpperCase())) {
				// The port is at 6 to 8, the status at 10 to 12 and the value at 14 to 16.
				String port = readMsg.substring(6, 8);
				String status = readMsg.substring(10, 12);
				String value = readMsg.substring(14, 16);

				if ("05".equals(status)) {
					if (((RobotApplication) getApplication()).getFourPinSensorDeviceMap().containsKey(port)) {
						((RobotApplication) getApplication()).getFourPinSensorDeviceMap().remove(port);
						Logger.i(TAG,"Port "+port+" sensor offline");

						Message msg = new Message();
						msg.what = HANDLER_MSG_TIPS;
						// Port "04" is shown to the user as 1 and any other port as 2.
						msg.obj = String.format(getResources().getString(R.string.four_pin_sensor_sleep), port.equals("04") ? "1" : "2");
						mHandler.sendMessage(msg);
					}
				} else if ("03".equals(status)) {
					((RobotApplication) getApplication()).getFourPinSensorDeviceMap().put(port, value);
					Logger.i(TAG,"Port "+port+" sensor online");

					Message msg = new Message();
					msg.what = HANDLER_MSG_TIPS;
					msg.obj = String.format(getResources().getString(R.string.four_pin_sensor_online), port.equals("04") ? "1" : "2");
					mHandler.sendMessage(msg);
				} else if ("04".equals(status)) {
					Logger.i(TAG,"Port "+port+" sensor sleep");

					Message msg = new Message();
					msg.what = HANDLER_MSG_TIPS;
					msg.obj = String.format(getResources().getString(R.string.four_pin_sensor_sleep), port.equals("04") ? "1" : "2");
					mHandler.sendMessage(msg);

				}
			}
		} else {
			readMsg = "";
		}

		// Frames cleared by a branch end here without a broadcast.
		if (readMsg.length() == 0) {
			return;
		}
		final Intent intent = new Intent(action);
		intent.putExtra(ACTION_EXTRA_DATA, readMsg);
		sendBroadcast(intent);
	}

	@Override

	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * getService is package-private, so only same-package callers can reach the instance.
	 */
	public class LocalBinder extends Binder {
		BluetoothLeServiceNew getService() {
			return BluetoothLeServiceNew.this;
		}
	}

	/**
	 * These codes are what broadcasts send as EXTRA_DEVICE_STATE_CODE.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED = 1;
	/**
	 * Refreshed only in sendConnectionEstablished.
	 */
	private int mCB05ConnectionState = STATE_DISCONNECTED;
	private String mBluetoothDeviceCB05Address;
	/**
	 * Runs the heartbeat sweep; onServicesDiscovered replaces it and close shuts it down.
	 */
	private ScheduledExecutorService pool;

	/**
	 * Fetches the system BluetoothManager once and the adapter on every call; onCreate ignores the
	 * result, and the methods below guard against a null adapter.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		//获取蓝牙适配器
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	public boolean connect(final String address, final String readyToConnectDeviceName) {
		if ((mBluetoothAdapter == null) || (address == null)) {
			Log.w(TAG,"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Connecting is set before an existing GATT is reused or a new one is created.
		mConnectionState = STATE_CONNECTING;

		// Previously connected device. Try to reconnect.
		if ((mBluetoothDeviceAddress != null) && address.equals(mBluetoothDeviceAddress) && (mBluetoothGatt != null)) {
			// The existing GATT is reused only for the same address while it is still held; close
			// sets it to null, so the retry path always builds a new one.
			Log.d(TAG,"Trying to use an existing mBluetoothGatt for connection.");
			if (mBluetoothGatt.connect()) {
				return true;
			} else {
				return false;
			}
		}

		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);//通过传入参数的address进行远程设备的连接
		if (device == null) {
			Log.w(TAG,"Device not found.  Unable to connect.");
			return false;
		}

		// autoConnect is false, so this is a direct attempt whose outcome arrives in
		// mGattCallback; address and name are stored afterwards for retries and broadcasts.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		Log.d(TAG,"Trying to create a new connection.");
		mBluetoothDeviceAddress = address;
		mBluetoothDeviceName = readyToConnectDeviceName;

		Log.i(TAG, "device.getBondState=="+device.getBondState());

		return true;
	}

	/**
	 * Only requests the disconnect; the resulting STATE_DISCONNECTED callback then calls close and
	 * broadcasts the state.
	 */
	public void disconnect() {
		if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
			Log.w(TAG,"BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.disconnect(); //关闭bluetoothGATT连接蓝牙
	}

	public void close() {
		Log.w(TAG,"BluetoothService close");

		// The CB05 path disconnects and destroys the library instance; the GATT path stops the
		// sweep, clears shared state and releases the GATT.
		if (robot_select_index == 7) {
			CbrickNewBleUtil.getInstance().disconnect();
			CbrickNewBleUtil.getInstance().destroy();
		} else {
			if (pool != null) {
				try {
					// shutdown lets a sweep that is already running finish but starts no new ones;
					// shutdownNow runs only if shutdown throws.
					pool.shutdown();
				} catch (Exception e) {
					pool.shutdownNow();
				}
			}
			this.sensorHeartMap.clear();

			((RobotApplication)getApplication()).setInsertServoCount(null);
			((RobotApplication)getApplication()).setMainBoardVersion(null);
			((RobotApplication)getApplication()).getWiredSensorDeviceMap().clear();
			((RobotApplication)getApplication()).getWirelessSensorDeviceMap().clear();
			((RobotApplication) getApplication()).getFourPinSensorDeviceMap().clear();

			// After disconnect the GATT is closed and set to null, so later disconnect, read and
			// write calls return early.
			disconnect();

			if (mBluetoothGatt == null) {
				return;
			}
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}

	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
			Log.w(TAG,"BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
			Log.w(TAG,"BluetoothAdapter not initialized");
			return false;
		}
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * Enables notifications locally, then writes ENABLE_NOTIFICATION_VALUE into every descriptor
	 * of the characteristic; each completed write triggers onDescriptorWrite.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
											  boolean enabled) {
		if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
			Log.w(TAG,"BluetoothAdapter not initialized");
			return;
		}
		boolean result = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		Log.i(TAG,"setCharacteristicNotification result="+result);

		if (result) {
			List<BluetoothGattDescriptor> descriptorList = characteristic.getDescriptors();
			if (descriptorList != null && descriptorList.size() > 0) {
				for (BluetoothGattDescriptor descriptor : descriptorList) {
					boolean result2 = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					Log.i(TAG,"descriptor setValue result="+result2);
					if (result2) {
						mBluetoothGatt.writeDescriptor(descriptor);
						Log.i(TAG,"writeDescriptor");
					}
				}
			}
		}
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		// Null until connect has created a GATT, and again after close.
		if (mBluetoothGatt == null) return null;

		return mBluetoothGatt.getServices();
	}

	public BluetoothGattService getSupportedGattServices(UUID paramUUID) {
		if (mBluetoothGatt == null) {
			return null;
		}
		return mBluetoothGatt.getService(paramUUID);
	}

	/**
	 * Each GATT event below arrives here, on a thread other than the main thread.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override //当连接状态改变时的回调，注意非连接成功和连接丢失都会调用这个
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
											int newState) {
			//gatt一般不用
			//newState则是BluetoothProfile.STATE_DISCONNECTED等常量用于判断连接状态
			if (status == BluetoothGatt.GATT_SUCCESS) {
				//当有时会连接一直不成功，反复连接，所以重新连接只允许一次
				retryTimes = 0;
				// The 200 ms sleep before discoverServices blocks the callback thread.
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					Log.i(TAG, "Connected to GATT server.");
					try {
						Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Attempts to discover services after successful connection.
					Log.i(TAG, "Attempting to start service discovery:" +
							mBluetoothGatt.discoverServices());

				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// A clean disconnect tears everything down through close and then reports the
					// disconnected state.
					mConnectionState = STATE_DISCONNECTED;
					Log.i(TAG, "Disconnected from GATT server.");
					close();
					sendConnectionEstablished();
				}

			} else {
				//only retry once
				Log.w(TAG, "onConnectionStateChange fail, received: " + status);

				//状态码8时不重试
				if (robot_select_index == 6 || status == 8 || retryTimes != 0) {
					// Gives up when robot_select_index is 6, status is 8, or the one retry is
					// used. A first failure with any other status takes the else branch, and a
					// second failure reaches here with retryTimes 1.
					clearSensorRecord();
					close();
					retryTimes = 0;
					mConnectionState = STATE_DISCONNECTED;
					sendBroadcast(new Intent("amarino.intent.action.CONNECTION_FAILED").putExtra(
							"amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES",
							mBluetoothDeviceAddress));

					Message msg = new Message();
					msg.what = HANDLER_MSG_TIPS;
					msg.obj = getString(R.string.connect_fail);
					mHandler.sendMessage(msg);
				} else {
					// close sets the GATT to null, so connect creates a fresh one from the stored
					// address and name.
					close();
					retryTimes = 1;
					connect(mBluetoothDeviceAddress, mBluetoothDeviceName);
				}
			}
		}

		@Override //连接成功后的回调
		//发现服务
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG,"onServicesDiscovered GATT SUCCESS.");
				//UUidAbout
				List<UUidAbout> readUuidList = new ArrayList<UUidAbout>();
				List<UUidAbout> writeUuidList = new ArrayList<UUidAbout>();
				List<UUidAbout> notificationUuidList = new ArrayList<UUidAbout>();
				if (mBluetoothGatt != null) {
					List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
					for (BluetoothGattService gattService : gattServices) {
						UUID serviceUUID = gattService.getUuid();
						Log.i(TAG,"serviceUUID="+serviceUUID);
						List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
						for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
							UUID characteristicUUID = characteristic.getUuid();

							int properties = characteristic.getProperties();
							//处理可读的characteristics
							if ((BluetoothGattCharacteristic.PROPERTY_READ | properties) > 0) {
								UUidAbout uuidAbout = new UUidAbout(serviceUUID.toString(), characteristicUUID.toString());
								readUuidList.add(uuidAbout);
							}
							//处理可写的characteristics
							if ((BluetoothGattCharacteristic.PROPERTY_WRITE | properties) > 0) {
								UUidAbout uuidAbout = new UUidAbout(serviceUUID.toString(), characteristicUUID.toString());
								writeUuidList.add(uuidAbout);

							}
							//处理可通知的characteristics
							if ((BluetoothGattCharacteristic.PROPERTY_NOTIFY | properties) > 0) {

								UUidAbout uuidAbout = new UUidAbout(serviceUUID.toString(), characteristicUUID.toString());
								notificationUuidList.add(uuidAbout);
							}
							Log.i(TAG, "characteristicUUID=" + characteristicUUID);
						}
					}

					//筛选在设备搜索时过滤过特定的UUID
					BluetoothGattService writeGattService;
					// Robot 6 uses one fixed service; other robots try a primary service and then
					// a second one. If neither is found, characteristic keeps its previous value.
					if (robot_select_index == 6) {
						writeGattService = getSupportedGattServices(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
						if (writeGattService != null) {
							characteristic = writeGattService.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
							readCharacteristic = writeGattService.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
							notifyCharacteristic = writeGattService.getCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));
						}
					} else {
						writeGattService = getSupportedGattServices(UUID.fromString(("00010203-0405-0607-0809-0a0b0c0d1910")));
						if (writeGattService != null) {
							characteristic = writeGattService.getCharacteristic(UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b11"));
							readCharacteristic = writeGattService.getCharacteristic(UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b10"));
							notifyCharacteristic = writeGattService.getCharacteristic(UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b10"));
						} else {
							Log.w(TAG,"writeGattService 00010203-0405-0607-0809-0a0b0c0d1910 is null");

							//兼容其他类型蓝牙驱动问题
							writeGattService = getSupportedGattServices(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
							if (writeGattService != null) {
								characteristic = writeGattService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
								readCharacteristic = writeGattService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
								notifyCharacteristic = writeGattService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
							} else {
								Log.w(TAG,"writeGattService 0000ffe0-0000-1000-8000-00805f9b34fb is null");
							}
						}
					}
					//后面的操作都需要通过它的characteristic来进行
					mConnectionState = STATE_CONNECTED;
					// The state is marked connected even when no known service was found;
					// notifications are enabled only if a notify characteristic was found.
					if (notifyCharacteristic != null) {
						setCharacteristicNotification(notifyCharacteristic, true);
					}
					sendConnectionEstablished();

					// The old pool is shut down before a new one is built, so only one sweep runs
					// after repeated discoveries.
					if (pool != null) {
						try {
							pool.shutdown();
						}catch (Exception e) {
							pool.shutdownNow();
						}
					}
					pool = Executors.newScheduledThreadPool(1);
					// The first sweep runs 1 s after discovery and then every 13 s.
					pool.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							Iterator<Map.Entry<String,String>> it = sensorHeartMap.entrySet().iterator();
							while (it.hasNext()) {
								Map.Entry<String, String> entry = it.next();
								Log.d("heartcheck","++++++++++++sensorHeartMap id="+entry.getKey()+", sensorType="+entry.getValue());
							}

							Iterator<Map.Entry<String,Wireless>> devIt = ((RobotApplication)getApplication()).getWirelessSensorDeviceMap().entrySet().iterator();
							while (devIt.hasNext()) {
								Map.Entry<String, Wireless> entry = devIt.next();
								String sensorIndex = entry.getKey();
								String sensorType = entry.getValue().getSensorType();
								String deviceVersion = entry.getValue().getSensorVersion();
								// A registered sensor with no heartbeat entry since the last sweep
								// is sent the same command as HANDLER_SEND, announced offline and
								// removed from the registry.
								if (sensorHeartMap.get(sensorIndex) == null) {
									Log.i("heartcheck", "!!!!!!!!!!sensorId="+sensorIndex+", sensorType="+sensorType+" no find heart to remove!!!");
									String command = "FF02000803"+sensorIndex+"02"+sensorType+"0900";
									doWrite(command);

									//发送sensor线下通知
									final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
									// This offline frame is built locally and broadcast like a
									// frame received from the board.
									intent.putExtra(ACTION_EXTRA_DATA, "FE030A04"+sensorIndex+"02"+sensorType+"08029A01");
									sendBroadcast(intent);

									// Removing through the iterator keeps the loop valid while the
									// registry shrinks.
									devIt.remove();

									String name = "unknown";
									if (sensorType.equals("02")) {
										if (deviceVersion.toUpperCase().equals("B011")) {
											name = getResources().getString(R.string.sensor_group2);
										} else {
											name = getResources().getString(R.string.sensor_group0);
										}
									} else if (sensorType.equals("01")) {
										name = getResources().getString(R.string.sensor_group1);
									}

									String tipsFmt;
									// Here a charge of exactly 0 gets the normal wording, while
									// the event 08/09 branch of broadcastUpdate also accepts 0.
									if (sensorPowerMap.containsKey(sensorIndex) && sensorPowerMap.get(sensorIndex)<= 20 && sensorPowerMap.get(sensorIndex)> 0) {
										tipsFmt = getResources().getString(R.string.sensor_offline_little_power_tips);
									} else {
										tipsFmt = getResources().getString(R.string.sensor_offline_tips);
									}
									String tips = String.format(tipsFmt,name);

									Message msg = new Message();
									msg.what = HANDLER_MSG_TIPS;
									msg.obj = tips;
									mHandler.sendMessage(msg);

									sensorPowerMap.remove(sensorIndex);
								}
							}
							// Clearing the map means every sensor must be seen again, through
							// event 01, 02, 06 or 07, within the next 13 s window.
							sensorHeartMap.clear();
						}
					}, 1000, 13*1000, TimeUnit.MILLISECONDS);
				}

			} else {
				Log.w(TAG,"onServicesDiscovered fail, received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic,
										 int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Successful reads are parsed exactly like notifications.
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
		}

		@Override //写入成功
		public void onCharacteristicWrite(BluetoothGatt gatt,
										  BluetoothGattCharacteristic characteristic,
										  int status) {
			Log.i(TAG,"onCharacteristicWrite status:"+status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
											BluetoothGattCharacteristic characteristic) {
			// Robot 6 frames skip broadcastUpdate: the type is at 2 to 4 and the choice at 6 to 8.
			if (robot_select_index == 6) {
				String readMsg = GlobalUtil.bytesToHexString(characteristic.getValue());
				if (readMsg == null || readMsg.length() < 8) {
					Log.w(TAG, "onCharacteristicChanged invalid readMsg="+readMsg);
					return;
				}
				String type = readMsg.substring(2, 4);
				String choose = readMsg.substring(6, 8);
				Log.i(TAG, "onCharacteristicChanged readMsg="+readMsg+", eventType="+type);

				// These types are broadcast as "type&choose", for example "47&01".
				if ("47".equals(type) || "48".equals(type) || "55".equals(type) || "56".equals(type)) {
					final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
					intent.putExtra(ACTION_EXTRA_DATA, type+"&"+choose);
					sendBroadcast(intent);
				} else if ("54".equals(type)) {
					//提示用户电量低
					Message msg = new Message();
					msg.what = HANDLER_MSG_TIPS;
					msg.obj = getResources().getString(R.string.power_is_lower);
					mHandler.sendMessage(msg);
				} else if("5A".equals(type)){
					try {
						// The version is only parsed and logged; text that is not a decimal number
						// is logged as invalid.
						int versionCode = Integer.parseInt(choose, 10);
						Logger.d(TAG,"versionCode="+versionCode);
					} catch (NumberFormatException e) {
						Log.w(TAG, "invalid versionCode="+choose);
					}

				}

				// The dev echo runs after the type handling, whatever the type.
				if (((RobotApplication)getApplication()).isDevOpen()) {
					final Intent intent = new Intent(ACTION_DATA_DEV);
					intent.putExtra(ACTION_EXTRA_DATA, "R："+readMsg);
					sendBroadcast(intent);
				}
			} else {
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
		}

		@Override
		public void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.i(TAG,"onDescriptorWrite status="+status+", descriptor="+descriptor.getUuid().toString());

			// Each descriptor write in setCharacteristicNotification lands here, so the replay
			// below runs once per written descriptor.
			if (robot_select_index == 6) {
				String readMsg = GlobalUtil.bytesToHexString(descriptor.getValue());
				Log.i(TAG,"onDescriptorWrite readMsg="+readMsg);
			} else {
				//开启通知，就同步清空掉电量数据
				mBluetoothDevicePower = 0;
				// Charge values are cleared whenever notifications are set up again.
				sensorPowerMap.clear();

				//重新连接中心板成功后，自动发送之前数据，100毫秒后发送另一条数据
				//获得最新登记列表，直接发送写
				String sensorRecord = GlobalUtil.getStringSharedPreferences(getApplication(), "sensor_record_arr", "");
				if (!GlobalUtil.isEmpty(sensorRecord)) {
					// "A1&02!B2&01!" splits into "A1&02" and "B2&01", because split drops the
					// trailing empty entry.
					String[] arrSensor = sensorRecord.split("!");
					int i = 0;
					for (i = 0; i < arrSensor.length; i++) {
						String sensorId = arrSensor[i].split("&")[0];
						String sensorType = arrSensor[i].split("&")[1];
						String command = "FF02000803"+sensorId+"02"+sensorType+"0900";
						// Goes through setCommandWriteData, so nothing is sent without
						// characteristic; the 100 ms sleep between sends blocks the callback
						// thread.
						setCommandWriteData(command);
						try {
							Thread.sleep(100);
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	};
}
