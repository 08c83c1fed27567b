/*
 * Shows the gesture-control setup screen for the selected robot and starts AIGestureCameraActivity
 * with either a motor speed or three action codes and names. onCreate reads the robot index from
 * the application and picks a layout. For index 0 it wires a speed slider; for any other index it
 * sets up a WebView and loads the stored action names and codes. Tapping one of the three
 * instruction labels opens a local HTML page, which calls back through the webviewJS bridge to
 * save a new action. Saving updates preferences, the label and the in-memory arrays, which the
 * start button joins with "!".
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

/**
 * Screen state lives in instance fields shared by onCreate, the click handler and the JavaScript
 * bridge callbacks.
 */
public class AIGestureActivity extends AppCompatActivity implements View.OnClickListener {
    private final static String TAG = "AIGestureActivity";
    private TextView start_btn;
    private TextView instr_ok,instr_muzhi,instr_fist;
    private WebView _webView;
    private RelativeLayout webview_layout;
    /**
     * Starts at 200 and is set to 100 for index 3 and above. For index 0 the slider sets it, and
     * only in that case is it sent to the camera screen as the "speed" extra.
     */
    private int speed = 200;
    /**
     * Used to pick a row of defaultActionCodeArr, which has ten rows, so getStoreActionData and
     * onClick need it in 0..9.
     */
    private int robot_select_index = 0;
    /**
     * Holds one name per gesture slot (0, 1, 2). It is filled from string resources and then
     * overwritten by stored names in getStoreActionData, and it is a single array, not one per
     * robot.
     */
    private String[] defaultActionNameArr;
    // default action codes per robot index, in the order forward, reverse, stop
    private String[][] defaultActionCodeArr = {
            {"","",""},

            {"FF010702E0E0", "FF010802E0E0", "FF010900"},
            {"","",""},

            {"80&80&80&80", "-80&-80&-80&-80", "0&0&0&0"},
            {"80&80&80&80", "-80&-80&-80&-80", "0&0&0&0"},

            {"","",""},

            {"234B5C5C24", "234C5C5C24", "2348303024"},
            {"80&80&2"   , "-80&-80&2" , "0&0&2"},

            {"80&80&80&80", "-80&-80&-80&-80", "0&0&0&0"},
            {"80&80&80&80", "-80&-80&-80&-80", "0&0&0&0"},
    };

