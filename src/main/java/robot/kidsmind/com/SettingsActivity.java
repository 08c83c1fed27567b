/*
 * A settings screen that swaps one of five panels into a shared frame container as the user taps
 * menu entries, marking only the tapped entry as selected and showing the add-device button only
 * with the sensor panel. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, keeps a flag saying whether the Bluetooth LE service reports a connected device.
 * connectBluetooth and writeBluetoothData read that flag and either forward data to the service or
 * post a delayed message that opens the BLE device screen. A rename overlay is filled by
 * showRenameLayout, and its confirm button passes the new name to the sensor panel. Activity
 * results are forwarded to the scene panel when it is the one showing.
 */
package robot.kidsmind.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;

import java.lang.ref.WeakReference;

import robot.kidsmind.com.fragment.AboutUsFragment;
import robot.kidsmind.com.fragment.CheckUpdateFragment;
import robot.kidsmind.com.fragment.DevelopModelFragment;
import robot.kidsmind.com.fragment.SceneManageFragment;
import robot.kidsmind.com.fragment.SensorManageFragment;
import robot.kidsmind.com.log.Logger;

public class SettingsActivity extends FragmentActivity implements
		android.view.View.OnClickListener {
	private static final String TAG = "SettingsActivity";
	private ImageButton add_device_btn;
	private RelativeLayout rename_layout;
	private EditText rename_edit_text;
	private TextView audio_manage, check_update, about_us, sensor_manage,
			rename_button_cancel, rename_button_confirm, debug_model;
	private AboutUsFragment aboutUsFragment;
	private SensorManageFragment sensorManageFragment;
	private SceneManageFragment sceneManageFragment;
	private DevelopModelFragment developModelFragment;
	private CheckUpdateFragment checkUpdateFragment;
	private FragmentManager fragmentManager;
	/**
	 * True only between onResume and onPause. onClick plays the click sound only then, so the
	 * programmatic click at the end of onCreate stays silent.
	 */
	private boolean isOnResume = false;
	/**
	 * Written only by the receiver and starts false, so connectBluetooth treats the device as
	 * disconnected until the service's state broadcast arrives.
	 */
	private boolean ble_connected = false;
	public static final int SENSOR_DISCOVERY = 1001;
	/**
	 * Only stored and returned through the getter and setter; nothing in this class reads it.
	 */
	private boolean isDebugStatus = false;

	/**
	 * Holds the activity weakly so a pending delayed message does not keep a destroyed activity
	 * alive. Messages arriving after the activity is gone or finishing are ignored, and message
	 * code 2 is the only one acted on.
	 */
	private static class BleControlHandler extends Handler {
		private final WeakReference<SettingsActivity> mTarget;

		BleControlHandler(SettingsActivity activity) {
			mTarget = new WeakReference<SettingsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final SettingsActivity activity = mTarget.get();
			if (activity != null && !activity.isFinishing()) {
				switch (msg.what) {
				case 2:
					Intent intent = new Intent(activity,
							DeviceMainBLEActivity.class);
					activity.startActivity(intent);
					break;
				default:
					break;
				}
			}
		}
	}

	private BleControlHandler mHandler;

	/**
	 * Returns true when connected. Otherwise it drops any queued message 2 before posting a new
	 * one 10 ms later, so several calls in quick succession open the device screen once rather
	 * than once per call, and it returns false.
	 */
	public boolean connectBluetooth() {
		if (!ble_connected) {
			mHandler.removeMessages(2);
			mHandler.sendEmptyMessageDelayed(2, 10);
			return false;
		}
		return true;
	}

	/**
	 * When not connected, the data is not queued or retried; it is dropped, and the call only
	 * triggers the connect screen.
	 */
	public void writeBluetoothData(String data) {
		if (connectBluetooth()) {
			Intent intent = new Intent(this, BluetoothLeServiceNew.class);
			intent.setAction("command.write.data");
			intent.putExtra("mWriteMsg", data);
			startService(intent);
		}
	}

	/**
	 * The connected-devices action carries the state in an extra that defaults to false when
	 * absent, and a connection failure clears the flag. The data-available action is registered
	 * but matches neither branch, so it has no effect here.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null)
				return;
			if ("amarino.intent.action.ACTION_CONNECTED_DEVICES".equals(action)) {
				ble_connected = intent.getBooleanExtra(
						"amarino.intent.extra.DEVICE_STATE", false);
			} else if ("amarino.intent.action.CONNECTION_FAILED".equals(action)) {
				ble_connected = false;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_settings);

		// 打开全面屏模式
		NotchScreenManager.getInstance().setDisplayInNotch(this);
		// 判断是否是全面屏
		NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
			@Override
			public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
				Logger.d(TAG, "Is this screen notch = " + notchScreenInfo.hasNotch);
				if (notchScreenInfo.hasNotch) {
					// 开始适配
					LinearLayout view = (LinearLayout) findViewById(R.id.main_panel);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view
							.getLayoutParams();
					// These margins are raw pixel values, not scaled for screen density.
					params.leftMargin = 40;
					params.rightMargin = 40;
					view.setLayoutParams(params);
				}
			}
		});

		// Created before anything that can reach connectBluetooth, which dereferences it without a
		// null check.
		mHandler = new BleControlHandler(this);
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");
		intentFilter.addAction("amarino.intent.action.CONNECTION_FAILED");
		registerReceiver(receiver, intentFilter);

		// Asks the service for the current connection state. The receiver is registered just above
		// so that a reply broadcast is not missed.
		Intent ble_intent = new Intent(this, BluetoothLeServiceNew.class);
		ble_intent.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
		this.startService(ble_intent);

		rename_button_cancel = (TextView) findViewById(R.id.rename_button_cancel);
		rename_button_confirm = (TextView) findViewById(R.id.rename_button_confirm);
		rename_layout = (RelativeLayout) findViewById(R.id.rename_layout);
		rename_edit_text = (EditText) findViewById(R.id.rename_edit_text);
		rename_button_cancel.setOnClickListener(this);
		rename_button_confirm.setOnClickListener(this);
		fragmentManager = getSupportFragmentManager();
		findViewById(R.id.exit_btn).setOnClickListener(this);
		add_device_btn = (ImageButton) findViewById(R.id.add_device_btn);

		audio_manage = (TextView) findViewById(R.id.audio_manage);
		check_update = (TextView) findViewById(R.id.check_update);
		about_us = (TextView) findViewById(R.id.about_us);
		debug_model = (TextView) findViewById(R.id.debug_model);

		sensor_manage = (TextView) findViewById(R.id.sensor_manage);

		audio_manage.setOnClickListener(this);
		check_update.setOnClickListener(this);
		about_us.setOnClickListener(this);
		add_device_btn.setOnClickListener(this);

		int index = ((RobotApplication) getApplication())
				.getRobot_select_index();
		// Robot indexes 3 through 9 hide the sensor entry. For example, index 2 or 10 keeps it
		// clickable, while index 5 removes it from the layout.
		if (index != 3 && index != 4 && index != 5 && index != 6 && index != 7
				&& index != 8 && index != 9) {
			sensor_manage.setOnClickListener(this);
		} else {
			sensor_manage.setVisibility(View.GONE);
		}

		// The listener is attached even though this entry's visibility is changed only by
		// openDevelopModelItem.
		debug_model.setOnClickListener(this);

		// Selects the scene panel as the starting tab by running the same onClick path a user tap
		// would take. isOnResume is still false here, so no sound plays.
		audio_manage.callOnClick();
	}

	/**
	 * Reveals the debug entry; nothing in this class hides it again.
	 */
	public void openDevelopModelItem() {
		debug_model.setVisibility(View.VISIBLE);
	}

	public boolean getDebugStatus() {
		return isDebugStatus;
	}

	public void setDebugStatus(boolean isDebugStatus) {
		this.isDebugStatus = isDebugStatus;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isOnResume = true;
		Logger.d(TAG, "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		isOnResume = false;
		Logger.d(TAG, "onPause");
	}

	/**
	 * Stores the address and list position as view tags on the confirm button so that onClick can
	 * read them back. Those tags are the only link between this call and the confirm click.
	 */
	public void showRenameLayout(String address, String deviceName,
			int position) {
		rename_layout.setVisibility(View.VISIBLE);
		rename_edit_text.setText(deviceName);
		rename_button_confirm.setTag(R.id.tag_rename_button_confirm0, address);
		rename_button_confirm.setTag(R.id.tag_rename_button_confirm1, position);
	}

	@Override
	public void onClick(View view) {
		if (isOnResume) {
			((RobotApplication) getApplication()).playAudio("click.mp3");
		}
		// Used only by the rename-confirm case.
		String sensorId = null;
		int position;
		// A transaction is begun on every click, but it is committed only in the five panel cases.
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		switch (view.getId()) {
		case R.id.exit_btn:
			finish();
			break;
		case R.id.add_device_btn:
			Intent sensor_discovery = new Intent(this,
					SensorDiscoveryActivity.class);
			startActivityForResult(sensor_discovery, SENSOR_DISCOVERY);
			break;
		case R.id.rename_button_cancel:
			rename_layout.setVisibility(View.GONE);
			break;
		case R.id.rename_button_confirm:
			// Depends on showRenameLayout() having set both tags first. The sensor id is the address
			// from tag 0.
			sensorId = view.getTag(R.id.tag_rename_button_confirm0)
					.toString();
			position = (Integer) view
					.getTag(R.id.tag_rename_button_confirm1);
			Fragment fragment = fragmentManager
					.findFragmentById(R.id.frame_container);
			// The new name is delivered only if the sensor panel is the current fragment. The
			// overlay closes either way, and otherwise the entered name is discarded.
			if (fragment != null && fragment instanceof SensorManageFragment) {
				((SensorManageFragment) fragment).saveRenameSensor(
						sensorId, rename_edit_text.getText().toString()
								.trim(), position);
			}
			rename_layout.setVisibility(View.GONE);
			break;

		case R.id.sensor_manage:
			add_device_btn.setVisibility(View.VISIBLE);
			audio_manage.setSelected(false);
			check_update.setSelected(false);
			about_us.setSelected(false);
			sensor_manage.setSelected(true);
			debug_model.setSelected(false);
			// Each panel is created once, on first selection, and the same instance is passed to
			// replace on later selections.
			if (sensorManageFragment == null) {
				sensorManageFragment = new SensorManageFragment();
			}
			fragmentTransaction.replace(R.id.frame_container,
					sensorManageFragment);
			fragmentTransaction.commit();
			break;
		case R.id.audio_manage:
			add_device_btn.setVisibility(View.GONE);
			audio_manage.setSelected(true);
			check_update.setSelected(false);
			about_us.setSelected(false);
			sensor_manage.setSelected(false);
			debug_model.setSelected(false);
			if (sceneManageFragment == null) {
				sceneManageFragment = new SceneManageFragment();
			}
			fragmentTransaction.replace(R.id.frame_container,
					sceneManageFragment);
			fragmentTransaction.commit();
			break;
		case R.id.check_update:
			add_device_btn.setVisibility(View.GONE);
			audio_manage.setSelected(false);
			check_update.setSelected(true);
			about_us.setSelected(false);
			sensor_manage.setSelected(false);
			debug_model.setSelected(false);
			if (checkUpdateFragment == null) {
				checkUpdateFragment = new CheckUpdateFragment();
			}
			fragmentTransaction.replace(R.id.frame_container,
					checkUpdateFragment);
			fragmentTransaction.commit();
			break;
		case R.id.debug_model:
			add_device_btn.setVisibility(View.GONE);
			audio_manage.setSelected(false);
			check_update.setSelected(false);
			about_us.setSelected(false);
			sensor_manage.setSelected(false);
			debug_model.setSelected(true);
			if (developModelFragment == null) {
				developModelFragment = new DevelopModelFragment();
			}
			fragmentTransaction.replace(R.id.frame_container,
					developModelFragment);
			fragmentTransaction.commit();
			break;
		case R.id.about_us:
			add_device_btn.setVisibility(View.GONE);
			audio_manage.setSelected(false);
			check_update.setSelected(false);
			about_us.setSelected(true);
			sensor_manage.setSelected(false);
			debug_model.setSelected(false);
			if (aboutUsFragment == null) {
				aboutUsFragment = new AboutUsFragment();
			}
			fragmentTransaction.replace(R.id.frame_container, aboutUsFragment);
			fragmentTransaction.commit();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult");
		Fragment fragment = fragmentManager
				.findFragmentById(R.id.frame_container);
		// Only the scene panel receives the result. If another panel is showing, the result is
		// logged and goes no further.
		if (fragment != null && fragment instanceof SceneManageFragment) {
			((SceneManageFragment) fragment).onActivityResult(requestCode,
					resultCode, data);
		}
	}
}
