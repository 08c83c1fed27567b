/*
 * Scans for nearby Bluetooth LE robots and hands the one the user taps back to the calling screen.
 * onCreate loads the saved devices of deviceType() from the app database and wires up the list.
 * Each onResume checks Bluetooth and location, asks the user to turn them on, and then calls
 * doScan(true). doScan switches scanning on and off every SCAN_PERIOD through a handler message
 * that carries the next state. Scan hits accepted by isRobot go into the adapter once per address,
 * labelled with a saved nickname when there is one. A tap returns the chosen BTDevice under
 * "BTDevice" with RESULT_OK.
 */
package robot.kidsmind.com;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import robot.kidsmind.com.entity.BTDevice;
import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.utils.GlobalUtil;

public class DeviceDiscoveryCbrickNewActivity extends Activity {
    /**
     * Length in milliseconds of each scan phase, on or off: 6000 gives six seconds of scanning
     * followed by six seconds of rest.
     */
    private static final long SCAN_PERIOD = 6000;
    /**
     * Handler message code for the scan toggle; the message's obj carries the Boolean that the
     * next doScan call receives.
     */
    private static final int  SEACRCHING_BLE = 2;
    private static final String TAG = "DeviceDiscoveryCbrickNewActivity";

    private BluetoothAdapter mBluetoothAdapter;
    private ListView list;
    private DeviceAdapter adapter;
    private DeviceDiscoveryCbrickNewHandler mHandler;
    private TextView scan_tips;
    private ImageView scan_again;

    /**
     * Loaded once in onCreate and read only by findNickname to label scan hits with names the user
     * saved earlier.
     */
    private ArrayList<BTDevice> historyDeviceList;

    private static final int REQUEST_BLUETHOOTH_ENABLE =1;

    /**
     * Set only for the no-adapter dialog; the location dialog's buttons and onActivityResult set
     * it back to null.
     */
    private AlertDialog dialog;