    /**
     * Preference keys have the form "aiActionName_<index>_1_<slot>" and
     * "aiActionCode_<index>_1_<slot>". The 1 matches the page_type=1 that onClick puts in the page
     * URL, so keys written by saveAIActionCode are read back here. For example, index 3 slot 0
     * reads "aiActionCode_3_1_0" with default "80&80&80&80". Must run after setContentView because
     * it looks up the label views.
     */
    private void getStoreActionData(){
        defaultActionNameArr= new String[]{getResources().getString(R.string.forward),
                getResources().getString(R.string.reverse),
                getResources().getString(R.string.stop)};
        String aiActionName0 = GlobalUtil.getStringSharedPreferences(this,"aiActionName_"+robot_select_index+"_1_0",defaultActionNameArr[0]);
        String aiActionCode0 = GlobalUtil.getStringSharedPreferences(this,"aiActionCode_"+robot_select_index+"_1_0",defaultActionCodeArr[robot_select_index][0]);
        String aiActionName1 = GlobalUtil.getStringSharedPreferences(this,"aiActionName_"+robot_select_index+"_1_1",defaultActionNameArr[1]);
        String aiActionCode1 = GlobalUtil.getStringSharedPreferences(this,"aiActionCode_"+robot_select_index+"_1_1",defaultActionCodeArr[robot_select_index][1]);
        String aiActionName2 = GlobalUtil.getStringSharedPreferences(this,"aiActionName_"+robot_select_index+"_1_2",defaultActionNameArr[2]);
        String aiActionCode2 = GlobalUtil.getStringSharedPreferences(this,"aiActionCode_"+robot_select_index+"_1_2",defaultActionCodeArr[robot_select_index][2]);
        // Stored values replace the defaults in place, so the row for this index holds the current
        // codes that onClick sends and saveAIActionCode updates.
        defaultActionNameArr[0] = aiActionName0;
        defaultActionNameArr[1] = aiActionName1;
        defaultActionNameArr[2] = aiActionName2;
        defaultActionCodeArr[robot_select_index][0] = aiActionCode0;
        defaultActionCodeArr[robot_select_index][1] = aiActionCode1;
        defaultActionCodeArr[robot_select_index][2] = aiActionCode2;
        instr_ok = (TextView) findViewById(R.id.instr_ok);
        instr_muzhi = (TextView) findViewById(R.id.instr_muzhi);
        instr_fist = (TextView) findViewById(R.id.instr_fist);
        // Slot mapping is muzhi to 0, fist to 1 and ok to 2, the same action_index values used in
        // the onClick URLs and in saveAIActionCode.
        instr_muzhi.setText(String.format(getResources().getString(R.string.ai_gesture_muzhi),aiActionName0));
        instr_fist.setText(String.format(getResources().getString(R.string.ai_gesture_fist),aiActionName1));
        instr_ok.setText(String.format(getResources().getString(R.string.ai_gesture_ok),aiActionName2));

        // Label listeners are only attached here, and this method only runs for a nonzero index.
        // The WebView branches of onClick therefore can't be reached when _webView and
        // webview_layout are null.
        instr_muzhi.setOnClickListener(this);
        instr_fist.setOnClickListener(this);
        instr_ok.setOnClickListener(this);
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        robot_select_index = ((RobotApplication)getApplication()).getRobot_select_index();
        // Index 1 and indexes 3 and above use activity_ai_gesture; indexes 0 and 2 use
        // activity_ai_gesture_chong.
        if(robot_select_index>=3){
            setContentView(R.layout.activity_ai_gesture);
            speed = 100;
        }else if(robot_select_index==1){
            setContentView(R.layout.activity_ai_gesture);
        }else{
            setContentView(R.layout.activity_ai_gesture_chong);
        }
        final ImageButton exit_btn = (ImageButton)findViewById(R.id.exit_btn);

        // Index 0 gets the speed slider. Every other index, 2 included, takes the WebView path, so
        // its layout must contain webview_layout and webview.
        if(robot_select_index!=0){
            webview_layout = (RelativeLayout) findViewById(R.id.webview_layout);
            _webView = (WebView)findViewById(R.id.webview);
            configureWebView();
            getStoreActionData();
        }else{
            final TextView speed_value = (TextView) findViewById(R.id.speed_value);
            // The label shows the starting speed, 200, until the slider is first moved.
            speed_value.setText(String.format(getResources().getString(R.string.ai_gesture_speed),""+speed));

            SeekBar speed_progress = (SeekBar) findViewById(R.id.speed_progress);
            speed_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The speed is offset by 100 from the slider position; for example progress 0
                    // gives 100 and progress 50 gives 150.
                    speed = progress+100;
                    speed_value.setText(String.format(getResources().getString(R.string.ai_gesture_speed),""+speed));
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        NotchScreenManager.getInstance().setDisplayInNotch(this);
        // When the notch result reports a notch, the title is pushed below it. If the notch sits
        // near the left edge, the exit button and web view panel are also moved so they clear it.
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Logger.d(TAG,"Is this screen notch = " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch){
                    RelativeLayout title_layout = (RelativeLayout)findViewById(R.id.title);
                    RelativeLayout.LayoutParams title_param = (RelativeLayout.LayoutParams) title_layout.getLayoutParams();

                    // Each rect overwrites the title top margin, so with several notch rects the
                    // last rect's height wins.
                    for (Rect rect: notchScreenInfo.notchRects){
                        int left_margin = rect.left;
                        int heightPixels = rect.height();
                        Logger.d(TAG,"notch screen rect = " + rect.toShortString());
                        Logger.d(TAG,"notch screen rect left = " + left_margin + ", height = "+ heightPixels);
                        title_param.topMargin = heightPixels;
                        // A left edge under 100 px counts as a left-side notch. For example, a
                        // rect with left 0 and height 80 gives title top 80, exit button left 80
                        // and top 90, and web view top 90.
                        if (left_margin<100){
                            RelativeLayout.LayoutParams exit_param = (RelativeLayout.LayoutParams) exit_btn.getLayoutParams();
                            exit_param.leftMargin = 80;
                            exit_param.topMargin = heightPixels+10;

                            exit_btn.setLayoutParams(exit_param);
                            // the web view layout only exists when a robot other than index 0 is selected
                            if (webview_layout != null) {
                                RelativeLayout.LayoutParams webview_param = (RelativeLayout.LayoutParams) webview_layout.getLayoutParams();
                                webview_param.topMargin = heightPixels+10;
                                webview_layout.setLayoutParams(webview_param);
                            }

                        }
                        title_layout.setLayoutParams(title_param);
                    }
                }
            }
        });
        start_btn = (TextView) findViewById(R.id.start_btn);
        start_btn.setOnClickListener(this);

        exit_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ((RobotApplication)getApplication()).playAudio("click.mp3");
        String language = ((RobotApplication)getApplication()).getCurrentLanguage();
        // Only "zh" and "en" are passed to the page; any other language falls back to "zh".
        if(!language.equals("zh") && !language.equals("en")) language = "zh";
        if(v.getId()==R.id.exit_btn){
            finish();
        }else if(v.getId()==R.id.start_btn){
            Intent intent = new Intent(this,AIGestureCameraActivity.class);
            if(robot_select_index!=0){
                // The three codes are joined with "!" in slot order. With the index 3 defaults
                // this gives "80&80&80&80!-80&-80&-80&-80!0&0&0&0"; names are joined the same way
                // below.
                intent.putExtra("actionCodeStr",defaultActionCodeArr[robot_select_index][0]+"!"+defaultActionCodeArr[robot_select_index][1]+"!"+defaultActionCodeArr[robot_select_index][2]);
                intent.putExtra("actionNameStr",defaultActionNameArr[0]+"!"+defaultActionNameArr[1]+"!"+defaultActionNameArr[2]);
            }else{
                intent.putExtra("speed",speed);
            }
            startActivity(intent);
        }else if(v.getId()==R.id.instr_ok){
             // Each label shows the web panel and loads the action editor with page_type=1 and its
             // slot as action_index. The page later reports back through saveAIActionCode or
             // closeWebPage.
             webview_layout.setVisibility(View.VISIBLE);
            _webView.loadUrl("file:///android_asset/txbot/custom_motor_action_ai.htm?darkstyle=0&lang="+language+"&robot_index="+robot_select_index+"&page_type=1&action_index=2");
        }else if(v.getId()==R.id.instr_muzhi){
             webview_layout.setVisibility(View.VISIBLE);
            _webView.loadUrl("file:///android_asset/txbot/custom_motor_action_ai.htm?darkstyle=0&lang="+language+"&robot_index="+robot_select_index+"&page_type=1&action_index=0");
        }else if(v.getId()==R.id.instr_fist){
             webview_layout.setVisibility(View.VISIBLE);
            _webView.loadUrl("file:///android_asset/txbot/custom_motor_action_ai.htm?darkstyle=0&lang="+language+"&robot_index="+robot_select_index+"&page_type=1&action_index=1");
        }
    }

    /**
     * Called on the UI thread by the bridge. Preference keys use the robot_index the page echoes
     * from its URL, while the in-memory row uses robot_select_index; both come from the same
     * value. action_index must be 0..2, since it indexes defaultActionNameArr. Hiding the panel
     * and the toast confirm the save.
     */
    public void saveAIActionCode(int robot_index,int page_type,int action_index,String actionCode,String actionName){
        Logger.d(TAG,"robot_index="+robot_index+", page_type="+page_type+", action_index="+action_index);
        GlobalUtil.setStringSharedPreferences(this,"aiActionName_"+robot_index+"_"+page_type+"_"+action_index, actionName);
        GlobalUtil.setStringSharedPreferences(this,"aiActionCode_"+robot_index+"_"+page_type+"_"+action_index, actionCode);
        if(action_index==0) {
           instr_muzhi.setText(String.format(getResources().getString(R.string.ai_gesture_muzhi),actionName));
        }else if(action_index==1) {
           instr_fist.setText(String.format(getResources().getString(R.string.ai_gesture_fist),actionName));
        }else if(action_index==2) {
           instr_ok.setText(String.format(getResources().getString(R.string.ai_gesture_ok),actionName));
        }
        defaultActionNameArr[action_index] = actionName;
        defaultActionCodeArr[robot_select_index][action_index] = actionCode;
        webview_layout.setVisibility(View.GONE);
        Toast.makeText(this, R.string.scratch_add_success, Toast.LENGTH_SHORT).show();
    }
    /**
     * Key-value storage for the web page, kept in the application's preferences rather than tied
     * to this activity.
     */
    public void userPro_Set(String strID, String strValue)
    {
        GlobalUtil.setStringSharedPreferences(this.getApplication(),strID,strValue);
    }

    public String userPro_Get(String strID)
    {
        // A key that was never set comes back as an empty string.
        return GlobalUtil.getStringSharedPreferences(this.getApplication(),strID,"");
    }
    public void onBackPressed() {
        // While the editor is open, back is handed to the page's onBackAction() instead of closing
        // the screen. The index check comes first because webview_layout is null for index 0.
        if(robot_select_index!=0 && webview_layout.getVisibility()==View.VISIBLE) {
            runJavaScript("onBackAction();");
            return;
        }
        finish();
    }
    /**
     * On KitKat and later the script runs through evaluateJavascript and its result is ignored;
     * older versions fall back to loading a javascript: URL. Must be called on the UI thread, like
     * other WebView methods.
     */
    public void runJavaScript(String cmdStr){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _webView.evaluateJavascript("javascript:"+cmdStr, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {}
            });
        }else{
            _webView.loadUrl("javascript:"+cmdStr);
        }
    }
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
        webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath() );
        webSettings.setAppCacheMaxSize( 1024*1024*8);
        webSettings.setAllowContentAccess( true );
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        // Turns on cookies for file-scheme pages. Third-party cookies and autoplay without a user
        // gesture are only set on Lollipop and later, where those settings exist.
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            cookieManager.setAcceptThirdPartyCookies(_webView, true);
        }else{
            cookieManager.setAcceptCookie(true);
        }

        // Exposes JavaScriptInterface to page scripts as the global object webviewJS.
        JavaScriptInterface jsInterface = new JavaScriptInterface();
        //注册Java接口映射对象。
        _webView.addJavascriptInterface(jsInterface, "webviewJS");

        // Returning true consumes the long press, so the WebView shows no text selection or
        // context menu.
        _webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                return true;
            }
        });

        _webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view , int errorCode ,String description , String failingUrl )
            {
                Logger.i("webdev",description);
            }
            @Override
            public void onPageFinished(WebView view, String url){
            }
            @Override
             public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
               // Returning false lets the WebView load every navigation itself instead of passing
               // it to another app. Load errors are only logged.
               return false;
            }
        });
        _webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                result.confirm();
                return true;
            }
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Every resource the page asks for is granted without prompting the user, on
                // Lollipop and later.
                if(android.os.Build.VERSION.SDK_INT>=
                        android.os.Build.VERSION_CODES.LOLLIPOP){
                    request.grant(request.getResources());
                    request.getOrigin();
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                super.onProgressChanged(view,newProgress);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                // Only messages above plain LOG level, such as warnings and errors, are logged,
                // with their source and line number.
                if(!cmsg.messageLevel().name().equals("LOG"))
                {
                    Logger.i(TAG, "["+cmsg.messageLevel()+"] "+cmsg.message()+"("+cmsg.sourceId()+":"+cmsg.lineNumber()+")" );
                }
                return super.onConsoleMessage(cmsg);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Logger.i(TAG, "onDestroy");
    }

    class JavaScriptInterface {
        @JavascriptInterface
        public void playAudio(String audioFileName) {
            ((RobotApplication)getApplication()).playAudio(audioFileName);
        }

        @JavascriptInterface
        public void closeWebPage(){
            AIGestureActivity.this.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   webview_layout.setVisibility(View.GONE);
               }
            });
        }

        @JavascriptInterface
        public int getScreenSmallWidth(){
            // Returns the application's stored small screen width so the page can size its layout.
            int smallWidth = ((RobotApplication)AIGestureActivity.this.getApplication()).getSmallWidth();
            Logger.d(TAG,"getScreenSmallWidth="+smallWidth);
            return smallWidth;
        }

        @JavascriptInterface
        public void userPro_Set(String strID, String strValue)
        {
            AIGestureActivity.this.userPro_Set(strID,strValue);
        }

        @JavascriptInterface
        public String userPro_Get(String strID)
        {
            return AIGestureActivity.this.userPro_Get(strID);
        }

        @JavascriptInterface
        public void saveAIActionCode(final String robot_index,final String page_type,final String action_index,final String actionCode,final String actionName)
        {
            AIGestureActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The page passes numbers as strings, and Integer.parseInt throws
                    // NumberFormatException for any text that isn't a whole number, inside this UI
                    // runnable.
                    AIGestureActivity.this.saveAIActionCode(Integer.parseInt(robot_index),Integer.parseInt(page_type),Integer.parseInt(action_index),actionCode,actionName);
                }
            });
        }
    }
}
