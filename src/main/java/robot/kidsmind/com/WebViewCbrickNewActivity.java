/*
 * Hosts a WebView block-programming page and connects it to a robot over Bluetooth LE, the device
 * camera and microphone, cloud recognition requests, audio files and a local project database.
 * onCreate picks a bundled HTML page from page_type and the selected robot index. It then
 * registers a receiver for connection and data broadcasts and sends BluetoothLeServiceNew the
 * get-connected-devices action. A JavaScriptCbrickNewInterface built with this activity is exposed
 * to page scripts as webviewJS, and results go back to the page through runJavaScript calls to
 * named page functions such as parseAIDataRet and showTips. A WebViewControlHandler runs the
 * delayed UI steps: opening the device page, arming one camera capture and hiding the save
 * overlay. The isActivityOn and isFinishing checks make camera and network callbacks do nothing
 * once the activity is stopped.
 */
package robot.kidsmind.com;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.bumptech.glide.Glide;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

import robot.kidsmind.com.blueutils.CbrickNewBleUtil;
import robot.kidsmind.com.entity.BaiduV2GestureRespone;
import robot.kidsmind.com.entity.BaiduV3DetectRequest;
import robot.kidsmind.com.entity.BaiduV3DetectResponse;
import robot.kidsmind.com.entity.CustomAudio;
import robot.kidsmind.com.entity.DetectResult;
import robot.kidsmind.com.entity.GestureResult;
import robot.kidsmind.com.entity.ScratchItem;
import robot.kidsmind.com.entity.image_classify.ImageClassifyResponse;
import robot.kidsmind.com.entity.image_classify.Result;
import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.utils.Base64ImageUtils;
import robot.kidsmind.com.utils.FileUtils;
import robot.kidsmind.com.utils.GlobalUtil;
import robot.kidsmind.com.utils.GsonUtil;
import robot.kidsmind.com.utils.HttpConnector;
import robot.kidsmind.com.utils.IPostListener;
import robot.kidsmind.com.utils.JavaScriptCbrickNewInterface;

/**
 * Implements the speech SDK's EventListener so events from the asr EventManager arrive in onEvent.
 */
public class WebViewCbrickNewActivity extends AppCompatActivity implements EventListener {
    private static final String TAG = "WebViewCbrickNewActivity";
    private WebView _webView;

    /**
     * Container for the camera preview; it is shown by startAiEngine and hidden by stopAiEngine.
     * The response handlers restart preview only while it is visible.
     */
    private RelativeLayout preview_view_layout;
    /**
     * Spinner shown while a captured frame waits for its recognition response.
     */
    private ImageView ai_loading;
    /**
     * Animated light that also serves as the busy flag checked by saveWork.
     */
    private ImageView save_working_light;
    private RelativeLayout save_working_light_layout;

    /**
     * Delivers the delayed messages for the device page, the capture gate and the save overlay.
     */
    private WebViewControlHandler mHandler;

    private static final int SELECTED_AUDIO_FROM_FILE_REQUEST_CODE = 100;
    /**
     * Chooses which page loads and how back behaves. The initial 1000 is replaced in onCreate by
     * the intent extra, which defaults to 200, and is later rewritten by onNewIntent and
     * backAction.
     */
    private int page_type = 1000;
    /**
     * Read from RobotApplication in onCreate. Values 6 and 7 choose different pages, device
     * screens and stop commands throughout the class.
     */
    private int robot_select_index = 7;
    /**
     * Cleared in onStop and set again in onRestart. Camera and network callbacks check it, so
     * results that arrive while the activity is stopped are dropped.
     */
    private boolean isActivityOn = true;
    /**
     * Changed only by the connection broadcasts. connectBluetooth, writeBluetoothData and stopAll
     * send commands only while it is true.
     */
    private boolean ble_connected = false;
    /**
     * Last wheel values copied from CbrickNewBleUtil when sensor 2 is read; both stay -1 until
     * then.
     */
    private int leftRids = -1, rightRids = -1;

    /**
     * Folder for captured frames, set on the first camera start.
     */
    private String saveAiPicPath;
    /**
     * Stays -1 until startAiEngine sets it. openCamera treats 0 as the back camera and 1 as the
     * front camera.
     */
    private int cameraIndex = -1;
    /**
     * Last engine type passed to startAiEngine. The preview callback reads it to choose which
     * recognition request to send.
     */
    private String aiType;
    /**
     * One-shot capture gate. MESSAGE_AI_START_RECOGNITION sets it; the first preview frame that
     * uses it clears it, and so does stopAiEngine.
     */
    private boolean isAiDelayTimeEnd = false;
    /**
     * Height of the last notch rectangle reported, or -1 when no notch was reported.
     */
    private int notchHeight = -1;

    private TextureView textureView;
    /**
     * One instance per camera setup, reused when the camera is reopened for another index.
     */
    private MyPreviewCallback myPreviewCallback;
    /**
     * Opened on the first camera start and kept until onDestroy, or until a different camera index
     * is requested.
     */
    private Camera mCamera;

    /**
     * Speech recognition manager, created on the first type "0" start and reused after that.
     */
    private EventManager asr;

    /**
     * Path of the temporary recording, set by startRecording. playRecording(null) and
     * saveRecording use it.
     */
    private String recordTempFileUrl = null;
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;


    /**
     * Holds the activity through a weak reference, so queued delayed messages do not keep a
     * destroyed activity alive. Messages are ignored once the activity is finishing.
     */
    private static class WebViewControlHandler extends Handler {
        private final WeakReference<WebViewCbrickNewActivity> mTarget;
        public static final int MESSAGE_OPEN_DEVICEMANAGE = 0x0002;
        public static final int MESSAGE_AI_START_RECOGNITION = 0x0004;
        public static final int MESSAGE_SAVE_WORK_SUCCESS = 0x0005;

