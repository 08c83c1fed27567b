/*
 * Exposes a WebView page that hosts a Python editor to native code through @JavascriptInterface
 * methods, each forwarding to the WebViewPythonEditorActivity or RobotApplication passed to the
 * constructor. Besides audio, user properties, screen widths and closing the page, it lets the
 * page report two loading stages back to the activity.
 */
package robot.kidsmind.com.utils;

import android.os.Build;
import android.webkit.JavascriptInterface;

import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.WebViewPythonEditorActivity;
import robot.kidsmind.com.log.Logger;

public class JavaScriptPythonEditorInterface {
    private static final String TAG = "JavaScriptPythonEditorInterface";
    private final WebViewPythonEditorActivity _activity;
    private final RobotApplication      _application;

    public JavaScriptPythonEditorInterface(WebViewPythonEditorActivity activity, RobotApplication application) {
        this._activity = activity;
        this._application = application;
    }
    @android.webkit.JavascriptInterface
    public void loadCustomAudioFile() {
    }
    @android.webkit.JavascriptInterface
    public void openFileChoooser() {
    }
    @android.webkit.JavascriptInterface
    public void playAudio(String fileName) {
        this._application.playAudio(fileName);
    }
    @android.webkit.JavascriptInterface
    public void userPro_Set(String key, String value) {
        _activity.userPro_Set(key, value);
    }
    @android.webkit.JavascriptInterface
    public String userPro_Get(String key) {
        return _activity.userPro_Get(key);
    }

    @JavascriptInterface
    public int getScreenSmallWidth(){
        int  w = this._application.getSmallWidth();
        Logger.d(TAG, "getScreenSmallWidth=" + w);
        return w;
    }
    @JavascriptInterface
    public int getScreenBigWidth(){
        int w = this._application.getBigWidth();
        Logger.d(TAG, "getScreenBigWidth=" + w);
        return w;
    }
    @JavascriptInterface
    public int getAndroidSDKLevel(){
        return  Build.VERSION.SDK_INT;
    }
    @android.webkit.JavascriptInterface
    public void closeWebPage() {
        // Closing from the page runs the activity's back handling, the same path as the back key.
        this._activity.onBackPressed();
    }

    @android.webkit.JavascriptInterface
    public void notifyDoneLoading() {
        // The page reports its two loading stages through this method and notifyEditorDoneLoading,
        // each forwarding to its own activity method on the bridge's background thread.
        this._activity.notifyDoneLoading();
    }

    @android.webkit.JavascriptInterface
    public void notifyEditorDoneLoading() {
        this._activity.notifyEditorDoneLoading();
    }
}
