/*
 * Shows the saved BLE devices as a list, marks each one online or offline from a repeating LE
 * scan, and sends connect, disconnect and cancel-connecting commands to BluetoothLeServiceNew
 * through startService. Connection updates come back as broadcasts to receiver and go as messages
 * to MyHandler, which updates the BTDevice state, the position-keyed signConnect map,
 * connectionDeviceNunber and any visible row. The scan writes seen addresses into mLeDevicesMac,
 * and the adapter's getView reads them to choose the online or offline text. onResume registers
 * the receiver, asks the service for current connections and starts scanning once Bluetooth and
 * location are on. onPause unregisters the receiver and stops the scan cycle.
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

/**
 * Receives clicks from the add button, the rename buttons and the connect and option buttons in
 * every list row, and tells them apart by view id in onClick.
 */
public class DeviceMainCbrickNewActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "DeviceMainCbrickNewActivity";
    /**
     * Addresses of named devices seen since the current scan phase began. The handler clears it
     * when a scan phase starts, and onActivityResult adds newly added devices to it so their rows
     * show online at once.
     */
    private ArrayList<String> mLeDevicesMac;

    private DeviceListAdapter deviceListAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set false while a scan runs and true once it stops. While it is false, getView only upgrades
     * rows to online; once it is true, rows whose address was not seen are also marked offline.
     */
    private boolean isScanOver = false;
    /**
     * Length in milliseconds of each on phase and each off phase of the scan cycle that doScan
     * runs.
     */
    private static final long SCAN_PERIOD = 6000;
    private ListView list;
    private MyHandler mHandler;
    private TextView no_data;
    private AlertDialog dialog;
    private TextView rename_button_cancel;
    private TextView rename_button_confirm;
    private EditText rename_edit_text;
    private RelativeLayout rename_layout;
    /**
     * Adapter position of the device that is connected or connecting, or -1 when there is none.
     * onClick uses it to refuse connecting a second device.
     */
    private int connectionDeviceNunber = -1;
    /**
     * Keys are adapter positions rather than addresses, so removing a row has to shift the keys,
     * as onListItemLongClick does.
     */
    private Map<Integer, Integer> signConnect = new HashMap<>();

    /**
     * The location settings screen is opened with request code 3, which onActivityResult does not
     * handle; the location check runs again in onResume when the user comes back.
     */
    private static final int REQUEST_BLUETHOOTH_ENABLE = 1;
    public static final int REQUEST_DISCOVERY = 2;
    /**
     * True while the location prompt is showing. It stops showOpenLocationTips from opening a
     * second prompt and lets onResume close a prompt that is no longer needed.
     */
    private boolean isLocationWanOpen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//点亮屏幕
        setContentView(R.layout.activity_device_main);

        NotchScreenManager.getInstance().setDisplayInNotch(this);
        // On notched screens main_panel gets 40 px left and right margins so its content stays
        // clear of the notch.
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Logger.d(TAG, "Is this screen notch = " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch) {
                    RelativeLayout main_panel = (RelativeLayout) findViewById(R.id.main_panel);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) main_panel.getLayoutParams();
                    layoutParams.leftMargin = 40;
                    layoutParams.rightMargin = 40;
                    main_panel.setLayoutParams(layoutParams);
                }
            }
        });

        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager.getAdapter();

        // The handler exists before onResume posts to it, and before any scan callback or
        // broadcast can reach it.
        mHandler = new MyHandler(this);
        mLeDevicesMac = new ArrayList<>();

        findViewById(R.id.add_device_btn).setOnClickListener(this);
        findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                DeviceMainCbrickNewActivity.this.onBackPressed();
            }
        });
        no_data = (TextView) findViewById(R.id.no_data);
        rename_button_cancel = (TextView) findViewById(R.id.rename_button_cancel);
        rename_button_confirm = (TextView) findViewById(R.id.rename_button_confirm);
        rename_layout = (RelativeLayout) findViewById(R.id.rename_layout);
        rename_edit_text = (EditText) findViewById(R.id.rename_edit_text);
        rename_button_cancel.setOnClickListener(this);
        rename_button_confirm.setOnClickListener(this);

        // 确保该机是带有 BLE
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            // finish() only schedules the close, so the rest of onCreate still runs after the
            // toast.
            finish();
        }
        // Saved devices are fetched with the "V3" argument. The returned list object becomes the
        // adapter's deviceEntries, so adding to or removing from deviceEntries changes the rows
        // shown.
        ArrayList<BTDevice> bleDevices = ((RobotApplication) getApplication()).getDatabaseHelper().getBleDbAdapter().fetchAllDevices(
                "V3"
        );
        deviceListAdapter = new DeviceListAdapter(this, bleDevices);
        list = (ListView) findViewById(R.id.list_manage);
        list.setAdapter(deviceListAdapter);
        // A long press opens the remove dialog. Returning true consumes the event.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long l) {
                onListItemLongClick(view);
                return true;
            }
        });
        // A null list is treated the same as an empty one. The device picked in the discovery
        // screen comes back through onActivityResult with REQUEST_DISCOVERY.
        if (bleDevices == null || bleDevices.size() == 0) {
            //设备列表为空，直接进入搜索界面
            startActivityForResult(new Intent(DeviceMainCbrickNewActivity.this, DeviceDiscoveryCbrickNewActivity.class), REQUEST_DISCOVERY);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered on every resume and unregistered in onPause, so registrations
        // stay paired across pause and resume cycles.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");
        intentFilter.addAction("amarino.intent.action.CONNECTION_FAILED");
        registerReceiver(receiver, intentFilter);
        // The status request is sent after the receiver is registered, so any
        // ACTION_CONNECTED_DEVICES broadcast sent in reply is caught.
        Intent bluetoothIntent = new Intent(DeviceMainCbrickNewActivity.this, BluetoothLeServiceNew.class);
        bluetoothIntent.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
        startService(bluetoothIntent);
        // Code -1 is posted instead of run directly, so the no-data text is refreshed only after
        // onResume has returned.
        mHandler.sendEmptyMessageDelayed(-1, 100);

        // 判断是否启用蓝牙
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_BLUETHOOTH_ENABLE);
        } else {
            // 判断是否开启了定位服务
            if (!GlobalUtil.isLocationEnable(this)) {
                // 定位服务没开启，弹出定位开启提示框
                showOpenLocationTips();
                // Scanning stays off until the prompt's cancel button starts it, or until a later
                // onResume finds location enabled.
                return;
            }
            // 开启蓝牙搜索
            if (isLocationWanOpen && dialog != null) {
                isLocationWanOpen = false;
                dialog.dismiss();
                dialog = null;
            }
            doScan(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registerReceiver call in onResume.
        unregisterReceiver(receiver);
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // Removing SEACRCHING_BLE stops the scan cycle, so scanning does not restart while the
            // activity is paused. This is done only when the adapter is enabled.
            mHandler.removeMessages(MyHandler.SEACRCHING_BLE);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    @Override
    protected void onDestroy() {
        Logger.i(TAG, "DeviceMainCbrickNewActivity onDestroy");
        super.onDestroy();
    }

    /**
     * Converts a state code from a broadcast into a handler message for the first list entry whose
     * address matches. Code 1 becomes CONNECTED, 2 becomes CONNECTING, and anything else becomes
     * DISCONNECTED, including the default 0 when the extra is missing. An address with no matching
     * entry, or a null address, posts nothing.
     */
    private void updateDeviceStates(String connectedDeviceAddresses, int deviceState) {
        for (BTDevice bleDevice : deviceListAdapter.deviceEntries) {
            if (bleDevice.getAddress().equals(connectedDeviceAddresses)) {
                Message msg = new Message();
                if (deviceState == 1) {
                    msg.what = MyHandler.CONNECTED;
                    Logger.i(TAG, "connected devices connected");
                } else if (deviceState == 2) {
                    msg.what = MyHandler.CONNECTING;
                    Logger.i(TAG, "connecting devices");
                } else {
                    msg.what = MyHandler.DISCONNECTED;
                    Logger.i(TAG, "no connected devices");
                }
                msg.obj = bleDevice.getAddress();
                mHandler.sendMessage(msg);
                return;
            }
        }
    }

    /**
     * Code -1, sent from onResume and the removal dialog, refreshes the "no data" text.
     */
    private class MyHandler extends Handler {
        /**
         * Held weakly, and handleMessage also checks isFinishing, so messages that arrive after
         * the activity has gone are dropped.
         */
        private final WeakReference<DeviceMainCbrickNewActivity> mTarget;
        private static final int CONNECTED = 1;
        private static final int DISCONNECTED = 2;
        private static final int CONNECTION_FAILED = 3;
        private static final int CONNECTING = 4;
        private static final int SHUTTING_SUCCESS = 5;
        /**
         * A SEACRCHING_BLE message carries a Boolean obj: true starts a scan phase and false stops
         * one.
         */
        private static final int SEACRCHING_BLE = 6;

        MyHandler(DeviceMainCbrickNewActivity activity) {
            mTarget = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DeviceMainCbrickNewActivity activity = mTarget.get();
            if (activity != null) {
                if (!activity.isFinishing()) {
                    switch (msg.what) {
                        case SEACRCHING_BLE:
                            // doScan stores a Boolean in obj, so converting it to a string and
                            // back gives the same flag.
                            boolean enable = Boolean.valueOf(msg.obj.toString());
                            if (enable) {
                                // Each scan phase starts with an empty seen-list, so a device that
                                // is not seen again shows offline when the phase ends.
                                mLeDevicesMac.clear();
                            }
                            doScan(enable);
                            return;

                        case SHUTTING_SUCCESS:
                            // Posted 200 ms after the cancel command from alertShutForConnecting.
                            // The toast does not wait for the service to confirm.
                            Toast.makeText(DeviceMainCbrickNewActivity.this, getResources().getString(R.string.shut_connecting_success), Toast.LENGTH_LONG).show();
                            break;

                        case -1:
                            // Shows the no-data text only when the adapter has no rows.
                            if (deviceListAdapter.getCount() == 0)
                                no_data.setVisibility(View.VISIBLE);
                            else
                                no_data.setVisibility(View.GONE);
                            break;

                        case DISCONNECTED:
                        case CONNECTED:
                        case CONNECTING:
                        case CONNECTION_FAILED:
                        default:
                            // Any other message carries a device address whose state changed
                            String deviceAddress = (String) msg.obj;
                            for (int i = 0; i < deviceListAdapter.getCount(); i++) {
                                BTDevice device = (BTDevice) deviceListAdapter.getItem(i);
                                if (deviceAddress.equals(device.getAddress())) {
                                    // getView draws 1001 as connected. Every other code,
                                    // connecting included, is stored as 1002 and drawn with the
                                    // not-connected look.
                                    device.setState(msg.what == CONNECTED ? 1001 : 1002);
                                    // The connected position and signConnect follow the model
                                    // state, whether or not the row is on screen. signConnect maps
                                    // a row position to 1 while that row is connecting and to 0
                                    // otherwise. Any 1 in the map blocks new connects and stops
                                    // that row from being removed.
                                    connectionDeviceNunber = (msg.what == CONNECTED || msg.what == CONNECTING) ? i : -1;
                                    signConnect.put(i, msg.what == CONNECTING ? 1 : 0);

                                    // Finds the row by the "view_" + position tag that getView
                                    // sets, so only rows currently on screen are restyled. Rows
                                    // that are off screen get only the state set above, and
                                    // getView applies it when they are bound.
                                    View v = list.findViewWithTag(("view_" + i));
                                    if (v != null) {
                                        Button btn = (Button) v.findViewById(R.id.connect_btn);
                                        ImageView bt_icon = (ImageView) v.findViewById(R.id.bt_icon);
                                        TextView connect_tips = (TextView) v.findViewById(R.id.connect_tips);
                                        TextView status_tips = (TextView) v.findViewById(R.id.status_tips);

                                        switch (msg.what) {
                                            case DISCONNECTED:
                                            case CONNECTION_FAILED:
                                                connect_tips.setVisibility(View.GONE);
                                                status_tips.setVisibility(View.VISIBLE);
                                                btn.setTextColor(getResources().getColor(R.color.gray));
                                                btn.setText(R.string.connect);
                                                btn.setBackgroundResource(R.drawable.btn_connect_selector);
                                                bt_icon.setBackgroundResource(R.drawable.bluetooth);
                                                break;

                                            case CONNECTED:
                                                status_tips.setVisibility(View.GONE);
                                                connect_tips.setVisibility(View.VISIBLE);

                                                // The sound plays only when the button still read
                                                // "connecting", that is on the change from
                                                // connecting to connected. A repeated connected
                                                // report for a row already showing "disconnect"
                                                // plays nothing.
                                                if (btn.getText().equals(getResources().getString(R.string.connecting)))
                                                    ((RobotApplication) getApplication()).playAudio("bluetooth.mp3");
                                                btn.setTextColor(getResources().getColor(R.color.device_connected_btn_color));
                                                btn.setText(R.string.disconnect);
                                                btn.setBackgroundResource(R.drawable.btn_connected_selector);
                                                bt_icon.setBackgroundResource(R.drawable.bluetooth_connected);
                                                break;

                                            case CONNECTING:
                                                connect_tips.setVisibility(View.GONE);
                                                status_tips.setVisibility(View.VISIBLE);
                                                btn.setTextColor(getResources().getColor(R.color.gray));
                                                btn.setText(R.string.connecting);
                                                btn.setBackgroundResource(R.drawable.btn_connect_selector);
                                                bt_icon.setBackgroundResource(R.drawable.bluetooth);
                                                break;
                                        }
                                        // Returns only after a visible row is restyled. When the
                                        // matching row is off screen, the loop goes on to later
                                        // entries with the same address.
                                        v.invalidate();
                                        return;
                                    }
                                }
                            }
                            return;
                    }
                }
            }
        }
    }

    /**
     * Drives a repeating scan cycle of 6 s on and 6 s off. Each call posts SEACRCHING_BLE with the
     * opposite flag, so the handler keeps alternating between starting and stopping the scan until
     * SEACRCHING_BLE is removed. Removing any pending one first keeps only one toggle queued.
     */
    private void doScan(boolean enable) {
        mHandler.removeMessages(MyHandler.SEACRCHING_BLE);
        Message msg = mHandler.obtainMessage();
        msg.what = MyHandler.SEACRCHING_BLE;
        Logger.i(TAG, "DeviceMainCbrickNewActivity doScan enable=" + enable);
        if (enable) {
            isScanOver = false;
            // Setting isScanOver to false first means rows redrawn during this phase can only
            // change to online.
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            // 发送停止扫描的消息
            msg.obj = false;
        } else {
            isScanOver = true;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            // Redraws every row after the scan stops, so getView applies the offline text to
            // devices that were not seen. Trace: doScan(true) at 0 s queues a stop for 6 s; the
            // stop queues a start for 12 s; that start clears the seen-list and scans again.
            deviceListAdapter.notifyDataSetChanged();
            // 发送开始扫描的消息
            msg.obj = true;
        }
        // 发送延迟消息，完成循环扫描
        mHandler.sendMessageDelayed(msg, SCAN_PERIOD);
    }

    /**
     * The platform may deliver LE scan results off the main thread. They are moved onto the UI
     * thread because mLeDevicesMac and the adapter are only touched there.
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
     * Skips devices without a name and addresses already seen, so notifyDataSetChanged runs once
     * for each new address per scan phase. For example, three results from one device in a phase
     * cause one redraw.
     */
    private void addDevice(BluetoothDevice device) {
        // We aren't interested in devices that don't have a name
        if (device.getName() == null) {
            return;
        }

        if (!mLeDevicesMac.contains(device.getAddress())) {
            mLeDevicesMac.add(device.getAddress());
            deviceListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Both actions read the same address extra. A state change goes through updateDeviceStates,
     * which ignores unknown addresses. A failure is posted straight to the handler, whose loop
     * simply finds no matching row for an unknown address.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent i) {
            // Parse the info from the intent
            String action = i.getAction();
            if (action == null) return;
            Logger.i(TAG, action + " received");

            if ("amarino.intent.action.ACTION_CONNECTED_DEVICES".equals(action)) {
                updateDeviceStates(i.getStringExtra("amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES"), i.getIntExtra("amarino.intent.extra.EXTRA_DEVICE_STATE_CODE", 0));
            } else if ("amarino.intent.action.CONNECTION_FAILED".equals(action)) {
                String address = i.getStringExtra("amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES");
                Message msg = new Message();
                msg.what = MyHandler.CONNECTION_FAILED;
                msg.obj = address;
                mHandler.sendMessage(msg);
            }
        }
    };

    @Override
    public void onClick(View v) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");
        switch (v.getId()) {
            case R.id.add_device_btn:
                startActivityForResult(new Intent(DeviceMainCbrickNewActivity.this, DeviceDiscoveryCbrickNewActivity.class), REQUEST_DISCOVERY);
                break;

            case R.id.connect_btn:
                Button btn = (Button) v;
                // getView sets this tag to the row's adapter position each time the row is bound.
                int position = (int) v.getTag(R.id.connect_btn_tag_first);
                // Pressing a button that shows "connecting" offers to cancel that attempt instead
                // of sending a new command.
                if (btn.getText().toString().equals(getResources().getString(R.string.connecting))) {
                    alertShutForConnecting(position);
                    return;
                } else {
                    // Another row that is connected or connecting blocks this click. Pressing the
                    // connected row itself goes on to onConnectBtnClick, which sends a disconnect.
                    if (connectionDeviceNunber != -1 && connectionDeviceNunber != position) {
                        Toast.makeText(this, getResources().getString(R.string.other_device_connected), Toast.LENGTH_LONG).show();
                        return;
                    } else if (signConnect.containsValue(1)) {
                        Toast.makeText(this, getResources().getString(R.string.other_device_connected), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        onConnectBtnClick(btn, position);
                    }
                }
                break;

            case R.id.option_btn:
                int postion = (int) (v.getTag(R.id.connect_btn_tag_first));
                // The confirm button remembers which row is being renamed, because the shared
                // rename panel has no other link to the row.
                rename_button_confirm.setTag(R.id.connect_btn_tag_first, postion);
                String nickName = deviceListAdapter.deviceEntries.get(postion).getNickname();
                rename_layout.setVisibility(View.VISIBLE);
                rename_edit_text.setText(nickName);
                break;

            case R.id.rename_button_cancel:
                rename_layout.setVisibility(View.GONE);
                break;

            case R.id.rename_button_confirm:
                int tag = (int) (v.getTag(R.id.connect_btn_tag_first));
                // The trimmed text is stored even when it is empty, both on the entry and through
                // updateBTDevice in the database.
                String renameString = rename_edit_text.getText().toString().trim();
                deviceListAdapter.deviceEntries.get(tag).setNickname(renameString);
                deviceListAdapter.notifyDataSetChanged();
                ((RobotApplication) getApplication()).getDatabaseHelper().getBleDbAdapter().updateBTDevice(deviceListAdapter.deviceEntries.get(tag));
                rename_layout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Chooses the command by the button text. "connect" sends the device name and address and
     * marks the row connecting at once, so the button changes before any broadcast arrives. Any
     * other text sends the disconnect command, which carries no address extras.
     */
    private void onConnectBtnClick(Button btn, int position) {
        Intent i = new Intent(DeviceMainCbrickNewActivity.this, BluetoothLeServiceNew.class);
        if (btn.getText().equals(getString(R.string.connect))) {
            i.putExtra("mDeviceName", deviceListAdapter.deviceEntries.get(position).getName());
            i.putExtra("mDeviceAddress", deviceListAdapter.deviceEntries.get(position).getAddress());
            i.setAction(BluetoothLeServiceNew.COMMAND_CONNECTING_SERVER);
            signConnect.put(position, 1);
            btn.setText(R.string.connecting);
        } else {
            i.setAction(BluetoothLeServiceNew.COMMAND_DISCONNECTING_SERVER);
        }
        startService(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BLUETHOOTH_ENABLE) {
            //蓝牙是否开启
            if (resultCode == DeviceMainCbrickNewActivity.RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == REQUEST_DISCOVERY) {
            if (resultCode == RESULT_OK) {
                no_data.setVisibility(View.GONE);
                // Duplicates are found with BTDevice.equals through contains. A known device only
                // shows the already-added toast and is not stored again.
                BTDevice newDevice = (BTDevice) data.getSerializableExtra("BTDevice");
                if (!deviceListAdapter.deviceEntries.contains(newDevice)) {
                    //add new entry database
                    ((RobotApplication) getApplication()).getDatabaseHelper().getBleDbAdapter().createDevice(newDevice);
                    deviceListAdapter.deviceEntries.add(newDevice);
                    // Adding the address to the seen-list shows the new row as online until the
                    // next scan phase clears the list.
                    if (!mLeDevicesMac.contains(newDevice.getAddress())) {
                        mLeDevicesMac.add(newDevice.getAddress());
                    }
                    deviceListAdapter.notifyDataSetChanged();
                } else {
                    Logger.i(TAG, "Duplicate entry: device already added");
                    Toast.makeText(this, getResources().getString(R.string.device_existed), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The prompt cannot be cancelled by tapping outside it, so the user has to pick a button. Both
     * buttons clear the flag and the dialog field. Open goes to the location settings, where the
     * next onResume checks again. Cancel starts scanning anyway.
     */
    private void showOpenLocationTips() {
        if (isLocationWanOpen) {
            return;
        }

        isLocationWanOpen = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.location_open_require));
        builder.setPositiveButton(getString(R.string.open_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                isLocationWanOpen = false;
                dialogInterface.dismiss();
                DeviceMainCbrickNewActivity.this.dialog = null;
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 3);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                isLocationWanOpen = false;
                dialogInterface.dismiss();
                DeviceMainCbrickNewActivity.this.dialog = null;
                doScan(true);
            }
        });
        builder.setCancelable(false);
        dialog = builder.show();
    }


    /**
     * Draws the rows from deviceEntries. The row tag and the button tags it sets are what the
     * handler and onClick use to find a row by position.
     */
    private class DeviceListAdapter extends BaseAdapter {
        ArrayList<BTDevice> deviceEntries;
        Context context;

        /**
         * This constructor leaves deviceEntries null. getCount then reports 0 rows.
         */
        public DeviceListAdapter(Context context) {
            super();
            this.context = context;
        }

        public DeviceListAdapter(Context context, ArrayList<BTDevice> entries) {
            super();
            this.context = context;
            deviceEntries = entries;
        }

        /**
         * Removes the entry by BTDevice.equals, and does nothing when no entry matches.
         */
        public void removeItem(BTDevice device) {
            if (deviceEntries.contains(device)) {
                deviceEntries.remove(device);
            }
        }

        @Override
        public int getCount() {
            return (deviceEntries != null) ? deviceEntries.size() : 0;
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
            BTDevice entry;
            entry = deviceEntries.get(position);
            LinearLayout itemLayout;
            // A recycled row view is reused without inflating again, so every field below has to
            // be set on each bind.
            if (convertView == null) {
                itemLayout = new LinearLayout(context);
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(R.layout.devices_list_item, itemLayout, true);
            } else {
                itemLayout = (LinearLayout) convertView;
            }
            // The tag is overwritten on every bind, so findViewWithTag in the handler finds
            // whichever view currently shows this position.
            itemLayout.setTag(("view_" + position));
            TextView name = (TextView) itemLayout.findViewById(R.id.device_name);
            TextView address = (TextView) itemLayout.findViewById(R.id.device_address);
            TextView connect_tips = (TextView) itemLayout.findViewById(R.id.connect_tips);
            TextView status_tips = (TextView) itemLayout.findViewById(R.id.status_tips);
            Button btn = (Button) itemLayout.findViewById(R.id.connect_btn);
            Button option_btn = (Button) itemLayout.findViewById(R.id.option_btn);
            // After a scan phase, each row gets online or offline. During a scan, only seen
            // devices are set online, and other rows keep the text they already had.
            if (isScanOver) {
                //获取蓝牙扫描结果
                Log.d(TAG, "getView, isScanOver=" + isScanOver + ", device.getAddress()=" + entry.getAddress());
                // Logs the seen addresses only and has no effect on the row.
                for (int index = 0, size = mLeDevicesMac.size(); index < size; index++) {
                    Log.d(TAG, "getView, mLeDevicesMac=" + mLeDevicesMac.get(index));
                }

                if (mLeDevicesMac.contains(entry.getAddress())) {
                    status_tips.setText(R.string.connect_tips_online);
                } else {
                    status_tips.setText(R.string.connect_tips_offline);
                }
            } else if (mLeDevicesMac.contains(entry.getAddress())) {
                status_tips.setText(R.string.connect_tips_online);
            }

            if (entry.getState() == 1001) {
                itemLayout.findViewById(R.id.bt_icon).setBackgroundResource(R.drawable.bluetooth_connected);
                btn.setBackgroundResource(R.drawable.btn_connected_selector);
                btn.setTextColor(getResources().getColor(R.color.device_connected_btn_color));
                btn.setText(R.string.disconnect);
                connect_tips.setVisibility(View.VISIBLE);
                status_tips.setVisibility(View.GONE);
            } else {
                itemLayout.findViewById(R.id.bt_icon).setBackgroundResource(R.drawable.bluetooth);
                btn.setBackgroundResource(R.drawable.btn_connect_selector);
                btn.setTextColor(getResources().getColor(R.color.gray));

                // A row that is not connected but still flagged in signConnect shows "connecting",
                // so a row that scrolls back into view keeps that text.
                if (signConnect.get(position) != null && signConnect.get(position) == 1) {
                    btn.setText(R.string.connecting);
                } else {
                    btn.setText(R.string.connect);
                }

                connect_tips.setVisibility(View.GONE);
                status_tips.setVisibility(View.VISIBLE);
            }

            name.setText(entry.getNickname());
            address.setText("MAC: " + entry.getAddress());
            // Both buttons carry the position and use the activity as their listener, which
            // dispatches them by view id in onClick.
            btn.setTag(R.id.connect_btn_tag_first, position);
            btn.setOnClickListener(DeviceMainCbrickNewActivity.this);
            option_btn.setTag(R.id.connect_btn_tag_first, position);
            option_btn.setOnClickListener(DeviceMainCbrickNewActivity.this);
            return itemLayout;
        }
    }

    /**
     * The position comes from the connect button's tag in the long-pressed row. A row that is
     * still connecting returns quietly, with no dialog.
     */
    private void onListItemLongClick(View view) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Button b = (Button) view.findViewById(R.id.connect_btn);
        final int position = (int) (b.getTag(R.id.connect_btn_tag_first));
        if (signConnect.get(position) != null && signConnect.get(position) == 1)
            return;
        final BTDevice device = deviceListAdapter.deviceEntries.get(position);
        builder.setTitle(device.getNickname()).setMessage(getString(R.string.remove_device));
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A connected device (state 1001) is refused, so only a device that is not
                // connected is removed.
                if (device.getState() == 1001) {
                    Toast.makeText(DeviceMainCbrickNewActivity.this, getResources().getString(R.string.disconnect_before_remove), Toast.LENGTH_LONG).show();
                } else {
                    signConnect.remove(position);
                    // The rows below move up by one, so their position-keyed state moves with them.
                    Map<Integer, Integer> shifted = new HashMap<>();
                    for (Map.Entry<Integer, Integer> entry : signConnect.entrySet()) {
                        // Example: removing position 1 from {0=0, 1=0, 2=1, 3=0} gives {0=0, 1=1,
                        // 2=0}, and a connectionDeviceNunber of 2 becomes 1.
                        shifted.put(entry.getKey() > position ? entry.getKey() - 1 : entry.getKey(), entry.getValue());
                    }
                    signConnect = shifted;
                    if (connectionDeviceNunber > position) {
                        connectionDeviceNunber--;
                    }
                    ((RobotApplication) getApplication()).getDatabaseHelper().getBleDbAdapter().deleteDevice(device.getAddress());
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
     * Asks whether to cancel the connection attempt for this row. On confirm, it sends the
     * shut-connecting command with the device address.
     */
    private void alertShutForConnecting(final int position) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final BTDevice device = deviceListAdapter.deviceEntries.get(position);
        builder.setTitle(device.getNickname()).setMessage(getString(R.string.shut_connecting));
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checks the flag again when the user confirms, because a broadcast may have ended
                // the connecting state while the dialog was open. In that case nothing is sent.
                if (signConnect.get(position) != 1)
                    return;
                Intent i = new Intent(DeviceMainCbrickNewActivity.this, BluetoothLeServiceNew.class);
                i.putExtra("mDeviceAddress", device.getAddress());
                i.setAction(BluetoothLeServiceNew.COMMAND_SHUT_CONNECTING_SERVER);
                startService(i);
                // Dropping any pending SHUTTING_SUCCESS before posting it means repeated confirms
                // show one success toast, 200 ms later.
                mHandler.removeMessages(MyHandler.SHUTTING_SUCCESS);
                mHandler.sendEmptyMessageDelayed(MyHandler.SHUTTING_SUCCESS, 200);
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
