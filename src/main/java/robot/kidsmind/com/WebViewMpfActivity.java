/*
 * Hosts a local HTML programming page in a WebView and does its native work: driving a
 * four-channel Bluetooth motor brick, speech and camera recognition, saving projects, and
 * recording voice clips. A JavaScriptMpfInterface built with this activity is registered on the
 * page as webviewJS, and results go back to the page by evaluating page functions such as
 * parseAIDataRet, showTips, fillCustomAudio and stopCode through runJavaScript. Camera recognition
 * is a three-step chain: startAiEngine starts the preview and schedules a handler message, the
 * handler opens the isAiDelayTimeEnd gate, and the next preview frame is saved and posted to a
 * recognition endpoint whose reply restarts the preview. page_type selects the loaded page and how
 * back navigation behaves. isActivityOn, cleared in onStop, makes late camera, frame and HTTP
 * callbacks return early. onStop and back navigation call stopAll, which halts both engines and
 * sends the all-stop motor command.
 */
package robot.kidsmind.com;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

import robot.kidsmind.com.blueutils.ConnectListener;
import robot.kidsmind.com.blueutils.SendingCodeUtils;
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
import robot.kidsmind.com.utils.JavaScriptMpfInterface;

/**
 * Implements the speech SDK's EventListener so that onEvent receives every callback from the asr
 * EventManager created in startAiEngine.
 */
public class WebViewMpfActivity extends AppCompatActivity implements EventListener {
    private static final String TAG = "WebViewMpfActivity";
    /**
     * Passed by openFileChoooser and matched in onActivityResult. Any other request code,
     * including the 3 used for location settings, falls through with no handling.
     */
    private static final int SELECTED_AUDIO_FROM_FILE_REQUEST_CODE = 100;
    /**
     * Page selector read from the launching intent, where a missing extra gives 200. 198, 199 and
     * 200 choose the asset page in onCreate. onNewIntent can set values of 100 and below to open a
     * task or history view, and backAction treats anything below 190 as such a sub-view.
     */
    private int page_type = 1000;
    /**
     * Copied from the application in onCreate. It is sent to the page as robot_index and scopes
     * the project lookups and inserts in SaveWorkTask.
     */
    private int robot_select_index = 3;
    private WebView _webView;

    private RelativeLayout mpf_tips_layout;
    private ImageView light_loading;
    private TextView mpf_tips_content;

    private ImageView save_working_light;
    private RelativeLayout save_working_light_layout;

    /**
     * Owns the two delayed UI messages: the recognition-start gate and hiding the save indicator.
     */
    private WebViewControlHandler mHandler;

    /**
     * Cleared in onStop and set again in onRestart. Camera setup, preview frames and HTTP replies
     * check it and return early, so work that finishes after the screen is left does not touch the
     * camera or the page.
     */
    private boolean isActivityOn = true;

    /**
     * Created on the first speech start and reused afterwards. stopAiEngine sends asr.stop only
     * when it exists.
     */
    private EventManager asr;
    private Camera mCamera;
    /**
     * Camera selector passed to openCamera: 1 asks for the front camera, 0 for the back. It stays
     * -1 until the first camera start, and startAiEngine reopens the camera only when a later
     * request differs from it.
     */
    private int cameraIndex = -1;
    private RelativeLayout preview_view_layout;
    private ImageView ai_loading;
    private TextureView textureView;
    /**
     * A single callback instance is created on the first camera start and attached again on every
     * restart of the preview.
     */
    private MyPreviewCallback myPreviewCallback;

    /**
     * Directory for captured frames. It is emptied when the camera is first started, and each
     * frame is written there under a timestamped name.
     */
    private String saveAiPicPath;
    /**
     * One-shot capture gate. The handler sets it when the requested delay ends, and onPreviewFrame
     * clears it before handling a frame, so each scheduled delay yields at most one captured
     * frame.
     */
    private boolean isAiDelayTimeEnd = false;

