/*
 * Runs the main menu for the robot type held in RobotApplication as an index, from 0 to 9.
 * onCreate reads the index, builds a vertical pager of feature tiles, registers a broadcast
 * receiver, then shows a one-time guide video for that index. When the guide closes, or was
 * already seen, checkPermission runs: if every permission is granted it checks for an upgrade and
 * calls checkFloatPermission, which ends in startPowerService binding or starting a
 * floating-window service. Indices 3, 4, 5, 8 and 9 connect through the SendingCodeUtils
 * singleton; the rest talk to BluetoothLeServiceNew through intents. The header button shows a
 * looping disconnect animation until a connection is reported, and onDestroy shuts the services
 * down.
 */
package robot.kidsmind.com;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.smarx.notchlib.NotchScreenManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import robot.kidsmind.com.ai.AsrControlActivity;
import robot.kidsmind.com.ai.servo.AIPortraitServoActivity;
import robot.kidsmind.com.blueutils.ConnectListener;
import robot.kidsmind.com.blueutils.SendingCodeUtils;
import robot.kidsmind.com.floatingview.FloatWindowService;
import robot.kidsmind.com.floatingview.MpfFloatWindowService;
import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.upgrade.UpgradeEntity;
import robot.kidsmind.com.upgrade.UpgradeUtil;
import robot.kidsmind.com.utils.GlobalUtil;
import robot.kidsmind.com.utils.ImageUtil;
import robot.kidsmind.com.view.VerticalPagerAdapter;
import robot.kidsmind.com.view.VerticalViewPager;

