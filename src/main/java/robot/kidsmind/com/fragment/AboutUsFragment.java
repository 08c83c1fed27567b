/*
 * Shows the about screen of the settings activity. It has links to the user agreement and privacy
 * policy, and a hidden developer panel that opens after four taps on the tips text. While
 * attached, a broadcast receiver tracks whether a Bluetooth LE device is connected. Once the panel
 * is open, the receiver also appends incoming device data to an on-screen console. The two send
 * buttons hand typed text, raw or decoded from hex, to BluetoothLeServiceNew through a
 * start-service intent. When no device is connected they instead post a message that
 * BlueSendHandler turns into opening DeviceMainBLEActivity.
 */
package robot.kidsmind.com.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;

import robot.kidsmind.com.BluetoothLeServiceNew;
import robot.kidsmind.com.DeviceMainBLEActivity;
import robot.kidsmind.com.R;
import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.SettingsActivity;
import robot.kidsmind.com.WebViewComLandActivity;
import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.utils.GlobalUtil;

public class AboutUsFragment extends Fragment {
    private static final String TAG = "AboutUsFragment";
    private SettingsActivity mAct;
    /**
     * Counts taps on the tips text; a value of 3 or more means the developer panel is open, and
     * the receiver checks that before writing to the console.
     */
    private int openDevCount = 0;
    private EditText input_code;
    private TextView send_btn,send_btn2,show_tips,show_console;
    private ScrollView scroll_area;
    private RelativeLayout dev_layout;
    private RelativeLayout user_agreement_layout;
    private BlueSendHandler mHandler;
    /**
     * Written only by the receiver and starts false, so both send buttons are refused until the
     * service reports a connected device.
     */
    private boolean ble_connected = false;

    @Override
    public void onAttach(Activity activity) {
        mAct = (SettingsActivity)activity;
        super.onAttach(activity);
        Logger.d(TAG, "onAttach");
        // Data broadcasts feed the console, while the connected and failed actions update
        // ble_connected.
        final IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.example.bluetooth.le.ACTION_DATA_DEV");
        mFilter.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");
        mFilter.addAction("amarino.intent.action.CONNECTION_FAILED");

        // Asks the service for the current connection state so ble_connected gets set without
        // waiting for a change; the receiver is registered right after.
        Intent intent = new Intent(mAct, BluetoothLeServiceNew.class);
        intent.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
        mAct.startService(intent);
        mAct.registerReceiver(receiver, mFilter);
    }

    @Override
    public void onDetach() {
        openDevCount = 0;
        // Undoes the registration made in onAttach; resetting the count closes the console gate
        // until the panel is opened again.
        mAct.unregisterReceiver(receiver);
        Logger.d(TAG, "onDetach");
        super.onDetach();
    }