    /**
     * Recognition type from the last startAiEngine call: "0" speech, "1" the gesture endpoint, "2"
     * the face-detect endpoint, "3" the advanced_general endpoint. onPreviewFrame reads it to pick
     * the request.
     */
    private String aiType;
    private int notchHeight = -1;
    /**
     * Temporary recording path set by startRecording. playRecording(null) and saveRecording read
     * it, and it is null until the first recording.
     */
    private String recordTempFileUrl = null;

    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests hardware acceleration for the window that hosts the WebView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Keeps the display on while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_webview_mpf_control);

        NotchScreenManager.getInstance().setDisplayInNotch(this);
        // The callback records each notch rectangle's height. On page 200 it widens the left
        // spacer view to the notch width. It compares page_type as it stands when the callback
        // runs; the field starts at 1000 and takes the intent value only later in onCreate.
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Logger.d(TAG, "Is this screen notch = " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch) {
                    for (Rect rect : notchScreenInfo.notchRects) {
                        int notch_left = rect.left;
                        notchHeight = rect.height();
                        Logger.d(TAG, "notch screen rect = " + rect.toShortString());
                        Logger.d(TAG, "notch screen rect left = " + notch_left + ", height = " + notchHeight);

                        if (WebViewMpfActivity.this.page_type == 200) {
                            View left_notch_view = findViewById(R.id.webview_left_notch);
                            left_notch_view.setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                                    left_notch_view.getLayoutParams();
                            layoutParams.width = rect.width();
                            left_notch_view.setLayoutParams(layoutParams);
                        }
                    }
                }
            }
        });

        // The handler keeps only a weak reference, so delayed messages left in the queue do not
        // hold this activity.
        mHandler = new WebViewControlHandler(this);
        mpf_tips_layout = findViewById(R.id.mpf_tips_layout);
        preview_view_layout = findViewById(R.id.preview_view_layout);
        ai_loading = findViewById(R.id.ai_loading);
        save_working_light = findViewById(R.id.save_working_light);
        save_working_light_layout = (RelativeLayout) findViewById(R.id.save_working_light_layout);
        light_loading = findViewById(R.id.light_loading);
        mpf_tips_content = findViewById(R.id.mpf_tips_content);

        _webView = (WebView) findViewById(R.id.webview);

        page_type = getIntent().getIntExtra("page_type", 200);

        configureWebView();

        robot_select_index = ((RobotApplication) getApplication()).getRobot_select_index();

        // Only "zh" and "en" are passed to the pages; any other language falls back to "zh".
        // openMachineLearn applies the same rule.
        String selected_language = ((RobotApplication) getApplication()).getCurrentLanguage();
        if (!selected_language.equals("zh") && !selected_language.equals("en")) {
            selected_language = "zh";
        }

        String loadUrl;

        // Pages 198 and 199 load their own asset page with the language and robot index. Below
        // Android M they still load, with a toast warning that the version is unsupported.
        if (page_type == 198) {
            loadUrl = "file:///android_asset/txbot/model_myd.htm?lang=" + selected_language + "&robot_index=" + robot_select_index;
            _webView.loadUrl(loadUrl);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Toast.makeText(this, getResources().getString(R.string.android_version_unsupported), Toast.LENGTH_LONG).show();
            }

        } else if (page_type == 199) {
            loadUrl = "file:///android_asset/txbot/model_ste_yd.htm?lang=" + selected_language + "&robot_index=" + robot_select_index;
            _webView.loadUrl(loadUrl);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Toast.makeText(this, getResources().getString(R.string.android_version_unsupported), Toast.LENGTH_LONG).show();
            }

        } else if (page_type == 200) {
            // Page 200 shows the spinning save light while the editor loads. onProgressChanged
            // hides it 1200 ms after loading reaches 100, and saveWork refuses to start while it
            // is visible.
            save_working_light.setVisibility(View.VISIBLE);
            save_working_light.setBackgroundResource(R.drawable.light_loading);
            Animation disAnimation = AnimationUtils.loadAnimation(this, R.anim.comm_loop_anim);
            save_working_light.setAnimation(disAnimation);

            // Below Android M the model_bc2 page is loaded instead of model_bc. Both receive the
            // developer flag from the application as devOpen.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Toast.makeText(this, getResources().getString(R.string.android_version_unsupported), Toast.LENGTH_LONG).show();
                loadUrl = "file:///android_asset/txbot/model_bc2.htm?lang=" + selected_language +
                        "&robot_index=" + robot_select_index + "&devOpen=" + ((RobotApplication) getApplication()).isDevOpen();
                _webView.loadUrl(loadUrl);
            } else {
                loadUrl = "file:///android_asset/txbot/model_bc.htm?lang=" + selected_language +
                        "&robot_index=" + robot_select_index + "&devOpen=" + ((RobotApplication) getApplication()).isDevOpen();
                _webView.loadUrl(loadUrl);
            }
        }
    }

    /**
     * Opens the machine-learning page in the portrait WebView activity, with H5 video and TTS
     * extras and from_bc=1 in the query. The language uses the same zh/en fallback as onCreate.
     */
    public void openMachineLearn() {
        String selected_language = ((RobotApplication) getApplication()).getCurrentLanguage();
        if (!selected_language.equals("zh") && !selected_language.equals("en")) {
            selected_language = "zh";
        }

        Intent intent = new Intent(WebViewMpfActivity.this, WebviewComPortraitActivity.class);
        intent.putExtra("isUsingH5Video", true);
        intent.putExtra("isNeedTts", true);
        String url = "file:///android_asset/txbot/machine_learning.htm?from_bc=1&lang=" + selected_language;
        intent.putExtra("loadUrl", url);
        startActivity(intent);
    }


    /**
     * Reuses the loaded page instead of reloading it. setIntent makes later getIntent calls return
     * the new extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.i(TAG, "onNewIntent");
        setIntent(intent);

        page_type = getIntent().getIntExtra("page_type", 200);
        int course_type = getIntent().getIntExtra("course_type", 0);
        String reload_js = "";
        // Values below 100 open a task view. String concatenation turns the null into the text
        // null, so course 2 with page 5 evaluates openTaskWorkRet(2, 5, "null");.
        if (page_type < 100) {
            reload_js = "openTaskWorkRet(" + course_type + ", " + page_type + ", \"" + null + "\");";
            runJavaScript(reload_js);
        } else if (page_type == 100) {
            String projectId = getIntent().getStringExtra("projectId");
            String projectName = getIntent().getStringExtra("projectName");
            String projectContent = getIntent().getStringExtra("projectContent");
            String projectImg = getIntent().getStringExtra("projectImg");
            reload_js = "openHistoryWorkRet(" + JSONObject.quote(String.valueOf(projectId)) + ", "
                    + JSONObject.quote(String.valueOf(projectName)) + ", "
                    + JSONObject.quote(String.valueOf(projectContent)) + ", "
                    + JSONObject.quote(String.valueOf(projectImg)) + ");";
            runJavaScript(reload_js);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) { // 只处理ACTION_DOWN事件
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                Logger.i(TAG, "KEYCODE_BACK");
                backAction();
                return true; // 消费事件，不再向上传播,防止继续退回到父activity
            }
        }

        // 其他情况，交给系统处理
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Inside a task or history view (page_type below 190), back returns to the editor: page_type
     * goes back to 200, engines and motors stop, and the page reloads its work. From the editor
     * pages 198 to 200 it closes the activity.
     */
    private void backAction() {
        if (page_type < 190) {
            page_type = 200;
            // The reset touches views and the WebView, so it goes through runOnUiThread. Called
            // from the UI thread, as the key handlers do, it runs immediately.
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
     * The camera is released only here; stopAiEngine just stops its preview. If the brick is still
     * connected, all four channels get the stop value.
     */
    @Override
    protected void onDestroy() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }

        if (SendingCodeUtils.getInstance().isConnecting()) {
            writeBluetoothMPFStop();
        }

        super.onDestroy();
    }

    /**
     * Entry point usable from any thread. It moves the shutdown onto the UI thread because stopAll
     * touches views and the WebView.
     */
    public void stopAllAction(final int errorcode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopAll(errorcode);
            }
        });
    }

    /**
     * Stops speech recognition and the camera preview. Type "1" stands for every camera type,
     * since stopAiEngine treats "1", "2" and "3" alike. It then tells the page to close its view
     * and, only while connected, sends the all-stop motor command.
     */
    private void stopAll(int errorcode) {
        stopAiEngine("0");
        stopAiEngine("1");

        runJavaScript("closePage();");

        if (!SendingCodeUtils.getInstance().isConnecting())
            return;

        writeBluetoothMPFStop();
    }

    /**
     * Must run on the UI thread, like every WebView call. From KitKat the script is evaluated and
     * its result ignored; older versions load it as a javascript: URL.
     */
    public void runJavaScript(String js) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _webView.evaluateJavascript("javascript:" + js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });
        } else {
            _webView.loadUrl("javascript:" + js);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isActivityOn = true;
        Log.i(TAG, "On onRestart");
    }

    /**
     * Leaving the screen stops recognition, closes the page view and stops the motors. onRestart
     * only sets the flag again and restarts none of them.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isActivityOn = false;
        stopAll(0);
        Log.i(TAG, "On onStop");
    }

    /**
     * Converts four signed speed strings into brick channel values. Each precondition that fails
     * returns without sending, so the caller must send again later: Android below M, Bluetooth off
     * (it is switched on and a wait toast shown), location services off (a dialog offers the
     * settings screen), or no connection. Without a connection it asks the page to stop its code,
     * except on page 199, and starts connecting.
     */
    public void writeBluetoothMPFRun(String sParA, String sParB, String sParC, String sParD) {
        Logger.d("mpf sParA=" + sParA + ", sParB=" + sParB + ", sParC=" + sParC + ", sParD=" + sParD);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Toast.makeText(this, getResources().getString(R.string.android_version_unsupported), Toast.LENGTH_LONG).show();
            return;
        }

        // getDefaultAdapter returns null on devices without Bluetooth. The enabled check is then
        // skipped and the location and connection checks decide.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WebViewMpfActivity.this, getResources().getString(R.string.wait_for_ble_open), Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
        }

        if (!GlobalUtil.isLocationEnable(this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(WebViewMpfActivity.this);
                    dialog.setTitle(getString(R.string.location_open_require));
                    dialog.setPositiveButton(getString(R.string.open_title), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(locationIntent, 3);
                        }
                    });
                    dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.show();
                }
            });
            return;
        }

        if (!SendingCodeUtils.getInstance().isConnecting()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (page_type != 199) {
                        runJavaScript("stopCode(0);");
                    }
                    connectMpfBrick();
                }
            });
            return;
        }

        // Integer.parseInt throws NumberFormatException for text that is not a whole number, and
        // nothing here catches it.
        int speedA = Integer.parseInt(sParA);
        int speedB = Integer.parseInt(sParB);
        int speedC = Integer.parseInt(sParC);
        int speedD = Integer.parseInt(sParD);

        // Channels A and C map forward speed p to 100 - p and reverse speed n to |n| + 145 with a
        // floor of 157; zero maps to 128, the value writeBluetoothMPFStop sends. Examples: 30
        // gives 70, 100 gives 0 and is raised to 1, -5 gives 150 and is raised to 157, -20 gives
        // 165, -100 gives 245.
        if (speedA > 0) {
            speedA = 100 - speedA;
            if (speedA == 0)
                speedA = 1;
        } else if (speedA == 0) {
            speedA = 128;
        } else {
            speedA = speedA * (-1) + 145;
            if (speedA < 157)
                speedA = 157;
        }

        // Channels B and D use the mirrored mapping: forward p gives 145 + p with a floor of 157,
        // and reverse n gives 100 - |n| with a floor of 1. So 20 gives 165, -30 gives 70, and -100
        // gives 0, raised to 1. The same signed speed therefore lands in opposite ranges on A/C
        // and on B/D.
        if (speedB > 0) {
            speedB = 145 + speedB;
            if (speedB < 157)
                speedB = 157;
        } else if (speedB == 0) {
            speedB = 128;
        } else {
            speedB = 100 - speedB * (-1);
            if (speedB == 0)
                speedB = 1;
        }

        if (speedC > 0) {
            speedC = 100 - speedC;
            if (speedC == 0)
                speedC = 1;
        } else if (speedC == 0) {
            speedC = 128;
        } else {
            speedC = speedC * (-1) + 145;
            if (speedC < 157)
                speedC = 157;
        }

        if (speedD > 0) {
            speedD = 145 + speedD;
            if (speedD < 157)
                speedD = 157;
        } else if (speedD == 0) {
            speedD = 128;
        } else {
            speedD = 100 - speedD * (-1);
            if (speedD == 0)
                speedD = 1;
        }

        // The brick version is stored from byte 7 of the connect reply. For version 2 every mapped
        // value is sent negated, so zero goes out as -128 and 70 as -70. Any other version gets
        // the values as mapped.
        if (((RobotApplication) getApplication()).getMpfBrickVersion() == 2) {
            SendingCodeUtils.getInstance().controlModeAll(speedA * (-1), speedB * (-1), speedC * (-1), speedD * (-1));
        } else {
            SendingCodeUtils.getInstance().controlModeAll(speedA, speedB, speedC, speedD);
        }
        Logger.d("mpf writeBluetoothMPFRun All, speedA=" + speedA + ", speedB=" + speedB + ", speedC=" + speedC + ", speedD=" + speedD);
    }

    /**
     * Does nothing when not connected. It sends 128 on all four channels whatever the brick
     * version, without the version-2 negation.
     */
    public void writeBluetoothMPFStop() {
        if (!SendingCodeUtils.getInstance().isConnecting())
            return;

        SendingCodeUtils.getInstance().controlModeAll(128, 128, 128, 128);
        Logger.d("mpf writeBluetoothMPFStop All");
    }

    /**
     * Starts a connection only when none is active. It shows the tips overlay and replaces the
     * singleton's listener with this one before connecting. On success the overlay shows the
     * success text, a sound plays and the brick version is stored from byte 7 of the reply. A null
     * reply, the manual connection case, stores version 0. On failure only the failure text is
     * shown.
     */
    public void connectMpfBrick() {
        if (!SendingCodeUtils.getInstance().isConnecting()) {
            showLoading();
            SendingCodeUtils.getInstance().setConnectListener(new ConnectListener() {
                @Override
                public void connectSuccess(byte[] data) {
                    hideLoading(R.string.mpf_connect_tips_success);
                    ((RobotApplication) getApplication()).playAudio("bluetooth.mp3");
                    if (data != null) {
                        ((RobotApplication) getApplication()).setMpfBrickVersion(data[7]);
                        Logger.d("mpf connect success, data[7]=" + data[7]);
                    } else {
                        ((RobotApplication) getApplication()).setMpfBrickVersion(0);
                        Logger.d("mpf connect success by hand");
                    }
                }

                @Override
                public void connectFail() {
                    hideLoading(R.string.mpf_connect_tips_fail);
                    Logger.d("mpf connect fail");
                }
            });
            SendingCodeUtils.getInstance().connectDevices();
        }
    }

    /**
     * Shows the connection overlay with a looping spinner and the connecting text. hideLoading
     * replaces the text and hides the overlay.
     */
    private void showLoading() {
        mpf_tips_layout.setVisibility(View.VISIBLE);

        light_loading.setBackgroundResource(R.drawable.light_loading);
        Animation disAnimation = AnimationUtils.loadAnimation(this, R.anim.comm_loop_anim);
        light_loading.setAnimation(disAnimation);

        mpf_tips_content.setText(R.string.mpf_connect_tips_text);
    }

    /**
     * Shows the result text and stops the spinner, then hides the overlay after 2000 ms. new
     * Handler() binds to the calling thread's Looper, so this must be called on a thread that has
     * one.
     */
    private void hideLoading(int resourceid) {
        mpf_tips_content.setText(resourceid);

        light_loading.clearAnimation();
        light_loading.setBackgroundResource(R.drawable.light_loading);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mpf_tips_layout.setVisibility(View.GONE);
            }
        }, 2000);
    }

    /**
     * Enables JavaScript and DOM storage and hides zoom controls. Pages loaded from the asset
     * folder may read other file URLs and make cross-origin requests. Cookies are accepted,
     * including file-scheme and third-party cookies, and media may autoplay without a user gesture
     * from Lollipop on.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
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
        // The application cache is capped at 8 MB (8 * 1024 * 1024 bytes) in the app's cache
        // directory.
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager cookieManager = CookieManager.getInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            cookieManager.setAcceptThirdPartyCookies(_webView, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }

        // The bridge gets this activity and the application, and page scripts reach it as the
        // global object webviewJS.
        JavaScriptMpfInterface jsmi = new JavaScriptMpfInterface(this, (RobotApplication)getApplication());
        _webView.addJavascriptInterface(jsmi, "webviewJS");

        _webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true; //屏蔽长按事件
            }
        });

        // Returning false keeps every link inside this WebView instead of handing it to another
        // app. Load errors are only logged.
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.i("liqy", description);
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
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    request.grant(request.getResources());
                    request.getOrigin();
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (page_type==200 && newProgress == 100) {
                    save_working_light_layout.setVisibility(View.VISIBLE);
                    mHandler.removeMessages(WebViewControlHandler.MESSAGE_SAVE_WORK_SUCCESS);
                    mHandler.sendEmptyMessageDelayed(WebViewControlHandler.MESSAGE_SAVE_WORK_SUCCESS, 1200);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Console messages above LOG level (warnings, errors and so on) are written to the
                // app log with their source and line.
                if (!consoleMessage.messageLevel().name().equals("LOG")) {
                    Logger.i(TAG, "[" + consoleMessage.messageLevel() + "]" + " " + consoleMessage.message() + "(" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
                }
                return super.onConsoleMessage (consoleMessage);
            }
        });
    }


    /**
     * Thin wrappers over string shared preferences. The getter returns "" for a key that was never
     * set.
     */
    public void userPro_Set(String key, String val) {
        GlobalUtil.setStringSharedPreferences(this.getApplication(), key, val);
    }

    public String userPro_Get(String key) {
        return GlobalUtil.getStringSharedPreferences(this.getApplication(), key, "");
    }

    /**
     * Called with the page's project fields and moved to the UI thread to check the indicator.
     * While the save light is visible, because a save is running or the editor is still loading,
     * the request is dropped silently. Otherwise the save task runs on the application's shared
     * executor.
     */
    public void saveWork(String projectId, String projectName, String projectContent, String projectImg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (save_working_light.getVisibility() != View.VISIBLE) {
                    new SaveWorkTask().executeOnExecutor(((RobotApplication) getApplication()).getExecutorComm(), projectId, projectName, projectContent, projectImg);
                }
            }
        });
    }

    /**
     * Saves a project in three phases. The UI thread captures the current WebView picture and
     * starts the spinner. A background thread writes the database row and the snapshot JPEG and
     * returns 1 on success, -1 on failure or -2 when the limit is reached. The UI thread then
     * reports the result to the page or shows the overflow dialog.
     */
    class SaveWorkTask extends AsyncTask<String, Void, Integer> {
        private Picture snapShot;
        private String projectId;
        private String projectName;
        private String projectContent;
        private String projectImg;
        private boolean hasOldName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // capturePicture must be called on the UI thread, so the picture is taken here before
            // the background phase and kept for drawing later.
            snapShot = _webView.capturePicture();
            save_working_light_layout.setVisibility(View.VISIBLE);
            save_working_light.setVisibility(View.VISIBLE);
            save_working_light.setBackgroundResource(R.drawable.light_loading);
            Animation disAnimation = AnimationUtils.loadAnimation(WebViewMpfActivity.this, R.anim.comm_loop_anim);
            save_working_light.setAnimation(disAnimation);
        }

        @Override
        protected Integer doInBackground(String... param) {
            projectId = param[0];
            projectName = param[1];
            projectContent = param[2];
            projectImg = param[3];
            Logger.d(TAG, "projectId=" + projectId + ", projectName=" + projectName);
            Logger.d(TAG, "projectContent=" + projectContent);

            // Looks up saved projects by name for the current robot. Containing the name decides
            // between insert and update, and its value replaces the incoming projectId; that value
            // is null for a new name and is parsed only on the update path.
            HashMap<String, String> nameItems = ((RobotApplication) getApplication()).getDatabaseHelper().getScratchDbAdapter().fetchDataByName(projectName, robot_select_index);
            Logger.d(TAG, "nameItems.size()=" + nameItems.size());
            hasOldName = nameItems.containsKey(projectName);
            projectId = nameItems.get(projectName);

            // The 300-entry limit is checked before any insert or update, so once the returned map
            // holds 300 or more entries even an update of an existing project returns -2.
            if (nameItems.size() >= 300) {
                return -2;
            }

            // A project image path from the page is reused, and its file is overwritten later.
            // With none, a timestamped JPEG path in the snapshot folder is created.
            String savePath = projectImg;
            if (GlobalUtil.isEmpty(projectImg)) {
                String snapFileDir = FileUtils.getFilePath(WebViewMpfActivity.this, "snapshot");
                savePath = snapFileDir + "/scratch_snapshot_" + System.currentTimeMillis() + ".jpg";
            }
            Logger.d(TAG, "savePath=" + savePath);

            int result = 0;
            if (!hasOldName) {
                result = (int) ((RobotApplication) getApplication()).getDatabaseHelper().getScratchDbAdapter().addScratch(new ScratchItem(projectName, projectContent, savePath, null, robot_select_index));
            } else {
                // An update reuses the row id. Glide's disk cache is cleared here because Glide
                // requires that call off the main thread, so stale thumbnails of the overwritten
                // image file are not served. The memory cache is cleared later in onPostExecute.
                result = ((RobotApplication) getApplication()).getDatabaseHelper().getScratchDbAdapter().updateScratch(new ScratchItem(Long.parseLong(projectId), projectName, projectContent, savePath, null, robot_select_index));
                Glide.get(WebViewMpfActivity.this).clearDiskCache();
            }
            // A result of -1 from the database adapter aborts before any image is written.
            if (result == -1) {
                return -1;
            }

            // Draws the captured picture into an RGB_565 bitmap of the same size, then writes it
            // as JPEG at quality 90. An existing file at the path is deleted first, and any I/O
            // error returns -1.
            Bitmap bm = Bitmap.createBitmap(snapShot.getWidth(), snapShot.getHeight(), Bitmap.Config.RGB_565);
            Canvas bmCanvas = new Canvas(bm);
            snapShot.draw(bmCanvas);

            FileOutputStream fos = null;
            try {
                File pictureObj = new File(savePath);
                if (pictureObj.exists() && pictureObj.isFile()) {
                    pictureObj.delete();
                }
                fos = new FileOutputStream(pictureObj);
                bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            return 1;
        }

        /**
         * Always stops and hides the spinner. Result 1 shows the update or add message on the
         * page, -1 the failure message, and -2 a dialog that opens the project list in edit mode
         * so old projects can be removed.
         */
        @Override
        protected void onPostExecute(Integer result) {
            Logger.d(TAG, "SaveWorkTask, onPostExecute result=" + result);
            save_working_light.clearAnimation();
            save_working_light.setVisibility(View.GONE);
            save_working_light_layout.setVisibility(View.GONE);
            if (result == 1) {
                if (hasOldName) {
                    Glide.get(WebViewMpfActivity.this).clearMemory();
                    runJavaScript("showTips('" + getResources().getString(R.string.scratch_update_success) + "');");
                } else {
                    runJavaScript("showTips('" + getResources().getString(R.string.scratch_add_success) + "');");
                }
            } else if (result == -1){
                runJavaScript("showTips('" + getResources().getString(R.string.scratch_add_fail) + "');");
            } else if (result == -2) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(WebViewMpfActivity.this);
                dialog.setTitle(R.string.warn).setMessage(getString(R.string.scratch_history_overflow));
                dialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Intent intent = new Intent(WebViewMpfActivity.this, ScratchProjectListActivity.class);
                        intent.putExtra("onEditMode", "true");
                        startActivity(intent);
                        dialogInterface.dismiss();
                    }
                });
                dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

    /**
     * Lets the user pick any openable file of any MIME type. onActivityResult then accepts only
     * known audio extensions.
     */
    public void openFileChoooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, SELECTED_AUDIO_FROM_FILE_REQUEST_CODE);
    }

    /**
     * Handles only the audio picker's successful result. The chosen URI is resolved to a file
     * path, and an empty path gets the choose-audio toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECTED_AUDIO_FROM_FILE_REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> audioLists = new ArrayList<String>() {{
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
            Uri uri = data.getData();
            String path = GlobalUtil.getPath(this, uri);
            if (GlobalUtil.isEmpty(path)) {
                Toast.makeText(this, R.string.choose_right_audio, Toast.LENGTH_LONG).show();
                return;
            }
            Log.i("liqy", "selected audio from file=" + path);

            // Extension is the text after the last dot and the name is the text between the last
            // slash and that dot. For "/sdcard/Music/song.MP3" that gives "MP3", lowercased to the
            // listed "mp3", and name "song".
            int dotIndex = path.lastIndexOf(".");
            String extension = path.substring(dotIndex + 1, path.length());
            String fileName = path.substring(path.lastIndexOf("/") + 1, dotIndex);
            if (audioLists.contains(extension.toLowerCase())) {
                // Duplicates are detected by file name alone, so a second "song" from another
                // folder or with another extension is refused with the already-added toast.
                boolean existFlag = ((RobotApplication) getApplication()).
                        getDatabaseHelper().getCustomAudioDbAdapter().existCustomAudio(fileName);
                Logger.d(TAG, fileName + " existFlag=" + existFlag);
                if (existFlag) {
                    Toast.makeText(this, R.string.custom_audio_added, Toast.LENGTH_LONG).show();
                    return;
                }

                ((RobotApplication) getApplication()).
                        getDatabaseHelper().getCustomAudioDbAdapter().addCustomAudio(new CustomAudio(fileName, path, null));
                // After the row is inserted, the path is sent to the page as one JSON-quoted
                // string literal.
                runJavaScript("fillCustomAudio(" + JSONObject.quote(path) + ");");
            } else {
                Toast.makeText(this, R.string.choose_right_audio, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Replays every stored custom audio entry to the page in list order, one fillCustomAudio call
     * each. With an empty table no script runs.
     */
    public void loadCustomAudioFile() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<CustomAudio> list = ((RobotApplication) getApplication()).
                        getDatabaseHelper().getCustomAudioDbAdapter().fetchAllCustomAudio();

                if (!list.isEmpty()) {
                    int listSize = list.size();
                    for (int i = 0; i < listSize; i++) {
                        runJavaScript("fillCustomAudio(" + JSONObject.quote(list.get(i).getUrl()) + ");");
                    }
                }
            }
        });
    }

    /**
     * Scans every camera; when several face the same way, the highest index wins. opentype 1 opens
     * the front camera and 0 the back one. Any other value, or a missing camera of the requested
     * side, returns null. The callers' next getParameters call then throws, and their catch blocks
     * show the camera-failure toast and send stopCode(1).
     */
    private Camera openCamera(int opentype) {
        Camera mCam = null;
        int cameraCount;
        int frontIndex = -1;
        int backIndex = -1;

        cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontIndex = i;
            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backIndex = i;
            }
        }

        Logger.i(TAG, "opentype=" + opentype + ", frontIndex=" + frontIndex + ", backIndex=" + backIndex);
        if (opentype == 1 && frontIndex != -1) {
            mCam = Camera.open(frontIndex);
        } else if (opentype == 0 && backIndex != -1) {
            mCam = Camera.open(backIndex);
        }

        return mCam;
    }

    /**
     * Ignored once the activity is stopped or finishing. The meaning of inTime depends on the
     * type: for speech ("0") it is the language code choosing the pid, and for camera types it is
     * the capture delay in seconds. camera is the openCamera selector as a decimal string.
     */
    public void startAiEngine(String inType, String inTime, String camera) {
        if (!isActivityOn) {
            return;
        }

        if (isFinishing())
            return;

        aiType = inType;
        if (aiType.equals("0")) {
            if (asr == null) {
                asr = EventManagerFactory.create(this, "asr");
                asr.registerListener(this);
            }

            // LinkedHashMap keeps insertion order in the JSON sent to asr.start. A language other
            // than "zh" or "en" sends no pid, and volume callbacks and punctuation are turned off.
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("accept-audio-volume", false);
            if (inTime.equals("zh")) {
                params.put("pid", 1537);
            } else if (inTime.equals("en")) {
                params.put("pid", 1737);
            }
            params.put("disable-punctuation", true);
            String json = new JSONObject(params).toString();

            asr.send("asr.start", json, null, 0, 0);
            Log.i(TAG, "输入参数：" + json);
        } else if (aiType.equals("1") || aiType.equals("2") || aiType.equals("3")) {
            // On the first camera start the old frames are cleared and the camera is opened only
            // when the preview's SurfaceTexture reports it is available, inside the listener
            // below. Later starts reuse the open camera.
            if (mCamera==null) {
                cameraIndex = Integer.valueOf(camera);
                saveAiPicPath = FileUtils.getFilePath(this, "v3detect");
                File v3DetectFolder = new File(saveAiPicPath);
                if (v3DetectFolder.exists() && v3DetectFolder.isDirectory() && v3DetectFolder.listFiles().length>0) {
                    GlobalUtil.deleteAll(v3DetectFolder);
                }

                myPreviewCallback = new MyPreviewCallback();

                textureView = (TextureView) findViewById(R.id.preview_view);
                textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                        if (!isActivityOn) {
                            return;
                        }

                        if (isFinishing())
                            return;

                        Log.i("liqy", "onSurfaceTextureAvailable, cameraIndex="+cameraIndex);

                        try {
                            mCamera = openCamera(cameraIndex);

                            // Preview and picture sizes come from GlobalUtil.getOptimalPhotoSize
                            // with a 400 by 225 target. Continuous-video focus is preferred, then
                            // auto, and otherwise the default focus mode is kept.
                            Camera.Parameters parameters = mCamera.getParameters();
                            List<Camera.Size> photoSizeList = mCamera.getParameters().getSupportedPreviewSizes();
                            Camera.Size opPreviewSize = GlobalUtil.getOptimalPhotoSize(photoSizeList, 400, 225);
                            Logger.i(TAG, "opPreviewSize, width="+opPreviewSize.width+", height="+opPreviewSize.height);
                            parameters.setPreviewSize(opPreviewSize.width, opPreviewSize.height);

                            photoSizeList = mCamera.getParameters().getSupportedPictureSizes();
                            Camera.Size opPictureSize = GlobalUtil.getOptimalPhotoSize(photoSizeList, 400, 225);
                            Logger.i(TAG, "opPictureSize, width="+opPictureSize.width+", height="+opPictureSize.height);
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

                            mCamera.setPreviewTexture(surfaceTexture);
                            mCamera.startPreview();
                            // The callback is attached after startPreview, and frames are then
                            // delivered to MyPreviewCallback. They are ignored until the delay
                            // gate opens.
                            mCamera.setPreviewCallback(myPreviewCallback);
                        } catch (Exception ioe) {
                            ioe.printStackTrace();
                            Toast.makeText(WebViewMpfActivity.this, getResources().getString(R.string.ai_camera_init_fail), Toast.LENGTH_SHORT).show();
                            runJavaScript("stopCode(1);");
                        }
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                        Log.i("liqy", "onSurfaceTextureDestroyed");
                        return false;
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                        Log.i("liqy", "onSurfaceTextureSizeChanged");
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                    }
                });
            } else {
                // With the camera already open, a change of side releases it and reopens the other
                // one on the existing SurfaceTexture with the same size and focus setup. The same
                // side just restarts the preview and callback.
                int inCameraIndex = Integer.valueOf(camera);
                if (inCameraIndex != cameraIndex) {
                    cameraIndex = inCameraIndex;
                    mCamera.release();
                    try {
                        mCamera = openCamera(cameraIndex);

                        Camera.Parameters parameters = mCamera.getParameters();
                        List<Camera.Size> photoSizeList = mCamera.getParameters().getSupportedPreviewSizes();
                        Camera.Size opPreviewSize = GlobalUtil.getOptimalPhotoSize(photoSizeList, 400, 225);
                        Logger.i(TAG, "opPreviewSize, width=" + opPreviewSize.width + ", height=" + opPreviewSize.height);
                        parameters.setPreviewSize(opPreviewSize.width, opPreviewSize.height);

                        photoSizeList = mCamera.getParameters().getSupportedPictureSizes();
                        Camera.Size opPictureSize = GlobalUtil.getOptimalPhotoSize(photoSizeList, 400, 225);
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
                    } catch (Exception ioe) {
                        ioe.printStackTrace();
                        Toast.makeText(WebViewMpfActivity.this, getResources().getString(R.string.ai_camera_init_fail), Toast.LENGTH_SHORT).show();
                        runJavaScript("stopCode(1);");
                        return;
                    }
                }

                mCamera.startPreview();
                mCamera.setPreviewCallback(myPreviewCallback);
            }
            // The preview is made visible on every camera start. Its visibility later tells the
            // HTTP handlers whether to restart the preview.
            preview_view_layout.setVisibility(View.VISIBLE);

            isAiDelayTimeEnd = false;
            // Seconds become whole milliseconds by truncation: "1.5" gives 1500.0 and 1500 ms, and
            // "0.0004" gives 0 ms. Double.valueOf throws for non-numeric text. Removing any
            // pending message first means only the latest start opens the gate.
            Double doubleTime = Double.valueOf(inTime)*1000;
            int requestAiDelayTime = doubleTime.intValue();
            mHandler.removeMessages(WebViewControlHandler.MESSAGE_AI_START_RECOGNITION);
            mHandler.sendEmptyMessageDelayed(WebViewControlHandler.MESSAGE_AI_START_RECOGNITION, requestAiDelayTime);
            Log.i("liqy", "startAiEngine, requestAiDelayTime="+requestAiDelayTime);
        }
    }

    /**
     * Receives every preview frame but acts only when the handler has opened the gate. It closes
     * the gate and stops the preview, so no further frames arrive while the request is out. The
     * NV21 frame is compressed to JPEG at quality 80, decoded and written again as JPEG 80 to a
     * timestamped file. The file is then posted to the endpoint chosen by aiType.
     */
    class MyPreviewCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (isAiDelayTimeEnd) {
                if (!isActivityOn) {
                    return;
                }

                if (isFinishing())
                    return;

                Log.i(TAG, "onPreviewFrame request api");
                isAiDelayTimeEnd = false;
                // Width and height come from the camera's current preview size, because YuvImage
                // needs the exact frame dimensions to read the NV21 bytes.
                Camera.Size size = camera.getParameters().getPreviewSize(); //获取预览大小
                final int w = size.width;  //宽度
                final int h = size.height;
                mCamera.stopPreview();
                try {
                    YuvImage image = new YuvImage(data, ImageFormat.NV21, w, h, null);
                    ByteArrayOutputStream os = new ByteArrayOutputStream();

                    image.compressToJpeg(new Rect(0, 0, w, h), 80, os);
                    byte[] tmp = os.toByteArray();
                    Bitmap bmp = BitmapFactory.decodeByteArray(tmp, 0, tmp.length);

                    String saveAiPicFilePath = saveAiPicPath + "/v3detect_" + System.currentTimeMillis() + ".jpg";
                    File saveAiPictureObj = new File(saveAiPicFilePath);
                    saveAiPictureObj.createNewFile();
                    FileOutputStream fos = new FileOutputStream(saveAiPictureObj);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    fos.close();

                    if (aiType.equals("1")) {
                        requestBaiduV2Gesture(saveAiPicFilePath);
                    } else if (aiType.equals("2")) {
                        requestBaiduV2Emotion(saveAiPicFilePath);
                    } else if (aiType.equals("3")) {
                        requestBaiduV2AdvancedGeneral(saveAiPicFilePath);
                    }
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(WebViewMpfActivity.this, getResources().getString(R.string.ai_request_fail), Toast.LENGTH_SHORT).show();
                    runJavaScript("stopCode(1);");
                }
            }
        }
    }

    /**
     * Sends the saved frame as a URL-encoded Base64 form field to the gesture endpoint, with the
     * application's access token in the query.
     */
    private void requestBaiduV2Gesture(String saveAiPicFilePath) {
        Log.i(TAG, "requestBaiduV2Gesture");

        String baiduUrl = "https://aip.baidubce.com/rest/2.0/image-classify/v1/gesture?access_token=" +
                ((RobotApplication)getApplication()).getBaiduAiApiToken();

        String savePicBase64Str= Base64ImageUtils.GetImageStrFromPath(saveAiPicFilePath);
        String saveFileString = null;
        try {
            saveFileString = URLEncoder.encode(savePicBase64Str, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String postString = "image="+saveFileString;

        HttpConnector.getInstance().httpPost(baiduUrl, postString, "application/x-www-form-urlencoded", new IPostListener() {
            @Override
            public void httpReqResult(String res) {
                if (!isActivityOn) {
                    return;
                }

                if (isFinishing())
                    return;

                // Takes the first result's class name. When it is "face" (any case) and a second
                // result exists, the second is used instead: [Face, Ok] yields "Ok", while [Face]
                // alone yields "face". With no results or an unparsable reply, the page gets the
                // localized no-data text and a toast is shown.
                BaiduV2GestureRespone gestureResponse = GsonUtil.parse(res, BaiduV2GestureRespone.class);
                String toastContent = getResources().getString(R.string.no_data);
                if (gestureResponse!=null) {
                    if (gestureResponse.getResult_num()>0) {
                        GestureResult gesResult = gestureResponse.getResult().get(0);
                        Log.i(TAG, "gestureResult=" + gesResult.toJsonString());
                        String gestureStr = gesResult.getClassname();
                        if ("face".equals(gestureStr.toLowerCase())) {
                            if (gestureResponse.getResult_num()>1) {
                                gesResult = gestureResponse.getResult().get(1);
                                Log.i(TAG, "gestureResult=" + gesResult.toJsonString());
                                gestureStr = gesResult.getClassname();
                                Log.i(TAG, "gestureStr=" + gestureStr);
                            } else {
                                Log.i(TAG, "gestureStr=" + gestureStr);
                            }
                        } else {
                            Log.i(TAG, "gestureStr=" + gestureStr);
                        }
                        runJavaScript("parseAIDataRet(1, " + JSONObject.quote(gestureStr) + ");");
                    } else {
                        Log.i(TAG, "gestureStr=" + toastContent);
                        Toast.makeText(WebViewMpfActivity.this, getResources().getString(R.string.ai_response_no_gesture_toast), Toast.LENGTH_SHORT).show();
                        runJavaScript("parseAIDataRet(1, \"" + toastContent + "\");");
                    }
                } else {
                    Toast.makeText(WebViewMpfActivity.this, getResources().getString(R.string.ai_response_no_gesture_toast), Toast.LENGTH_SHORT).show();
                    runJavaScript("parseAIDataRet(1, \"" + toastContent + "\");");
                }

                // Hides the loading spinner. While the preview layout is still visible the preview
                // restarts with the gate closed, so frames display again but none is captured
                // until startAiEngine schedules another start message.
                ai_loading.clearAnimation();
                ai_loading.setVisibility(View.GONE);
                if (preview_view_layout.getVisibility()==View.VISIBLE) {
                    isAiDelayTimeEnd = false;
                    mCamera.startPreview();
                }
            }

            // A network failure shows the request-failure toast and stops the page's code with
            // argument 1. The same handling is used by the other two requests.
            @Override
            public void doError() {
                if (!isActivityOn) {
                    return;
                }

                if (isFinishing())
                    return;

                Toast.makeText(WebViewMpfActivity.this, getResources().getString(R.string.ai_request_fail), Toast.LENGTH_SHORT).show();
                runJavaScript("stopCode(1);");
            }
        });
    }


    /**
     * Posts a JSON body to the face-detect endpoint with the Base64 image, at most one face and no
     * liveness control. HttpConnector is given a null content type for this call.
     */
    private void requestBaiduV2Emotion(String saveAiPicFilePath) {
        Log.i(TAG, "requestBaiduV2Emotion");

        String baiduUrl = "https://aip.baidubce.com/rest/2.0/face/v3/detect?access_token=" +
                ((RobotApplication)getApplication()).getBaiduAiApiToken();

        BaiduV3DetectRequest baiduV3DetectPostObj = new BaiduV3DetectRequest();
        String saveFileString = Base64ImageUtils.GetImageStrFromPath(saveAiPicFilePath);
        baiduV3DetectPostObj.setImage(saveFileString);
        baiduV3DetectPostObj.setImage_type("BASE64");
        baiduV3DetectPostObj.setFace_field("age,beauty,expression,face_shape,gender,glasses,race,quality,eye_status,emotion,face_type");
        baiduV3DetectPostObj.setMax_face_num(1);
        baiduV3DetectPostObj.setFace_type("LIVE");
        baiduV3DetectPostObj.setLiveness_control("NONE");

        HttpConnector.getInstance().httpPost(baiduUrl, baiduV3DetectPostObj.toJsonString(), null, new IPostListener() {
            @Override
            public void httpReqResult(String res) {
                if (!isActivityOn) {
                    return;
                }

                if (isFinishing())
                    return;

                BaiduV3DetectResponse detectResponse = GsonUtil.parse(res, BaiduV3DetectResponse.class);
                String toastContent = getResources().getString(R.string.no_data);
                // Success needs error code 0 and at least one face. The first face's emotion type
                // is sent to the page as result type 2, and otherwise the no-data text is sent
                // with a no-face toast.
                if (detectResponse!=null && detectResponse.getError_code()==0) {
                    if (detectResponse.getResult().getFace_num()>0) {
                        DetectResult emotionResult =  detectResponse.getResult().getFace_list().get(0);
                        Log.i(TAG, "DetectResult=" + emotionResult.toJsonString());
                        toastContent =  emotionResult.getEmotion().getType();
                        Log.i(TAG, "emtionStr=" + toastContent);
                        runJavaScript("parseAIDataRet(2, " + JSONObject.quote(toastContent) + ");");
                    } else {
                        Log.i(TAG, "emtionStr=" + toastContent);
                        Toast.makeText(WebViewMpfActivity.this, getResources().getString(R.string.ai_response_no_face_toast), Toast.LENGTH_SHORT).show();
                        runJavaScript("parseAIDataRet(2, \"" + toastContent + "\");");
                    }
                } else {
                    Toast.makeText(WebViewMpfActivity.this, getResources().getString(R.string.ai_response_no_face_toast), Toast.LENGTH_SHORT).show();
                    runJavaScript("parseAIDataRet(2, \"" + toastContent + "\");");
                }

                ai_loading.clearAnimation();
                ai_loading.setVisibility(View.GONE);
                if (preview_view_layout.getVisibility()==View.VISIBLE) {
                    isAiDelayTimeEnd = false;
                    mCamera.startPreview();
                }
            }

            @Override
            public void doError() {
                if (!isActivityOn) {
                    return;
                }

                if (isFinishing())
                    return;

                Toast.makeText(WebViewMpfActivity.this, getResources().getString(R.string.ai_request_fail), Toast.LENGTH_SHORT).show();
                runJavaScript("stopCode(1);");
            }
        });
    }

    /**
     * Sends the frame as a URL-encoded form with baike_num=0 to the advanced_general endpoint. The
     * first result's keyword goes to the page as result type 3.
     */
    private void requestBaiduV2AdvancedGeneral(String saveAiPicFilePath) {
        Log.i(TAG, "requestBaiduV2AdvancedGeneral");

        String baiduUrl = "https://aip.baidubce.com/rest/2.0/image-classify/v2/advanced_general?access_token=" +
                ((RobotApplication)getApplication()).getBaiduAiApiToken();

        String savePicBase64Str= Base64ImageUtils.GetImageStrFromPath(saveAiPicFilePath);
        String saveFileString = null;
        try {
            saveFileString = URLEncoder.encode(savePicBase64Str, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String postString = "baike_num=0&image="+saveFileString;

        HttpConnector.getInstance().httpPost(baiduUrl, postString, "application/x-www-form-urlencoded", new IPostListener() {
            @Override
            public void httpReqResult(String res) {
                if (!isActivityOn) {
                    return;
                }

                if (isFinishing())
                    return;

                ImageClassifyResponse classifyResponse = GsonUtil.parse(res, ImageClassifyResponse.class);
                String toastContent = getResources().getString(R.string.no_data);
                if (classifyResponse!=null && classifyResponse.getResult_num()>0) {
                    Result advancedGeneralResult = classifyResponse.getResult().get(0);
                    Log.i(TAG, "AdvancedGeneral=" + advancedGeneralResult.toJsonString());
                    toastContent = advancedGeneralResult.getKeyword();
                    runJavaScript("parseAIDataRet(3, " + JSONObject.quote(toastContent) + ");");
                } else {
                    Toast.makeText(WebViewMpfActivity.this, getResources().getString(R.string.ai_response_no_advanced_general), Toast.LENGTH_SHORT).show();
                    runJavaScript("parseAIDataRet(3, \"" + toastContent + "\");");
                }

                ai_loading.clearAnimation();
                ai_loading.setVisibility(View.GONE);
                if (preview_view_layout.getVisibility()==View.VISIBLE) {
                    isAiDelayTimeEnd = false;
                    mCamera.startPreview();
                }
            }

            @Override
            public void doError() {
                if (!isActivityOn) {
                    return;
                }

                if (isFinishing())
                    return;

                Toast.makeText(WebViewMpfActivity.this, getResources().getString(R.string.ai_request_fail), Toast.LENGTH_SHORT).show();
                runJavaScript("stopCode(1);");
            }
        });
    }

    /**
     * Clears any pending start message first, so stopping before the delay ends prevents a
     * capture. Speech sends asr.stop only if the manager exists. Camera types stop the preview but
     * keep the camera open until onDestroy, close the gate and hide the spinner and preview. A
     * hidden preview also stops pending HTTP replies from restarting it.
     */
    public void stopAiEngine(String inType) {
        mHandler.removeMessages(WebViewControlHandler.MESSAGE_AI_START_RECOGNITION);

        if (inType.equals("0")) {
            if (asr != null) {
                asr.send("asr.stop", null, null, 0, 0);
            }
        } else if (inType.equals("1") || inType.equals("2") || inType.equals("3")) {
            if (mCamera!=null)
                mCamera.stopPreview();
            isAiDelayTimeEnd = false;
            ai_loading.clearAnimation();
            ai_loading.setVisibility(View.GONE);
            preview_view_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Receives every speech-SDK callback with a JSON params string; empty params are ignored. Only
     * two JSON shapes produce page calls: a result_type of final_result, and an origin_result
     * carrying an error field. Parse errors are printed and otherwise ignored.
     */
    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        if (params != null && !params.isEmpty()) {
            String logTxt = params;
            if (name.equals("asr.partial")) {
                // 识别相关的结果都在这里
                if (params.contains("\"nlu_result\"")) {
                    // 一句话的语义解析结果
                    if (length > 0 && data.length > 0) {
                        // For partial events whose params mention nlu_result, the semantic result
                        // bytes at offset and length are decoded with the platform charset and
                        // added to the log line only.
                        logTxt += ", 语义解析结果：" + new String(data, offset, length);
                    }
                }
            } else if (data != null) {
                logTxt += " ;data length=" + data.length;
            }
            Log.i(TAG, logTxt);

            try {
                String toastContent = getResources().getString(R.string.no_data);
                JSONTokener jsonTokener = new JSONTokener(params);
                JSONObject jsonObject = new JSONObject(jsonTokener);
                if (jsonObject.has("result_type")) {
                    // Partial results are skipped and only the final best_result is sent. One
                    // trailing full-width comma is removed, so "forward，" becomes "forward", and
                    // the text is JSON-quoted for the page.
                    if (jsonObject.getString("result_type").equals("final_result")) {
                        String bestResult = jsonObject.getString("best_result");
                        if (!GlobalUtil.isEmpty(bestResult)) {
                            Log.i(TAG, bestResult);
                            if (bestResult.endsWith("，")) {
                                bestResult = bestResult.substring(0, bestResult.length() - 1);
                            }
                            runJavaScript("parseAIDataRet(0, " + JSONObject.quote(bestResult) + ");");
                        }
                    }
                } else if (jsonObject.has("origin_result")) {
                    // Error "0" is only logged. Error "2" toasts the no-network message, plays a
                    // sound and stops the page's code. Any other non-empty error sends the no-data
                    // text as the speech result.
                    String error = jsonObject.getString("error");
                    if (!GlobalUtil.isEmpty(error)) {
                        if (error.equals("0")) {
                            Log.i(TAG, "识别成功");
                        } else if (error.equals("2")) {
                            Log.i(TAG, "识别失败");
                            Toast.makeText(WebViewMpfActivity.this, getResources().getString(R.string.recognizing_no_network), Toast.LENGTH_SHORT).show();
                            ((RobotApplication) getApplication()).playAudio("no_network.mp3");
                            runJavaScript("stopCode(0);");
                        } else {
                            runJavaScript("parseAIDataRet(0, \"" + toastContent + "\");");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the stored classifier JSON from app storage. When that is empty, the bundled asset is
     * read and written back to the same path, so later calls find the file. If reading the asset
     * throws, the stack trace is printed and whatever the first read returned is passed on.
     */
    public String loadClassifierDataset() {
        String classifyJson = FileUtils.readFile(FileUtils.getFilePath(this, "classifierData/cbrick_knn.json"));
        if (GlobalUtil.isEmpty(classifyJson)) {
            try {
                classifyJson = FileUtils.getFromAssets(this, "cbrick_knn.json");

                Logger.d("loadClassifierDataset is null, copy default data to it");
                FileUtils.writeFile(FileUtils.getFilePath(this, "classifierData/cbrick_knn.json"), classifyJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return classifyJson;
    }

    /**
     * Each recording overwrites the same temp AMR-NB file from the microphone. If prepare fails,
     * the recorder is left assigned but not started, and stopRecording's catch then releases it.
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
     * MediaRecorder.stop throws when no valid audio was captured, for example when called right
     * after start. The catch still releases the recorder and clears the field. With no recorder at
     * all, the resulting exception is caught and the null check skips the release.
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

    /**
     * A null type plays the temp recording; any other value plays release/<type>.amr. prepare is
     * synchronous, so the file is opened before this returns. The listeners release the player
     * that finished or failed and clear the field only if it still refers to that player, so a
     * newer player is not forgotten.
     */
    public void playRecording(String play_type) {
        String playUrl = null;

        if (play_type == null) {
            playUrl = recordTempFileUrl;
        } else {
            playUrl = FileUtils.getFilePath(this, "record/release/" + play_type + ".amr");
            Log.d(TAG, "playRecording() playUrl=" + playUrl);
        }

        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(playUrl);
            mPlayer.prepare();
            mPlayer.start();

            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                    if (mPlayer == player) {
                        mPlayer = null;
                    }
                }
            });
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    player.release();
                    if (mPlayer == player) {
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
     * Only type 1 saves: the temp file is moved by rename to release/<name>.amr, replacing the
     * temp copy. Other types, or a missing temp file, leave everything unchanged.
     */
    public void saveRecording(int save_type, String save_filename) {
        if (save_type == 1) {
            try {
                File tempFile = new File(recordTempFileUrl);
                if (tempFile.exists() && tempFile.isFile()) {
                    String saveUrl = FileUtils.getFilePath(this, "record/release/" + save_filename + ".amr");
                    tempFile.renameTo(new File(saveUrl));
                }
            } catch (Exception e) {
                Log.e(TAG, "saveRecording() failed");
            }
        }
    }

    /**
     * Returns saved recording names, newest first, joined by "&". Files are sorted by modification
     * time. Arrays.asList is a view of the array, so sorting it also orders relFiles. A missing
     * directory or any exception returns "".
     */
    public String getRecodingNameList() {
        String fileNameStr = "";
        try {
            String relDirUrl = FileUtils.getFilePath(this, "record/release/");
            File relFileDir = new File(relDirUrl);
            if (relFileDir.exists() && relFileDir.isDirectory()) {
                File[] relFiles = relFileDir.listFiles();
                List<File> files = Arrays.asList(relFiles);

                Collections.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        if (o1.isDirectory() && o1.isFile())
                            return -1;
                        if (o2.isFile() && o2.isDirectory())
                            return 1;
                        long date = o1.lastModified() - o2.lastModified();
                        if (date>0)
                            return -1;
                        if (date==0)
                            return 0;
                        return 1;
                    }
                });

                // The first 100 files are listed and the rest are deleted. Each name is cut at its
                // first dot, and "&" separates names up to index min(length, 100) - 1. Newest
                // b.amr, then a.amr, then c.v2.amr give "b&a&c".
                int length = relFiles.length;
                for (int i=0; i<length; i++) {
                    if (i>=100) {
                        relFiles[i].delete();
                        continue;
                    }

                    String f_name = relFiles[i].getName();
                    int dotIndex = f_name.indexOf(".");
                    fileNameStr += f_name.substring(0, dotIndex);
                    if (i != Math.min(length, 100) - 1) {
                        fileNameStr += "&";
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
     * Static, so it holds no implicit reference to the activity; the weak reference lets a
     * finished or collected activity drop pending messages. It was created in onCreate, so
     * messages run on the main thread. The start message opens the capture gate and shows the
     * recognition spinner; the save message hides the save indicator.
     */
    private static class WebViewControlHandler extends Handler {
        private final WeakReference<WebViewMpfActivity> mTarget;
        public static final int MESSAGE_AI_START_RECOGNITION = 0x0004;
        public static final int MESSAGE_SAVE_WORK_SUCCESS = 0x0005;

        WebViewControlHandler(WebViewMpfActivity activity) {
            mTarget = new WeakReference<WebViewMpfActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WebViewMpfActivity activity = mTarget.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case MESSAGE_AI_START_RECOGNITION:
                    activity.isAiDelayTimeEnd = true;
                    activity.ai_loading.setVisibility(View.VISIBLE);
                    Animation disAnimation = AnimationUtils.loadAnimation(activity, R.anim.comm_loop_anim);
                    activity.ai_loading.setAnimation(disAnimation);
                    break;
                case MESSAGE_SAVE_WORK_SUCCESS:
                    activity.save_working_light.clearAnimation();
                    activity.save_working_light.setVisibility(View.GONE);
                    activity.save_working_light_layout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }
}