    @Override
    protected void onResume() {
        super.onResume();
        Logger.i(TAG, "onResume");

        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBTIntent, REQUEST_BLUETHOOTH_ENABLE);
            } else {
                if (!GlobalUtil.isLocationEnable(this)) {
                    showOpenLocationTips();
                } else {
                    doScan(true);
                }
            }

        }else{
            // With no adapter the screen cannot work, so this non-cancelable dialog's only button
            // closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.bluetooth_not_found));
            builder.setPositiveButton(
                    getString(R.string.exit),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finish();
                        }
                    });
            builder.setCancelable(false);
            dialog = builder.show();
        }

    }

    /**
     * Uses the framework dialog class rather than the support one, and is not stored in the dialog
     * field. "Open" goes to location settings with request code 3, which onActivityResult handles;
     * "cancel" scans anyway with location off.
     */
    private void showOpenLocationTips() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.location_open_require));

        builder.setPositiveButton(getString(R.string.open_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DeviceDiscoveryCbrickNewActivity.this.dialog = null;

                // 转到手机设置界面，用户设置GPS
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 3); // 设置完成后返回到原来的界面
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DeviceDiscoveryCbrickNewActivity.this.dialog = null;

                doScan(true);
            }
        });

        builder.setCancelable(false);

        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==REQUEST_BLUETHOOTH_ENABLE){
            if (resultCode==RESULT_CANCELED){
                this.finish();
            }
        }else if (requestCode==3) {
            if (!GlobalUtil.isLocationEnable(this)) {
                Toast.makeText(this, R.string.no_location_permisssion, Toast.LENGTH_LONG).show();
            } else{
                if (dialog != null){
                    dialog.dismiss();
                    dialog = null;
                }
                doScan(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake while scanning so the screen does not sleep during the search.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_device_discovery);

        NotchScreenManager.getInstance().setDisplayInNotch(this);
        //判断刘海屏
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Logger.d(TAG, "Is this screen notch = " + notchScreenInfo.hasNotch);
                if(notchScreenInfo.hasNotch) {
                    RelativeLayout main_panel = (RelativeLayout) findViewById(R.id.main_panel);
                    // 获取到当前控件的布局对象
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) main_panel.getLayoutParams();
                    // Layout margins are in pixels, so a notched screen gets a fixed 40 px inset
                    // on both sides of main_panel.
                    params.leftMargin = 40;
                    params.rightMargin = 40;

                    // 通过控件的 setLayoutParams() 方法重新设置布局！
                    main_panel.setLayoutParams(params);
                }

            }
        });

        findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                onBackPressed();
            }
        });

        // BLE scanning needs this feature; without it the user is told and the screen closes.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            finish();
        }

        // Loaded before any scan starts, so findNickname has data from the first callback onward.
        historyDeviceList = ((RobotApplication) getApplication()).getDatabaseHelper().getBleDbAdapter().fetchAllDevices(deviceType());

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mHandler = new DeviceDiscoveryCbrickNewHandler(DeviceDiscoveryCbrickNewActivity.this);

        scan_tips = (TextView) findViewById(R.id.scan_tips);
        scan_again = (ImageView) findViewById(R.id.scan_again);

        // The selected robot index picks the name shown in the scanning hint; indices other than
        // 0, 1 and 7 keep the layout's own text.
        int index = ((RobotApplication) this.getApplication()).getRobot_select_index();
        if (index == 0) {
            scan_tips.setText(String.format(getResources().getString(R.string.scanning_for_device), getResources().getString(R.string.insect_union)));
        } else if (index == 1) {
            scan_tips.setText(String.format(getResources().getString(R.string.scanning_for_device), getResources().getString(R.string.little_programmer)));
        } else if (index == 7) {
            scan_tips.setText(String.format(getResources().getString(R.string.scanning_for_device), getResources().getString(R.string.cbrick_programmer)));
        }

        adapter = new DeviceAdapter();
        list = (ListView) findViewById(R.id.list_discovery);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                onListItemClick(view,i);
            }
        });

    }

    /**
     * Holds the activity weakly and drops messages once it is gone or finishing, so a delayed
     * toggle cannot restart scanning on a closing screen.
     */
    private class DeviceDiscoveryCbrickNewHandler extends Handler {
        private final WeakReference<DeviceDiscoveryCbrickNewActivity> mTarget;

        DeviceDiscoveryCbrickNewHandler(DeviceDiscoveryCbrickNewActivity activity) {
            mTarget = new WeakReference<DeviceDiscoveryCbrickNewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DeviceDiscoveryCbrickNewActivity target = mTarget.get();
            if (target == null || target.isFinishing())
                return;

            switch (msg.what) {
                case SEACRCHING_BLE:
                    // doScan stores a Boolean in obj, and toString followed by valueOf turns it
                    // back into the flag.
                    target.doScan(Boolean.valueOf(msg.obj.toString()));
                    break;
            }
        }
    }

    /**
     * Every call cancels the pending toggle and queues the opposite one. doScan(true) starts
     * scanning and queues false, and six seconds later doScan(false) stops it and queues true.
     * This cycle repeats until onPause removes the message.
     */
    private void doScan(boolean enable){
        mHandler.removeMessages(SEACRCHING_BLE);
        Message msg = mHandler.obtainMessage();
        msg.what = SEACRCHING_BLE;

        Logger.i(TAG, "DeviceDiscoveryCbrickNewActivity doScan enable=" + enable);

        if (enable){
            scan_again.setBackgroundResource(R.drawable.bluetooth_searching);
            ((AnimationDrawable) scan_again.getBackground()).start();

            // The list is emptied at each scan start, so a robot that stops advertising drops off;
            // addDevice only removes duplicates within one phase.
            adapter.mLeDevices.clear();
            adapter.notifyDataSetChanged();
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            msg.obj = false;
        }else{
            ((AnimationDrawable) scan_again.getBackground()).stop();
            scan_again.setBackgroundResource(R.drawable.z1);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            msg.obj = true;
        }

        mHandler.sendMessageDelayed(msg,SCAN_PERIOD);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mHandler.removeMessages(SEACRCHING_BLE);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * The caller reads the chosen device from the result extras under the "BTDevice" key.
     */
    private void onListItemClick(View v,int position) {
        Logger.d(TAG, "onListItemClick");
        ((RobotApplication) this.getApplication()).playAudio("click.mp3");
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BTDevice", (BTDevice) adapter.getItem(position));
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Holds the robots found in the current scan phase; the scan callback calls addDevice on the
     * main thread.
     */
    private class DeviceAdapter extends BaseAdapter {
        private ArrayList<BTDevice> mLeDevices;
        private LayoutInflater mInflator;

        public DeviceAdapter() {
            super();
            mLeDevices = new ArrayList<BTDevice>();
            mInflator = getLayoutInflater();
        }

        /**
         * Searches the list by MAC address, so a robot that advertises many times in one phase
         * still gets one row. A new entry takes its saved nickname when findNickname finds one.
         */
        public void addDevice(BluetoothDevice device) {
            boolean contains = false;
            for (BTDevice btDevice : mLeDevices) {
                if (btDevice.getAddress().equals(device.getAddress())) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                BTDevice btDevice = newDevice(device);
                String nickname = findNickname(device.getAddress());
                if (nickname != null){
                    btDevice.setNickname(nickname);
                }

                mLeDevices.add(btDevice);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; clicks are resolved by position instead.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = mInflator.inflate(R.layout.device_discovery_list_item, null);
                viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
                viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            BTDevice device = mLeDevices.get(i);
            String mac = device.getAddress();
            String nick = device.getNickname();
            viewHolder.deviceAddress.setText(String.format("%s: %s","MAC",mac));
            viewHolder.deviceName.setText(nick);
            return view;
        }
    }

    /**
     * Searches the saved list by MAC. It returns null when the address was never saved, and the
     * entry then keeps whatever newDevice gave it.
     */
    private String findNickname(String mac){
        int size = historyDeviceList.size();
        for (int i=0;i<size;i++){
            if (historyDeviceList.get(i).getAddress().equals(mac)){
                return historyDeviceList.get(i).getNickname();
            }
        }
        return null;
    }

    /**
     * The type this screen's robots are saved under.
     */
    protected String deviceType() {
        return "V3";
    }

    /**
     * True for a scanned device that is one of this screen's robots.
     */
    protected boolean isRobot(BluetoothDevice device) {
        // Matches the advertised name against the prefix without regard to case, so "RALDEZO_01"
        // is accepted. Devices with no name are rejected.
        return device.getName()!=null&&device.getName().toLowerCase().startsWith("raldezo_");
    }

    /**
     * Builds the list entry for a newly seen robot, tagged with deviceType() so it matches the
     * saved records.
     */
    protected BTDevice newDevice(BluetoothDevice device) {
        return new BTDevice(-1,device.getAddress(),"CBrickV3",null,deviceType());
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (isRobot(device)) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    scan_tips.setVisibility(View.GONE);
                    adapter.addDevice(device);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scan_tips.setVisibility(View.GONE);
                            adapter.addDevice(device);
                        }
                    });
                }
            }
        }
    };

    static class ViewHolder {
        TextView deviceAddress;
        TextView deviceName;
    }

}