        WebViewControlHandler(WebViewCbrickNewActivity activity) {
            mTarget = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WebViewCbrickNewActivity theActivity = mTarget.get();
            if (theActivity != null) {
                if (theActivity.isFinishing()) return;
    
                switch (msg.what) {
                    case MESSAGE_OPEN_DEVICEMANAGE:
                        // Index 6 opens the BLE device page; every other index opens the new
                        // device page.
                        if (theActivity.robot_select_index == 6) {
                            Intent ip = new Intent(theActivity, DeviceMainBLEActivity.class);
                            theActivity.startActivity(ip);
                        } else {
                            Intent ip = new Intent(theActivity, DeviceMainCbrickNewActivity.class);
                            theActivity.startActivity(ip);
                        }
                        break;
                    case MESSAGE_AI_START_RECOGNITION:
                        // Arms the preview callback so the next camera frame is captured and sent
                        // for recognition. It also starts the spinner, which runs until a response
                        // arrives.
                        theActivity.isAiDelayTimeEnd = true;
                        theActivity.ai_loading.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(theActivity, R.anim.comm_loop_anim);
                        theActivity.ai_loading.setAnimation(animation);
                        break;
                    case MESSAGE_SAVE_WORK_SUCCESS:
                        // Ends the save overlay shown during page load or during a save.
                        theActivity.save_working_light.clearAnimation();
                        theActivity.save_working_light.setVisibility(View.GONE);
                        theActivity.save_working_light_layout.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Tracks the Bluetooth connection state from the service's broadcasts and forwards device
     * notifications to the page.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) return;

            if ("amarino.intent.action.ACTION_CONNECTED_DEVICES".equals(action)) {
                intent.getStringExtra("amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES");
                ble_connected = intent.getBooleanExtra("amarino.intent.extra.DEVICE_STATE", false);
                // For index 6, a new connection makes the page run its init callback again.
                if (ble_connected && robot_select_index == 6) runJavaScript("cbrickRefrshInitCallback();");
    
            } else if ("amarino.intent.action.CONNECTION_FAILED".equals(action)) {
                ble_connected = false;
    
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Only index 6 forwards raw notifications. The payload is quoted with toJsString,
                // so any text arrives as a single string argument.
                if (robot_select_index != 6) return;
                String receivedData = intent.getStringExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA");
                runJavaScript("cbrickNotifyCallback(" + toJsString(receivedData) + ");");
    
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_webview_cbrick_new_control);

        // Lets content draw into the notch area. When a notch exists, each reported rectangle
        // updates notchHeight. On page 200 it also sets the left spacer view to the notch width,
        // so page content stays clear of the notch.
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        NotchScreenManager.getInstance().getNotchInfo(this, notchScreenInfo -> {
            Logger.d(TAG, "Is this screen notch = " + notchScreenInfo.hasNotch);
            if (notchScreenInfo.hasNotch) {
                for (Rect rect : notchScreenInfo.notchRects) {
                    int left = rect.left;
                    notchHeight = rect.height();
                    Logger.d(TAG, "notch screen rect = " + rect.toShortString());
                    Logger.d(TAG, "notch screen rect left = " + left + ", height = " + notchHeight);
                    if (page_type == 200) {
                        View notchView = findViewById(R.id.webview_left_notch);
                        notchView.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) notchView.getLayoutParams();
                        layoutParams.width = rect.width();
                        notchView.setLayoutParams(layoutParams);
                    }
                }
            }
        });

        // The handler must exist before the page loads, because onProgressChanged and
        // connectBluetooth post to it.
        mHandler = new WebViewControlHandler(this);
        preview_view_layout = findViewById(R.id.preview_view_layout);
        ai_loading = findViewById(R.id.ai_loading);
        save_working_light = findViewById(R.id.save_working_light);
        save_working_light_layout = findViewById(R.id.save_working_light_layout);
        _webView = findViewById(R.id.webview);

        // A missing extra means 200.
        page_type = getIntent().getIntExtra("page_type", 200);
        configureWebView();

        robot_select_index = ((RobotApplication) getApplication()).getRobot_select_index();
        String currentLang = ((RobotApplication) getApplication()).getCurrentLanguage();
        // Any language other than zh or en falls back to zh; for example, fr loads the page with
        // lang=zh.
        if (!currentLang.equals("zh") && !currentLang.equals("en")) {
            currentLang = "zh";
        }
        // Page 199 loads one page. Page 200 shows the loading light and picks a page by API level
        // and robot index. Other page types load nothing, and so do robot indices other than 6 and
        // 7 on API 23 and up.
        if (page_type == 199) {
            _webView.loadUrl("file:///android_asset/txbot/model_ste_yd.htm?" +
                    "lang=" + currentLang + "&robot_index=" + robot_select_index);
        } else if (page_type == 200) {
            // The animated light stays until MESSAGE_SAVE_WORK_SUCCESS hides it after the page
            // reports full progress. saveWork drops save requests while it is visible.
            save_working_light.setVisibility(View.VISIBLE);
            save_working_light.setBackgroundResource(R.drawable.light_loading);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.comm_loop_anim);
            save_working_light.setAnimation(animation);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // 提示Android版本太低
                Toast.makeText(this, getResources().getString(R.string.android_version_unsupported), Toast.LENGTH_LONG).show();
                _webView.loadUrl("file:///android_asset/txbot/model_bc2.htm?" +
                        "lang=" + currentLang + "&robot_index=" + robot_select_index + "&devOpen=" + ((RobotApplication) getApplication()).isDevOpen());
            } else {
                if (robot_select_index == 6) {
                    _webView.loadUrl("file:///android_asset/txbot/model_bc_jr.htm?" +
                            "lang=" + currentLang + "&robot_index=" + robot_select_index);
                } else if (robot_select_index == 7) {
                    _webView.loadUrl("file:///android_asset/txbot/model_bc.htm?" +
                            "lang=" + currentLang + "&robot_index=" + robot_select_index + "&devOpen=" + ((RobotApplication) getApplication()).isDevOpen());
                }
            }
        }

        // Registered before the service request below, so the connection-state broadcasts handled
        // by the receiver can update ble_connected.
        IntentFilter filter = new IntentFilter();
        filter.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");
        filter.addAction("amarino.intent.action.CONNECTION_FAILED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        this.registerReceiver(receiver, filter);
        // Sends the get-connected-devices action so that current state can come back through the
        // receiver registered above.
        Intent service = new Intent(this, BluetoothLeServiceNew.class);
        service.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
        startService(service);
    }

    /**
     * 跳机器识别网页
     */
    public void openMachineLearn() {
        // Uses the same language fallback as onCreate. The target page gets from_bc=1 and extras
        // for in-page video and speech output.
        String currentLang = ((RobotApplication) getApplication()).getCurrentLanguage();
        if (!currentLang.equals("zh") && !currentLang.equals("en")) {
            currentLang = "zh";
        }
        Intent intent = new Intent(this, WebviewComPortraitActivity.class);
        intent.putExtra("isUsingH5Video", true);
        intent.putExtra("isNeedTts", true);
        intent.putExtra("loadUrl", "file:///android_asset/txbot/machine_learning.htm?from_bc=1&lang=" + currentLang);
        startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.i(TAG, "onNewIntent");
        // setIntent makes the getIntent calls below, and any later ones, read the new extras.
        setIntent(intent);
        page_type = getIntent().getIntExtra("page_type", 200);
        int course_type = getIntent().getIntExtra("course_type", 0);
        // Types below 100 open a task result with course_type. The third argument is the
        // JavaScript string "null", because null is concatenated between the quotes.
        if (page_type < 100) {
            runJavaScript("openTaskWorkRet("+course_type+", "+page_type+", \""+null+"\");");
        } else if (page_type == 100) {
            String projectId = getIntent().getStringExtra("projectId");
            String projectName = getIntent().getStringExtra("projectName");
            String projectContent = getIntent().getStringExtra("projectContent");
            String projectImg = getIntent().getStringExtra("projectImg");
            runJavaScript("openHistoryWorkRet(" + toJsString(projectId) + ", " + toJsString(projectName) + ", "
                    + toJsString(projectContent) + ", " + toJsString(projectImg) + ");");
        }
    }