    @Nullable
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about_us, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        Logger.d(TAG, "onViewCreated");
        // Created before the click listeners are set, because connectBluetooth posts to it.
        mHandler = new BlueSendHandler(this);
        scroll_area = v.findViewById(R.id.scroll_area);
        input_code = v.findViewById(R.id.input_code);
        user_agreement_layout = v.findViewById(R.id.user_agreement_layout);
        dev_layout = v.findViewById(R.id.dev_layout);
        send_btn = v.findViewById(R.id.send_btn);
        send_btn2 = v.findViewById(R.id.send_btn2);
        show_tips = v.findViewById(R.id.show_tips);
        show_console = v.findViewById(R.id.show_console);
        show_tips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trace from 0: the first three taps raise the count to 1, 2 and 3 and show a
                // countdown; the fourth tap finds 3 > 2 and opens the panel, leaving the count at
                // 3 so console data is shown.
                if(openDevCount > 2) {
                    ((RobotApplication) mAct.getApplication()).setDevOpen(true);
                    show_tips.setVisibility(View.GONE);
                    user_agreement_layout.setVisibility(View.GONE);
                    dev_layout.setVisibility(View.VISIBLE);
                    mAct.openDevelopModelItem();
                    mAct.setDebugStatus(true);
                    Toast.makeText(mAct,R.string.open_dev_success,Toast.LENGTH_SHORT).show();
                } else {
                    openDevCount += 1;
                    // 4 - openDevCount is the number of taps still needed, for example 3 after the
                    // first tap and 1 after the third.
                    String msg = String.format(getResources().getString(R.string.confirm_open_dev),""+(4 - openDevCount));
                    Toast.makeText(mAct,msg,Toast.LENGTH_SHORT).show();
                }
            }
        });
        send_btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When not connected, connectBluetooth has already scheduled the device screen, so
                // nothing is sent.
                if(connectBluetooth()) {
                    String mWriteMsg = input_code.getText().toString().trim();
                    if (mWriteMsg == null || mWriteMsg.equals("")) {
                        Toast.makeText(mAct,R.string.input_code_invalidate,Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String result;
                    try {
                        // Decode the input as pairs of hex digits, one character per pair
                        StringBuilder output = new StringBuilder(mWriteMsg.length() / 2);
                        // An odd length makes charAt(i+1) throw and a non-hex pair makes parseInt
                        // throw; both land in the catch below. Example: 4142 gives chars 0x41 and
                        // 0x42, that is AB.
                        for (int i = 0; i < mWriteMsg.length(); i += 2) {
                            String hexPair = "" + mWriteMsg.charAt(i) + mWriteMsg.charAt(i+1);
                            output.append((char) Integer.parseInt(hexPair, 16));
                        }
                        result = output.toString();
                    } catch (Exception e) {
                        // Clears the input so the user retypes the whole code.
                        Toast.makeText(mAct,R.string.input_code_invalidate,Toast.LENGTH_SHORT).show();
                        input_code.setText("");
                        return;
                    }
                    writeBluetoothData(result);
                }
            }
        });
        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(connectBluetooth()) {
                    String mWriteMsg = input_code.getText().toString().trim();
                    if (mWriteMsg == null || mWriteMsg.equals("")) {
                        Toast.makeText(mAct,R.string.input_code_invalidate,Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Sends the trimmed text unchanged, with no hex decoding.
                    writeBluetoothData(mWriteMsg);
                }
            }
        });
        // Restores the open panel when the activity is already in debug mode; setting the count to
        // 3 lets the receiver write to the console without any taps.
        if(mAct.getDebugStatus()) {
            show_tips.setVisibility(View.GONE);
            user_agreement_layout.setVisibility(View.GONE);
            dev_layout.setVisibility(View.VISIBLE);
            openDevCount = 3;
        }

        // Uses the saved app language, or the device default when none is stored; the value is
        // passed to the agreement pages as a lang query parameter.
        String keyLanguage = GlobalUtil.getStringSharedPreferences(mAct,"kids_robot_language",
                Locale.getDefault().getLanguage());
        TextView userAgreementView = v.findViewById(R.id.user_agreement);
        TextView privacyPolicyView = v.findViewById(R.id.privacy_policy);
        userAgreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RobotApplication)mAct.getApplication()).playAudio("click.mp3");
                Logger.d("UserAgreementDialog","user_agreement");
                Intent intent = new Intent(mAct, WebViewComLandActivity.class);
                intent.putExtra("loadUrl","file:///android_asset/txbot/user_agreement.htm?" +
                        "lang="+keyLanguage);
                mAct.startActivity(intent);
            }
        });
        privacyPolicyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RobotApplication)mAct.getApplication()).playAudio("click.mp3");
                Logger.d("UserAgreementDialog","privacy_policy");
                Intent intent = new Intent(mAct, WebViewComLandActivity.class);
                intent.putExtra("loadUrl","file:///android_asset/txbot/privacy_policy.htm?" +
                        "lang="+keyLanguage);
                mAct.startActivity(intent);
            }
        });
    }

    // When no device is connected, opens the device screen and reports false
    public boolean connectBluetooth() {
        if (!ble_connected) {
            // Removing any pending message first means quick repeated taps schedule only one
            // launch of the device screen.
            mHandler.removeMessages(2);
            mHandler.sendEmptyMessageDelayed(2,10);
            return false;
        }
        return true;
    }

    /**
     * Hands msg to the service under the extra mWriteMsg with no connection check of its own, so
     * both buttons call connectBluetooth first.
     */
    public void writeBluetoothData(String msg) {
        Intent intent = new Intent(mAct, BluetoothLeServiceNew.class);
        intent.setAction("command.write.data");
        intent.putExtra("mWriteMsg", msg);
        mAct.startService(intent);
    }

    BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // Device data reaches the console only while the developer panel is open.
            if ("com.example.bluetooth.le.ACTION_DATA_DEV".equals(action) && openDevCount >= 3) {
                final String mData = intent.getStringExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA");
                show_console.append(mData+"\n");
                // Posting defers the scroll until after the view has handled the appended text, so
                // it lands at the new bottom.
                scroll_area.post(new Runnable() {
                    @Override
                    public void run() {
                        scroll_area.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            } else if("amarino.intent.action.ACTION_CONNECTED_DEVICES".equals(action)) {
                // A missing extra counts as not connected.
                ble_connected = intent.getBooleanExtra("amarino.intent.extra.DEVICE_STATE",false);
            } else if ("amarino.intent.action.CONNECTION_FAILED".equals(action)) {
                ble_connected = false;
            }
        }
    };

    /**
     * Holds the fragment through a weak reference so a pending delayed message does not keep it
     * reachable.
     */
    private class BlueSendHandler extends Handler {
        private final WeakReference<AboutUsFragment> mTarget;

        BlueSendHandler(AboutUsFragment target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity act = mTarget.get().mAct;
            // Skips launching a screen when the host activity is gone or finishing.
            if(act == null || act.isFinishing()) {
                return;
            }
            switch (msg.what) {
                // Code 2 is the only message, sent by connectBluetooth.
                case 2:
                    Intent intent = new Intent(act, DeviceMainBLEActivity.class);
                    act.startActivity(intent);
                    break;
            }
        }
    }
}
