/*
 * Hosts a block-programming web page in a WebView and links it to a Bluetooth robot, the gravity
 * sensor, the camera and speech recognition, voice recording and saved projects. A
 * JavaScriptDirectInterface built with this activity is registered as "webviewJS" for the page,
 * and the activity answers the page by evaluating calls to named page functions through
 * runJavaScript. Robot commands leave as hex strings in intents to BluetoothLeServiceNew, and
 * replies return as broadcasts that the receiver parses and forwards to the page. The using_*
 * fields and showSearchType record the sensor in use and the search prompt shown. stopAll resets
 * them and sends stop commands spaced on timers, and WebViewControlHandler runs the delayed UI
 * steps.
 */
package robot.kidsmind.com;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.bumptech.glide.Glide;
import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

import robot.kidsmind.com.entity.BaiduV2GestureRespone;
import robot.kidsmind.com.entity.BaiduV3DetectRequest;
import robot.kidsmind.com.entity.BaiduV3DetectResponse;
import robot.kidsmind.com.entity.CustomAudio;
import robot.kidsmind.com.entity.DetectResult;
import robot.kidsmind.com.entity.GestureResult;
import robot.kidsmind.com.entity.ScratchItem;
import robot.kidsmind.com.entity.Wireless;
import robot.kidsmind.com.entity.image_classify.ImageClassifyResponse;
import robot.kidsmind.com.entity.image_classify.Result;
import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.utils.Base64ImageUtils;
import robot.kidsmind.com.utils.FileUtils;
import robot.kidsmind.com.utils.GlobalUtil;
import robot.kidsmind.com.utils.GsonUtil;
import robot.kidsmind.com.utils.HttpConnector;
import robot.kidsmind.com.utils.IPostListener;
import robot.kidsmind.com.utils.JavaScriptDirectInterface;

/**
 * Implements the speech SDK's EventListener so that the recognizer created in startAiEngine
 * reports its events to onEvent on this activity.
 */
public class WebViewControlActivity extends AppCompatActivity implements EventListener {
    private static final String TAG = "WebViewControlActivity";
    /**
     * Minimum gap in milliseconds between handled gravity readings; with 500,
     * myAccelerometerListener reacts to at most two readings per second and drops the rest.
     */
    private static final int UPDATE_INTERVAL_TIME = 500;
    /**
     * Request code that openFileChoooser passes and onActivityResult checks, so only the file
     * picker's result is handled there.
     */
    private static final int SELECTED_AUDIO_FROM_FILE_REQUEST_CODE = 100;
    /**
     * Threshold for one axis in the tilt logic: a tilt direction needs the dominant axis reading
     * beyond plus or minus this value.
     */
    private static final float tMax = 1.0f;
    /**
     * Subtype codes the page passes as sensorSubtype. readBluetoothData picks its start command by
     * them, and the receiver's wireless data branch lets data through for the LED subtype even
     * when the reporting sensor's type differs.
     */
    public static final String sensor_subtype_led = "01";
    public static final String sensor_subtype_sound_intensity = "02";
    public static final String sensor_subtype_csb = "03";
    public static final String sensor_subtype_color = "04";
    public static final String sensor_subtype_hand = "05";
    public static final String sensor_subtype_g = "06";
    public static final String sensor_subtype_light_intensity = "07";

    private WebView _webView;
    /**
     * 1 while the page shows an inner frame. It is set by setScreenOrientationAction and read by
     * backAction, which then asks the page to go back with iframeBack() instead of leaving.
     */
    private int webIframeBackFlag = 0;
    /**
     * Selects page and behaviour: 999, 998, 1000 and 1001 pick the HTML file in onCreate, values
     * below 100 and the value 100 arrive through onNewIntent, and 999 alone enables the gravity
     * sensor.
     */
    private int page_type = 1000;
    /**
     * Last tilt direction sent to the page: 0 level, 1 front, 2 behind, 3 left, 4 right, as set by
     * myAccelerometerListener.
     */
    private int ballDirection = 0;
    private String ble_address = null;
    /**
     * Connection state taken from the Bluetooth service broadcasts; connectBluetooth, and through
     * it writeBluetoothData, gate every outgoing command on it.
     */
    private boolean ble_connected = false;

    private ImageView save_working_light;
    private RelativeLayout save_working_light_layout;
    private RelativeLayout sensor_tips_layout;
    private TextView sensor_tips_content;
    private ImageView light_loading;
    private Button dialog_button_cancel;
    private TextView servo_count;

    /**
     * Which search prompt is pending: -1 none, 0 wireless sensor, 1 wired sensor, 2 four-wire bus
     * sensor. It is set where a read fails and used by showSensorSearch and hideSensorSearch.
     */
    private int showSearchType = -1;
    /**
     * Sentinels mean nothing is in use: "00" for the types, bus port and bus id, "99" for the
     * wired port and "000000" for the wireless id. The read methods send their start command only
     * while the matching field still holds its sentinel.
     */
    private String using_bus_sensor_port= "00";
    private String using_bus_sensor_id= "00";
    private String using_wired_sensor_type = "00";
    private String using_wired_sensor_port = "99";
    private String using_sensor_id = "000000";
    private String using_sensor_type = "00";
    private String using_sensor_subtype = "00";

    /**
     * Robot model index from RobotApplication; it decides the servo count display in onCreate and
     * the model-specific stop commands in stopAll.
     */
    private int robot_select_index;

    /**
     * Commands that undo the current LED output and the current continuous reading. They are built
     * when a sensor is started, sent once by stopAll and then cleared.
     */
    public String stopLedCode = null;
    public String stopLoopGatherCode = null;
    private WebViewControlHandler mHandler;

    private SensorManager sensorMag;
    /**
     * Time of the last handled gravity reading, compared with UPDATE_INTERVAL_TIME to throttle the
     * listener.
     */
    private long lastUpdateTime;

    /**
     * False between onStop and onRestart; the camera, network and preview callbacks check it so
     * late results don't touch the UI or the page.
     */
    private boolean isActivityOn = true;
    private Camera mCamera;
    /**
     * -1 until a camera AI engine is started, then the requested facing as openCamera reads it (1
     * front, 0 back). The disconnect branch of the receiver calls stopAll only when it is not -1.
     */
    private int cameraIndex = -1;
    private TextureView textureView;
    private ImageView ai_loading;
    private RelativeLayout preview_view_layout;
    private String saveAiPicPath;
    /**
     * Set true by MESSAGE_AI_START_RECOGNITION and cleared as soon as a frame is taken, so
     * MyPreviewCallback captures a single frame per scheduled recognition.
     */
    private boolean isAiDelayTimeEnd = false;
    /**
     * Height of the last notch rectangle reported by the notch query in onCreate.
     */
    private int notchHeight = -1;

    private EventManager asr;
    /**
     * Engine chosen by the last startAiEngine call: "0" speech, "1" gesture, "2" face emotion, "3"
     * general image classification; MyPreviewCallback reads it to pick the request.
     */
    private String aiType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware acceleration for WebView rendering, and the keep-screen-on flag so the display
        // stays lit while this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Logger.i(TAG, "onCreate");
        setContentView(R.layout.activity_webview_control);