    /**
     * Builds a double-quoted JavaScript string literal. JSONObject.quote escapes quotes,
     * backslashes and control characters, and String.valueOf turns null into the text null. U+2028
     * and U+2029 are escaped because older JavaScript treats them as line breaks inside string
     * literals. For example, say "hi" becomes "say \"hi\"".
     */
    private static String toJsString(String value) {
        return JSONObject.quote(String.valueOf(value)).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back is consumed and routed to backAction; other keys keep their default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                Logger.i(TAG, "KEYCODE_BACK");
                backAction();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void backAction() {
        // Page types below 190, such as those onNewIntent sets, return to the editor: page_type
        // becomes 200, running work stops and the page reloads its work. 199, 200 and higher
        // values close the activity.
        if (page_type < 190) {
            page_type = 200;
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

    @Override
    public void onBackPressed() {
        backAction();
    }

    /**
     * Returns the latest value cached in CbrickNewBleUtil as text. Sensor 0 gives infrared, 1
     * gives ultrasonic, and 2 gives left and right joined by &, for example 12&15. When
     * disconnected, or for any other sensor number, it returns "255"; a disconnected read also
     * starts connectBluetooth's device-page prompt.
     */
    public String getCbrickNewSensorData(int _sensor) {
        String ret = "255";
        if (connectBluetooth(null)) {
            if (_sensor == 0) {
                Logger.d(TAG, "CbrickNewBleUtil.getInstance().infrared=" + CbrickNewBleUtil.getInstance().infrared);
                ret = "" + CbrickNewBleUtil.getInstance().infrared;
            } else if (_sensor == 1) {
                ret = "" + CbrickNewBleUtil.getInstance().ultrasonic;
            } else if (_sensor == 2) {
                leftRids = CbrickNewBleUtil.getInstance().leftRids;
                rightRids = CbrickNewBleUtil.getInstance().rightRids;
                ret = leftRids + "&" + rightRids;
            }
        }
        return ret;
    }

    /**
     * Sends the command text to BluetoothLeServiceNew as a write action. While disconnected
     * nothing is sent, and the device-page prompt is started instead.
     */
    public void writeBluetoothData(String _data) {
        if (connectBluetooth(_data)) {
            Intent service = new Intent(this, BluetoothLeServiceNew.class);
            service.setAction("command.write.data");
            service.putExtra("mWriteMsg", _data);
            startService(service);
        }
    }

    /**
     * 0 means the device page may be opened. The first disconnected call sets it to 1 and onResume
     * resets it, so repeated disconnected calls open the page at most once per resume.
     */
    private long mOpenDeviceManagePageFlag = 0;

    /**
     * Returns true when connected. When disconnected it returns false, and the first such call
     * since the last resume stops the running page program (except on page 199) and opens the
     * device page 100 ms later. Queued open messages are removed first, so only one open is ever
     * pending.
     */
    public boolean connectBluetooth(String _data) {
        boolean ret = true;
        if (!ble_connected) {
            // 未连接设备要打开连接页面
            if (mOpenDeviceManagePageFlag == 0) {
                mOpenDeviceManagePageFlag = 1;
                if (page_type != 199) {
                    // 立刻停止程序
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
            ret = false;
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the device page, or from anywhere else, allows the next disconnected
        // call to prompt again.
        mOpenDeviceManagePageFlag = 0;
    }

    @Override
    protected void onDestroy() {
        // The camera stays open from the first AI start until destroy, so it is released here. The
        // receiver registered in onCreate is unregistered to match.
        if(null != mCamera){
            mCamera.release();
            mCamera = null;
        }
        this.unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Posts stopAll to the UI thread, so callers on other threads can use it.
     */
    public void stopAllAction(final int _errorcode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopAll(_errorcode);
            }
        });
    }

    /**
     * 点击停止执行程序
     */
    private void stopAll(int _errorcode) {
        // Stop commands go out only while connected. Index 7 sends one command. Index 6 sends two,
        // the second after 50 ms on a Handler bound to the calling thread's looper.
        if (ble_connected) {
            if (robot_select_index == 7) {
                writeBluetoothData("0&0&2");
            } else if (robot_select_index == 6) {
                writeBluetoothData("2348303024");
                // 等待50毫秒后再发送第二条指令
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        writeBluetoothData("2345303024");
                    }
                }, 50);
            }
        }
        // Type "1" shares its branch with "2" and "3" in stopAiEngine, so these two calls stop
        // both speech and camera recognition.
        stopAiEngine("0");
        stopAiEngine("1");
        runJavaScript("closePage();");
    }

    /**
     * On API 19 and later, evaluateJavascript runs the code and the result is ignored; older
     * versions load a javascript: URL instead. On the evaluate path the prefix is parsed as a
     * JavaScript statement label, so the code still runs. Like all WebView calls, this must run on
     * the UI thread.
     */
    public void runJavaScript(String javascript_code) {
        if (Build.VERSION.SDK_INT >= 19) {
            _webView.evaluateJavascript("javascript:" + javascript_code, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });
        } else {
            _webView.loadUrl("javascript:" + javascript_code);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Lets camera and network callbacks act again after the activity returns to the
        // foreground.
        isActivityOn = true;
        Log.i(TAG, "On onRestart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the activity halts robot motion, recognition and the page program. With
        // isActivityOn false, late camera and network callbacks return early.
        isActivityOn = false;
        stopAll(0);
        Log.i(TAG, "On onStop");
    }

    /**
     * Stores a string in app shared preferences under the given key.
     */
    public void userPro_Set(String _key, String _value) {
        GlobalUtil.setStringSharedPreferences(getApplication(), _key, _value);
    }

    /**
     * Returns the stored string, or an empty string when the key is absent.
     */
    public String userPro_Get(String _key) {
        return GlobalUtil.getStringSharedPreferences(getApplication(), _key, "");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(){
        WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);

        // use cache
        settings.setAllowFileAccess(true); // file access
        settings.setAppCacheEnabled(true);  // app cache
        settings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath()); // cache path
        settings.setAppCacheMaxSize(8 * 1024 * 1024); // max cahce size is 8MB
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager cookieManager = CookieManager.getInstance();
        // On API 21 and later, media may play without a user gesture and third-party cookies are
        // accepted; older versions only turn cookies on.
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMediaPlaybackRequiresUserGesture(false);
            cookieManager.setAcceptThirdPartyCookies(_webView, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }

        JavaScriptCbrickNewInterface jsint = new JavaScriptCbrickNewInterface(WebViewCbrickNewActivity.this, (RobotApplication) getApplication());
        // Page scripts reach the bridge object through the global name webviewJS.
        _webView.addJavascriptInterface(jsint, "webviewJS");
        // Consuming long clicks suppresses the WebView's default long-press text selection and
        // context menu.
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
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                Logger.i("devlog", description);
            }

            // Returning false keeps every navigation inside this WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        _webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                result.confirm();
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    request.grant(request.getResources());
                    request.getOrigin();
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // On page 200, a full load shows the overlay and hides it 1200 ms later through
                // MESSAGE_SAVE_WORK_SUCCESS. Queued messages are removed first, so repeated 100
                // reports only restart the timer.
                if (page_type == 200 && newProgress == 100) {
                    save_working_light_layout.setVisibility(View.VISIBLE);
                    mHandler.removeMessages(WebViewControlHandler.MESSAGE_SAVE_WORK_SUCCESS);
                    mHandler.sendEmptyMessageDelayed(WebViewControlHandler.MESSAGE_SAVE_WORK_SUCCESS, 1200);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Only console levels other than LOG are written to the log, with the source and
                // line.
                if (!consoleMessage.messageLevel().name().equals("LOG")) {
                    Logger.i(TAG, "[" + consoleMessage.messageLevel() + "] "
                            + consoleMessage.message() + "(" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
                }
                return super.onConsoleMessage(consoleMessage);
            }

        });

    }

    /**
     * Runs on the UI thread so SaveWorkTask can capture the WebView. A visible save light means a
     * save or the first page load is still in progress, and the request is dropped.
     */
    public void saveWork(final String projectId, final String projectName, final String projectContent, final String projectImg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (save_working_light.getVisibility() != View.VISIBLE) {
                    new SaveWorkTask().executeOnExecutor(((RobotApplication) getApplication()).getExecutorComm(),
                            new String[]{projectId, projectName, projectContent, projectImg});
                }
            }
        });
    }

    /**
     * 从文件选择音频
     */
    public void openFileChoooser() {
        // Any MIME type is offered; onActivityResult checks the file extension.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("*/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(i, SELECTED_AUDIO_FROM_FILE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepts only extensions in the list, compared in lower case: /sdcard/Music/Song.MP3
        // gives type mp3 and name Song. A path GlobalUtil cannot resolve, a wrong extension or a
        // name already stored shows a toast and stops. Otherwise the file is stored and sent to
        // the page.
        if (requestCode == SELECTED_AUDIO_FROM_FILE_REQUEST_CODE && RESULT_OK == resultCode) {
            List<String> audioList = new ArrayList<String>() {{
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
            }};

            String selectedPath = GlobalUtil.getPath(this, data.getData());
            if (GlobalUtil.isEmpty(selectedPath)) {
                Toast.makeText(this, R.string.choose_right_audio, Toast.LENGTH_LONG).show();
                return;
            }
            Log.i("devlog", "selected audio from file=" + selectedPath);
            int filedotpos = selectedPath.lastIndexOf(".");
            String typeStr = selectedPath.substring(filedotpos + 1, selectedPath.length());
            String audioName = selectedPath.substring(selectedPath.lastIndexOf("/") + 1, filedotpos);

            if (!audioList.contains(typeStr.toLowerCase())) {
                // not audio file type
                Toast.makeText(this, R.string.choose_right_audio, Toast.LENGTH_LONG).show();
                return;
            }

            // check if exist
            boolean existFlag = ((RobotApplication) getApplication()).getDatabaseHelper().getCustomAudioDbAdapter().existCustomAudio(audioName);
            Logger.d(TAG, audioName + " existFlag=" + existFlag);
            if (existFlag) {
                Toast.makeText(this, R.string.custom_audio_added, Toast.LENGTH_LONG).show();
                return;
            }

            ((RobotApplication) getApplication()).getDatabaseHelper().getCustomAudioDbAdapter()
                    .addCustomAudio(new CustomAudio(audioName, selectedPath, null));
            // Only the new file is sent here; loadCustomAudioFile sends the whole stored list.
            runJavaScript("fillCustomAudio(" + toJsString(selectedPath) + ");");
        }
    }

    /**
     * Sends every stored custom audio path to the page, one fillCustomAudio call per entry, in the
     * order the database returns them.
     */
    public void loadCustomAudioFile() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<CustomAudio> cas = ((RobotApplication) getApplication()).getDatabaseHelper().getCustomAudioDbAdapter().fetchAllCustomAudio();
                if (!cas.isEmpty()) {
                    int cassize = cas.size();
                    for (int i = 0; i < cassize; i++) {
                        runJavaScript("fillCustomAudio(" + toJsString(cas.get(i).getUrl()) + ");");
                    }
                }
            }
        });
    }

    /**
     * Scans every camera; if several face the same way, the highest index wins. Returns null when
     * the requested facing is absent or opentype is neither 0 nor 1, for example opentype 1 on a
     * device with only a back camera.
     */
    private Camera openCamera(int opentype) {  //根据预览传递过来的opentype（0表示后摄，1表示前摄）值，来打开对应的摄像头
        int frontIndex = -1;
        int backIndex = -1;
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int cameraIndex = 0; cameraIndex < cameraCount; cameraIndex++) {
            Camera.getCameraInfo(cameraIndex, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontIndex = cameraIndex;
            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backIndex = cameraIndex;
            }
        }
        Logger.i(TAG, "opentype=" + opentype + ", frontIndex=" + frontIndex + ", backIndex=" + backIndex);
        if (opentype == 1 && frontIndex != -1) {
            return Camera.open(frontIndex);
        } else if (opentype == 0 && backIndex != -1) {
            return Camera.open(backIndex);
        }
        return null;
    }

    /**
     * Starts recognition of the given type while the activity is running. Type "0" starts speech
     * recognition with _data as the language. Types "1" to "3" use the camera and lead to
     * requestBaiduV2Gesture, requestBaiduV2Emotion and requestBaiduV2AdvancedGeneral in that
     * order. For these, _data is the capture delay in seconds and _cameraIndex picks the back (0)
     * or front (1) camera.
     */
    public void startAiEngine(String _type, String _data, String _cameraIndex) {
        if (isActivityOn && !isFinishing()) {
            this.aiType = _type;
            if (aiType.equals("0")) {
                // The recognizer and its listener are created once and reused on later starts.
                if (asr == null) {
                    asr = EventManagerFactory.create(this, "asr");
                    asr.registerListener(this); //  EventListener 中 onEvent方法
                }
                Map<String, Object> params = new LinkedHashMap<String, Object>();
                params.put("accept-audio-volume", false);

                // zh and en map to different pid values; any other _data leaves pid out.
                if (_data.equals("zh")) {
                    params.put("pid", 1537);
                } else if (_data.equals("en")) {
                    params.put("pid", 1737);
                }
                params.put("disable-punctuation", true);

                String json = new JSONObject(params).toString();
                asr.send("asr.start", json, null, 0, 0);
                Log.i(TAG, "输入参数：" + json);
            } else if (aiType.equals("1") || aiType.equals("2") || aiType.equals("3")) {
                // First camera start: clears earlier captures and sets the surface listener. The
                // camera is opened in onSurfaceTextureAvailable, once the preview surface exists,
                // not here.
                if (mCamera == null) {
                    cameraIndex = Integer.valueOf(_cameraIndex);
                    saveAiPicPath = FileUtils.getFilePath(this, "v3detect");
                    File v3dPath = new File(saveAiPicPath);
                    if(v3dPath.exists() && v3dPath.isDirectory() && v3dPath.listFiles().length > 0) {
                        GlobalUtil.deleteAll(v3dPath);
                    }

                    myPreviewCallback = new MyPreviewCallback();
                    textureView = (TextureView) findViewById(R.id.preview_view);
                    textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                            if (isActivityOn && !isFinishing()) {
                                Log.i("devlog", "onSurfaceTextureAvailable, cameraIndex=" + cameraIndex);
                                try {
                                    // If openCamera returns null, the next call throws. The catch
                                    // below then reports the camera init failure and stops the
                                    // page program with code 1.
                                    mCamera = openCamera(cameraIndex);
                                    Camera.Parameters parameters = mCamera.getParameters();  //得到相机参数设置对象
                                    // Preview and picture sizes both come from
                                    // GlobalUtil.getOptimalPhotoSize with a 400 by 225 target.
                                    Camera.Size opPreviewSize = GlobalUtil.getOptimalPhotoSize(mCamera.getParameters().getSupportedPreviewSizes(), 400, 225);
                                    Logger.i(TAG, "opPreviewSize, width=" + opPreviewSize.width + ", height=" + opPreviewSize.height);
                                    parameters.setPreviewSize(opPreviewSize.width, opPreviewSize.height);

                                    Camera.Size opPictureSize = GlobalUtil.getOptimalPhotoSize(mCamera.getParameters().getSupportedPictureSizes(), 400, 225);
                                    Logger.i(TAG, "opPictureSize, width=" + opPictureSize.width + ", height=" + opPictureSize.height);
                                    parameters.setPictureSize(opPictureSize.width, opPictureSize.height);

                                    // Continuous-video focus is preferred, then auto; if neither
                                    // is supported, the device default stays.
                                    List<String> focusModes = parameters.getSupportedFocusModes();
                                    if (focusModes != null) {
                                        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                                        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                        }
                                    }
                                    mCamera.setParameters(parameters);  //将修改后的参数放置入摄像头设定中

                                    // Parameters are applied before the surface is attached and
                                    // preview starts; the frame callback is set once preview runs.
                                    mCamera.setPreviewTexture(surface);
                                    mCamera.startPreview(); //开始预览
                                    mCamera.setPreviewCallback(myPreviewCallback);  //通过mCamera设定回调方法
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(WebViewCbrickNewActivity.this, getResources().getString(R.string.ai_camera_init_fail), Toast.LENGTH_SHORT).show();
                                    runJavaScript("stopCode(1);");
                                }
                            }
                        }

                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                            Log.i("devlog", "onSurfaceTextureSizeChanged");
                        }

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                            Log.i("devlog", "onSurfaceTextureDestroyed");
                            return false;
                        }

                        @Override
                        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                        }
                    });
                } else {
                    // Camera already open: a different index releases it and opens the other
                    // camera on the existing surface. The same index only restarts preview.
                    if (Integer.valueOf(_cameraIndex) != cameraIndex) {
                        cameraIndex = Integer.valueOf(_cameraIndex);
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
                            Toast.makeText(WebViewCbrickNewActivity.this, getResources().getString(R.string.ai_camera_init_fail), Toast.LENGTH_SHORT).show();
                            runJavaScript("stopCode(1);");
                            // On failure, return before the preview is shown or a capture is
                            // armed.
                            return;
                        }
                    }
                    mCamera.startPreview(); //开始预览
                    mCamera.setPreviewCallback(myPreviewCallback);
                }

                // Shows the preview and schedules the capture. _data is in seconds, so "1.5" gives
                // 1500 ms, and any earlier pending capture message is replaced.
                preview_view_layout.setVisibility(View.VISIBLE);
                isAiDelayTimeEnd = false;
                int requestAiDelayTime = Double.valueOf(Double.valueOf(_data) * 1000).intValue();
                mHandler.removeMessages(WebViewControlHandler.MESSAGE_AI_START_RECOGNITION);
                mHandler.sendEmptyMessageDelayed(WebViewControlHandler.MESSAGE_AI_START_RECOGNITION, requestAiDelayTime);
                Log.i("devlog", "startAiEngine, requestAiDelayTime=" + requestAiDelayTime);
            }
        }
    }

    /**
     * Receives preview frames and turns the first one after the gate opens into a saved JPEG and
     * one recognition request.
     */
    class MyPreviewCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Frames are skipped until MESSAGE_AI_START_RECOGNITION opens the gate, and also while
            // the activity is stopped or finishing.
            if (!isAiDelayTimeEnd || !isActivityOn || isFinishing()) {
                return;
            }
            Log.i(TAG, "onPreviewFrame request api");
            // Closing the gate and stopping preview make this a one-shot capture. The response
            // handlers restart preview but leave the gate closed, so another capture needs another
            // scheduled message, and in this class only startAiEngine sends one.
            isAiDelayTimeEnd = false;
            Camera.Size size = camera.getParameters().getPreviewSize(); //获取预览大小
            mCamera.stopPreview();
            try {
                // The frame is NV21 at the preview size. It is compressed to JPEG at quality 80,
                // decoded, and written again as a timestamped JPEG file that the request methods
                // read.
                YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                image.compressToJpeg(new Rect(0, 0, size.width, size.height), 80, stream);
                Bitmap bmp = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
                String savePath = saveAiPicPath + "/v3detect_" + System.currentTimeMillis() + ".jpg";
                File file = new File(savePath);
                file.createNewFile();

                //以下代码为将图像保存到本地指定文件夹
                FileOutputStream fos = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.close();
                if (aiType.equals("1")) {
                    requestBaiduV2Gesture(savePath);
                } else if (aiType.equals("2")) {
                    requestBaiduV2Emotion(savePath);
                } else if (aiType.equals("3")) {
                    requestBaiduV2AdvancedGeneral(savePath);
                }
                stream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure stops the current engine and stops the page program with code 1.
                stopAiEngine(aiType);
                runJavaScript("stopCode(1);");
            }
        }
    }


    /**
     * Sends the image as URL-encoded base64 in a form body, because raw base64 can contain + and /
     * characters. One class name is then sent to the page through parseAIDataRet with type 1.
     */
    private void requestBaiduV2Gesture(String imagePath) {
        Log.i(TAG, "requestBaiduV2Gesture");
        String url = "https://aip.baidubce.com/rest/2.0/image-classify/v1/gesture?access_token=" +
                ((RobotApplication) getApplication()).getBaiduAiApiToken();

        String base64ImageStr = Base64ImageUtils.GetImageStrFromPath(imagePath);
        String encodedImageStr = null;
        try {
            encodedImageStr = URLEncoder.encode(base64ImageStr, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpConnector.getInstance().httpPost(url, "image=" + encodedImageStr, "application/x-www-form-urlencoded",
                new IPostListener() {
                    @Override
                    public void httpReqResult(String result) {
                        // Ignored once the activity is stopped or finishing, so nothing touches
                        // views or the page after that.
                        if (isActivityOn && !isFinishing()) {
                            BaiduV2GestureRespone baiduResponse = GsonUtil.parse(result, BaiduV2GestureRespone.class);
                            String gestureStr = getResources().getString(R.string.no_data);
                            if (baiduResponse != null) {
                                if (baiduResponse.getResult_num() > 0) {
                                    GestureResult gestureResult = baiduResponse.getResult().get(0);
                                    Log.i(TAG, "gestureResult=" + gestureResult.toJsonString());
                                    gestureStr = gestureResult.getClassname();
                                    // A leading face class is skipped when a second result exists:
                                    // results [face, ok] report ok, and [face] alone reports face.
                                    if ("face".equals(gestureStr.toLowerCase()) && baiduResponse.getResult_num() > 1) {
                                        gestureResult = baiduResponse.getResult().get(1);
                                        Log.i(TAG, "gestureResult=" + gestureResult.toJsonString());
                                        gestureStr = gestureResult.getClassname();
                                        Log.i(TAG, "gestureStr=" + gestureStr);
                                    } else {
                                        Log.i(TAG, "gestureStr=" + gestureStr);
                                    }
                                    // TODO gestureStr返回内容的转换
                                    runJavaScript("parseAIDataRet(1, " + toJsString(gestureStr) + ");");
                                } else {
                                    Log.i(TAG, "gestureStr=" + gestureStr);
                                    Toast.makeText(WebViewCbrickNewActivity.this, getResources().getString(R.string.ai_response_no_gesture_toast), Toast.LENGTH_SHORT).show();
                                    runJavaScript("parseAIDataRet(1, " + toJsString(gestureStr) + ");");
                                }
                            } else {
                                Toast.makeText(WebViewCbrickNewActivity.this, getResources().getString(R.string.ai_response_no_gesture_toast), Toast.LENGTH_SHORT).show();
                                runJavaScript("parseAIDataRet(1, " + toJsString(gestureStr) + ");");
                            }
                            ai_loading.clearAnimation();
                            ai_loading.setVisibility(View.GONE);
                            // 请求完成后，若预览仍在显示则重新开始预览
                            if (preview_view_layout.getVisibility() == View.VISIBLE) {
                                isAiDelayTimeEnd = false;
                                mCamera.startPreview();
                            }
                        }
                    }

                    @Override
                    public void doError() {
                        if (isActivityOn && !isFinishing()) {
                            Toast.makeText(WebViewCbrickNewActivity.this, getResources().getString(R.string.ai_request_fail), Toast.LENGTH_SHORT).show();
                            runJavaScript("stopCode(1);");
                        }
                    }
                });
    }

    /**
     * Sends a JSON body that asks for at most one face, then sends that face's emotion type to the
     * page as type 2. A nonzero error_code, no face or a response that does not parse sends
     * no_data instead.
     */
    private void requestBaiduV2Emotion(String imagePath) {
        Log.i(TAG, "requestBaiduV2Emotion");
        String url = "https://aip.baidubce.com/rest/2.0/face/v3/detect?access_token=" +
                ((RobotApplication) getApplication()).getBaiduAiApiToken();

        BaiduV3DetectRequest request = new BaiduV3DetectRequest();
        request.setImage(Base64ImageUtils.GetImageStrFromPath(imagePath));
        request.setImage_type("BASE64");
        request.setFace_field("age,beauty,expression,face_shape,gender,glasses,race,quality,eye_status,emotion,face_type");
        request.setMax_face_num(1);
        request.setFace_type("LIVE");
        request.setLiveness_control("NONE");
        HttpConnector.getInstance().httpPost(url, request.toJsonString(), null,
                new IPostListener() {
                    @Override
                    public void httpReqResult(String result) {
                        if (isActivityOn && !isFinishing()) {
                            BaiduV3DetectResponse baiduResponse = GsonUtil.parse(result, BaiduV3DetectResponse.class);
                            String emtionStr = getResources().getString(R.string.no_data);
                            if (baiduResponse != null && baiduResponse.getError_code() == 0) {
                                if (baiduResponse.getResult().getFace_num() > 0) {
                                    DetectResult detectResult = baiduResponse.getResult().getFace_list().get(0);
                                    Log.i(TAG, "DetectResult=" + detectResult.toJsonString());
                                    emtionStr = detectResult.getEmotion().getType();
                                    Log.i(TAG, "emtionStr=" + emtionStr);

                                    // TODO emtionStr返回内容的转换
                                    runJavaScript("parseAIDataRet(2, " + toJsString(emtionStr) + ");");
                                } else {
                                    Log.i(TAG, "emtionStr=" + emtionStr);
                                    Toast.makeText(WebViewCbrickNewActivity.this, getResources().getString(R.string.ai_response_no_face_toast), Toast.LENGTH_SHORT).show();
                                    runJavaScript("parseAIDataRet(2, " + toJsString(emtionStr) + ");");
                                }
                            } else {
                                Toast.makeText(WebViewCbrickNewActivity.this, getResources().getString(R.string.ai_response_no_face_toast), Toast.LENGTH_SHORT).show();
                                runJavaScript("parseAIDataRet(2, " + toJsString(emtionStr) + ");");
                            }
                            ai_loading.clearAnimation();
                            ai_loading.setVisibility(View.GONE);
                            // 请求完成后，若预览仍在显示则重新开始预览
                            if (preview_view_layout.getVisibility() == View.VISIBLE) {
                                isAiDelayTimeEnd = false;
                                mCamera.startPreview();
                            }
                        }
                    }

                    @Override
                    public void doError() {
                        if (isActivityOn && !isFinishing()) {
                            Toast.makeText(WebViewCbrickNewActivity.this, getResources().getString(R.string.ai_request_fail), Toast.LENGTH_SHORT).show();
                            runJavaScript("stopCode(1);");
                        }
                    }
                });
    }

    /**
     * Sends the image as a form body with baike_num=0 and sends the first result's keyword to the
     * page as type 3. No results, or a response that does not parse, sends no_data.
     */
    private void requestBaiduV2AdvancedGeneral(String imagePath) {
        Log.i(TAG, "requestBaiduV2AdvancedGeneral");
        String url = "https://aip.baidubce.com/rest/2.0/image-classify/v2/advanced_general?access_token=" +
                ((RobotApplication) getApplication()).getBaiduAiApiToken();

        String base64ImageStr = Base64ImageUtils.GetImageStrFromPath(imagePath);
        String encodedImageStr = null;
        try {
            encodedImageStr = URLEncoder.encode(base64ImageStr, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpConnector.getInstance().httpPost(url, "baike_num=0&image=" + encodedImageStr, "application/x-www-form-urlencoded",
                new IPostListener() {
                    @Override
                    public void httpReqResult(String result) {
                        if (isActivityOn && !isFinishing()) {
                            ImageClassifyResponse baiduResponse = GsonUtil.parse(result, ImageClassifyResponse.class);
                            String advancedGeneral = getResources().getString(R.string.no_data);
                            if (baiduResponse != null && baiduResponse.getResult_num() > 0) {
                                Result generalResult = baiduResponse.getResult().get(0);
                                Log.i(TAG, "AdvancedGeneral=" + generalResult.toJsonString());
                                advancedGeneral = generalResult.getKeyword();
                                // TODO advancedGeneral返回内容的转换
                                runJavaScript("parseAIDataRet(3, " + toJsString(advancedGeneral) + ");");
                            } else {
                                Toast.makeText(WebViewCbrickNewActivity.this, getResources().getString(R.string.ai_response_no_advanced_general), Toast.LENGTH_SHORT).show();
                                runJavaScript("parseAIDataRet(3, " + toJsString(advancedGeneral) + ");");
                            }
                            ai_loading.clearAnimation();
                            ai_loading.setVisibility(View.GONE);
                            // 请求完成后，若预览仍在显示则重新开始预览
                            if (preview_view_layout.getVisibility() == View.VISIBLE) {
                                isAiDelayTimeEnd = false;
                                mCamera.startPreview();
                            }
                        }
                    }

                    @Override
                    public void doError() {
                        if (isActivityOn && !isFinishing()) {
                            Toast.makeText(WebViewCbrickNewActivity.this, getResources().getString(R.string.ai_request_fail), Toast.LENGTH_SHORT).show();
                            runJavaScript("stopCode(1);");
                        }
                    }
                });
    }



    /**
     * The pending capture message is removed first, so a stop during the delay prevents the later
     * capture. Type 0 stops speech. Camera types stop preview and hide the preview and spinner,
     * but leave the camera open for the next start.
     */
    public void stopAiEngine(String _type) {
        mHandler.removeMessages(WebViewControlHandler.MESSAGE_AI_START_RECOGNITION);
        if (_type.equals("0")) {
            if (asr != null) asr.send("asr.stop", null, null, 0, 0); //发送停止事件
        } else if (_type.equals("1") || _type.equals("2") || _type.equals("3")) {
            if (mCamera != null) mCamera.stopPreview();
            isAiDelayTimeEnd = false;
            ai_loading.clearAnimation();
            ai_loading.setVisibility(View.GONE);
            preview_view_layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        String logTxt = "";
        if (params != null && !params.isEmpty()) {
            logTxt = params;

            if (name.equals("asr.partial")) {
                // Partial results that carry nlu_result append the data bytes, as text, to the log
                // line.
                if (params.contains("\"nlu_result\"")) {
                    if (length > 0 && data.length > 0) {
                        logTxt += ", 语义解析结果：" + new String(data, offset, length);
                    }
                }
            } else if (data != null) {
                logTxt += " ;data length=" + data.length;
            }
            Log.i(TAG, logTxt);
            try {
                String noData = getResources().getString(R.string.no_data);
                JSONTokener tokener = new JSONTokener(params);
                JSONObject result = new JSONObject(tokener);

                if (result.has("result_type")) {
                    String resultType = result.getString("result_type");
                    if (resultType.equals("final_result")) {
                        String json_res = result.getString("best_result");
                        if (!GlobalUtil.isEmpty(json_res)) {
                            Log.i(TAG, json_res);
                            // A trailing full-width comma is dropped, so "abc，" becomes "abc".
                            if (json_res.endsWith("，")) {
                                json_res = json_res.substring(0, json_res.length() - 1);
                            }
                            // TODO json_res返回内容的转换
                            runJavaScript("parseAIDataRet(0, " + toJsString(json_res) + ");");
                        }
                    }
                } else if (result.has("origin_result")) {
                    // 在此处理网络异常的情况
                    String error = result.getString("error");
                    if (!GlobalUtil.isEmpty(error)) {
                        if (error.equals("0")) {
                            Log.i(TAG, "识别成功");
                        } else if (error.equals("2")) {
                            Log.i(TAG, "识别失败");
                            Toast.makeText(this, getResources().getString(R.string.recognizing_no_network), Toast.LENGTH_SHORT).show();
                            ((RobotApplication) getApplication()).playAudio("no_network.mp3");
                            runJavaScript("stopCode(0);");
                        } else {
                            runJavaScript("parseAIDataRet(0, \""+ noData +"\");");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 加载classifier数据集
     */
    public String loadClassifierDataset() {
        // Returns the saved dataset text. When it is empty, the bundled asset is copied into the
        // file and returned, so later calls read the copy. If the copy fails, the return is
        // whatever was read before the exception.
        String returnValue = FileUtils.readFile(FileUtils.getFilePath(this, "classifierData/cbrick_knn.json"));
        if (GlobalUtil.isEmpty(returnValue)) {
            try {
                returnValue = FileUtils.getFromAssets(this, "cbrick_knn.json");
                Logger.d("loadClassifierDataset is null, copy default data to it");
                FileUtils.writeFile(FileUtils.getFilePath(this, "classifierData/cbrick_knn.json"), returnValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return returnValue;
    }

    /**
     * 开始录音
     */
    public void startRecording() {
        // Each recording overwrites the same temporary AMR-NB file, and saveRecording moves it to
        // a named file. MediaRecorder needs source, format, encoder and output set in this order
        // before prepare, and prepare before start.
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
     * 停止录音
     */
    public void stopRecording() {
        // stop throws when no valid audio was captured, for example a stop right after start. The
        // catch still releases the recorder so the microphone is freed.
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

    /**
     * 播放录音
     */
    public void playRecording(String _fileName) {
        // null plays the last temporary recording; a name plays record/release/<name>.amr. prepare
        // is synchronous, so this call blocks until the file is ready.
        String playUrl;
        if (_fileName == null) {
            playUrl = recordTempFileUrl;
        } else {
            playUrl = FileUtils.getFilePath(this, "record/release/" + _fileName + ".amr");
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
                    // The field is cleared only if it still refers to this player, so a newer
                    // player started in the meantime is kept.
                    if (mPlayer == mp) {
                        mPlayer = null;
                    }
                }
            });
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    mediaPlayer.release();
                    if (mPlayer == mediaPlayer) {
                        mPlayer = null;
                    }
                    return false;
                }
            });
        } catch (IOException e) {
            // A missing or unreadable file releases the player at once.
            Log.e(TAG, "playRecording() failed");
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * 存盘录音
     */
    public void saveRecording(int saveFlag, String saveName) {
        // Only saveFlag 1 saves. The temporary file is renamed to record/release/<saveName>.amr,
        // where getRecodingNameList and playRecording(saveName) find it; other flags leave it in
        // place.
        if (saveFlag == 1) {
            try {
                File tmpFile = new File(recordTempFileUrl);
                if (tmpFile.exists() && tmpFile.isFile()) {
                    tmpFile.renameTo(new File(FileUtils.getFilePath(this, "record/release/" + saveName + ".amr")));
                }
            } catch (Exception e) {
                Log.e(TAG, "saveRecording() failed");
            }
        }
    }

    /**
     * 获取录音存储文件名
     */
    public String getRecodingNameList() {
        // Returns saved recording names without extension, newest first, joined by &; for example
        // b&a when b.amr is newer than a.amr. At most 100 are kept, and older files beyond that
        // count are deleted here. A missing folder or any exception gives an empty string.
        String fileNameStr = "";
        try {
            File recoderPath = new File(FileUtils.getFilePath(this, "record/release/"));
            if (recoderPath.exists() && recoderPath.isDirectory()) {
                File[] files = recoderPath.listFiles();
                // Arrays.asList writes through to files, so sorting the list sorts the array
                // itself by modification time, newest first.
                Collections.sort(Arrays.asList(files), new Comparator<File>() {
                    @Override
                    public int compare(File file1, File file2) {
                        if (file1.isDirectory() && file1.isFile())
                            return -1;
                        if (file2.isFile() && file2.isDirectory())
                            return 1;
                        long diff = file1.lastModified() - file2.lastModified();
                        if (diff > 0) {
                            return -1;
                        } else if (diff == 0) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                });
                int filesLen = files.length;
                for (int i=0; i<filesLen; i++) {
                    if (i >= 100) {
                        files[i].delete();
                    } else {
                        String fileName = files[i].getName();
                        // The name is cut at its first dot, so x.y.amr becomes x.
                        fileNameStr += fileName.substring(0, fileName.indexOf("."));
                        // No & follows the last kept name: with 150 files, the separator is
                        // skipped at index 99.
                        if (i != Math.min(filesLen, 100)-1) {
                            fileNameStr += "&";
                        }
                    }
                }
                Log.d(TAG, "getRecodingNameList() fileNameStr=" + fileNameStr);
                return fileNameStr;
            }
        } catch (Exception e) {
            Log.e(TAG, "getRecodingNameList() failed");
        }
        return "";
    }

    /**
     * Saves the page's project and a snapshot image. The picture is captured on the UI thread, the
     * database write and image file run in the background, and the result code (1 success, -1
     * failure, -2 too many projects) decides the message shown afterwards.
     */
    class SaveWorkTask extends AsyncTask<String, Void, Integer> {
        private String projectId, projectName, projectContent, projectImg;
        private boolean hasOldName;
        private Picture snapShot;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // capturePicture must run on the UI thread, so the snapshot is taken here before the
            // background step.
            snapShot = _webView.capturePicture();
            save_working_light_layout.setVisibility(View.VISIBLE);
            save_working_light.setVisibility(View.VISIBLE);
            save_working_light.setBackgroundResource(R.drawable.light_loading);
            Animation animation = AnimationUtils.loadAnimation(WebViewCbrickNewActivity.this, R.anim.comm_loop_anim);
            save_working_light.setAnimation(animation);
        }

        @Override
        protected Integer doInBackground(String... params) {
            projectId = params[0];
            projectName = params[1];
            projectContent = params[2];
            projectImg = params[3];
            Logger.d(TAG, "projectId=" + projectId + ", projectName=" + projectName);
            Logger.d(TAG, "projectContent=" + projectContent);

            HashMap<String, String> nameItems = ((RobotApplication) getApplication()).getDatabaseHelper().
                    getScratchDbAdapter().fetchDataByName(projectName, robot_select_index);
            Logger.d(TAG, "nameItems.size()=" + nameItems.size());
            // A project with the same name for this robot index is updated under its stored id
            // instead of being added.
            if (nameItems.containsKey(projectName)) {
                hasOldName = true;
                projectId = nameItems.get(projectName);
            } else {
                hasOldName = false;
            }
            // At 300 or more entries the save is refused, even for an update, and onPostExecute
            // offers the project list in edit mode.
            if (nameItems.size() >= 300) {
                return -2;
            }

            String savePath;
            // A given image path is reused and overwritten; otherwise a new timestamped file is
            // created in snapshot.
            if (GlobalUtil.isEmpty(projectImg)) {
                savePath = FileUtils.getFilePath(WebViewCbrickNewActivity.this, "snapshot") + "/scratch_snapshot_" + System.currentTimeMillis() + ".jpg";
            } else {
                savePath = projectImg;
            }
            Logger.d(TAG, "savePath=" + savePath);

            int dbRetInsert;
            if (!hasOldName) {
                dbRetInsert = (int) ((RobotApplication) getApplication()).getDatabaseHelper().getScratchDbAdapter().
                        addScratch(new ScratchItem(projectName, projectContent, savePath, null, robot_select_index));
            } else {
                dbRetInsert = ((RobotApplication) getApplication()).getDatabaseHelper().getScratchDbAdapter().
                        updateScratch(new ScratchItem(Long.parseLong(projectId), projectName, projectContent, savePath, null, robot_select_index));
                // The image at the same path will be rewritten, so cached copies are cleared.
                // Glide requires clearDiskCache off the main thread, and this background step is.
                Glide.get(WebViewCbrickNewActivity.this).clearDiskCache();
            }

            // A -1 from insert or update means the database write failed, and no image is written.
            if (dbRetInsert == -1) {
                return -1;
            }

            // RGB_565 uses half the memory of ARGB_8888 and has no alpha channel, which JPEG would
            // not keep anyway.
            Bitmap bitmap = Bitmap.createBitmap(snapShot.getWidth(), snapShot.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            snapShot.draw(canvas);
            try {
                File f = new File(savePath);
                // Any old file at the path is deleted before writing.
                if (f.exists() && f.isFile()) {
                    f.delete();
                }
                FileOutputStream fos = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }

            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Logger.d(TAG, "SaveWorkTask, onPostExecute result=" + result);
            save_working_light.clearAnimation();
            save_working_light.setVisibility(View.GONE);
            save_working_light_layout.setVisibility(View.GONE);
            if (result == 1) {
                if (hasOldName) {
                    // clearMemory must run on the main thread, so it runs here after an update,
                    // matching the disk cache clear done in the background.
                    Glide.get(WebViewCbrickNewActivity.this).clearMemory();
                    runJavaScript("showTips('" + getResources().getString(R.string.scratch_update_success) + "');");
                } else {
                    runJavaScript("showTips('" + getResources().getString(R.string.scratch_add_success) + "');");
                }
            } else if (result == -1) {
                runJavaScript("showTips('" + getResources().getString(R.string.scratch_add_fail) + "');");
            } else if (result == -2) {
                // Non-cancelable dialog: confirm opens ScratchProjectListActivity in edit mode,
                // and cancel only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(WebViewCbrickNewActivity.this);
                builder.setTitle(R.string.warn).setMessage(getString(R.string.scratch_history_overflow));
                builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Intent intent = new Intent(WebViewCbrickNewActivity.this, ScratchProjectListActivity.class);
                        intent.putExtra("onEditMode", "true");
                        startActivity(intent);
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }
        }
    }
}
