/*
 * Sets up an emotion-driven robot mode and starts AIEmotionCameraActivity with either a motor
 * speed or three action code/name pairs for happy, sad and neutral. onCreate picks a layout from
 * the robot index held by RobotApplication. Index 0 shows a speed slider; any other index loads
 * stored or default actions through getStoreActionData and prepares an embedded WebView page for
 * editing them. The page calls back through the JavaScriptInterface bridge, and saveAIActionCode
 * stores the edited pair, updates the matching label and arrays, and hides the web layer. The
 * start button reads whatever the arrays hold at click time.
 */
package robot.kidsmind.com.ai;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;

import robot.kidsmind.com.R;
import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.utils.GlobalUtil;

public class AIEmotionActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "AIEmotionActivity";
    
    private TextView start_btn,instr_ok,instr_muzhi,instr_fist;
    /**
     * Starts at 200 and is set to 100 for robot indexes 3 and above. For index 0 the slider maps
     * progress i to i+100, so progress 50 gives 150.
     */
    private int speed = 200;
    private int robot_select_index = 0;
    /**
     * Three display names in happy, sad, neutral order. They are filled only in
     * getStoreActionData, so the array stays null for robot index 0.
     */
    private String[] defaultActionNameArr;
    /**
     * One row per robot index (rows 0 to 9), with three columns in happy, sad, neutral order; the
     * row used is chosen by robot_select_index. getStoreActionData and saveAIActionCode overwrite
     * the current row in place, and the changed values last as long as this activity instance.
     */
    private String[][] defaultActionCodeArr = {
            {"","",""},
            {"FF010702E0E0","FF010802E0E0","FF010900"},
            {"","",""},
            {"80&80&80&80","-80&-80&-80&-80","0&0&0&0"},
            {"80&80&80&80","-80&-80&-80&-80","0&0&0&0"},
            {"","",""},
            {"234B5C5C24","234C5C5C24","2348303024"},
            {"80&80&2","-80&-80&2","0&0&2"},
            {"80&80&80&80","-80&-80&-80&-80","0&0&0&0"},
            {"80&80&80&80","-80&-80&-80&-80","0&0&0&0"},
    };

    /**
     * Only assigned when the robot index is not 0, so it stays null on the speed-slider screen.
     */
    private RelativeLayout webview_layout;
    private WebView _webView;

    /**
     * Reads six preferences with page type 2, falling back to the localized names and to this
     * robot's row of codes. The keys have the same shape that saveAIActionCode writes, e.g. robot
     * 3's happy name is "aiActionName_3_2_0".
     */
    private void getStoreActionData() {
        defaultActionNameArr = new String[] { getResources().getString(R.string.forward),
                getResources().getString(R.string.reverse),
                getResources().getString(R.string.stop) };
        String happyName = GlobalUtil.getStringSharedPreferences(this, "aiActionName_"+robot_select_index+"_2_0", defaultActionNameArr[0]);
        String happyCode = GlobalUtil.getStringSharedPreferences(this, "aiActionCode_"+robot_select_index+"_2_0", defaultActionCodeArr[robot_select_index][0]);
        String sadName = GlobalUtil.getStringSharedPreferences(this, "aiActionName_"+robot_select_index+"_2_1", defaultActionNameArr[1]);
        String sadCode = GlobalUtil.getStringSharedPreferences(this, "aiActionCode_"+robot_select_index+"_2_1", defaultActionCodeArr[robot_select_index][1]);
        String neutralName = GlobalUtil.getStringSharedPreferences(this, "aiActionName_"+robot_select_index+"_2_2", defaultActionNameArr[2]);
        String neutralCode = GlobalUtil.getStringSharedPreferences(this, "aiActionCode_"+robot_select_index+"_2_2", defaultActionCodeArr[robot_select_index][2]);
        // Copies the stored values back into the arrays so the start button sends them rather than
        // the defaults.
        defaultActionNameArr[0] = happyName;
        defaultActionNameArr[1] = sadName;
        defaultActionNameArr[2] = neutralName;
        defaultActionCodeArr[robot_select_index][0] = happyCode;
        defaultActionCodeArr[robot_select_index][1] = sadCode;
        defaultActionCodeArr[robot_select_index][2] = neutralCode;
        // The label ids don't follow the emotions: instr_muzhi shows happy (index 0), instr_fist
        // sad (1), instr_ok neutral (2). onClick and saveAIActionCode use the same mapping.
        instr_ok = (TextView) findViewById(R.id.instr_ok);
        instr_muzhi = (TextView) findViewById(R.id.instr_muzhi);
        instr_fist = (TextView) findViewById(R.id.instr_fist);
        instr_muzhi.setText(String.format(getResources().getString(R.string.ai_emotion_happy), happyName));
        instr_fist.setText(String.format(getResources().getString(R.string.ai_emotion_sad), sadName));
        instr_ok.setText(String.format(getResources().getString(R.string.ai_emotion_neutral), neutralName));
        instr_muzhi.setOnClickListener(this);
        instr_fist.setOnClickListener(this);
        instr_ok.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        robot_select_index = ((RobotApplication)getApplication()).getRobot_select_index();
        // Indexes 1 and 3 or above use activity_ai_emotion, while 0 and 2 use
        // activity_ai_emotion_chong. Indexes 3 and above also drop the speed to 100.
        if(robot_select_index>=3) {
            setContentView(R.layout.activity_ai_emotion);
            speed = 100;
        }else {
            if(robot_select_index==1)
                setContentView(R.layout.activity_ai_emotion);
            else
                setContentView(R.layout.activity_ai_emotion_chong);
        }

        final ImageButton exit_btn = (ImageButton) findViewById(R.id.exit_btn);
        // The web editor and stored actions are needed only for robots other than index 0; index 0
        // gets the speed slider instead.
        if(robot_select_index!=0) {
            webview_layout = (RelativeLayout) findViewById(R.id.webview_layout);
            _webView = (WebView) findViewById(R.id.webview);
            configureWebView();
            getStoreActionData();
        }else {
            final TextView speed_value = (TextView) findViewById(R.id.speed_value);
            speed_value.setText(String.format(getResources().getString(R.string.ai_gesture_speed), ""+speed));
            SeekBar progress = (SeekBar) findViewById(R.id.speed_progress);
            // Updates speed and its label on every slider move, so the value passed at start is
            // the latest position.
            progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    speed = i+100;
                    speed_value.setText(String.format(getResources().getString(R.string.ai_gesture_speed), ""+speed));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
        // Lets the layout extend into the notch, then pushes the title down by the notch height.
        // Each notch rect overwrites topMargin, so with several rects the last one decides.
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Logger.d(TAG, "Is this screen notch = " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch) {
                    RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.title);
                    RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
                    for (Rect rect : notchScreenInfo.notchRects) {
                        int left = rect.left;
                        int height = rect.height();
                        Logger.d(TAG, "notch screen rect = " + rect.toShortString());
                        Logger.d(TAG, "notch screen rect left = " + left + ", height = "+height);
                        titleParams.topMargin = height;
                        //判别是否为横屏向左
                        if(left<100){
                            RelativeLayout.LayoutParams exitParams = (RelativeLayout.LayoutParams) exit_btn.getLayoutParams();
                            exitParams.leftMargin = 80;
                            exitParams.topMargin = height + 10;
                            exit_btn.setLayoutParams(exitParams);
                            // the web view layout only exists when a robot with custom actions is selected
                            if (webview_layout != null) {
                                RelativeLayout.LayoutParams webviewParams = (RelativeLayout.LayoutParams) webview_layout.getLayoutParams();
                                webviewParams.topMargin = height + 10;
                                webview_layout.setLayoutParams(webviewParams);
                            }
                        }
                        titleLayout.setLayoutParams(titleParams);
                    }
                }
            }
        });
        start_btn = (TextView) findViewById(R.id.start_btn);
        start_btn.setOnClickListener(this);
        exit_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");
        String lang = ((RobotApplication) getApplication()).getCurrentLanguage();
        if (!lang.equals("zh") && !lang.equals("en"))
            lang = "zh";
        // exit_btn is handled here, and so is start_btn. The three label ids open the editor page,
        // which needs the web view that exists only for a nonzero robot index.
        if(view.getId() == R.id.exit_btn)
            finish();
        else if(view.getId() == R.id.start_btn){
            Intent intent = new Intent(this, AIEmotionCameraActivity.class);
            if(robot_select_index!=0){
                // Codes and names are each joined with "!" in happy, sad, neutral order. For
                // example "a", "b", "c" become "a!b!c".
                intent.putExtra("actionCodeStr", defaultActionCodeArr[robot_select_index][0]+"!"+defaultActionCodeArr[robot_select_index][1]+"!"+defaultActionCodeArr[robot_select_index][2]);
                intent.putExtra("actionNameStr", defaultActionNameArr[0]+"!"+defaultActionNameArr[1]+"!"+defaultActionNameArr[2]);
            }else
                intent.putExtra("speed", speed);
            startActivity(intent);
        }else if(view.getId() == R.id.instr_ok){
            webview_layout.setVisibility(View.VISIBLE);
            // action_index 2 means neutral. page_type=2 and the robot index travel in the query,
            // and the page sends them back through saveAIActionCode.
            _webView.loadUrl("file:///android_asset/txbot/custom_motor_action_ai.htm?darkstyle=0&lang=" + lang+"&robot_index="+robot_select_index+"&page_type=2&action_index=2");
        }else if(view.getId() == R.id.instr_muzhi){
            webview_layout.setVisibility(View.VISIBLE);
            _webView.loadUrl("file:///android_asset/txbot/custom_motor_action_ai.htm?darkstyle=0&lang=" + lang+"&robot_index="+robot_select_index+"&page_type=2&action_index=0");
        }else if(view.getId() == R.id.instr_fist){
            webview_layout.setVisibility(View.VISIBLE);
            _webView.loadUrl("file:///android_asset/txbot/custom_motor_action_ai.htm?darkstyle=0&lang=" + lang+"&robot_index="+robot_select_index+"&page_type=2&action_index=1");
        }
    }

    /**
     * Runs on the UI thread, posted by the bridge. Preferences are keyed by the robot and page
     * values the page supplies, but the in-memory row is always the current robot_select_index.
     * action_index must be 0 to 2, because the arrays have three slots.
     */
    public void saveAIActionCode(int robot_index, int page_type, int action_index,
                                 String actionCode, String actionName){
        Logger.d(TAG, "robot_index="+robot_index+", page_type="+page_type+", action_index="+action_index);
        GlobalUtil.setStringSharedPreferences(this, "aiActionName_"+robot_index+"_"+page_type+"_"+action_index, actionName);
        GlobalUtil.setStringSharedPreferences(this, "aiActionCode_"+robot_index+"_"+page_type+"_"+action_index, actionCode);
        if(action_index==0){
            instr_muzhi.setText(String.format(getResources().getString(R.string.ai_emotion_happy), actionName));
        }else if(action_index==1){
            instr_fist.setText(String.format(getResources().getString(R.string.ai_emotion_sad), actionName));
        }else if(action_index==2){
            instr_ok.setText(String.format(getResources().getString(R.string.ai_emotion_neutral), actionName));
        }
        defaultActionNameArr[action_index] = actionName;
        defaultActionCodeArr[robot_select_index][action_index] = actionCode;
        // Hides the editor and confirms with a toast only after the values are stored and shown.
        webview_layout.setVisibility(View.GONE);
        Toast.makeText(this, R.string.scratch_add_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Generic key-value storage for the page, using the application context. The getter returns ""
     * for a missing key.
     */
    public void userPro_Set(String key, String value) {
        GlobalUtil.setStringSharedPreferences(getApplication(), key, value);
    }
    public String userPro_Get(String key) {
        return GlobalUtil.getStringSharedPreferences(getApplication(), key, "");
    }

    @Override
    public void onBackPressed() {
        // While the editor is visible, back is handed to the page's onBackAction instead of
        // leaving the screen. The page can then hide itself through closeWebPage.
        if(robot_select_index != 0 && webview_layout.getVisibility()== View.VISIBLE){
            runJavaScript("onBackAction();");
        }else
            finish();
    }

    /**
     * On KitKat and later the script runs through evaluateJavascript and its result is ignored.
     * Older versions run it through a javascript: URL load.
     */
    public void runJavaScript(String script) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _webView.evaluateJavascript("javascript:" + script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });
        } else {
            _webView.loadUrl("javascript:" + script);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {

        WebSettings settings = _webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        settings.setAppCacheMaxSize(8 * 1024 * 1024);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        CookieManager.setAcceptFileSchemeCookies(true);

        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets the page play audio without a user tap, alongside third-party cookies on
            // Lollipop and later. Older versions only switch cookies on.
            settings.setMediaPlaybackRequiresUserGesture(false);//播放音频，多媒体需要用户手动？设置为false为可自动播放
            cookieManager.setAcceptThirdPartyCookies(_webView, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }

        JavaScriptInterface jsi = new JavaScriptInterface();
        // The bridge is visible to page script as window.webviewJS.
        _webView.addJavascriptInterface(jsi, "webviewJS");

        // Consuming long clicks by returning true suppresses the default long-press behaviour on
        // the page.
        _webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every navigation itself instead of handing
                // it to another app.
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
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts are confirmed at once with no dialog, so page script continues without
                // waiting for the user.
                result.confirm();
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Grants every resource the page requests, on Lollipop and later only.
                    request.grant(request.getResources());
                    request.getOrigin();
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // LOG-level console messages are passed on unlogged. Other levels are logged with
                // their message, source and line number.
                ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
                if (level.name().equals("LOG"))
                    return super.onConsoleMessage(consoleMessage);

                Logger.i(TAG, "[" + level + "] " + consoleMessage.message() + "(" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
                return super.onConsoleMessage(consoleMessage);
            }


        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i(TAG, "onDestroy");
    }

    /**
     * Methods called by page script through the webviewJS name. Calls that touch views post to the
     * UI thread with runOnUiThread; the others run directly on the calling thread.
     */
    class JavaScriptInterface {
        @SuppressLint("SpUse")
        @JavascriptInterface
        public void playAudio(String filepath) {
            ((RobotApplication) getApplication()).playAudio(filepath);
        }
        @JavascriptInterface
        public void closeWebPage() {
            // Hiding the layout is posted to the UI thread because it changes a view.
            AIEmotionActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webview_layout.setVisibility(View.GONE);
                }
            });
        }
        @JavascriptInterface
        public int getScreenSmallWidth() {
            // Returns the application's small-width value to the page and logs it.
            int smallWidth = ((RobotApplication) getApplication()).getSmallWidth();
            Logger.d(TAG, "getScreenSmallWidth="+smallWidth);
            return smallWidth;
        }
        @JavascriptInterface
        public void userPro_Set(final String key, final String value) {
            AIEmotionActivity.this.userPro_Set(key, value);
        }
        @JavascriptInterface
        public String userPro_Get(final String key) {
            return AIEmotionActivity.this.userPro_Get(key);
        }
        @JavascriptInterface
        public void saveAIActionCode(final String robot_index, final String page_type, final String action_index,
                                     final String actionCode, final String actionName) {
            // The page passes all numbers as strings. A non-numeric value makes Integer.parseInt
            // throw NumberFormatException inside the posted runnable on the UI thread.
            AIEmotionActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AIEmotionActivity.this.saveAIActionCode(Integer.parseInt(robot_index), Integer.parseInt(page_type),
                            Integer.parseInt(action_index), actionCode, actionName);
                }
            });
        }
    }
}
