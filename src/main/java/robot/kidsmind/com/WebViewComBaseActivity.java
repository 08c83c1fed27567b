/*
 * Sets up the WebView that all web screens share. onCreate sets the window flags, the layout and
 * optional TextToSpeech, then configureWebView, which asks the subclass for its bridge. Subclasses
 * load their page after super.onCreate returns, because _webView is assigned there. The public
 * methods store string preferences, save and load the classifier dataset, send servo frames
 * through BluetoothLeServiceNew, change orientation, and speak text. tts is null unless the
 * isNeedTts extra was true, and onDestroy shuts it down.
 */
package robot.kidsmind.com;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.smarx.notchlib.NotchScreenManager;

import java.util.Locale;

import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.utils.FileUtils;
import robot.kidsmind.com.utils.GlobalUtil;

/**
 * The generic web screens: a WebView on the page of the "loadUrl" extra with the screen's bridge
 * as "webviewJS", the page's own settings, the classifier dataset shared with the editors
 * (classifierData/cbrick_knn.json) and speech output through TextToSpeech when asked for.
 */
public abstract class WebViewComBaseActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {
    private static final String TAG = "WebViewComBaseActivity";

    protected WebView _webView;
    private TextToSpeech tts;
    /**
     * Read before configureWebView, because it decides whether media must wait for a user gesture.
     */
    private boolean usingH5Video;

    /** The bridge object the page reaches as "webviewJS". */
    protected abstract Object createBridge();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        setContentView(R.layout.activity_webview_com);
        _webView = findViewById(R.id.webview);
        usingH5Video = getIntent().getBooleanExtra("isUsingH5Video", false);
        if (getIntent().getBooleanExtra("isNeedTts", false)) {
            // The activity is its own OnInitListener; setup finishes later in onInit, and speech
            // asked for before then is up to the engine.
            tts = new TextToSpeech(this, this);
        }
        configureWebView();
    }

    protected String getLanguage() {
        String currentLanguage = ((RobotApplication) getApplication()).getCurrentLanguage();
        // Any language other than zh or en falls back to zh; for example, "fr" gives "zh".
        return currentLanguage.equals("zh") || currentLanguage.equals("en") ? currentLanguage : "zh";
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        // These two settings let pages loaded from file URLs read other files and make
        // cross-origin requests.
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // H5 video pages may autoplay; all other pages need a user gesture to start media.
        webSettings.setMediaPlaybackRequiresUserGesture(!usingH5Video);
        // Registered before any loadUrl, since subclasses only load their page after this onCreate
        // has returned.
        _webView.addJavascriptInterface(createBridge(), "webviewJS");
        _webView.setWebViewClient(new WebViewClient());
        _webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grants every resource the page asks for, such as camera or microphone, without
                // asking the user.
                request.grant(request.getResources());
            }
        });
    }

    public void userPro_Set(String key, String value) {
        GlobalUtil.setStringSharedPreferences(getApplication(), key, value);
    }

    public String userPro_Get(String key) {
        // Returns an empty string for a key that was never set.
        return GlobalUtil.getStringSharedPreferences(getApplication(), key, "");
    }

    public void saveClassifierDataset(final String datasetJson) {
        // Replaces any earlier dataset file as a whole.
        FileUtils.writeFile(FileUtils.getFilePath(this, "classifierData/cbrick_knn.json"), datasetJson);
    }

    public String loadClassifierDataset() {
        String jsonStr = FileUtils.readFile(FileUtils.getFilePath(this, "classifierData/cbrick_knn.json"));
        // When the saved file is missing or empty, the bundled asset is copied into place so later
        // loads read the file. If reading the asset throws, the empty value from the file read is
        // returned.
        if (GlobalUtil.isEmpty(jsonStr)) {
            try {
                jsonStr = FileUtils.getFromAssets(this, "cbrick_knn.json");
                FileUtils.writeFile(FileUtils.getFilePath(this, "classifierData/cbrick_knn.json"), jsonStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonStr;
    }

    /** Servo frames go to the robot through the Bluetooth service, upper-cased like the editors'. */
    public void writeBluetoothServoData(String writeStr) {
        Intent intent = new Intent(this, BluetoothLeServiceNew.class);
        intent.setAction(BluetoothLeServiceNew.COMMAND_WRITE_DATA);
        intent.putExtra("mWriteMsg", writeStr.toUpperCase());
        startService(intent);
    }

    public void setScreenOrientationAction(int action) {
        // 0 means landscape; any other value means portrait.
        setRequestedOrientation(action == 0 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS && tts != null) {
            // English for "en", Chinese otherwise, matching the page language from getLanguage.
            tts.setLanguage(getLanguage().equals("en") ? Locale.ENGLISH : Locale.CHINESE);
        } else {
            Logger.i(TAG, "TextToSpeech init failed, status=" + status);
        }
    }

    public void startTTS(String words) {
        if (tts != null) {
            // QUEUE_FLUSH drops any speech still queued, so each call replaces what is being said.
            tts.speak(words, TextToSpeech.QUEUE_FLUSH, null, "webviewJS");
        }
    }

    public void stopTTS() {
        if (tts != null) {
            tts.stop();
        }
    }

    @Override
    public void onBackPressed() {
        // The page calls this from the JavaBridge thread; the WebView is only touched on the main
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView.canGoBack()) {
                    _webView.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // Destroyed before super.onDestroy so the page and its bridge are released while the
        // activity is still alive.
        _webView.destroy();
        super.onDestroy();
    }
}