/**
 * Serves as the click listener for every tile built in fillViewPager. Each tile's tag holds its
 * title string resource id, and onClick switches on that id to choose the screen to open.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "MainActivity";

    /**
     * Header button whose background is either a robot drawable, meaning connected, or the
     * disconnect animation. startAnim relies on its background being an AnimationDrawable right
     * after it is set.
     */
    private ImageView btn_bluethooth;
    /**
     * Looked up only in playGuideVideo, so doCloseWebView, which hides it, must run only after the
     * guide has been shown.
     */
    private ImageButton exit_btn;       //imageButton

    /**
     * Holds the animation last started by startAnim. It stays null until the first start and keeps
     * its reference after stopAnim, so later stops are harmless.
     */
    private AnimationDrawable aniDraw;

    private TextView btn_select_robot;
    private TextView btn_select_help;

    /**
     * The connect-tips views are found lazily in initMPFJudge, and only for the SendingCodeUtils
     * group on API 21 or higher; the header click handler uses them afterwards.
     */
    private ImageView light_loading;
    private TextView mpf_tips_content;
    private RelativeLayout mpf_tips_layout;

    /**
     * Page count, worked out in fillViewPager as the ceiling of tile count over onePageSize. Every
     * list here has 5 or 6 tiles, so it comes to 1 for any matched index and 0 when no list
     * matches.
     */
    private int sumPage = 0;
    /**
     * Updated by the pager listener and read by setupViews. fillViewPager does not reset it.
     */
    private int pageIndex = 0;
    private LinearLayout mPaginationContainer;

    /**
     * Time of the last back press that only showed the exit toast. A second press within two
     * seconds of it finishes the activity.
     */
    private long mPressedTime;
    /**
     * Tiles per page. It must stay at six, because fillViewPager fills exactly the slots
     * model_layout0 to model_layout5 on each inflated page.
     */
    private final int onePageSize = 6;
    /**
     * Robot type index, copied from RobotApplication in onCreate and onNewIntent. It chooses the
     * tile list, the connection path, the drawables, the guide key and the destination screens.
     */
    private int robot_select_index = 0;
    /**
     * Counts the overlay-permission dialogs shown by this activity instance. askForOpenPermission
     * stops showing them once two have appeared.
     */
    private int req_float_permission_times = 0;

    private VerticalViewPager mVerticalViewPager;
    private VerticalAdapter mAdapter;
    /**
     * Count of failed permission rounds, kept under the stored key check_permission_flag. Once it
     * reaches 2, checkPermission stops asking and only checks.
     */
    private int check_permission_flag = 0;

    /**
     * 创建视图列表
     */
    private List<View> verticalViews = new ArrayList<View>();

    /**
     * Tile list for index 0. Each ModelItem pairs a title string id with a background drawable,
     * and the string id also serves as the click tag. This is the only list with the path tile.
     */
    private ArrayList<ModelItem> modelArrInsect = new ArrayList<ModelItem>() {{
        add(new ModelItem(R.string.model_run, R.drawable.model_move));
        add(new ModelItem(R.string.model_programmer, R.drawable.model_programme));
        add(new ModelItem(R.string.model_ai, R.drawable.model_ai));
        add(new ModelItem(R.string.model_3d, R.drawable.model_3d));
        add(new ModelItem(R.string.model_settings, R.drawable.model_about));
        add(new ModelItem(R.string.model_path, R.drawable.model_path));
    }};
    /**
     * Tile list for indices 1, 6 and 8.
     */
    private ArrayList<ModelItem> modelArrLego = new ArrayList<ModelItem>() {{
        add(new ModelItem(R.string.model_run, R.drawable.model_move));
        add(new ModelItem(R.string.model_programmer, R.drawable.model_programme));
        add(new ModelItem(R.string.model_ai, R.drawable.model_ai));
        add(new ModelItem(R.string.model_3d, R.drawable.model_3d));
        add(new ModelItem(R.string.model_settings, R.drawable.model_about));
    }};
    /**
     * Tile list for index 2. It opens with the motor/servo tile and places 3D before AI.
     */
    private ArrayList<ModelItem> modelArrServoBot = new ArrayList<ModelItem>() {{
        add(new ModelItem(R.string.model_motor_servo, R.drawable.model_random));
        add(new ModelItem(R.string.model_programmer, R.drawable.model_programme));
        add(new ModelItem(R.string.model_3d, R.drawable.model_3d));
        add(new ModelItem(R.string.model_ai, R.drawable.model_ai));
        add(new ModelItem(R.string.model_settings, R.drawable.model_about));
    }};

    /**
     * Tile list for index 3.
     */
    private ArrayList<ModelItem> modelArrMpfEngeerBot = new ArrayList<ModelItem>() {{
        add(new ModelItem(R.string.model_run, R.drawable.model_move));
        add(new ModelItem(R.string.model_programmer, R.drawable.model_programme));
        add(new ModelItem(R.string.model_ai, R.drawable.model_ai));
        add(new ModelItem(R.string.model_3d, R.drawable.model_3d));
        add(new ModelItem(R.string.model_settings, R.drawable.model_about));
    }};

    /**
     * Tile list for indices 4, 7 and 9, the only list with the course tile. That matches the three
     * indices onClick has course URLs for.
     */
    private ArrayList<ModelItem> modelArrSteamLab = new ArrayList<ModelItem>() {{
        add(new ModelItem(R.string.model_run, R.drawable.model_move));
        add(new ModelItem(R.string.model_programmer, R.drawable.model_programme));
        add(new ModelItem(R.string.model_ai, R.drawable.model_ai));
        add(new ModelItem(R.string.model_3d, R.drawable.model_3d));
        add(new ModelItem(R.string.model_course, R.drawable.model_video_course));
        add(new ModelItem(R.string.model_settings, R.drawable.model_about));
    }};

    /**
     * Tile list for index 5.
     */
    private ArrayList<ModelItem> modelArrCarEngineer = new ArrayList<ModelItem>() {{
        add(new ModelItem(R.string.model_run, R.drawable.model_move));
        add(new ModelItem(R.string.model_programmer, R.drawable.model_programme));
        add(new ModelItem(R.string.model_ai, R.drawable.model_ai));
        add(new ModelItem(R.string.model_3d, R.drawable.model_3d));
        add(new ModelItem(R.string.model_settings, R.drawable.model_about));
    }};

    /**
     * Working list, refilled from one of the lists above on each fillViewPager. It stays empty
     * when the index matches none of them.
     */
    private ArrayList<ModelItem> modelArrLast = new ArrayList<ModelItem>();

    /**
     * Updates the header button from connection broadcasts. Which actions count depends on the
     * index group, so a broadcast meant for the other group is ignored. It is registered in
     * onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            // SendingCodeUtils group: an extra_data value of 1 is treated as connected and puts up
            // the robot drawable; any other value, including a missing extra that defaults to 0,
            // restarts the disconnect animation.
            if (robot_select_index == 3 || robot_select_index == 4 || robot_select_index==5 || robot_select_index==8 || robot_select_index==9) {
                if ("mpf.broadcast.bluetooth.robot.kidsmind.com".equals(action)) {
                    if (intent.getIntExtra("extra_data", 0) == 1) {
                        stopAnim();
                        if (robot_select_index == 3) {
                            btn_bluethooth.setBackgroundResource(R.drawable.super_engineer);
                        } else if(robot_select_index == 5){
                            btn_bluethooth.setBackgroundResource(R.drawable.super_engineer);
                        }else if (robot_select_index == 4) {
                            btn_bluethooth.setBackgroundResource(R.drawable.steam_lab);
                        }else if (robot_select_index == 8) {
                            btn_bluethooth.setBackgroundResource(R.drawable.ai_jiqiren);
                        }else if (robot_select_index == 9) {
                            btn_bluethooth.setBackgroundResource(R.drawable.little_niudun);
                        }
                    } else {
                        startAnim();
                    }
                }
            } else {
                // BluetoothLeServiceNew group: a true DEVICE_STATE shows the robot drawable, and
                // false or a missing extra restarts the animation. The final else covers any index
                // outside 0, 1, 2, 6 and 7 that reaches this branch.
                if ("amarino.intent.action.ACTION_CONNECTED_DEVICES".equals(action)) {
                    if (intent.getBooleanExtra("amarino.intent.extra.DEVICE_STATE", false)) {
                        stopAnim();
                        if (robot_select_index == 0) {
                            btn_bluethooth.setBackgroundResource(R.drawable.insect_union);
                        } else if (robot_select_index == 1) {
                            btn_bluethooth.setBackgroundResource(R.drawable.little_programmer);
                        } else if (robot_select_index == 2) {
                            btn_bluethooth.setBackgroundResource(R.drawable.servo_robot);
                        } else if (robot_select_index == 6) {
                            btn_bluethooth.setBackgroundResource(R.drawable.coding_robot);
                        } else if (robot_select_index == 7) {
                            btn_bluethooth.setBackgroundResource(R.drawable.cbrick_programmer);
                        } else {
                            btn_bluethooth.setBackgroundResource(R.drawable.path_per600);
                        }
                    } else {
                        startAnim();
                    }
                } else if ("amarino.intent.action.CONNECTION_FAILED".equals(action)) {
                    startAnim();
                }
            }
        }
    };

    /**
     * Refreshes the connection indicator each time the activity returns to the front, because the
     * connection may have changed while another screen was shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        initMPFJudge();
    }

    /**
     * Stops the indicator animation while the activity is hidden; onResume starts it again through
     * initMPFJudge if still disconnected.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopAnim();
        Log.i(TAG, "onPause");
    }

    /**
     * While the guide WebView is visible, back first tells the page to close itself and then hides
     * the guide, which also marks it seen and starts the permission chain. Otherwise back must be
     * pressed twice within 2000 ms: a press at t and another at t+1500 finishes, while one at
     * t+2500 only shows the toast again and resets the timestamp.
     */
    @Override
    public void onBackPressed() {
        if (_webView != null && _webView.getVisibility() == View.VISIBLE) {
            runJavaScript("closePage();");
            doCloseWebView();
        } else {
            if (System.currentTimeMillis() - mPressedTime < 2 * 1000)
                finish();
            else {
                mPressedTime = System.currentTimeMillis();
                String exit_txt = getResources().getString(R.string.exit_tips);
                Toast.makeText(this, exit_txt, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Acts only when the new intent carries is_need_fresh=true. It re-reads the robot index, stops
     * float services the new robot does not use, may offer the new robot's guide, and rebuilds the
     * tiles.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        Log.i(TAG, "onNewIntent");
        if (getIntent().getBooleanExtra("is_need_fresh", false)) {
            robot_select_index = ((RobotApplication) getApplication()).getRobot_select_index();

            if (((RobotApplication) getApplication()).isMpfFloatServiceOpen()) {
            	// The MPF float service is unbound only when the newly selected robot does not use
            	// it. Otherwise the guide for the new robot is offered here if the other float service
            	// is open, and below if neither is, so it is offered once.
            	if (robot_select_index != 3
            			&& robot_select_index != 4
                        && robot_select_index != 5
                        && robot_select_index != 8
                        && robot_select_index != 9) {
                    unbindService(conn);
                }
            } else if (((RobotApplication) getApplication()).isFloatServiceOpen()) {
                playGuideVideo();
            }

            // FloatWindowService is kept only for indices 0, 1 and 2; for any other newly selected
            // robot it is stopped.
            if (((RobotApplication) getApplication()).isFloatServiceOpen()) {
                if (robot_select_index != 0 && robot_select_index != 1 && robot_select_index != 2) {
                    stopService(new Intent(MainActivity.this, FloatWindowService.class));
                }
            } else {
                playGuideVideo();
            }

            //将模块列表排好
            fillViewPager();
        }
    }

    /**
     * Brings the header indicator up to date by a different route for each index group. On API
     * levels below 21 the SendingCodeUtils group does nothing here.
     */
    private void initMPFJudge() {
        Log.i(TAG, "initMPFJudge");
        if (robot_select_index == 3
                || robot_select_index == 4 || robot_select_index==5 || robot_select_index==8 || robot_select_index==9) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A null tips layout marks the first pass, so SendingCodeUtils is initialised and
                // the tip views are found only once per activity instance.
                if (mpf_tips_layout == null) {
                    SendingCodeUtils.getInstance().init(getApplication());
                    mpf_tips_layout = (RelativeLayout) findViewById(R.id.mpf_tips_layout);
                    light_loading = (ImageView) findViewById(R.id.light_loading);
                    mpf_tips_content = (TextView) findViewById(R.id.mpf_tips_content);
                }
                // When isConnecting() is false the disconnect animation runs; otherwise the static
                // drawable for the current index is shown.
                if (!SendingCodeUtils.getInstance().isConnecting()) {
                    startAnim();
                } else {
                    stopAnim();

                    if (robot_select_index == 3 || robot_select_index == 5) {
                        btn_bluethooth.setBackgroundResource(R.drawable.super_engineer);
                    } else if (robot_select_index == 4) {
                        btn_bluethooth.setBackgroundResource(R.drawable.steam_lab);
                    }else if(robot_select_index == 8){
                        btn_bluethooth.setBackgroundResource(R.drawable.ai_jiqiren);
                    }else if(robot_select_index == 9){
                        btn_bluethooth.setBackgroundResource(R.drawable.little_niudun);
                    }
                }
            }
        } else if (robot_select_index == 0 || robot_select_index == 1
                || robot_select_index == 2 || robot_select_index == 6
                || robot_select_index == 7) {
            //原始的蓝牙链接方式
            Intent intent = new Intent(MainActivity.this, BluetoothLeServiceNew.class);
            // Asks the service for the connected devices. The button is updated when the receiver
            // gets an ACTION_CONNECTED_DEVICES broadcast, not from this call.
            intent.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
            startService(intent);
        }
    }

    /**
     * Sets the animation-list background first, then stops the previously started drawable, then
     * casts and starts the new background. The cast depends on main_ble_disconnect_anim being an
     * animation list.
     */
    private void startAnim() {
        Logger.d(TAG, "startAnim");
        btn_bluethooth.setBackgroundResource(R.anim.main_ble_disconnect_anim);
        stopAnim();
        aniDraw = (AnimationDrawable) btn_bluethooth.getBackground();
        aniDraw.start();

    }

    /**
     * Stops but keeps the reference, so the current frame stays on screen until another background
     * replaces it.
     */
    private void stopAnim() {
        if (aniDraw != null) {
            Logger.d(TAG, "stopAnim");
            aniDraw.stop();
        }
    }

    /**
     * The order matters: the layout must be set before any findViewById, the pager is filled after
     * the pagination container is found, and the receiver is registered before the guide or
     * permission chain can start a connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        //保持常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //为刘海屏手机适配
        NotchScreenManager.getInstance().setDisplayInNotch(this);

        setContentView(R.layout.activity_main);

        RobotApplication app = ((RobotApplication) getApplication());
        // Screens that isScreenwl43 accepts get a different main background.
        if (app.isScreenwl43()) {
            View bgView = findViewById(R.id.main_bg);
            bgView.setBackgroundResource(R.drawable.index_main_bg1);
        }

        //获取机器人类型
        robot_select_index = app.getRobot_select_index();

        //帮助按钮
        btn_select_help = (TextView) findViewById(R.id.btn_select_help);
        btn_select_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                Intent intent = new Intent(MainActivity.this, UserInstructionActivity.class);
                startActivity(intent);
            }
        });
        //选择机器人按钮
        btn_select_robot = (TextView) findViewById(R.id.btn_select_robot);
        btn_select_robot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                Intent intent = new Intent(MainActivity.this, SelectRobotActivity.class);
                intent.putExtra("is_main_enter", true);
                startActivity(intent);
            }
        });
        btn_bluethooth = (ImageView) findViewById(R.id.btn_bluethooth);
        // For the SendingCodeUtils group a tap works through a series of gates: API 23 or higher,
        // then Bluetooth enabled, then location enabled, and only then a connection attempt. Any
        // other index opens a device screen instead.
        btn_bluethooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                if (robot_select_index == 3 || robot_select_index == 4 || robot_select_index == 5 || robot_select_index == 8 || robot_select_index == 9) {
                    //单独进行处理
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.android_version_unsupported), Toast.LENGTH_LONG).show();
                    } else {
                        //使用mpf特有的方式进行连接
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        // A null adapter skips enabling and goes on to the location check.
                        // Enabling only starts the radio, so the user has to tap again once it is
                        // on.
                        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                            mBluetoothAdapter.enable();
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.wait_for_ble_open), Toast.LENGTH_LONG).show();
                        } else {
                            if (!GlobalUtil.isLocationEnable(MainActivity.this)) {
                                AlertDialog.Builder open_location_dialog = new AlertDialog.Builder(MainActivity.this);
                                open_location_dialog.setTitle(MainActivity.this.getString(R.string.location_open_require));
                                open_location_dialog.setPositiveButton(MainActivity.this.getString(R.string.open_title), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // 转到手机设置界面，用户设置GPS
                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        // Request code 3 is handled in onActivityResult, which
                                        // repeats this tap if location is now on.
                                        startActivityForResult(intent, 3); // 设置完成后返回到原来的界面
                                    }
                                });
                                open_location_dialog.setNegativeButton(MainActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                open_location_dialog.setCancelable(false);
                                open_location_dialog.show();
                            } else {
                                // A tap while isConnecting() is true does nothing. On API 23 and
                                // up the tip views are always set by now, because onResume ran
                                // initMPFJudge with API 21 or higher first.
                                if (!SendingCodeUtils.getInstance().isConnecting()) {
                                    mpf_tips_layout.setVisibility(View.VISIBLE);
                                    light_loading.setBackgroundResource(R.drawable.light_loading);
                                    Animation light_anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.comm_loop_anim);
                                    light_loading.setAnimation(light_anim);
                                    mpf_tips_content.setText(R.string.mpf_connect_tips_text);
                                    // A new listener is set on every attempt, replacing the
                                    // previous one on the singleton.
                                    SendingCodeUtils.getInstance().setConnectListener(new ConnectListener() {
                                        @Override
                                        public void connectSuccess(byte[] serviceData) {
                                            // Non-null data must have at least eight bytes, since
                                            // byte 7 is stored as the brick version. Null data
                                            // stores 0, the case the log calls a connection by
                                            // hand.
                                            if (serviceData != null) {
                                                ((RobotApplication)getApplication()).setMpfBrickVersion(serviceData[7]);
                                                Logger.d("mpf connect success, data[7]=" + serviceData[7]);
                                            }else{
                                                ((RobotApplication)getApplication()).setMpfBrickVersion(0);
                                                Logger.d("mpf connect success by hand");
                                            }
                                            ((RobotApplication) getApplication()).playAudio("bluetooth.mp3");
                                            mpf_tips_content.setText(R.string.mpf_connect_tips_success);
                                            light_loading.clearAnimation();
                                            light_loading.setBackgroundResource(R.drawable.ok);
                                            stopAnim();
                                            if(robot_select_index == 3 || robot_select_index==5){
                                                btn_bluethooth.setBackgroundResource(R.drawable.super_engineer);
                                            }else if(robot_select_index==4){
                                                btn_bluethooth.setBackgroundResource(R.drawable.steam_lab);
                                            }else if(robot_select_index == 8){
                                                btn_bluethooth.setBackgroundResource(R.drawable.ai_jiqiren);
                                            }else if(robot_select_index == 9){
                                                btn_bluethooth.setBackgroundResource(R.drawable.little_niudun);
                                            }
                                            // The tips panel stays up for 2000 ms after success
                                            // and for 1000 ms after failure.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mpf_tips_layout.setVisibility(View.GONE);
                                                }
                                            }, 2000);
                                        }

                                        @Override
                                        public void connectFail() {
                                            Logger.d("mpf connect fail");
                                            mpf_tips_content.setText(R.string.mpf_connect_tips_fail);
                                            light_loading.clearAnimation();
                                            light_loading.setBackgroundResource(R.drawable.light_loading);
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mpf_tips_layout.setVisibility(View.GONE);
                                                }
                                            }, 1000);
                                        }
                                    });
                                    SendingCodeUtils.getInstance().connectDevices();
                                }
                            }
                        }
                    }
                } else {
                    // Index 7 opens the Cbrick device screen; every other index outside the group
                    // opens the BLE device screen.
                    Intent intent = null;
                    if (robot_select_index == 7) {
                        intent = new Intent(MainActivity.this, DeviceMainCbrickNewActivity.class);
                    } else {
                        intent = new Intent(MainActivity.this, DeviceMainBLEActivity.class);
                    }
                    startActivity(intent);
                }
            }
        });

        mPaginationContainer = (LinearLayout) findViewById(R.id.pageination_container);
        mVerticalViewPager = (VerticalViewPager) findViewById(R.id.vertical_viewpager);

        //动态调整小点的位置
        //如果屏幕高度小于400dp且宽度大于700dp, 则将右边距设为135dp
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        float density = dm.density; //或得到当前屏幕的密度
        int densityDPI = dm.densityDpi;//获得当前屏幕的dpi
        screenWidth = (int) (screenWidth / density);     //屏幕宽度(dp)
        screenHeight = (int) (screenHeight / density);
        if (screenHeight < 400 && screenWidth > 700) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPaginationContainer.getLayoutParams();
            layoutParams.rightMargin = GlobalUtil.dp2px(this, 135);
            mPaginationContainer.setLayoutParams(layoutParams);
        }

        //将模块列表排好
        fillViewPager();

        // These three actions are all that receiver reacts to; it chooses among them by index
        // group.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("mpf.broadcast.bluetooth.robot.kidsmind.com");
        intentFilter.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");
        intentFilter.addAction("amarino.intent.action.CONNECTION_FAILED");
        registerReceiver(receiver, intentFilter);

        //启动机器人功能引导视频
        playGuideVideo();
    }

    /**
     * 根据不同的机器人,填充viewpager
     */
    private void fillViewPager() {
        if (mAdapter != null) {
            mVerticalViewPager.removeAllViews();
        }

        modelArrLast.clear();
        verticalViews.clear();
        if (robot_select_index == 0) {
            modelArrLast.addAll(modelArrInsect);
        } else if (robot_select_index == 1 || robot_select_index==6 || robot_select_index==8) {
            modelArrLast.addAll(modelArrLego);
        } else if (robot_select_index == 2) {
            modelArrLast.addAll(modelArrServoBot);
        } else if (robot_select_index == 3) {
            modelArrLast.addAll(modelArrMpfEngeerBot);
        } else if (robot_select_index == 4 || robot_select_index == 7 || robot_select_index == 9) {
            modelArrLast.addAll(modelArrSteamLab);
        } else if (robot_select_index == 5) {
            modelArrLast.addAll(modelArrCarEngineer);
        }

        // Ceiling division: 6 tiles give 1+0=1, 5 give 0+1=1, 7 would give 1+1=2, and an empty
        // list gives 0.
        sumPage = (modelArrLast.size() / onePageSize) + ((modelArrLast.size() % onePageSize == 0) ? 0 : 1);

        View pageView = null;
        for (int i = 0; i < modelArrLast.size(); i++) {
            // Each sixth tile starts a new inflated page, and tiles at remainders 1 to 5 fill that
            // page's slots. Slots not reached keep whatever visibility the layout inflates with.
            if (i % onePageSize == 0) {
                pageView = getLayoutInflater().inflate(R.layout.model_pager_item, null);
                verticalViews.add(pageView);

                RelativeLayout layout = (RelativeLayout) pageView.findViewById(R.id.model_layout0);
                layout.setVisibility(View.VISIBLE);
                // The string id is boxed into the tag; onClick turns it back into an int through
                // toString and Integer.valueOf.
                layout.setTag(modelArrLast.get(i).getModelResName());
                layout.setOnClickListener(this);
                TextView image = (TextView) pageView.findViewById(R.id.image0);
                image.setBackgroundResource(modelArrLast.get(i).getModelResBackground());
                TextView title = (TextView) pageView.findViewById(R.id.model0);
                title.setText(modelArrLast.get(i).getModelResName());
            } else if (i % onePageSize == 1) {
                RelativeLayout layout = (RelativeLayout) pageView.findViewById(R.id.model_layout1);
                layout.setVisibility(View.VISIBLE);
                layout.setTag(modelArrLast.get(i).getModelResName());
                layout.setOnClickListener(this);
                TextView image = (TextView) pageView.findViewById(R.id.image1);
                image.setBackgroundResource(modelArrLast.get(i).getModelResBackground());
                TextView title = (TextView) pageView.findViewById(R.id.model1);
                title.setText(modelArrLast.get(i).getModelResName());
            } else if (i % onePageSize == 2) {
                RelativeLayout layout = (RelativeLayout) pageView.findViewById(R.id.model_layout2);
                layout.setVisibility(View.VISIBLE);
                layout.setTag(modelArrLast.get(i).getModelResName());
                layout.setOnClickListener(this);
                TextView image = (TextView) pageView.findViewById(R.id.image2);
                image.setBackgroundResource(modelArrLast.get(i).getModelResBackground());
                TextView title = (TextView) pageView.findViewById(R.id.model2);
                title.setText(modelArrLast.get(i).getModelResName());
            } else if (i % onePageSize == 3) {
                RelativeLayout layout = (RelativeLayout) pageView.findViewById(R.id.model_layout3);
                layout.setVisibility(View.VISIBLE);
                layout.setTag(modelArrLast.get(i).getModelResName());
                layout.setOnClickListener(this);
                TextView image = (TextView) pageView.findViewById(R.id.image3);
                image.setBackgroundResource(modelArrLast.get(i).getModelResBackground());
                TextView title = (TextView) pageView.findViewById(R.id.model3);
                title.setText(modelArrLast.get(i).getModelResName());
            } else if (i % onePageSize == 4) {
                RelativeLayout layout = (RelativeLayout) pageView.findViewById(R.id.model_layout4);
                layout.setVisibility(View.VISIBLE);
                layout.setTag(modelArrLast.get(i).getModelResName());
                layout.setOnClickListener(this);
                TextView image = (TextView) pageView.findViewById(R.id.image4);
                image.setBackgroundResource(modelArrLast.get(i).getModelResBackground());
                TextView title = (TextView) pageView.findViewById(R.id.model4);
                title.setText(modelArrLast.get(i).getModelResName());
            } else if (i % onePageSize == 5) {
                RelativeLayout layout = (RelativeLayout) pageView.findViewById(R.id.model_layout5);
                layout.setVisibility(View.VISIBLE);
                layout.setTag(modelArrLast.get(i).getModelResName());
                layout.setOnClickListener(this);
                TextView image = (TextView) pageView.findViewById(R.id.image5);
                image.setBackgroundResource(modelArrLast.get(i).getModelResBackground());
                TextView title = (TextView) pageView.findViewById(R.id.model5);
                title.setText(modelArrLast.get(i).getModelResName());
            }
        }

        // A new page listener replaces the old one on every rebuild; it records the page and
        // redraws the indicator.
        mVerticalViewPager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected position= " + position);
                pageIndex = position;
                setupViews();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // A new adapter is made each time, but it shares the verticalViews list itself, so
        // clearing that list on the next rebuild also empties the data behind the old adapter.
        mAdapter = new VerticalAdapter();
        mAdapter.setmListViews(verticalViews);
        mVerticalViewPager.setAdapter(mAdapter);

        // Draws the indicator for the current pageIndex straight away rather than waiting for a
        // page change.
        setupViews();
    }

    /**
     * Clears the indicator dots and redraws them only when there is more than one page. With the
     * current lists that never happens, so the container is simply left empty.
     */
    private void setupViews() {
        int nav = getResources().getColor(R.color.nav_regular);
        int point = getResources().getColor(R.color.page_indicator_regular);

        this.mPaginationContainer.removeAllViews();
        if (pageIndex < 0) pageIndex = 1;
        if (sumPage < 0) sumPage = 1;
        Log.i(TAG, "DrawPageIndicator, pageIndex=" + pageIndex + ", sumPage=" + sumPage);
        if (sumPage > 1)
            ImageUtil.DrawPageIndicator(this.mPaginationContainer, pageIndex, sumPage, nav, point);
    }

    /**
     * The tag is the tile's title string id, so each case label is the same resource the tile was
     * built from. A view without a tag would fail before the switch.
     */
    @Override
    public void onClick(View v) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");

        Intent intent = null;
        int tag = Integer.valueOf(v.getTag().toString());
        switch (tag) {
            // Index 3 or 5 opens the MPF web view with page_type 198, index 4, 8 or 9 with 199,
            // index 6 or 7 the Cbrick web view with 199, and anything else the control web view
            // with 999.
            case R.string.model_run:
                if (robot_select_index == 3 || robot_select_index == 5) {
                    intent = new Intent(MainActivity.this, WebViewMpfActivity.class);
                    intent.putExtra("page_type", 198);
                } else if (robot_select_index == 4 || robot_select_index==8 || robot_select_index==9) {
                    intent = new Intent(MainActivity.this, WebViewMpfActivity.class);
                    intent.putExtra("page_type", 199);
                } else if (robot_select_index == 7 || robot_select_index == 6) {
                    intent = new Intent(MainActivity.this, WebViewCbrickNewActivity.class);
                    intent.putExtra("page_type", 199);
                } else {
                    intent = new Intent(MainActivity.this, WebViewControlActivity.class);
                    intent.putExtra("page_type", 999);
                }
                startActivity(intent);
                break;
            case R.string.model_motor_servo:
                intent = new Intent(MainActivity.this, WebViewControlActivity.class);
                intent.putExtra("page_type", 1001);
                startActivity(intent);
                break;
            case R.string.model_programmer_old:
                intent = new Intent(MainActivity.this, WebViewControlActivity.class);
                intent.putExtra("page_type", 998);
                startActivity(intent);
                break;
            case R.string.model_programmer:

                // Programming opens the MPF web view with 200 for the SendingCodeUtils group, the
                // Cbrick web view with 200 for indices 6 and 7, and the control web view with 1000
                // otherwise.
                if (robot_select_index == 3
                        || robot_select_index == 4 || robot_select_index==5 || robot_select_index==8 || robot_select_index==9) {
                    intent = new Intent(MainActivity.this, WebViewMpfActivity.class);
                    intent.putExtra("page_type", 200);
                } else if (robot_select_index == 7 || robot_select_index == 6) {
                    intent = new Intent(MainActivity.this, WebViewCbrickNewActivity.class);
                    intent.putExtra("page_type", 200);
                } else {
                    intent = new Intent(MainActivity.this, WebViewControlActivity.class);
                    intent.putExtra("page_type", 1000);
                }
                startActivity(intent);
                break;
            case R.string.model_python:
                intent = new Intent(MainActivity.this, WebViewPythonEditorActivity.class);
                startActivity(intent);
                break;
            // The 3D model URL comes from the UpgradeEntity held by the application and is chosen
            // per index. If the entity is null, or the index has no branch, as with 5, the URL
            // stays empty and the not-found toast is shown.
            case R.string.model_3d:
                UpgradeEntity upgradeEntity = ((RobotApplication) getApplication()).getUpgradeEntity();
                String model3dUrl ="";
                if(upgradeEntity != null) {
                    if(robot_select_index == 0) {
                        model3dUrl = upgradeEntity.getModel3dInsectUrl();
                    }else if(robot_select_index == 1 ) {
                        model3dUrl = upgradeEntity.getModel3dUrl();
                    }else if(robot_select_index == 2) {
                        model3dUrl = upgradeEntity.getModel3dServoUrl();
                    }else if (robot_select_index == 3) {
                        model3dUrl = upgradeEntity.getModel3dMpfUrl();
                    }else if (robot_select_index == 4) {
                        model3dUrl = upgradeEntity.getModel3dSteamUrl();
                    }else if (robot_select_index == 7) {
                        model3dUrl = upgradeEntity.getModel3dLegoUrl();
                    }else if (robot_select_index == 6) {
                        model3dUrl = upgradeEntity.getModel3dCodingBotUrl();
                    }else if(robot_select_index == 8){
                    	model3dUrl = upgradeEntity.getModel3dAiJiQiRenUrl();
                    }else if(robot_select_index == 9){
                        model3dUrl = upgradeEntity.getModelXiaoNiuDunShiYanShiUrl();
                    }
                }
                if(GlobalUtil.isEmpty(model3dUrl)){
                    Toast.makeText(this, getResources().getString(R.string.model_3d_url_unfound),Toast.LENGTH_LONG).show();
                }else{
                    // Below API 23 the URL goes to an external ACTION_VIEW handler; otherwise it
                    // opens in the in-app portrait web view with the small back button.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                        Uri uri = Uri.parse(model3dUrl);
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }else{
                        intent = new Intent(MainActivity.this, WebviewComPortraitActivity.class);
                        intent.putExtra("show_small_back", 1);
                        intent.putExtra("loadUrl", model3dUrl);
                        startActivity(intent);
                    }
                }
                break;
            // Index 2 gets the portrait servo AI screen and every other index the general AI
            // screen.
            case R.string.model_ai:
                if (robot_select_index == 2) {
                    intent = new Intent(MainActivity.this, AIPortraitServoActivity.class);
                } else {
                    intent = new Intent(MainActivity.this, AIActivity.class);
                }
                startActivity(intent);
                break;
            case R.string.model_voice:
                intent = new Intent(MainActivity.this, AsrControlActivity.class);
                startActivity(intent);
                break;
            case R.string.model_settings:
                intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
                break;
            // Only indices 9, 7 and 4 are given a course URL. A missing entity or URL gives the
            // same not-found toast as the 3D case, and a found URL is opened externally.
            case R.string.model_course:
                String courseUrl = null;
                upgradeEntity =((RobotApplication) getApplication()).getUpgradeEntity();
                if(upgradeEntity != null) {
                    if (robot_select_index == 9) {
                        courseUrl = upgradeEntity.getCourseXiaoNiuDun();
                    } else if (robot_select_index == 7) {
                        courseUrl = upgradeEntity.getCourseProgrammer();
                    } else if (robot_select_index == 4) {
                        courseUrl = upgradeEntity.getCourseSteam();
                    }
                }
                if(GlobalUtil.isEmpty(courseUrl)) {
                    Toast.makeText(this, getResources().getString(R.string.model_3d_url_unfound), Toast.LENGTH_LONG).show();
                }else{
                    Uri course_url = Uri.parse(courseUrl);
                    intent = new Intent(Intent.ACTION_VIEW, course_url);
                    startActivity(intent);
                }
                break;
            case R.string.model_path:
                intent = new Intent(MainActivity.this, PathControlActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Tears down in order: the receiver, the bound MPF float service, the started float service,
     * then the connection, in the way the current index group needs.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        unregisterReceiver(receiver);
        if (((RobotApplication) getApplication()).isMpfFloatServiceOpen()) {
            unbindService(conn);
        }
        if (((RobotApplication) getApplication()).isFloatServiceOpen()) {
            stopService(new Intent(this, FloatWindowService.class));
        }

        if (robot_select_index == 3 || robot_select_index == 4 || robot_select_index==5 || robot_select_index==8 || robot_select_index==9) {
            // On API levels below 23 the group only sends the shut command and returns early,
            // calling super itself because the shared call at the end is skipped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Intent intent = new Intent(MainActivity.this, BluetoothLeServiceNew.class);
                intent.setAction("command.shut.service");
                startService(intent);
                super.onDestroy();
                return;
            } else {
                // A connection in progress is reset first. The disconnect and service shutdown are
                // posted 150 ms later, so they run after super.onDestroy has returned.
                if (SendingCodeUtils.getInstance().isConnecting()) {
                    SendingCodeUtils.getInstance().reset();
                }
                //延迟150ms后断开连接并关闭服务
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            return;
                        }
                        Logger.d("mpf disconnect");
                        SendingCodeUtils.getInstance().disConnect();
                        Intent intent = new Intent(MainActivity.this, BluetoothLeServiceNew.class);
                        intent.setAction("command.shut.service");
                        startService(intent);
                    }
                }, 150);
            }
        } else {
            // Indices outside the group ask BluetoothLeServiceNew to shut down at once.
            Intent intent = new Intent(MainActivity.this, BluetoothLeServiceNew.class);
            intent.setAction("command.shut.service");
            startService(intent);
        }
        super.onDestroy();
    }

    /**
     * Immutable pair of a title string id and a tile background drawable id; the title id is also
     * the tile's click tag.
     */
    class ModelItem {
        private int modelResName;
        private int modelResBackground;

        public ModelItem(int modelResName, int modelResBackground) {
            this.modelResName = modelResName;
            this.modelResBackground = modelResBackground;
        }

        public int getModelResName() {
            return modelResName;
        }

        public int getModelResBackground() {
            return modelResBackground;
        }
    }

    /**
     * Pager adapter over a list of page views. Its list is the activity's verticalViews, so
     * changes made by fillViewPager show up here without a new set call.
     */
    class VerticalAdapter extends VerticalPagerAdapter {

        List<View> mListViews;

        public void setmListViews(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            Log.i(TAG, "destroyItem position= " + position);
            // The guard skips positions beyond the list, which can happen once fillViewPager has
            // cleared and refilled the shared list before the pager releases old pages.
            if (position < mListViews.size())
                ((VerticalViewPager) container).removeView(mListViews.get(position));
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            Log.i(TAG, "instantiateItem position= " + position);
            View view = mListViews.get(position);
            ((VerticalViewPager) container).addView(view, 0);
            return view;
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }

    }

    /**
     * typeCode 0 opens the system overlay-permission screen with request code 111; any other code
     * opens app details with 112. Both return through onActivityResult. Choosing later stores 0
     * under power_control, which startPowerService reads as do-not-start.
     */
    private void askForOpenPermission(final int typeCode) {
        if (req_float_permission_times >= 2) return; //已请求两次还是未开启则不再弹询问框
        req_float_permission_times++;

        AlertDialog.Builder open_permission_dialog = new AlertDialog.Builder(this);
        open_permission_dialog.setTitle(getString(R.string.warn)).setMessage(getString(R.string.float_permisssion_tips));
        open_permission_dialog.setPositiveButton(getString(R.string.open_permission_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (typeCode == 0) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri
                            .parse("package:" + getPackageName()));
                    startActivityForResult(intent, 111);
                } else {
                    openSpecialFloatSetting();   //界面跳转到悬浮窗
                }
                dialog.dismiss();
            }
        });
        open_permission_dialog.setNegativeButton(getString(R.string.open_permission_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GlobalUtil.setIntSharedPreferences(getApplication(), "power_control", 0);
                dialog.dismiss();
            }
        });
        open_permission_dialog.setCancelable(false);
        open_permission_dialog.show();
    }

    /**
     * Indices 6 and 7 never get a floating window. On API 23 and up the check is canDrawOverlays;
     * below that, only the two manufacturers named in the check go through the app-op test, and
     * every other device starts the service directly.
     */
    private void checkFloatPermission() { //检查悬浮窗权限

        //乐高系列和编程Bot均不显示悬浮球
        if (robot_select_index == 6 || robot_select_index == 7) {
            return;
        }
        //判断当前的版本号
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean floatPermission = Settings.canDrawOverlays(this);
            if (floatPermission) {
                startPowerService(0);
            } else {
                // Any exception from building or showing the dialog is printed and swallowed, so
                // the check simply ends without a service.
                try {
                    askForOpenPermission(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if ("xiaomi".equals(Build.MANUFACTURER.toLowerCase()) || "meizu".equals(Build.MANUFACTURER.toLowerCase())) {
                if (isFloatWindowOptAllowed(this)) {
                    startPowerService(0);
                } else {
                    askForOpenPermission(1);
                }
            } else {
                startPowerService(0);
            }
        }
    }

    /**
     * forceCode 1 ignores the stored power_control flag, which defaults to 1. The SendingCodeUtils
     * group always binds MpfFloatWindowService through conn, with auto-create; other indices start
     * FloatWindowService only when forced or when the flag is 1.
     */
    private void startPowerService(int forceCode) { //开启电源服务

        //乐高系列和编程Bot均不显示悬浮球
        if (robot_select_index == 6 || robot_select_index == 7) {
            return;
        }
        //是否之前已经开启过
        int powerServiceFlag = GlobalUtil.getIntSharedPreferences(getApplication(), "power_control", 1);
        Log.i(TAG, "startPowerService, powerServiceFlag=" + powerServiceFlag);

        if (robot_select_index == 3||robot_select_index == 4 || robot_select_index==5 || robot_select_index==8 || robot_select_index==9) {
            bindService(new Intent(MainActivity.this, MpfFloatWindowService.class), conn, BIND_AUTO_CREATE);
        } else {
            if (forceCode == 1 || powerServiceFlag == 1) {
                startService(new Intent(MainActivity.this, FloatWindowService.class));
            }
        }
    }

    /**
     * When bound, it takes the service instance from the binder and hands it this activity; on an
     * unexpected disconnect the reference is cleared.
     */
    private ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) { // Called when the connection is made.
            Log.i(TAG, "onServiceConnected");

            MpfFloatWindowService.MyBinder binder = (MpfFloatWindowService.MyBinder) service;
            mpfFloatWindowService = binder.getService();
            mpfFloatWindowService.setMainActivity(MainActivity.this);
        }

        public void onServiceDisconnected(ComponentName name) { // Received when the service unexpectedly disconnects.
            Log.i(TAG, "onServiceDisconnected");
            mpfFloatWindowService = null;
        }
    };
    private MpfFloatWindowService mpfFloatWindowService;

    /**
     * Handles four request codes: 3 for location settings, 111 for overlay settings, 112 for app
     * details, and 1025 for the return from the permission settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult, requestCode=" + requestCode + ", resultCode=" + resultCode);
        if (requestCode == 3) {
            if (!GlobalUtil.isLocationEnable(this)) {
                Toast.makeText(this, R.string.no_location_permisssion, Toast.LENGTH_LONG).show(); //定位仍未开启
            } else {
                // Repeats the whole header tap path, now that location is on.
                btn_bluethooth.callOnClick(); //重新执行一遍绑定
            }
        } else if (requestCode == 111) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean floatPermission = Settings.canDrawOverlays(this);
                if (!floatPermission) {
                    //用户还是未开启, 将数据置回全0
                    GlobalUtil.setIntSharedPreferences(getApplication(), "power_control", 0);
                    Toast.makeText(this, R.string.no_float_permisssion, Toast.LENGTH_LONG).show();
                } else {
                    startPowerService(1);
                }
            }
        } else if (requestCode == 112) {
            if (isFloatWindowOptAllowed(this)) {
                startPowerService(1);
            } else {
                //用户还是未开启, 将数据置回为全0
                GlobalUtil.setIntSharedPreferences(getApplication(), "power_control", 0);
                Toast.makeText(this, R.string.no_float_permisssion, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 1025) { //权限请求返回
            // Re-checks the same six permissions checkPermission requested. A full grant continues
            // the chain as onGranted would; otherwise the failure counter goes up and is stored.
            boolean allGranted = XXPermissions.isGranted(this, Permission.SYSTEM_ALERT_WINDOW); //首先查看必须给的权限
            allGranted &= XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE);
            allGranted &= XXPermissions.isGranted(this, Permission.CAMERA);
            allGranted &= XXPermissions.isGranted(this, Permission.RECORD_AUDIO);
            allGranted &= XXPermissions.isGranted(this, Permission.ACCESS_COARSE_LOCATION);
            allGranted &= XXPermissions.isGranted(this, Permission.ACCESS_FINE_LOCATION);
            if (allGranted) {
                Logger.d(TAG, "all permissions get success!!!");
                new UpgradeUtil(MainActivity.this, false).checkUpgrade(); //this为activity对象
                checkFloatPermission();
            } else {
                check_permission_flag++;
                GlobalUtil.setIntSharedPreferences(this, "check_permission_flag", check_permission_flag);
                Toast.makeText(MainActivity.this, R.string.permission_is_less, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * On API 19 and up it asks checkOpt; below that it tests a single bit of the application
     * flags.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isFloatWindowOptAllowed(Context context) {
        final int version = Build.VERSION.SDK_INT;
        if (version >= 19) {
            return checkOpt(context, 24); // AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
        } else {
            if ((context.getApplicationInfo().flags & 1 << 27) == 1 << 27) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Calls AppOpsManager.checkOp by reflection with the process uid and package name. Only
     * MODE_ALLOWED yields true; any other mode, any reflection or invocation exception, or an API
     * level below 19 yields false.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean checkOpt(Context context, int op) {
        final int version = Build.VERSION.SDK_INT;
        if (version >= 19) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                Class<?> spClazz = Class.forName(manager.getClass().getName());
                Method method = spClazz.getDeclaredMethod("checkOp", int.class, int.class, String.class);
                // Outside an incoming binder call, Binder.getCallingUid returns this process's own
                // uid, so the op is checked for this app.
                int property = (Integer) method.invoke(manager, op, Binder.getCallingUid(), context.getPackageName());
                Logger.d(TAG, "property=" + property);
                if (AppOpsManager.MODE_ALLOWED == property) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logger.d(TAG, "below api 19 can not invoke");
        }
        return false;
    }

    /**
     * Opens the app details screen for this package with request code 112; onActivityResult checks
     * the app op again afterwards.
     */
    private void openSpecialFloatSetting() {
        Logger.d(TAG, "openSpecialFloatSetting for xiaomi or meizu");
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", this.getPackageName(), null));
        startActivityForResult(intent, 112);
    }

    /**********************
     * 引导页WEBVIEW
     *****************************/
    private WebView _webView = null;

    /**
     * The guide is shown once per robot index, using a stored flag keyed by index; index 4, for
     * example, uses first_guide_4_flag. A flag of 0 shows the WebView and exit button and loads
     * the local player page. Otherwise the permission chain starts right away.
     */
    private void playGuideVideo() {
        //对对应的编程进行显示
        String spKey = "first_guide_" + robot_select_index + "_flag";
        int isFistRun = GlobalUtil.getIntSharedPreferences(this, spKey, 0);
        if (isFistRun == 0) {
            _webView = (WebView) findViewById(R.id.webview);
            _webView.setVisibility(View.VISIBLE);
            exit_btn = (ImageButton) findViewById(R.id.exit_btn);
            exit_btn.setVisibility(View.VISIBLE);
            exit_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((RobotApplication) getApplication()).playAudio("click.mp3");
                    onBackPressed();
                }
            });
            //配置WebChromeClient对象
            configureWebView();
            // The video file name ends with the robot index, and the remote URL is passed
            // unescaped as the playUrl query value of the asset player page, with looping turned
            // off.
            String httpUrl = "http://static.example/upgrade/kidsrobot/app_help_video/app_use" + "_" + robot_select_index + ".mp4";
            String urlstr = "file:///android_asset/txbot/h5_player.htm?playUrl=" + httpUrl + "&isLoop=false";
            _webView.loadUrl(urlstr);
        } else {
            checkPermission();
        }
    }

    /**
     * Stores 1 under the index's guide key so the guide is not shown again, hides both views, and
     * continues to the permission chain. Both views must already have been found by
     * playGuideVideo.
     */
    private void doCloseWebView() {
        //对对应的编程进行显示
        int isFistRun = 1;//不再播放
        String spKey = "first_guide_" + robot_select_index + "_flag";
        GlobalUtil.setIntSharedPreferences(MainActivity.this, spKey, isFistRun);
        _webView.setVisibility(View.GONE);
        exit_btn.setVisibility(View.GONE);

        checkPermission();
    }

    //检测升级,检查悬浮窗权限
    private void checkPermission() {
        // Below API 23 runtime permissions are not requested; the upgrade check and float check
        // run directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            new UpgradeUtil(MainActivity.this, false).checkUpgrade();
            checkFloatPermission();

        } else {
            check_permission_flag = GlobalUtil.getIntSharedPreferences(this, "check_permission_flag", 0);
            // After two recorded failures the app stops asking: it reports missing permissions, or
            // runs the upgrade and float checks when all are granted.
            if (check_permission_flag >= 2) {
                // This local check covers overlay, storage write, camera and microphone, but not
                // the two location permissions the request asks for.
                boolean allGranted = Settings.canDrawOverlays(this); //检测悬浮窗权限
                allGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ? false : allGranted; //存储读写权限
                allGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ? false : allGranted; //相机权限
                allGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ? false : allGranted; //麦克风权限
                if (!allGranted) {
                    Toast.makeText(MainActivity.this, R.string.permission_is_less, Toast.LENGTH_LONG).show();
                } else {
                    new UpgradeUtil(MainActivity.this, false).checkUpgrade();
                    checkFloatPermission();
                }
            } else {
                // Requests overlay, external storage management, camera, microphone and both
                // location permissions together. Only a full grant continues to the upgrade and
                // float checks.
                XXPermissions.with(this)
                        .permission(Permission.SYSTEM_ALERT_WINDOW) //悬浮窗权限
                        .permission(Permission.MANAGE_EXTERNAL_STORAGE) //读写存储卡权限
                        .permission(Permission.CAMERA) //相机权限
                        .permission(Permission.RECORD_AUDIO) //麦克风录音权限
                        .permission(Permission.ACCESS_COARSE_LOCATION) //模糊位置
                        .permission(Permission.ACCESS_FINE_LOCATION) //位置信息
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean allGranted) {
                                if (allGranted) {
                                    Logger.d(TAG, "all permissions get success!!!");
                                    new UpgradeUtil(MainActivity.this, false).checkUpgrade(); //this为activity对象
                                    checkFloatPermission();
                                } else {
                                    check_permission_flag++;
                                    GlobalUtil.setIntSharedPreferences(MainActivity.this, "check_permission_flag", check_permission_flag);
                                    //不够可以继续进行
                                    Toast.makeText(MainActivity.this, R.string.permission_is_less, Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                                // A permanent denial counts as a failed round and offers the
                                // permission settings screen or exiting the app. A plain denial
                                // only shows a toast and leaves the counter unchanged, so the next
                                // launch asks again.
                                if (doNotAskAgain) {
                                    check_permission_flag++;
                                    GlobalUtil.setIntSharedPreferences(MainActivity.this, "check_permission_flag", check_permission_flag);
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                                    dialog.setTitle(getString(R.string.permission_is_forbidden));
                                    dialog.setPositiveButton(getString(R.string.permission_setting), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            XXPermissions.startPermissionActivity(MainActivity.this, permissions);
                                        }
                                    });
                                    dialog.setNegativeButton(getString(R.string.permission_exit_app), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });
                                    dialog.setCancelable(false);
                                    dialog.show();
                                } else {
                                    Toast.makeText(MainActivity.this, R.string.permission_is_fail, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }
        }
    }

    /**********************
     * 引导页WEBVIEW END
     *****************************/

    /**********************
     * 引导页JAVASCRIPT交互
     *****************************/
    class JavaScriptWebViewMainInterface {
        @JavascriptInterface
        public void closeWebView() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //关闭Web页
                    doCloseWebView();
                }
            });
        }
    }


    /**********************
     * 引导页WEBVIEW配置
     *****************************/
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);// 设置与Js交互的权限

        //配置webview
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(false);//禁用缩放按钮
        settings.setDisplayZoomControls(false);//隐藏缩放按钮
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);

        //配置启用JS交互接口
        JavaScriptWebViewMainInterface jswvmi = new JavaScriptWebViewMainInterface();
        _webView.addJavascriptInterface(jswvmi, "webviewJS");

        settings.setAllowFileAccess(true); // 设置可以访问文件
        settings.setAppCacheEnabled(true);
        //使用应用的缓存目录作为AppCache路径
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        settings.setAppCachePath(appCachePath);
        settings.setAppCacheMaxSize(1024 * 1024 * 8);

        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(false);

        //cookie
        CookieManager.setAcceptFileSchemeCookies(true); //设置此CookieManager实例是否接受文件scheme的cookie，用于配置是否允许WebView从文件scheme加载的网页中设置来自file形式URL的Cookie，CookieManager始终允许从任何HTTP和HTTPS URL设置Cookie。
        CookieManager localCookieManager = CookieManager.getInstance();
        // On API 21 and up, media may play without a user gesture, so the guide video can start on
        // its own; third-party cookies are accepted for this WebView. Older versions only enable
        // cookies in general.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMediaPlaybackRequiresUserGesture(false);
            localCookieManager.setAcceptThirdPartyCookies(_webView, true);  //设置此对象是否接受WebView上的第三方Cookie
        } else {
            localCookieManager.setAcceptCookie(true);
        }

        //禁止弹出长按菜单
        _webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        _webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.i("guide", description);
            }

            // Returning false lets the WebView load every navigation itself instead of passing it
            // to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        _webView.setWebChromeClient(new WebChromeClient() {
            // Alerts are confirmed at once and no dialog is shown, so page scripts never block
            // waiting on one.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                result.confirm();
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Uri origin = request.getOrigin();
                    if (origin != null && "file".equalsIgnoreCase(origin.getScheme())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Messages at LOG level are dropped; every other level is logged with its source
                // and line.
                if (!consoleMessage.messageLevel().name().equals("LOG")) {
                    Logger.i(TAG, "[" + consoleMessage.messageLevel() + "] " + consoleMessage.message() + "(" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });
    }

    /**
     * API 19 and up runs the script through evaluateJavascript and discards the result; older
     * versions run it through a javascript: URL. _webView must already be set, which onBackPressed
     * ensures by calling this only while the guide is visible.
     */
    public void runJavaScript(String js) {
        if (Build.VERSION.SDK_INT >= 19) {
            _webView.evaluateJavascript("javascript:" + js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        } else {
            _webView.loadUrl("javascript:" + js);
        }
    }
}