        // Lets the layout extend into the display cutout, then queries the notch. On page_type
        // 1000 a left spacer view is shown and sized to the notch width; page_type is read when
        // the callback runs, not when it is registered.
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Logger.d(TAG, "Is this screen notch = " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch) {
                    for (Rect rect : notchScreenInfo.notchRects) {
                        int w = rect.left;
                        int h = rect.height();
                        notchHeight = h;
                        Logger.d(TAG, "notch screen rect = " + rect.toShortString());
                        Logger.d(TAG, "notch screen rect left = " + w + ", height = " + h);

                        if (page_type == 1000) {
                            View leftNotchView = findViewById(R.id.webview_left_notch);
                            leftNotchView.setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams leftNotchParams = (RelativeLayout.LayoutParams) leftNotchView.getLayoutParams();
                            leftNotchParams.width = rect.width();
                            leftNotchView.setLayoutParams(leftNotchParams);
                        }
                    }
                }
            }
        });

        preview_view_layout = findViewById(R.id.preview_view_layout);
        ai_loading = findViewById(R.id.ai_loading);
        sensor_tips_layout = findViewById(R.id.sensor_tips_layout);
        light_loading = findViewById(R.id.light_loading);
        save_working_light = findViewById(R.id.save_working_light);
        save_working_light_layout = findViewById(R.id.save_working_light_layout);
        sensor_tips_content = findViewById(R.id.sensor_tips_content);
        servo_count = findViewById(R.id.servo_count);
        dialog_button_cancel = findViewById(R.id.dialog_button_cancel);
        _webView = findViewById(R.id.webview);
        // Defaults to 1000, the main programming page, when the intent carries no page_type.
        page_type = getIntent().getIntExtra("page_type", 1000);
        mHandler = new WebViewControlHandler(WebViewControlActivity.this);
        robot_select_index = ((RobotApplication) getApplication()).getRobot_select_index();
        // The stored servo count has the form "first&second": "3&2" splits into two parts and
        // fills the servo_count_tips text with 3 and 2, while any other number of parts leaves the
        // view hidden.
        if (robot_select_index == 2 && !GlobalUtil.isEmpty(((RobotApplication) getApplication()).getInsertServoCount())) {
            String[] servoArr = ((RobotApplication) getApplication()).getInsertServoCount().split("&");
            if(servoArr != null && servoArr.length == 2) {
                servo_count.setVisibility(View.VISIBLE);
                servo_count.setText(String.format(getResources().getString(R.string.servo_count_tips), servoArr[0], servoArr[1]));
            }
        }
        // The WebView is configured before any loadUrl, so the JavaScript bridge and the clients
        // are in place when the page starts running.
        configureWebView();
        String currentLanguage = ((RobotApplication) getApplication()).getCurrentLanguage();
        // Only zh and en are passed to the pages; any other language falls back to zh.
        if (!currentLanguage.equals("zh") && !currentLanguage.equals("en")) {
            currentLanguage = "zh";
        }
        // The page file is chosen by page_type, with the language, the robot index and, for the
        // programming pages, the developer flag passed as query parameters.
        if (page_type == 999) {
            _webView.loadUrl("file:///android_asset/txbot/model_yd.htm?lang=" + currentLanguage
                    + "&robot_index=" + robot_select_index);
        } else if (page_type == 998) {
            _webView.loadUrl("file:///android_asset/txbot/model_bc2.htm?lang=" + currentLanguage
                    + "&robot_index=" + robot_select_index
                    + "&devOpen=" + ((RobotApplication) getApplication()).isDevOpen());
        } else if (page_type == 1000) {
            // Main page: shows the spinning overlay that onProgressChanged later dismisses through
            // MESSAGE_SAVE_WORK_SUCCESS once loading reaches 100.
            save_working_light.setVisibility(View.VISIBLE);
            save_working_light.setBackgroundResource(R.drawable.light_loading);
            Animation circle_anim_light = AnimationUtils.loadAnimation(this, R.anim.comm_loop_anim);
            save_working_light.setAnimation(circle_anim_light);
            // Below API 23 a warning toast is shown and model_bc2.htm is loaded instead of
            // model_bc.htm.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Toast.makeText(this, getResources().getString(R.string.android_version_unsupported), Toast.LENGTH_LONG).show();
                _webView.loadUrl("file:///android_asset/txbot/model_bc2.htm?lang=" + currentLanguage
                        + "&robot_index=" + robot_select_index
                        + "&devOpen=" + ((RobotApplication) getApplication()).isDevOpen());
            } else {
                _webView.loadUrl("file:///android_asset/txbot/model_bc.htm?lang=" + currentLanguage
                        + "&robot_index=" + robot_select_index
                        + "&devOpen=" + ((RobotApplication) getApplication()).isDevOpen());
            }
        } else if (page_type == 1001) {
            // Page 1001 pins the camera preview layout to the bottom of its parent.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) preview_view_layout.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            preview_view_layout.setLayoutParams(params);
            _webView.loadUrl("file:///android_asset/txbot/model_servo_yd.htm?lang=" + currentLanguage
                    + "&robot_index=" + robot_select_index);
        }

        // Broadcast actions from the Bluetooth service: connection state, raw received data,
        // parsed frames and connection failure. The receiver stays registered until onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");
        filter.addAction("amarino.intent.action.RECEIVED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        filter.addAction("amarino.intent.action.CONNECTION_FAILED");

        filter.addAction("com.example.bluetooth.le.ACTION_DATA_DEV");
        registerReceiver(receiver, filter);
        // Asks the service to report its connected devices, so an ACTION_CONNECTED_DEVICES
        // broadcast sets ble_connected right after start.
        Intent i = new Intent(this, BluetoothLeServiceNew.class);
        i.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
        startService(i);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.i(TAG, "onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logger.i(TAG, "onRestoreInstanceState");
    }

    /**
     * 打开机器学习页面，手机竖屏
     */
    public void openMachineLearn() {
        // Opens the machine learning page in WebviewComPortraitActivity with the same zh/en
        // fallback, marking from_bc=1 in the URL and passing the isUsingH5Video and isNeedTts
        // extras as true.
        String currentLanguage = ((RobotApplication) getApplication()).getCurrentLanguage();
        if (!currentLanguage.equals("zh") && !currentLanguage.equals("en")) {
            currentLanguage = "zh";
        }
        Intent intent = new Intent(this, WebviewComPortraitActivity.class);
        intent.putExtra("isUsingH5Video", true);
        intent.putExtra("isNeedTts", true);
        intent.putExtra("loadUrl", "file:///android_asset/txbot/machine_learning.htm?from_bc=1" + "&lang=" + currentLanguage);
        startActivity(intent);
    }

    /**
     * Reuses this activity for task and history pages: setIntent makes later getIntent calls read
     * the new extras, and their page_type picks which page function is called.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.i(TAG, "onNewIntent");
        setIntent(intent);
        page_type = getIntent().getIntExtra("page_type", 1000);
        int course_type = getIntent().getIntExtra("course_type", 0);
        if (page_type < 100) {
            // Values below 100 open a task; the third argument reaches the page as the text
            // "null", because a null literal is concatenated inside the quotes.
            runJavaScript("openTaskWorkRet(" + course_type + ", " + page_type + ", \"" + null + "\");");
        } else if (page_type == 100) { // 打开历史
            String projectId = getIntent().getStringExtra("projectId");
            String projectName = getIntent().getStringExtra("projectName");
            String projectContent = getIntent().getStringExtra("projectContent");
            String projectImg = getIntent().getStringExtra("projectImg");
            runJavaScript("openHistoryWorkRet(" + toJsString(projectId) + ", "
                    + toJsString(projectName) + ", "
                    + toJsString(projectContent) + ", "
                    + toJsString(projectImg)
                    + ");");
        }
    }

    /**
     * Back is consumed here: it cancels a visible sensor search prompt first, and otherwise goes
     * through backAction like onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.i(TAG, "KEYCODE_BACK");
            if (sensor_tips_layout.getVisibility() == View.VISIBLE) {
                hideSensorSearch(0);
            } else {
                backAction();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Three outcomes. With an inner frame open, the page goes back. For page_type below 999
     * (tasks, history and 998) the activity switches to the main page type 1000, stops the robot
     * and reloads the work. For 999, 1000 and 1001 it finishes.
     */
    private void backAction() {
        if (webIframeBackFlag == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runJavaScript("iframeBack();");
                }
            });
        } else {
            if (page_type < 999) {
                page_type = 1000;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopAll(0);
                        runJavaScript("reloadWorkRet();");
                    }
                });
            } else {
                finish();
            }
        }
    }

    /**
     * Stores the inner-frame flag and sets the orientation. 0 restores landscape and removes the
     * webview's top margin on notched screens; any other value switches to portrait, colours the
     * background and pushes the webview below the notch, e.g. a notch 80 high gives a top margin
     * of 90.
     */
    public void setScreenOrientationAction(int iframeBackFlag) {
        webIframeBackFlag = iframeBackFlag;
        if (iframeBackFlag == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            NotchScreenManager.getInstance().setDisplayInNotch(this);
            NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
                @Override
                public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                    Logger.d(TAG, "Is this screen notch = " + notchScreenInfo.hasNotch);
                    if (notchScreenInfo.hasNotch) {
                        for (Rect rect : notchScreenInfo.notchRects) {
                            int w = rect.left;
                            int h = rect.height();
                            Logger.d(TAG, "notch screen rect = " + rect.toShortString());
                            Logger.d(TAG, "notch screen rect left = " + w + ", height = " + h);

                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _webView.getLayoutParams();
                            params.topMargin = 0;
                            _webView.setLayoutParams(params);
                        }
                    }
                }
            });

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            NotchScreenManager.getInstance().setDisplayInNotch(this);
            NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
                @Override
                public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                    Logger.d(TAG, "Is this screen notch = " + notchScreenInfo.hasNotch);
                    if (notchScreenInfo.hasNotch) {
                        for (Rect rect : notchScreenInfo.notchRects) {
                            int w = rect.left;
                            int h = rect.height();
                            Logger.d(TAG, "notch screen rect = " + rect.toShortString());
                            Logger.d(TAG, "notch screen rect left = " + w + ", height = " + h);

                            RelativeLayout webView_layout = findViewById(R.id.webview_layout);
                            webView_layout.setBackgroundColor(getResources().getColor(R.color.portrait_webview_bg_color));
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _webView.getLayoutParams();
                            params.topMargin = h + 10;
                            _webView.setLayoutParams(params);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        backAction();
    }

    /**
     * Releases the camera, the Bluetooth receiver, the gravity listener and the speech recognizer
     * before the activity goes; unregisterReceiver pairs with registerReceiver in onCreate.
     */
    @Override
    protected void onDestroy() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        unregisterReceiver(receiver);
        stopAccelerometer();
        if (asr != null) {
            asr.send("asr.cancel", "{}", null, 0, 0);
            asr.unregisterListener(this);
        }
        super.onDestroy();
        Logger.i(TAG, "onDestroy");
    }

    /**
     * Shuts everything down: both AI engines, the page through closePage(), and, when connected,
     * the robot's outputs. Commands are posted with rising delays from 50 to 300 ms, which spaces
     * the writes out in time. Type 404 keeps the sensor type, subtype, wired and bus identifiers
     * and sends a different wired command; type 999, from onStop, adds two commands for robot 2.
     * The delayed runnables read the fields when they run, not when posted.
     */
    private void stopAll(int type) {
        // "0" stops speech recognition and "1" stops the camera preview and hides its UI; the
        // camera cleanup in stopAiEngine is shared by engines 1 to 3.
        stopAiEngine("0");
        stopAiEngine("1");

        runJavaScript("closePage();");
        // Without a connection nothing more is sent; the writes below would otherwise open the
        // device management page through connectBluetooth.
        if (!ble_connected) {
            return;
        }

        // Robot 6 gets one stop command and none of the sensor cleanup below.
        if (robot_select_index == 6) {
            writeBluetoothData("3A30");
            return;
        }

        // The continuous-reading stop is sent at once; the LED stop follows 50 ms later.
        if (!GlobalUtil.isEmpty(stopLoopGatherCode)) {
            writeBluetoothData(stopLoopGatherCode);
            stopLoopGatherCode = null;
        }

        if (!GlobalUtil.isEmpty(stopLedCode)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeBluetoothData(stopLedCode);
                    stopLedCode = null;
                }
            }, 50);
        }

        // The wireless sensor id is cleared in every case; type and subtype survive only for type
        // 404.
        using_sensor_id = "000000";
        if (type != 404) {
            using_sensor_type = "00";
            using_sensor_subtype = "00";
        }

        // A wired sensor in use takes priority over a bus sensor, so only one of the two cleanups
        // runs. For types other than 404 the wired type is removed from the application's wired
        // map, so the next readBluetoothDataForWired has to see it come online again.
        if (!using_wired_sensor_type.equals("00")) {
            if (type != 404) {
                ((RobotApplication)getApplication()).getWiredSensorDeviceMap().remove(using_wired_sensor_type);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        writeBluetoothData("FF030000" + using_wired_sensor_port);
                        using_wired_sensor_type = "00";
                        using_wired_sensor_port = "99";
                    }
                }, 100);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        writeBluetoothData("FF03" + using_wired_sensor_type + "02" + using_wired_sensor_port);
                    }
                }, 100);
            }
        } else if (!using_bus_sensor_id.equals("00")) {
            // The bus stop command uses the bus port and sensor id; for types other than 404 both
            // return to "00" after sending, so readBusBluetoothData sends a fresh start command
            // next time.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeBluetoothData("FF04" + using_bus_sensor_port+"0BFA0100" + using_bus_sensor_id+"070D0A");
                    if (type != 404) {
                        using_bus_sensor_port = "00";
                        using_bus_sensor_id = "00";
                    }
                }
            }, 100);
        }

        if (type == 999 && robot_select_index == 2) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeBluetoothData("FF040414FDFF02020F0F000000000000000D0A");
                }
            }, 150);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeBluetoothData("FF040814FDFF02020F0F000000000000000D0A");
                }
            }, 200);

        }

        // Last two commands depend on the robot model: models 1 and 5 get two different commands,
        // models 0 and 2 get the same command twice, and other models get none.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                if (robot_select_index == 1 || robot_select_index == 5) {
                    writeBluetoothData("FF010300");
                } else if (robot_select_index == 0 || robot_select_index == 2) {
                    writeBluetoothData("FF010900");
                }
            }
        }, 250);

        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                if (robot_select_index == 1 || robot_select_index == 5) {
                    writeBluetoothData("FF010600");
                } else if (robot_select_index == 0 || robot_select_index == 2) {
                    writeBluetoothData("FF010900");
                }
            }
        }, 300);
    }

    /**
     * Posts stopAll to the UI thread, because stopAll touches views and the WebView; this lets it
     * be requested from other threads.
     */
    public void stopAllAction(int type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopAll(type);
            }
        });
    }

    /**
     * Runs a statement in the page. From KitKat evaluateJavascript is used with a callback that
     * discards the result; older versions load a javascript: URL. evaluateJavascript has to be
     * called on the UI thread, and string arguments are built with toJsString to stay valid
     * JavaScript.
     */
    public void runJavaScript(String code) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _webView.evaluateJavascript("javascript:" + code, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });
        } else {
            _webView.loadUrl("javascript:" + code);
        }
    }

    /**
     * Returns the version string of the first registered wireless sensor of the given type,
     * searching only for type "02"; any other type, or no match, gives "".
     */
    public String getCbrickHardwareVersion(String sensorType) {
        if ("02".equals(sensorType)) {
            Map<String, Wireless> wirelessSensorMap = ((RobotApplication)getApplication()).getWirelessSensorDeviceMap();
            Iterator iter = wirelessSensorMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Wireless wireless_tmp = (Wireless) entry.getValue();
                if (wireless_tmp.getSensorType().equals(sensorType)) {
                    return wireless_tmp.getSensorVersion();
                }
            }
        }
        return "";
    }

    /**
     * Returns whether a robot is connected. When not, it opens device management at most once
     * until onRestart resets mOpenDeviceManagePageFlag, and stops the page's code unless page_type
     * is 999 or 1001. The open goes through the handler after 100 ms, and removeMessages keeps a
     * single pending request.
     */
    public boolean connectBluetooth() {
        if (!ble_connected) {
            if (mOpenDeviceManagePageFlag == 0L) {
                mOpenDeviceManagePageFlag = 1L;
                if(page_type != 999 && page_type != 1001) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            runJavaScript("stopCode(0);");
                        }
                    });
                }

                mHandler.removeMessages(WebViewControlHandler.MESSAGE_OPEN_DEVICEMANAGE);
                mHandler.sendEmptyMessageDelayed(WebViewControlHandler.MESSAGE_OPEN_DEVICEMANAGE, 100);
            }
            return false;
        }
        return true;
    }

    /**
     * Sends one hex command as the mWriteMsg extra of a command.write.data intent; when
     * disconnected the command is dropped and connectBluetooth opens device management instead.
     */
    public void writeBluetoothData(String writeStr) {
        if (connectBluetooth()) {
            Intent intent = new Intent(WebViewControlActivity.this, BluetoothLeServiceNew.class);
            intent.setAction("command.write.data");
            intent.putExtra("mWriteMsg", writeStr);
            startService(intent);
        }
    }

    /**
     * Stores a page key/value pair in shared preferences; userPro_Get reads it back and returns ""
     * for a missing key.
     */
    public void userPro_Set(String key, String value) {
        GlobalUtil.setStringSharedPreferences(getApplication(), key, value);
    }

    public String userPro_Get(String key) {
        return GlobalUtil.getStringSharedPreferences(getApplication(), key, "");
    }

    /**
     * Servo commands are upper-cased before sending, e.g. "ff0a" becomes "FF0A".
     */
    public void writeBluetoothServoData(String writeStr) {
        writeBluetoothData(writeStr.toUpperCase());
    }

    /**
     * Drives the wireless LED on the first registered sensor of type "02". commandType 1, 2 and 3
     * send three different output commands and store stopLedCode so stopAll can undo them; 0 or
     * less sends stopLedCode now if a sensor id is active. With no such sensor, showSearchType
     * becomes 0 and the page is told the read failed.
     */
    public void writeBluetoothLedData(String commandType) {
        // The argument has to be integer text, e.g. "2" gives 2.
        int commandTypeValue = Integer.parseInt(commandType);
        if (!connectBluetooth()) {
            return;
        }
        using_sensor_type = "02";//传感器type写死在组件中指定
        using_sensor_subtype = sensor_subtype_led;
        String temp_sensorId = null;
        Map<String, Wireless> wirelessSensorMap = ((RobotApplication)getApplication()).getWirelessSensorDeviceMap();
        Iterator iter = wirelessSensorMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            Wireless wireless_tmp = (Wireless) entry.getValue();

            String sensorId_tmp = wireless_tmp.getSensorId();
            String sensorType_tmp = wireless_tmp.getSensorType();
            String sensorVersion_tmp = wireless_tmp.getSensorVersion();

            // The first entry of type "02" in the map's iteration order wins.
            if (using_sensor_type.equals(sensorType_tmp)) {
                temp_sensorId = sensorId_tmp;
                break;
            }
        }
        if (temp_sensorId != null) {
            if (commandTypeValue > 0) {
                using_sensor_id = temp_sensorId;
                stopLedCode = "FF02000F03" + using_sensor_id + "02" + using_sensor_type + "010701000000000000";
                if (commandTypeValue == 1) {
                    writeBluetoothData("FF02000F03" + using_sensor_id + "02" + using_sensor_type + "010701300000300000");
                } else if (commandTypeValue == 2) {
                    writeBluetoothData("FF02000F03" + using_sensor_id + "02" + using_sensor_type + "010701003000003000");
                } else if (commandTypeValue == 3) {
                    writeBluetoothData("FF02000F03" + using_sensor_id + "02" + using_sensor_type + "010701000030000030");
                }
            } else {
                if (!using_sensor_id.equals("000000")) {
                    writeBluetoothData(stopLedCode);
                    using_sensor_id = "000000";
                }
            }
        } else {
            showSearchType = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runJavaScript("parseBluetoothDataFailRet();");
                }
            });
        }
        Logger.d(TAG, "using_sensor_id=" + using_sensor_id + ", using_sensor_type=" + using_sensor_type + ", using_sensor_subtype=" + using_sensor_subtype);
    }

    /**
     * Opens a wired port: the port is kept in using_wired_sensor_port, which enables the
     * receiver's wired branch and is reused by later read and stop commands.
     */
    public void openBluetoothDataForWired(String portType) {
        // When disconnected the page's code is stopped as well, and connectBluetooth has already
        // scheduled device management.
        if (!connectBluetooth()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runJavaScript("stopCode(0);");
                }
            });
            return;
        }
        using_wired_sensor_port = portType;
        writeBluetoothData("FF030001" + portType);
    }

    /**
     * Reads a wired sensor of type spType. A type absent from the wired map records the type and
     * sets showSearchType to 1 before reporting failure, so the search prompt can name it. A known
     * type sends the read command only while no wired sensor is in use, so repeated calls during a
     * reading send nothing.
     */
    public void readBluetoothDataForWired(String spType) {
        if (!connectBluetooth()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runJavaScript("stopCode(0);");
                }
            });
            return;
        }

        Map<String, String> typeMap = ((RobotApplication)getApplication()).getWiredSensorDeviceMap();
        if (!typeMap.containsKey(spType)) {
            using_wired_sensor_type = spType;
            showSearchType = 1;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runJavaScript("parseBluetoothDataFailRet();");
                }
            });
        } else {
            if (using_wired_sensor_type.equals("00")) {
                using_wired_sensor_type = spType;
                writeBluetoothData("FF03" + spType + "03" + using_wired_sensor_port);
            }
        }
    }

    /**
     * 发送四线硬件读取命令
     */
    public void readBusBluetoothData(String portType, String port2sensorId) {
        if (!connectBluetooth()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runJavaScript("stopCode(0);");
                }
            });
            return;
        }
        // The port is stored before the check so the search prompt and the receiver's bus branch
        // compare against it. The four-pin map links a port to the sensor id found there; a
        // missing port sets showSearchType to 2 and reports failure, otherwise the command joins
        // port, port2sensorId and the stored id, sent only while no bus id is active.
        using_bus_sensor_port = portType;
        Map<String, String> typeMap = ((RobotApplication)getApplication()).getFourPinSensorDeviceMap();
        if (!typeMap.containsKey(portType)) {
            showSearchType = 2;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runJavaScript("parseBluetoothDataFailRet();");
                }
            });
        } else {
            if (using_bus_sensor_id.equals("00")) {
                using_bus_sensor_id = typeMap.get(portType);
                writeBluetoothData("FF04" + portType + "0BFA02" + port2sensorId + using_bus_sensor_id + "070D0A");
            }
        }
    }

    /**
     * Starts a continuous wireless reading. The sensor id comes from the last map entry seen that
     * either has the requested type or is a type "02" device with version B011. For type "01" with
     * subtype "02" or "06", the type used becomes "02" when such a B011 device exists.
     */
    public void readBluetoothData(String sensorType, String sensorSubtype) {
        if (!connectBluetooth()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runJavaScript("stopCode(0);");
                }
            });
            return;
        }
        String temp_sensorId = null;
        boolean isHigherSensor = false;
        Map<String, Wireless> wirelessSensorMap = ((RobotApplication)getApplication()).getWirelessSensorDeviceMap();
        Iterator iter = wirelessSensorMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            Wireless wireless_tmp = (Wireless) entry.getValue();

            String sensorId_tmp = wireless_tmp.getSensorId();
            String sensorType_tmp = wireless_tmp.getSensorType();
            String sensorVersion_tmp = wireless_tmp.getSensorVersion();

            if (sensorVersion_tmp.toUpperCase().equals("B011") && sensorType_tmp.equals("02")) {
                isHigherSensor = true;
                temp_sensorId = sensorId_tmp;
                continue;
            }

            if (sensorType.equals(sensorType_tmp)) {
                temp_sensorId = sensorId_tmp;
            }
        }
        if (sensorType.equals("01") && (sensorSubtype.equals("02") || sensorSubtype.equals("06"))) {
            if (isHigherSensor) {//exist sensor
                using_sensor_type = "02";
            } else {
                using_sensor_type = sensorType;
            }
        } else {
            using_sensor_type = sensorType;
        }
        using_sensor_subtype = sensorSubtype;

        // Each of the six listed subtypes has its own start command, sent only while no wireless
        // id is active. The stop command is rebuilt on every call from the current id and type.
        // With no matching sensor, showSearchType becomes 0 and the page is told the read failed.
        if (temp_sensorId != null) {
            if (sensorSubtype.equals(sensor_subtype_csb)) {
                if (using_sensor_id.equals("000000")) {
                    using_sensor_id = temp_sensorId;
                    writeBluetoothData("FF02000903" + using_sensor_id + "02" + using_sensor_type + "020103");
                }
            } else if (sensorSubtype.equals(sensor_subtype_hand)) {
                if (using_sensor_id.equals("000000")) {
                    using_sensor_id = temp_sensorId;
                    writeBluetoothData("FF02000903" + using_sensor_id + "02" + using_sensor_type + "020105");
                }
            } else if (sensorSubtype.equals(sensor_subtype_color)) {
                if (using_sensor_id.equals("000000")) {
                    using_sensor_id = temp_sensorId;
                    writeBluetoothData("FF02000903" + using_sensor_id + "02" + using_sensor_type + "020104");
                }
            } else if (sensorSubtype.equals(sensor_subtype_light_intensity)) {
                if (using_sensor_id.equals("000000")) {
                    using_sensor_id = temp_sensorId;
                    writeBluetoothData("FF02000903" + using_sensor_id + "02" + using_sensor_type + "020107");
                }
            } else if (sensorSubtype.equals(sensor_subtype_sound_intensity)) {
                if (using_sensor_id.equals("000000")) {
                    using_sensor_id = temp_sensorId;
                    writeBluetoothData("FF02000903" + using_sensor_id + "02" + using_sensor_type + "020102");
                }
            } else if (sensorSubtype.equals(sensor_subtype_g)) {
                if (using_sensor_id.equals("000000")) {
                    using_sensor_id = temp_sensorId;
                    writeBluetoothData("FF02000903" + using_sensor_id + "02" + using_sensor_type + "020106");
                }
            }
            stopLoopGatherCode = "FF02000803" + using_sensor_id + "02" + using_sensor_type + "0500";
        } else {
            showSearchType = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runJavaScript("parseBluetoothDataFailRet();");
                }
            });
        }
        Logger.d(TAG, "using_sensor_id=" + using_sensor_id + ", using_sensor_type=" + using_sensor_type + ", using_sensor_subtype=" + using_sensor_subtype);
    }

    /**
     * Upper-case hex with a leading zero for one digit: 2 gives "02", 26 gives "1A", and 300 gives
     * "12C" with no truncation.
     */
    private String intToHex(int n) {
        String hex = Integer.toHexString(n).toUpperCase();
        return hex.length() == 1 ? "0" + hex : hex;
    }

    /**
     * Makes a quoted, escaped JavaScript string literal with JSONObject.quote; null first becomes
     * the text "null", so the page receives the string "null" rather than a null value.
     */
    private static String toJsString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Shows the search prompt on the UI thread, worded by showSearchType. The wireless case also
     * sends a command with argument intToHex(2), which hideSensorSearch follows with the same
     * command and intToHex(1). The cancel button plays a click and calls hideSensorSearch(0).
     */
    public void showSensorSearch() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sensor_tips_layout = findViewById(R.id.sensor_tips_layout);
                sensor_tips_layout.setVisibility(View.VISIBLE);
                if (showSearchType == 0) {//show无线传感器
                    writeBluetoothData("FF011001" + intToHex(2));
                    String tips_content;
                    String sensor_group_name = "unknown";
                    // Group wording: type "02" with subtype "02" or "06" names group 2 alone, type
                    // "02" otherwise names group 0 or 2, type "01" names group 1 or 2, and
                    // anything else stays "unknown".
                    if (using_sensor_type.equals("02") && (using_sensor_subtype.equals("02") || using_sensor_subtype.equals("06"))) {
                        sensor_group_name = getResources().getString(R.string.sensor_group2);
                    } else {
                        if (using_sensor_type.equals("02")) {
                            sensor_group_name = getResources().getString(R.string.sensor_group0) + getResources().getString(R.string.or) + getResources().getString(R.string.sensor_group2);
                        } else if (using_sensor_type.equals("01")) {
                            sensor_group_name = getResources().getString(R.string.sensor_group1) + getResources().getString(R.string.or) + getResources().getString(R.string.sensor_group2);
                        }
                    }
                    tips_content = String.format(getResources().getString(R.string.sensor_offline), sensor_group_name);
                    sensor_tips_content.setText(tips_content);
                } else if (showSearchType == 1) {//show有线传感器
                    String sensor_example_name = "";
                    // Wired types "01", "02" and "03" get an example name; other types leave it
                    // empty.
                    if (using_wired_sensor_type.equals("01")) {
                        sensor_example_name = getResources().getString(R.string.example_wired_light);
                    } else if (using_wired_sensor_type.equals("02")) {
                        sensor_example_name = getResources().getString(R.string.example_wired_sound);
                    } else if (using_wired_sensor_type.equals("03")) {
                        sensor_example_name = getResources().getString(R.string.example_wired_ir);
                    }

                    String tips_content = String.format(getResources().getString(R.string.wait_wired_sensor_connect), sensor_example_name);
                    sensor_tips_content.setText(tips_content);
                } else if (showSearchType == 2) {//show四线传感器
                    // Port "04" is shown as port 1 and any other port as port 2.
                    String tips_content = String.format(getResources().getString(R.string.bus_port_no_sensor), using_bus_sensor_port.equals("04") ? "1" : "2");
                    sensor_tips_content.setText(tips_content);
                }

                light_loading.setBackgroundResource(R.drawable.light_loading);
                Animation circle_anim_light = AnimationUtils.loadAnimation(WebViewControlActivity.this, R.anim.comm_loop_anim);
                light_loading.setAnimation(circle_anim_light);
                dialog_button_cancel = findViewById(R.id.dialog_button_cancel);
                dialog_button_cancel.setVisibility(View.VISIBLE);
                dialog_button_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((RobotApplication)getApplication()).playAudio("click.mp3");
                        hideSensorSearch(0);
                    }
                });
            }
        });
    }


    /**
     * Ends a search in one of three ways. 0 cancels: it clears the wireless fields and sends the
     * stop matching showSearchType. 1 reports success: it shows the ok icon and text and schedules
     * MESSAGE_HIDE_SEARCH after 1000 ms. Any other value, reached through that message as 2, hides
     * the prompt, resets every sensor field and restarts the page with start(-1).
     */
    private void hideSensorSearch(int type) {
        if (type == 0) {
            light_loading.clearAnimation();
            sensor_tips_layout.setVisibility(View.GONE);
            using_sensor_id = "000000";
            using_sensor_type = "00";
            using_sensor_subtype = "00";
            // A cancelled wired search removes its type from the wired map and sends the same port
            // command stopAll uses; the wired port field itself is kept.
            if (showSearchType == 1) {//有线传感器
                ((RobotApplication)getApplication()).getWiredSensorDeviceMap().remove(using_wired_sensor_type);
                using_wired_sensor_type = "00";
                writeBluetoothData("FF030000"+using_wired_sensor_port);
            } else if (showSearchType == 0) {//无线传感器
                writeBluetoothData("FF011001" + intToHex(1));
            } else if (showSearchType == 2) {//四线传感器
                writeBluetoothData("FF04" + using_bus_sensor_port+"0BFA0100" + using_bus_sensor_id+"070D0A");
            }
            showSearchType = -1;
        } else if (type == 1) {
            light_loading.clearAnimation();
            dialog_button_cancel.setVisibility(View.GONE);
            light_loading.setBackgroundResource(R.drawable.ok);

            // The success text names group 2 whenever a B011 type "02" device is registered,
            // otherwise the group of using_sensor_type.
            if (showSearchType == 0) {//无线传感器
                boolean isHigherSensor = false;
                Map<String, Wireless> wirelessSensorMap = ((RobotApplication)getApplication()).getWirelessSensorDeviceMap();
                Iterator iter = wirelessSensorMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    Wireless wireless_tmp = (Wireless) entry.getValue();

                    String sensorId_tmp = wireless_tmp.getSensorId();
                    String sensorType_tmp = wireless_tmp.getSensorType();
                    String sensorVersion_tmp = wireless_tmp.getSensorVersion();

                    if (sensorVersion_tmp.toUpperCase().equals("B011") && sensorType_tmp.equals("02")) {
                        isHigherSensor = true;
                        break;
                    }
                }

                String sensor_group_name = "unknown";
                if(isHigherSensor) {
                    sensor_group_name = getResources().getString(R.string.sensor_group2);
                } else if (using_sensor_type.equals("02")) {
                    sensor_group_name = getResources().getString(R.string.sensor_group0);
                } else if (using_sensor_type.equals("01")) {
                    sensor_group_name = getResources().getString(R.string.sensor_group1);
                }

                String tips_content = String.format(getResources().getString(R.string.sensor_online_success), sensor_group_name);
                sensor_tips_content.setText(tips_content);
                writeBluetoothData("FF011001" + intToHex(1));
            } else if (showSearchType == 1) {//有线传感器
                String sensor_example_name = "";
                if (using_wired_sensor_type.equals("01")) {
                    sensor_example_name = getResources().getString(R.string.example_wired_light);
                } else if (using_wired_sensor_type.equals("02")) {
                    sensor_example_name = getResources().getString(R.string.example_wired_sound);
                } else if (using_wired_sensor_type.equals("03")) {
                    sensor_example_name = getResources().getString(R.string.example_wired_ir);
                }

                String tips_content = String.format(getResources().getString(R.string.wired_sensor_connect_success), sensor_example_name);
                sensor_tips_content.setText(tips_content);
            } else if (showSearchType == 2) {//四线传感器
                String tips_content = String.format(getResources().getString(R.string.bus_port_sensor_detected), using_bus_sensor_port.equals("04") ? "1" : "2");
                sensor_tips_content.setText(tips_content);
            }

            mHandler.removeMessages(WebViewControlHandler.MESSAGE_HIDE_SEARCH);
            mHandler.sendEmptyMessageDelayed(WebViewControlHandler.MESSAGE_HIDE_SEARCH, 1000);
        } else {
            sensor_tips_layout.setVisibility(View.GONE);
            using_sensor_id = "000000";
            using_sensor_type = "00";
            using_sensor_subtype = "00";
            using_wired_sensor_type = "00";
            using_bus_sensor_id = "00";
            showSearchType = -1;
            runJavaScript("start(-1);");
        }
    }

    /**
     * Gives callers the connection state held in ble_connected.
     */
    public boolean isBLEConnect() {
        return ble_connected;
    }

    /**
     * Registered without a handler, so it runs on the main thread and can update views and call
     * runJavaScript directly.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // On disconnect the stored servo count is cleared and hidden, and if an AI camera was
            // started everything is stopped.
            if ("amarino.intent.action.ACTION_CONNECTED_DEVICES".equals(action)) {
                ble_address = intent
                        .getStringExtra("amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES");
                ble_connected = intent
                        .getBooleanExtra("amarino.intent.extra.DEVICE_STATE", false);

                if (!ble_connected) {
                    ((RobotApplication) getApplication()).setInsertServoCount(null);
                    servo_count.setVisibility(View.GONE);
                    if (cameraIndex != -1) {//打开摄像头了
                        Log.i(TAG, "ACTION_CONNECTED_DEVICES FALSE");
                        stopAll(0);
                    }
                }
            } else if ("amarino.intent.action.RECEIVED".equals(action)) {
                // Raw received data goes to the page unchanged, quoted by toJsString.
                String data = intent.getStringExtra("amarino.intent.extra.DATA");
                runJavaScript("parseBluetoothDataRet(" + toJsString(data) + ");");
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                String data = intent.getStringExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA");
                // Frames are hex text, two characters per byte; the branches below read fields by
                // character offset.
                if (GlobalUtil.isEmpty(data)) {
                    return;
                }
                // FE05 frames: characters 8 to 10 hold the reply type, FC for servo counts and FB
                // for four-wire bus events.
                if (data.startsWith("FE05")) {
                    String retType = data.substring(8, 10);
                    if ("FC".equals(retType.toUpperCase())) {
                        String retState1 = data.substring(10, 12);//舵机返回状态1
                        String retState2 = data.substring(12, 14);//舵机返回状态2
                        // Both state bytes must be "00". The counts are the single characters at
                        // 17 and 19, the low hex digits of the bytes at 16 to 18 and 18 to 20;
                        // bytes "03" and "02" display 3 and 2.
                        if(retState1.equals("00") && retState2.equals("00")) {
                            String servo1_count = data.substring(17, 18);
                            String servo2_count = data.substring(19, 20);
                            servo_count.setVisibility(View.VISIBLE);
                            servo_count.setText(String.format(getResources().getString(R.string.servo_count_tips), servo1_count, servo2_count));
                        }
                    } else if ("FB".equals(retType.toUpperCase())) {
                        // Bus fields: port at 6 to 8, device state at 10 to 12 and device id at 12
                        // to 14.
                        String bus_plot = data.substring(6, 8);//四线插口值
                        String bus_dt  = data.substring(10, 12);//设备状态
                        String bus_id= data.substring(12, 14);//四线设备id
                        String bus_fwv= data.substring(14, 16);

                        // State 05 on the port in use clears the bus id and reports failure with
                        // search type 2; state 03 on that port while the prompt is shown ends the
                        // search with success.
                        if("05".equals(bus_dt)) {//设备下线
                            if(bus_plot.equals(using_bus_sensor_port)) {
                                using_bus_sensor_id = "00";
                                showSearchType = 2;
                                runJavaScript("parseBluetoothDataFailRet();");
                            }
                        } else if("03".equals(bus_dt)) {//bus设备上线
                            if(bus_plot.equals(using_bus_sensor_port)) {
                                if(sensor_tips_layout.getVisibility() == View.VISIBLE) {
                                    hideSensorSearch(1);
                                }
                            }
                        } else if("02".equals(bus_dt)) {//bus设备数据处理
                            // Data is rebuilt as "FE0500" + id + payload from character 16. For id
                            // "07" the first two payload bytes become one decimal number: payload
                            // "01F4" gives (1 << 8) | 244 = 500, so the page receives
                            // "FE050007500".
                            String retValue = "FE0500" + bus_id + data.substring(16, data.length());
                            if(bus_id.equals("07")) {//光线传感器
                                char[] value_tmp = {(char) Integer.parseInt(retValue.substring(8, 10), 16), (char) Integer.parseInt(retValue.substring(10, 12), 16)};
                                int value = (value_tmp[0] << 8) | value_tmp[1];
                                retValue = "FE0500" + bus_id + value;
                            }
                            Logger.i(TAG, "bus_sensor_data=" + retValue);
                            runJavaScript("parseBluetoothDataRet(" + toJsString(retValue) + ");");
                        }
                    }
                } else if (data.startsWith("FE04")) {//有线传感器数据
                    // Wired frames are ignored until openBluetoothDataForWired stores a port.
                    if (using_wired_sensor_port.equals("99")) {//未打开有线传感器
                        return;
                    }
                    // Wired fields: sensor type at 6 to 8 and status at 8 to 10; 01 carries data,
                    // 03 comes online and 06 goes offline.
                    String wired_sensor_type = data.substring(6, 8);//有线传感器类型
                    String status_code = data.substring(8, 10);
                    if (status_code.equals("01")) {//设备返回数据
                        runJavaScript("parseBluetoothDataRet(" + toJsString(data) + ");");
                    } else if (status_code.equals("03")) {//传感器上线
                        // An online sensor counts only if it is the type being searched and the
                        // prompt is visible. It is added to the wired map so later reads skip the
                        // search, answered with a command, and the search ends with success.
                        if (wired_sensor_type.equals(using_wired_sensor_type) && sensor_tips_layout.getVisibility() == View.VISIBLE) {
                            Map<String, String> typeMap = ((RobotApplication)getApplication()).getWiredSensorDeviceMap();
                            if (!typeMap.containsKey(wired_sensor_type)) {
                                typeMap.put(wired_sensor_type, wired_sensor_type);
                            }

                            writeBluetoothData("FF03" + wired_sensor_type + "04" + using_wired_sensor_port);
                            Logger.d(TAG, "sensor online wiredSensorType=" + wired_sensor_type + ", using_wired_sensor_port=" + using_wired_sensor_port);

                            hideSensorSearch(1);
                        }
                    } else if (status_code.equals("06")) {//传感器掉线
                        // Going offline is answered with a command, and when a wired sensor is in
                        // use the page is told the read failed with search type 1.
                        writeBluetoothData("FF03" + wired_sensor_type + "05" + using_wired_sensor_port);
                        if (!using_wired_sensor_type.equals("00")) {
                            showSearchType = 1;
                            runJavaScript("parseBluetoothDataFailRet();");
                        }
                    }
                } else if (data.startsWith("FE03")) {//无线传感器数据
                    // Wireless frames need at least 20 characters: id at 8 to 14, type at 16 to 18
                    // and status at 18 to 20.
                    if (data.length() < 20) {
                        return;
                    }

                    String wireless_sensorId = data.substring(8, 14);
                    String wireless_sensorType = data.substring(16, 18);//无线传感器类型
                    String status_code = data.substring(18, 20);

                    if ("06".equals(status_code) && data.length() >= 36) {//传感器上线
                        // The version joins the text GlobalUtil.hexString2String gives for
                        // characters 28 to 30 with the decimal values of the next three bytes;
                        // bytes "01", "0A" and "00" append "1100".
                        String fwv_hex_part = GlobalUtil.hexString2String(data.substring(28, 30));
                        String fwv_auto = Integer.parseInt(data.substring(30, 32), 16) + "";
                        String fwv_zk = Integer.parseInt(data.substring(32, 34), 16) + "";
                        String fwv_soft = Integer.parseInt(data.substring(34, 36), 16) + "";
                        String wireless_sensorVersion = fwv_hex_part + fwv_auto + fwv_zk + fwv_soft;
                        Logger.i(TAG, "sensorVersion=" + wireless_sensorVersion);

                        // An online sensor is taken when its type matches the one in use or its
                        // version is B011, and only while the prompt is visible. It is added once
                        // per id, sent a command, and the search ends with success.
                        if ((wireless_sensorType.equals(using_sensor_type) || wireless_sensorVersion.toUpperCase().equals("B011"))
                                && sensor_tips_layout.getVisibility() == View.VISIBLE) {
                            Map<String, Wireless> wirelessSensorMap = ((RobotApplication)getApplication()).getWirelessSensorDeviceMap();
                            if (!wirelessSensorMap.containsKey(wireless_sensorId)) {
                                wirelessSensorMap.put(wireless_sensorId, new Wireless(wireless_sensorId, wireless_sensorType, wireless_sensorVersion));
                            }

                            writeBluetoothData("FF02000803" + wireless_sensorId + "02" + wireless_sensorType + "0600");
                            Logger.d(TAG, "sensor online sensorId=" + wireless_sensorId + ", sensorType=" + wireless_sensorType + ", using_sensor_id=" + using_sensor_id);
                            hideSensorSearch(1);
                        }
                    } else if ("09".equals(status_code) || "08".equals(status_code)) {
                        // Status 08 or 09 for the id in use reports failure with search type 0.
                        if (wireless_sensorId.equals(using_sensor_id)) {
                            using_wired_sensor_type = "00";
                            //单个无线传感器离线
                            showSearchType = 0;
                            runJavaScript("parseBluetoothDataFailRet();");
                        }
                    } else if ("02".equals(status_code)) {//设备返回数据
                        // Data from a sensor of another type is answered with a command shaped
                        // like stopLoopGatherCode for that sensor and dropped, unless the LED
                        // subtype is in use.
                        if (!wireless_sensorType.equals(using_sensor_type) && !sensor_subtype_led.equals(using_sensor_subtype)) {
                            writeBluetoothData("FF02000803" + wireless_sensorId + "02" + wireless_sensorType + "0500");//下线
                            return;
                        }
                        // The payload starts at character 16, so its characters 6 to 8 hold the
                        // value kind; payloads shorter than 8 characters are dropped.
                        String retValue = data.substring(16, data.length());
                        if(retValue.length() < 8) {//回复数据格式不正确
                            return;
                        }

                        String retType;
                        int value;

                        retType = retValue.substring(6, 8);
                        // Kind 07 carries two 16-bit values: payload bytes "01F4" and "03E8"
                        // become "500&1000" after the first eight characters.
                        if (retType.equals("07")) {
                            if(retValue.length() < 16) {//回复数据格式不正确
                                return;
                            }
                            char[] value1_tmp = {(char) Integer.parseInt(retValue.substring(8, 10), 16), (char) Integer.parseInt(retValue.substring(10, 12), 16)};
                            value = (value1_tmp[0] << 8) | value1_tmp[1];

                            char[] value2_tmp = {(char) Integer.parseInt(retValue.substring(12, 14), 16), (char) Integer.parseInt(retValue.substring(14, 16), 16)};
                            int maxValue = (value2_tmp[0] << 8) | value2_tmp[1];

                            retValue = retValue.substring(0, 8)+value+"&"+maxValue;
                        } else if (retType.equals("02")) {
                            if(retValue.length() < 12) {//回复数据格式不正确
                                return;
                            }
                            char[] temp = {(char) Integer.parseInt(retValue.substring(8, 10), 16), (char) Integer.parseInt(retValue.substring(10, 12), 16)};
                            value = (temp[0] << 8) | temp[1];
                            retValue = retValue.substring(0, 8)+value;
                        }

                        runJavaScript("parseBluetoothDataRet(" + toJsString(retValue) + ");");
                    } else if ("01".equals(status_code)) {
                        String retValue = data.substring(16, data.length());//去掉前缀
                        runJavaScript("parseBluetoothDataRet(" + toJsString(retValue) + ");");
                    } else if ("07".equals(status_code)) {

                    }
                }
            } else if ("amarino.intent.action.CONNECTION_FAILED".equals(action)) {
                // A failed connection marks the robot disconnected; stopAll then only stops the AI
                // engines and closes the page, because ble_connected is false.
                ble_connected = false;
                Log.i(TAG, "ACTION_CONNECTION_FAILED");
                stopAll(0);
            }
        }
    };

    /**
     * Runs delayed UI steps on the main looper. It holds the activity weakly so pending messages
     * don't keep a destroyed activity alive, and each of its four cases returns early once the
     * activity is finishing.
     */
    private static class WebViewControlHandler extends Handler {
        private final WeakReference<WebViewControlActivity> mTarget;
        /**
         * Message codes: open device management (connectBluetooth), end a successful search
         * (hideSensorSearch), arm AI capture (startAiEngine) and hide the loading overlay
         * (onProgressChanged).
         */
        public static final int MESSAGE_OPEN_DEVICEMANAGE = 0x0002;
        public static final int MESSAGE_HIDE_SEARCH = 0x0003;
        public static final int MESSAGE_AI_START_RECOGNITION = 0x0004;
        public static final int MESSAGE_SAVE_WORK_SUCCESS = 0x0005;

        WebViewControlHandler(WebViewControlActivity activity) {
            mTarget = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final WebViewControlActivity activity = mTarget.get();
            if (activity==null) {
                return;
            }
            switch (msg.what) {
                case MESSAGE_OPEN_DEVICEMANAGE:
                    if (activity.isFinishing()) {
                        return;
                    }
                    activity.startActivity(new Intent(activity, DeviceMainBLEActivity.class));
                    break;
                case MESSAGE_HIDE_SEARCH:
                    if (activity.isFinishing()) {
                        return;
                    }
                    activity.hideSensorSearch(2);
                    break;
                case MESSAGE_AI_START_RECOGNITION:
                    if (activity.isFinishing()) {
                        return;
                    }
                    // Arms MyPreviewCallback to capture the next frame and shows the AI spinner;
                    // the response handlers hide it again.
                    activity.isAiDelayTimeEnd = true;
                    activity.ai_loading.setVisibility(View.VISIBLE);
                    Animation circle_anim_ai = AnimationUtils.loadAnimation(activity, R.anim.comm_loop_anim);
                    activity.ai_loading.setAnimation(circle_anim_ai);
                    break;

                case MESSAGE_SAVE_WORK_SUCCESS:
                    if (activity.isFinishing()) {
                        return;
                    }
                    activity.save_working_light.clearAnimation();
                    activity.save_working_light.setVisibility(View.GONE);
                    activity.save_working_light_layout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns gravity readings into a tilt direction for page 999. The larger axis wins only if it
     * exceeds the other by more than 1.5; otherwise the phone counts as level. x = 2.5, y = 0.3
     * gives 2; x = 0.8, y = -3.0 gives 3; x = 1.0, y = 1.2 gives 0. Level after level is not sent,
     * but a tilt is resent on every handled reading.
     */
    final SensorEventListener myAccelerometerListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_GRAVITY) {
                long currentUpdateTime = System.currentTimeMillis();
                if (currentUpdateTime - lastUpdateTime < UPDATE_INTERVAL_TIME) {
                    return;
                }
                lastUpdateTime = currentUpdateTime;

                float x = sensorEvent.values[0];
                float y = sensorEvent.values[1];
                float z = sensorEvent.values[2];
                float ax = Math.abs(x);
                float ay = Math.abs(y);
                int lastDirection = ballDirection;

                // Because the winning axis exceeds the other by 1.5, its magnitude is above 1.5
                // and so beyond tMax, which means one of the inner branches always sets the
                // direction.
                if (Math.abs(ax - ay) > 1.5f) {
                    if (ax > ay) {
                        if (x > tMax) {
                            Logger.i(TAG, "turn behind");
                            ballDirection = 2;
                        } else if (x < -tMax) {
                            Logger.i(TAG, "turn front");
                            ballDirection = 1;
                        }
                    } else if (ay > ax) {
                        if (y > tMax) {
                            Logger.i(TAG, "turn right");
                            ballDirection = 4;
                        } else if (y < -tMax) {
                            Logger.i(TAG, "turn left");
                            ballDirection = 3;
                        }
                    }
                } else {
                    ballDirection = 0;//头部平衡
                }

                // 持续平衡时不重复通知
                if (lastDirection == ballDirection && ballDirection == 0) {
                    return;
                }
                runJavaScript("doBallDirection(" + ballDirection + ");");
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Logger.i(TAG, "onAccuracyChanged");
        }
    };

    /**
     * Registers the listener at UI rate only for page 999; the sensor manager is fetched once and
     * reused by stopAccelerometer.
     */
    public void startAccelerometer() {
        if (page_type == 999) {
            Logger.i(TAG, "startAccelerometer");
            if (sensorMag == null) {
                sensorMag = (SensorManager) getSystemService(SENSOR_SERVICE);
            }
            sensorMag.registerListener(myAccelerometerListener, sensorMag.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Mirrors startAccelerometer: only page 999 unregisters, and nothing happens if the manager
     * was never created.
     */
    public void stopAccelerometer() {
        if (page_type == 999) {
            Logger.i(TAG, "stopAccelerometer");
            if (sensorMag != null) {
                sensorMag.unregisterListener(myAccelerometerListener);
            }
        }
    }

    /**
     * Sets up the WebView for the local asset pages: JavaScript and DOM storage, file and content
     * access including access from file URLs, an 8 MB app cache in the cache directory, cookies
     * and the "webviewJS" bridge object.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);

        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager cookieManager = CookieManager.getInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop, media may play without a user gesture and third-party cookies are
            // accepted.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            cookieManager.setAcceptThirdPartyCookies(_webView, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }
        JavaScriptDirectInterface jsdi = new JavaScriptDirectInterface(this, (RobotApplication) getApplication());
        _webView.addJavascriptInterface(jsdi,"webviewJS");

        // Returning true consumes long presses, so the WebView's own long-press handling, such as
        // text selection, does not start.
        _webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // shouldOverrideUrlLoading returns false, so navigation stays inside this WebView; load
        // errors are only logged.
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.i("liqy", description);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        _webView.setWebChromeClient(new WebChromeClient() {
            // JavaScript alerts are confirmed at once without showing a dialog.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                result.confirm();
                return true;
            }

            // Permission requests from the page, such as camera or microphone for media, are
            // granted for every resource asked.
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    request.grant(request.getResources());
                    request.getOrigin();
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // On the main page, 100 % progress shows the overlay layout and schedules
                // MESSAGE_SAVE_WORK_SUCCESS 1200 ms later to hide it; removing first keeps one
                // pending hide.
                if (page_type == 1000 && newProgress == 100) {
                    save_working_light_layout.setVisibility(View.VISIBLE);
                    mHandler.removeMessages(WebViewControlHandler.MESSAGE_SAVE_WORK_SUCCESS);
                    mHandler.sendEmptyMessageDelayed(WebViewControlHandler.MESSAGE_SAVE_WORK_SUCCESS, 1200);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Messages of level LOG are skipped; other levels are logged with their source and
                // line.
                if (!consoleMessage.messageLevel().name().equals("LOG")) {
                    Logger.i(TAG, "[" + consoleMessage.messageLevel() + "] " + consoleMessage.message() + "(" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });
    }

    /**
     * Writes the page's classifier dataset JSON under classifierData, where loadClassifierDataset
     * reads it.
     */
    public void saveClassifierDataset(final String datasetJson) {
        FileUtils.writeFile(FileUtils.getFilePath(this, "classifierData/cbrick_knn.json"), datasetJson);
    }

    /**
     * Returns the saved dataset. When the file is empty or missing, the bundled asset is read,
     * written to the file for next time and returned; if that fails, the exception is printed and
     * whatever readFile gave is returned.
     */
    public String loadClassifierDataset() {
        String jsonStr = FileUtils.readFile(FileUtils.getFilePath(this, "classifierData/cbrick_knn.json"));
        if (GlobalUtil.isEmpty(jsonStr)) {
            try {
                jsonStr = FileUtils.getFromAssets(this, "cbrick_knn.json");
                Logger.d("loadClassifierDataset is null, copy default data to it");
                FileUtils.writeFile(FileUtils.getFilePath(this, "classifierData/cbrick_knn.json"), jsonStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonStr;
    }

    /**
     * Temp recording path and recorder, shared by startRecording, stopRecording, playRecording and
     * saveRecording.
     */
    private String recordTempFileUrl = null;
    private MediaRecorder mRecorder = null;

    /**
     * Records the microphone into record/record_temp.amr as AMR narrowband, overwriting the
     * previous take. MediaRecorder needs source, format, encoder and output file set in this order
     * before prepare and start; a failed prepare logs and returns without starting.
     */
    public void startRecording() {
        recordTempFileUrl = FileUtils.getFilePath(this, "record/record_temp.amr");
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setOutputFile(recordTempFileUrl);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "startRecording prepare() failed");
            return;
        }

        mRecorder.start();
    }

    /**
     * Stops and releases the recorder; stop throws when nothing was recorded, so the catch still
     * releases it and clears the field.
     */
    public void stopRecording() {
        try {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        } catch (Exception e) {
            Log.e(TAG, "stopRecording release() failed");
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    private MediaPlayer mPlayer = null;
    /**
     * Plays a saved recording by name from record/release, or the temp take when fileName is null.
     * The completion and error listeners release their own player and clear mPlayer only if it
     * still points at that player, so a newer player started meanwhile is kept.
     */
    public void playRecording(String fileName) {
        String playUrl;
        if (fileName == null) {
            playUrl = recordTempFileUrl;
        } else {
            playUrl = FileUtils.getFilePath(this, "record/release/" + fileName + ".amr");
            Log.d(TAG, "playRecording() playUrl=" + playUrl);
        }

        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(playUrl);
            mPlayer.prepare();
            mPlayer.start();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    if (mPlayer == mp) {
                        mPlayer = null;
                    }
                }
            });
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.release();
                    if (mPlayer == mp) {
                        mPlayer = null;
                    }
                    return false;
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "playRecording() failed");
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * With flag 1 the temp take is moved to record/release/<etContent>.amr; any other flag leaves
     * the temp file where it is.
     */
    public void saveRecording(int flag, String etContent) {
        if (flag == 1) {
            try {
                File tempFile = new File(recordTempFileUrl);
                if (tempFile.exists() && tempFile.isFile()) {
                    File re_file = new File(FileUtils.getFilePath(this, "record/release/" + etContent + ".amr"));
                    tempFile.renameTo(re_file);
                }
            } catch (Exception e) {
                Log.e(TAG, "saveRecording() failed");
            }
        }
    }

    /**
     * Lists saved recordings newest first by last-modified time and returns their names without
     * extension joined by "&"; files past the first 100 are deleted. a.amr, b.amr and c.amr with c
     * newest give "c&b&a". A missing folder or any failure gives "".
     */
    public String getRecodingNameList() {
        try {
            File recordFileFolder = new File(FileUtils.getFilePath(this, "record/release/"));
            if (recordFileFolder.exists() && recordFileFolder.isDirectory()) {
                File []fileArr = recordFileFolder.listFiles();
                Collections.sort(Arrays.asList(fileArr), new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        if (o1.isDirectory() && o1.isFile()) {
                            return -1;
                        }
                        if (o2.isFile() && o2.isDirectory()) {
                            return 1;
                        }
                        long result = o1.lastModified() - o2.lastModified();
                        return result > 0 ? -1 : (result == 0 ? 0 : 1);
                    }
                });

                String retFileNames = "";
                int fileTotalCount = fileArr.length;
                for (int i = 0; i < fileTotalCount; i++) {
                    if (i >= 100) {
                        fileArr[i].delete();
                    } else {
                        String file_name_extension_str = fileArr[i].getName();
                        // The name is the text before the first dot, so "my.song.amr" gives "my".
                        retFileNames += file_name_extension_str.substring(0, file_name_extension_str.indexOf("."));
                        // No separator follows the last kept name, at index min(count, 100) - 1.
                        if (i != Math.min(fileTotalCount, 100) - 1) {
                            retFileNames += "&";
                        }
                    }
                }
                Log.d(TAG, "getRecodingNameList() fileNameStr=" + retFileNames);
                return retFileNames;
            }
        } catch (Exception e) {
            Log.e(TAG, "getRecodingNameList() failed");
        }
        return "";
    }

    /**
     * Starts an AI engine. For "0" the second argument carries a language, "zh" or "en", choosing
     * the recognizer pid, and the recognizer is created once and reused. For "1" to "3" it is a
     * delay in seconds and frontCameraFlag picks the camera: the preview is shown and
     * MESSAGE_AI_START_RECOGNITION fires after the delay. Nothing happens while stopped or
     * finishing.
     */
    public void startAiEngine(String aiEngine, String delayTime, String frontCameraFlag) {
        if (!isActivityOn || isFinishing()) {
            return;
        }
        aiType = aiEngine;
        if (aiType.equals("0")) {
            if (asr == null) {
                asr = EventManagerFactory.create(this, "asr");
                asr.registerListener(this);
            }
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            // Volume events are off and punctuation is disabled; a language other than zh or en
            // sends no pid.
            params.put("accept-audio-volume", false);
            if (delayTime.equals("zh")) {
                params.put("pid", 1537);
            } else if (delayTime.equals("en")) {//英语模式
                params.put("pid", 1737);
            }
            params.put("disable-punctuation", true);
            String json = new JSONObject(params).toString();
            asr.send("asr.start", json, null, 0, 0);
            Log.i(TAG, "输入参数：" + json);
        } else if (aiType.equals("1") || aiType.equals("2") || aiType.equals("3")) {
            // First camera start: old images in v3detect are deleted, and the camera is opened in
            // onSurfaceTextureAvailable once the TextureView's surface exists.
            if (mCamera == null) {
                cameraIndex = Integer.valueOf(frontCameraFlag);
                this.saveAiPicPath = FileUtils.getFilePath(WebViewControlActivity.this, "v3detect");
                File v3DetectFolder = new File(saveAiPicPath);
                if (v3DetectFolder.exists() && v3DetectFolder.isDirectory()) {
                    File []fileArr = v3DetectFolder.listFiles();
                    if (fileArr.length > 0) {
                        GlobalUtil.deleteAll(v3DetectFolder);
                    }
                }

                myPreviewCallback = new MyPreviewCallback();
                textureView = findViewById(R.id.preview_view);
                textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        if (!isActivityOn || isFinishing()) {
                            return;
                        }
                        Log.i("liqy", "onSurfaceTextureAvailable, cameraIndex=" + cameraIndex);

                        try {
                            mCamera = openCamera(cameraIndex);
                            Camera.Parameters parameters = mCamera.getParameters();

                            // Preview and picture sizes come from GlobalUtil.getOptimalPhotoSize
                            // against 400 × 225; continuous video focus is preferred, then auto
                            // focus.
                            Camera.Size opPreviewSize = GlobalUtil.getOptimalPhotoSize(mCamera.getParameters().getSupportedPreviewSizes(), 400, 225);
                            Logger.i(TAG, "opPreviewSize, width=" + opPreviewSize.width + ", height=" + opPreviewSize.height);
                            parameters.setPreviewSize(opPreviewSize.width, opPreviewSize.height);

                            Camera.Size opPictureSize = GlobalUtil.getOptimalPhotoSize(mCamera.getParameters().getSupportedPictureSizes(), 400, 225);
                            Logger.i(TAG, "opPictureSize, width=" + opPictureSize.width + ", height=" + opPictureSize.height);
                            parameters.setPictureSize(opPictureSize.width, opPictureSize.height);

                            List<String> focusModes = parameters.getSupportedFocusModes();
                            if (focusModes != null) {
                                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                }
                            }
                            // Parameters are applied, the preview is bound to the surface and
                            // started, and only then the frame callback is attached.
                            mCamera.setParameters(parameters);
                            mCamera.setPreviewTexture(surface);
                            mCamera.startPreview();
                            mCamera.setPreviewCallback(myPreviewCallback);
                        } catch (Exception e) {
                            // A camera failure shows a toast and stops the page's code with
                            // stopCode(1).
                            e.printStackTrace();
                            Toast.makeText(WebViewControlActivity.this, getResources().getString(R.string.ai_camera_init_fail), Toast.LENGTH_SHORT).show();
                            runJavaScript("stopCode(1);");
                        }
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                        Log.i("liqy", "onSurfaceTextureSizeChanged");
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        Log.i("liqy", "onSurfaceTextureDestroyed");
                        return false;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    }
                });
            } else {
                // 不销毁preview，切换前后置摄像头
                if (Integer.valueOf(frontCameraFlag) != cameraIndex) {
                    // Later starts keep the preview surface: a different flag releases the current
                    // camera and opens the other one on the same SurfaceTexture.
                    cameraIndex = Integer.valueOf(frontCameraFlag);
                    mCamera.release();

                    try {
                        mCamera = openCamera(cameraIndex);
                        Camera.Parameters parameters = mCamera.getParameters();

                        Camera.Size opPreviewSize = GlobalUtil.getOptimalPhotoSize(mCamera.getParameters().getSupportedPreviewSizes(), 400, 225);
                        Logger.i(TAG, "opPreviewSize, width=" + opPreviewSize.width + ", height=" + opPreviewSize.height);
                        parameters.setPreviewSize(opPreviewSize.width, opPreviewSize.height);

                        Camera.Size opPictureSize = GlobalUtil.getOptimalPhotoSize(mCamera.getParameters().getSupportedPictureSizes(), 400, 225);
                        Logger.i(TAG, "opPictureSize, width=" + opPictureSize.width + ", height=" + opPictureSize.height);
                        parameters.setPictureSize(opPictureSize.width, opPictureSize.height);

                        List<String> focusModes = parameters.getSupportedFocusModes();
                        if (focusModes != null) {
                            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            }
                        }
                        mCamera.setParameters(parameters);
                        mCamera.setPreviewTexture(textureView.getSurfaceTexture());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(WebViewControlActivity.this, getResources().getString(R.string.ai_camera_init_fail), Toast.LENGTH_SHORT).show();
                        runJavaScript("stopCode(1);");
                        return;
                    }
                }
                // With the same camera the preview is restarted and the frame callback attached
                // again.
                mCamera.startPreview();
                mCamera.setPreviewCallback(myPreviewCallback);
            }

            preview_view_layout.setVisibility(View.VISIBLE);
            isAiDelayTimeEnd = false;
            // The delay string is in seconds: "1.5" gives 1500 ms. A pending message is removed
            // first, so only the latest start arms capture.
            Double recognitionDelayTime = Double.valueOf(delayTime) * 1000;
            int requestAiDelayTime = recognitionDelayTime.intValue();
            mHandler.removeMessages(WebViewControlHandler.MESSAGE_AI_START_RECOGNITION);
            mHandler.sendEmptyMessageDelayed(WebViewControlHandler.MESSAGE_AI_START_RECOGNITION, requestAiDelayTime);
            Log.i("liqy", "startAiEngine, requestAiDelayTime=" + requestAiDelayTime);
        }
    }

    /**
     * Keeps the last camera of each facing the system reports; type 1 opens the front one and 0
     * the back one, and null is returned when that facing is missing or the type is anything else.
     */
    private Camera openCamera(int type) {
        int frontIndex = -1;
        int backIndex = -1;
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int cameraIndex = 0; cameraIndex < cameraCount; cameraIndex++) {
            Camera.getCameraInfo(cameraIndex, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontIndex = cameraIndex;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backIndex = cameraIndex;
            }
        }

        Logger.i(TAG, "opentype=" + type + ", frontIndex=" + frontIndex + ", backIndex=" + backIndex);
        if (type == 1 && frontIndex != -1) {
            return Camera.open(frontIndex);
        } else if(type == 0 && backIndex != -1) {
            return Camera.open(backIndex);
        }

        return null;
    }

    /**
     * Stops an engine without releasing the camera: the pending capture message is dropped, speech
     * gets asr.stop, and camera engines stop the preview, disarm capture and hide the preview and
     * spinner.
     */
    public void stopAiEngine(String aiEngine) {
        mHandler.removeMessages(WebViewControlHandler.MESSAGE_AI_START_RECOGNITION);

        if (aiEngine.equals("0")) {
            if (asr != null) {
                // 发送停止录音事件，停止录音
                asr.send("asr.stop", null, null, 0, 0);
            }
        } else if (aiEngine.equals("1") || aiEngine.equals("2") || aiEngine.equals("3")) {
            if (mCamera != null) {
                mCamera.stopPreview();
            }
            isAiDelayTimeEnd = false;
            ai_loading.clearAnimation();
            ai_loading.setVisibility(View.GONE);
            preview_view_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Frame capture for the camera engines. When armed and active, it disarms, stops the preview,
     * converts the NV21 frame to JPEG at quality 80, writes it into v3detect with a timestamped
     * name and sends it to the request matching aiType. The response handlers restart the preview
     * without re-arming, so the next capture needs another startAiEngine call.
     */
    private MyPreviewCallback myPreviewCallback;
    class MyPreviewCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (isAiDelayTimeEnd && isActivityOn && !isFinishing()) {
                Log.i(TAG, "onPreviewFrame request api");
                isAiDelayTimeEnd = false;
                Camera.Size size = camera.getParameters().getPreviewSize();
                mCamera.stopPreview();
                try{
                    YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    image.compressToJpeg(new Rect(0, 0, size.width, size.height), 80, stream);

                    Bitmap bm = BitmapFactory.decodeByteArray(stream.toByteArray(),0,stream.size());
                    String v3PicPath = saveAiPicPath + "/v3detect_" + System.currentTimeMillis() + ".jpg";
                    File v3DetectPic = new File(v3PicPath);
                    v3DetectPic.createNewFile();
                    FileOutputStream outputStream = new FileOutputStream(v3DetectPic);
                    bm.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                    outputStream.close();

                    if (aiType.equals("1")) {
                        requestBaiduV2Gesture(v3PicPath);
                    } else if (aiType.equals("2")) {
                        requestBaiduV2Emotion(v3PicPath);
                    } else if (aiType.equals("3")) {
                        requestBaiduV2AdvancedGeneral(v3PicPath);
                    }
                    stream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(WebViewControlActivity.this, getResources().getString(R.string.ai_request_fail), Toast.LENGTH_SHORT).show();
                    runJavaScript("stopCode(1);");
                }
            }
        }
    }

    /**
     * Posts the image for general classification as a form with baike_num=0 and the URL-encoded
     * base64 image, using the token from RobotApplication. The first result's keyword goes to
     * parseAIDataRet(3, …), or the no_data text with a toast when nothing is returned.
     */
    private void requestBaiduV2AdvancedGeneral(String v3PicPath) {
        Log.i(TAG, "requestBaiduV2AdvancedGeneral");
        String url = "https://aip.baidubce.com/rest/2.0/image-classify/v2/advanced_general?access_token="+((RobotApplication) getApplication()).getBaiduAiApiToken();

        String imageBase64 = Base64ImageUtils.GetImageStrFromPath(v3PicPath);
        String imageBase64Encode = null;
        try {
            imageBase64Encode = URLEncoder.encode(imageBase64, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String postParam = "baike_num=0&image="+imageBase64Encode;
        HttpConnector.getInstance().httpPost(url, postParam, "application/x-www-form-urlencoded", new IPostListener() {
            @Override
            public void httpReqResult(String respStr) {
                if (!isActivityOn || isFinishing()) {
                    return;
                }
                ImageClassifyResponse imageClassifyResponse = GsonUtil.parse(respStr, ImageClassifyResponse.class);
                String advancedGeneralStr = getResources().getString(R.string.no_data);
                if(imageClassifyResponse != null && imageClassifyResponse.getResult_num() > 0) {
                    Result advancedGeneral = imageClassifyResponse.getResult().get(0);
                    Log.i(TAG, "AdvancedGeneral="+advancedGeneral.toJsonString());
                    advancedGeneralStr = advancedGeneral.getKeyword();
                    runJavaScript("parseAIDataRet(3, " + toJsString(advancedGeneralStr) + ");");
                } else {
                    Toast.makeText(WebViewControlActivity.this, getResources().getString(R.string.ai_response_no_advanced_general), Toast.LENGTH_SHORT).show();
                    runJavaScript("parseAIDataRet(3, " + toJsString(advancedGeneralStr) + ");");
                }

                // After a response the spinner is hidden and, if the preview is still shown, it
                // restarts with capture disarmed.
                ai_loading.clearAnimation();
                ai_loading.setVisibility(View.GONE);

                if(preview_view_layout.getVisibility() == View.VISIBLE) {
                    isAiDelayTimeEnd = false;
                    mCamera.startPreview();
                }
            }

            // A failed request shows a toast and stops the page's code with stopCode(1).
            @Override
            public void doError() {
                if (!isActivityOn || isFinishing()) {
                    return;
                }
                Toast.makeText(WebViewControlActivity.this, getResources().getString(R.string.ai_request_fail), Toast.LENGTH_SHORT).show();
                runJavaScript("stopCode(1);");
            }
        });
    }


    /**
     * Posts a JSON face detection request for at most one live face with the listed fields; the
     * first face's emotion type goes to parseAIDataRet(2, …). A non-zero error code, an unparsed
     * reply or no face sends the no_data text with a toast.
     */
    private void requestBaiduV2Emotion(String v3PicPath) {
        Log.i(TAG, "requestBaiduV2Emotion");

        String url = "https://aip.baidubce.com/rest/2.0/face/v3/detect?access_token="+((RobotApplication) getApplication()).getBaiduAiApiToken();
        BaiduV3DetectRequest request = new BaiduV3DetectRequest();
        String base64Img = Base64ImageUtils.GetImageStrFromPath(v3PicPath);
        request.setImage(base64Img);
        request.setImage_type("BASE64");
        String face_field = "age,beauty,expression,face_shape,gender,glasses,race,quality,eye_status,emotion,face_type";
        request.setFace_field(face_field);
        request.setMax_face_num(1);
        request.setFace_type("LIVE");
        request.setLiveness_control("NONE");

        HttpConnector.getInstance().httpPost(url, request.toJsonString(), null, new IPostListener() {
            @Override
            public void httpReqResult(String respStr) {
                if (!isActivityOn || isFinishing()) {
                    return;
                }
                BaiduV3DetectResponse detectResponse = GsonUtil.parse(respStr, BaiduV3DetectResponse.class);
                String emtionStr = getResources().getString(R.string.no_data);
                if(detectResponse != null && detectResponse.getError_code() == 0) {
                    if(detectResponse.getResult().getFace_num() > 0) {
                        DetectResult detectResult = detectResponse.getResult().getFace_list().get(0);
                        Log.i(TAG, "DetectResult="+detectResult.toJsonString());
                        emtionStr = detectResult.getEmotion().getType();
                        Log.i(TAG, "emtionStr="+emtionStr);
                        runJavaScript("parseAIDataRet(2, " + toJsString(emtionStr) + ");");
                    } else {
                        Log.i(TAG, "emtionStr="+emtionStr);
                        Toast.makeText(WebViewControlActivity.this, getResources().getString(R.string.ai_response_no_face_toast), Toast.LENGTH_SHORT).show();
                        runJavaScript("parseAIDataRet(2, " + toJsString(emtionStr) + ");");
                    }
                } else {
                    Toast.makeText(WebViewControlActivity.this, getResources().getString(R.string.ai_response_no_face_toast), Toast.LENGTH_SHORT).show();
                    runJavaScript("parseAIDataRet(2, " + toJsString(emtionStr) + ");");
                }

                ai_loading.clearAnimation();
                ai_loading.setVisibility(View.GONE);

                if(preview_view_layout.getVisibility() == View.VISIBLE) {
                    isAiDelayTimeEnd = false;
                    mCamera.startPreview();
                }
            }

            @Override
            public void doError() {
                if (!isActivityOn || isFinishing()) {
                    return;
                }
                Toast.makeText(WebViewControlActivity.this, getResources().getString(R.string.ai_request_fail), Toast.LENGTH_SHORT).show();
                runJavaScript("stopCode(1);");
            }
        });
    }


    /**
     * Posts the URL-encoded image as a form for gesture recognition; the first class name goes to
     * parseAIDataRet(1, …), except that a leading "face" result is skipped for the second when
     * there is one. No result sends the no_data text with a toast.
     */
    private void requestBaiduV2Gesture(String v3PicPath) {
        Log.i(TAG, "requestBaiduV2Gesture");
        String url = "https://aip.baidubce.com/rest/2.0/image-classify/v1/gesture?access_token="+((RobotApplication) getApplication()).getBaiduAiApiToken();

        String imageBase64 = Base64ImageUtils.GetImageStrFromPath(v3PicPath);
        String imageBase64Encode = null;
        try {
            imageBase64Encode = URLEncoder.encode(imageBase64, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String postParam = "image="+imageBase64Encode;
        HttpConnector.getInstance().httpPost(url, postParam, "application/x-www-form-urlencoded", new IPostListener() {
            @Override
            public void httpReqResult(String respStr) {
                if (!isActivityOn || isFinishing()) {
                    return;
                }
                BaiduV2GestureRespone gestureRespone = GsonUtil.parse(respStr, BaiduV2GestureRespone.class);
                String noDataStr = getResources().getString(R.string.no_data);
                if(gestureRespone != null) {
                    if(gestureRespone.getResult_num() > 0) {
                        GestureResult gestureResult = gestureRespone.getResult().get(0);
                        Log.i(TAG, "gestureResult="+gestureResult.toJsonString());
                        String gestureStr = gestureResult.getClassname();
                        if("face".equals(gestureStr.toLowerCase()) && gestureRespone.getResult_num() > 1) {//face
                            gestureResult = gestureRespone.getResult().get(1);
                            Log.i(TAG, "gestureResult="+gestureResult.toJsonString());
                            gestureStr = gestureResult.getClassname();
                            Log.i(TAG, "gestureStr="+gestureStr);
                        } else {
                            Log.i(TAG, "gestureStr="+gestureStr);
                        }

                        runJavaScript("parseAIDataRet(1, " + toJsString(gestureStr) + ");");
                    } else {
                        Log.i(TAG, "gestureStr="+noDataStr);
                        Toast.makeText(WebViewControlActivity.this, getResources().getString(R.string.ai_response_no_gesture_toast), Toast.LENGTH_SHORT).show();
                        runJavaScript("parseAIDataRet(1, " + toJsString(noDataStr) + ");");
                    }
                } else {
                    Toast.makeText(WebViewControlActivity.this, getResources().getString(R.string.ai_response_no_gesture_toast), Toast.LENGTH_SHORT).show();
                    runJavaScript("parseAIDataRet(1, " + toJsString(noDataStr) + ");");
                }

                ai_loading.clearAnimation();
                ai_loading.setVisibility(View.GONE);

                if(preview_view_layout.getVisibility() == View.VISIBLE) {
                    isAiDelayTimeEnd = false;
                    mCamera.startPreview();
                }
            }

            @Override
            public void doError() {
                if (!isActivityOn || isFinishing()) {
                    return;
                }
                Toast.makeText(WebViewControlActivity.this, getResources().getString(R.string.ai_request_fail), Toast.LENGTH_SHORT).show();
                runJavaScript("stopCode(1);");
            }
        });
    }


    /**
     * Speech recognizer callback with JSON in params. A final_result sends best_result to
     * parseAIDataRet(0, …) after dropping one trailing full-width comma, so "go，" becomes "go". An
     * origin_result reads its error field: "0" is logged, "2" shows the no-network toast, plays
     * no_network.mp3 and stops the page's code, and other values send the no_data text. JSON
     * errors are printed.
     */
    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        if (params==null || params.isEmpty()) {
            return;
        }
        String logTxt;
        if (name.equals("asr.partial")) {
            // Partial results with a semantic parse carry it in data, which is only logged here.
            if (params.contains("\"nlu_result\"") && length > 0 && data.length > 0) {
                // 一句话的语义解析结果
                logTxt = params + ", 语义解析结果：" + new String(data, offset, length);
            } else {
                logTxt = params;
            }
        } else if (data!=null) {
            logTxt = params + " ;data length=" + data.length;
        } else {
            logTxt = params;
        }
        Log.i(TAG, logTxt);
        try {
            String noApiResult = getResources().getString(R.string.no_data);
            JSONTokener jsonTokener = new JSONTokener(params);
            JSONObject jsonObject = new JSONObject(jsonTokener);
            if (jsonObject.has("result_type")) {
                if (jsonObject.getString("result_type").equals("final_result")) {
                    String cmdStr = jsonObject.getString("best_result");
                    if(!GlobalUtil.isEmpty(cmdStr)) {
                        Log.i(TAG, cmdStr);
                        if (cmdStr.endsWith("，")) {
                            cmdStr = cmdStr.substring(0, cmdStr.length() - 1);
                        }
                        runJavaScript("parseAIDataRet(0, " + toJsString(cmdStr) + ");");
                    }
                }
            } else if (jsonObject.has("origin_result")) {
                String result = jsonObject.getString("error");
                if(!GlobalUtil.isEmpty(result)) {
                    if (result.equals("0")) {
                        Log.i(TAG, "识别成功");
                    } else if (result.equals("2")) {
                        Log.i(TAG, "识别失败");
                        Toast.makeText(this, getResources().getString(R.string.recognizing_no_network), Toast.LENGTH_SHORT).show();
                        ((RobotApplication) getApplication()).playAudio("no_network.mp3");
                        runJavaScript("stopCode(0);");
                    } else {
                        runJavaScript("parseAIDataRet(0, \"" + noApiResult + "\");");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back in the foreground: callbacks may touch the UI again, and connectBluetooth may open
     * device management again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        isActivityOn = true;
        mOpenDeviceManagePageFlag = 0L;
        Log.i(TAG, "On onRestart");
    }

    /**
     * Leaving the foreground: callbacks stop touching the UI, a visible search prompt is hidden
     * directly rather than through hideSensorSearch, and stopAll(999) stops the page, the AI
     * engines and the robot outputs.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isActivityOn = false;
        if (sensor_tips_layout.getVisibility() == View.VISIBLE) {
            sensor_tips_layout.setVisibility(View.GONE);
        }
        stopAll(999);
        Log.i(TAG, "On onStop");
    }

    /**
     * Saves the current project. onPreExecute captures the WebView as a Picture on the UI thread
     * and shows the saving overlay; doInBackground writes the database record and the snapshot
     * JPEG, returning 1 on success, -1 on a failed write and -2 when the list is full;
     * onPostExecute hides the overlay and reports the result.
     */
    class SaveWorkTask extends AsyncTask<String, Void, Integer> {
        private String projectId;
        private String projectName;
        private String projectContent;
        private String projectImg;
        private Picture snapShot;
        private boolean hasOldName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            snapShot = _webView.capturePicture();
            save_working_light_layout.setVisibility(View.VISIBLE);
            save_working_light.setVisibility(View.VISIBLE);
            save_working_light.setBackgroundResource(R.drawable.light_loading);
            Animation circle_anim_light = AnimationUtils.loadAnimation(WebViewControlActivity.this, R.anim.comm_loop_anim);
            save_working_light.setAnimation(circle_anim_light);
        }

        @Override
        protected Integer doInBackground(String... params) {
            projectId = params[0];
            projectName = params[1];
            projectContent = params[2];
            projectImg = params[3];
            Logger.d(TAG, "projectId=" + projectId + ", projectName=" + projectName);
            Logger.d(TAG, "projectContent=" + projectContent);

            int newId;
            // The lookup by name for this robot decides between insert and update; projectId is
            // replaced by the id found under that name, null when the name is new.
            HashMap<String, String> nameItems = ((RobotApplication) getApplication()).getDatabaseHelper().getScratchDbAdapter().fetchDataByName(projectName, robot_select_index);
            Logger.d(TAG, "nameItems.size()=" + nameItems.size());
            hasOldName = nameItems.containsKey(projectName);
            projectId = nameItems.get(projectName);

            // A returned map of 300 or more entries stops the save with -2 before anything is
            // written.
            if (nameItems.size() >= 300) {
                return -2;
            }
            String savePath;
            // Without an image path a new timestamped file under snapshot is used; a given path is
            // overwritten.
            if (GlobalUtil.isEmpty(projectImg)) {
                savePath = FileUtils.getFilePath(WebViewControlActivity.this, "snapshot") + "/scratch_snapshot_" + System.currentTimeMillis() + ".jpg";
            } else {
                savePath = projectImg;
            }
            Logger.d(TAG, "savePath=" + savePath);

            if (!hasOldName) {
                // A new name is inserted and a known one updated; after an update Glide's disk
                // cache is cleared here, off the main thread as Glide requires, dropping cached
                // copies of the reused image path.
                newId = (int) ((RobotApplication) getApplication()).getDatabaseHelper().getScratchDbAdapter().addScratch(new ScratchItem(projectName, projectContent, savePath, null, robot_select_index));
            } else {
                newId = ((RobotApplication) getApplication()).getDatabaseHelper().getScratchDbAdapter().updateScratch(new ScratchItem(Long.parseLong(projectId), projectName, projectContent, savePath, null, robot_select_index));
                Glide.get(WebViewControlActivity.this).clearDiskCache();
            }

            if (newId == -1) {
                return -1;
            }

            // The captured picture is drawn into an RGB_565 bitmap of its size and written as JPEG
            // at quality 90 after the old file is deleted.
            Bitmap bitmap = Bitmap.createBitmap(snapShot.getWidth(), snapShot.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            snapShot.draw(canvas);
            try {
                File pathFile = new File(savePath);
                if (pathFile.exists()) {
                    if(pathFile.isFile()){
                        pathFile.delete();
                    }
                }

                FileOutputStream fileOutputStream = new FileOutputStream(pathFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Logger.d(TAG, "SaveWorkTask, onPostExecute result=" + result);
            WebViewControlActivity.this.save_working_light.clearAnimation();
            WebViewControlActivity.this.save_working_light.setVisibility(View.GONE);
            WebViewControlActivity.this.save_working_light_layout.setVisibility(View.GONE);
            // After an update Glide's memory cache is cleared too, which Glide requires on the
            // main thread. A result of -2 asks whether to open the project list in edit mode.
            if (result == 1) {
                if (hasOldName) {
                    Glide.get(WebViewControlActivity.this).clearMemory();
                    runJavaScript("showTips('"+getResources().getString(R.string.scratch_update_success)+"');");
                } else {
                    runJavaScript("showTips('"+getResources().getString(R.string.scratch_add_success)+"');");
                }
            } else if (result == -1) {
                runJavaScript("showTips('"+getResources().getString(R.string.scratch_add_fail) + "');");
            } else if (result == -2) {//提示确认删除
                AlertDialog.Builder builder = new AlertDialog.Builder(WebViewControlActivity.this);
                builder.setTitle(R.string.warn).setMessage(WebViewControlActivity.this.getString(R.string.scratch_history_overflow));
                builder.setPositiveButton(WebViewControlActivity.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(WebViewControlActivity.this,
                                ScratchProjectListActivity.class);
                        intent.putExtra("onEditMode", "true");
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(WebViewControlActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }
        }
    }

    /**
     * 0 lets connectBluetooth open device management; connectBluetooth sets it to 1 and onRestart
     * resets it to 0.
     */
    private long mOpenDeviceManagePageFlag = 0L;

    /**
     * Runs on the UI thread because the task's onPreExecute uses views and the WebView. While the
     * overlay is visible, including during the initial load of page 1000, the request is ignored.
     */
    public void saveWork(String projectId, String projectName, String projectContent, String projectImg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (save_working_light.getVisibility() != View.VISIBLE) { // 正在保存时不响应
                    new SaveWorkTask().executeOnExecutor(((RobotApplication) getApplication()).getExecutorComm(), projectId, projectName, projectContent, projectImg);
                }
            }
        });
    }

    /**
     * Opens the system picker for any openable file; onActivityResult then filters audio by
     * extension.
     */
    public void openFileChoooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, SELECTED_AUDIO_FROM_FILE_REQUEST_CODE);
    }

    /**
     * Accepts a picked file whose extension, compared in lower case, is in the list. The name lies
     * between the last "/" and the last ".", and the extension follows: "/x/y/Song.MP3" gives
     * "Song" and "mp3". A new name is stored and sent to the page; a known name only shows a
     * toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECTED_AUDIO_FROM_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            final List<String> AUDIO_EXTENSION = new ArrayList<String>() {
                {
                    add("m4a");
                    add("ac3");
                    add("amr");
                    add("ape");
                    add("flac");
                    add("mid");
                    add("mp3");
                    add("ogg");
                    add("ra");
                    add("wav");
                    add("wma");
                    add("aac");
                    add("aac+");
                    add("3gp");
                }
            };

            // The content Uri is turned into a file path by GlobalUtil.getPath; an empty path
            // shows the choose_right_audio toast.
            Uri uri = data.getData();
            String audio_file_path = GlobalUtil.getPath(WebViewControlActivity.this, uri);
            if (GlobalUtil.isEmpty(audio_file_path)) {
                Toast.makeText(WebViewControlActivity.this, R.string.choose_right_audio, Toast.LENGTH_LONG).show();
                return;
            }
            Log.i("liqy", "selected audio from file=" + audio_file_path);
            String audioName;
            int lastIndex = audio_file_path.lastIndexOf(".");
            String ext = audio_file_path.substring(lastIndex + 1, audio_file_path.length());
            audioName = audio_file_path.substring(audio_file_path.lastIndexOf("/") + 1, lastIndex);
            if (AUDIO_EXTENSION.contains(ext.toLowerCase())) {
                boolean existFlag = ((RobotApplication) getApplication()).getDatabaseHelper().getCustomAudioDbAdapter().existCustomAudio(audioName);
                Logger.d(TAG, audioName + " existFlag=" + existFlag);
                if (!existFlag) {
                    ((RobotApplication) getApplication()).getDatabaseHelper().getCustomAudioDbAdapter().addCustomAudio(new CustomAudio(audioName, audio_file_path, null));
                    // 转义后放入JS单引号字符串
                    String jsPath = audio_file_path.replace("\\", "\\\\").replace("'", "\\'");
                    // Backslashes are doubled before quotes are escaped; the other order would
                    // double the backslash added before each quote. "it's" becomes "it\'s".
                    runJavaScript("fillCustomAudio('"+jsPath+"');");
                } else {
                    Toast.makeText(WebViewControlActivity.this, R.string.custom_audio_added, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(WebViewControlActivity.this, R.string.choose_right_audio, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends every stored custom audio path to the page with the same escaping, one fillCustomAudio
     * call per entry, on the UI thread.
     */
    public void loadCustomAudioFile() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<CustomAudio> result_data = ((RobotApplication) getApplication()).getDatabaseHelper().getCustomAudioDbAdapter().fetchAllCustomAudio();
                if (!result_data.isEmpty()) {
                    int resultCount = result_data.size();
                    for (int i = 0; i < resultCount; i++) {
                        String url = result_data.get(i).getUrl();
                        if (url != null) {
                            url = url.replace("\\", "\\\\").replace("'", "\\'");
                        }
                        runJavaScript("fillCustomAudio('"+url+"');");
                    }
                }
            }
        });
    }
}
