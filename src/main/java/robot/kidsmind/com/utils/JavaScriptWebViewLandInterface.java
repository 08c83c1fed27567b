/*
 * Connects a landscape WebView page to WebViewComLandActivity and RobotApplication through
 * @JavascriptInterface methods that forward their arguments unchanged. The page can send servo
 * data over Bluetooth, play audio, read screen widths and the API level, store user properties,
 * save and load a classifier dataset as a string, and start or stop text-to-speech. Calls arrive
 * on WebView's background bridge thread and run there, since none is posted to the main thread.
 */
package robot.kidsmind.com.utils;

import android.os.Build;
import android.webkit.JavascriptInterface;

import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.WebViewComLandActivity;
import robot.kidsmind.com.log.Logger;

public class JavaScriptWebViewLandInterface {
    private static final String TAG = "JavaScriptWebViewLandInterface";
    private final WebViewComLandActivity _activity;
    private final RobotApplication      _application;

    public JavaScriptWebViewLandInterface(WebViewComLandActivity activity, RobotApplication application) {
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
    public void closeWebView() {
    }
    @android.webkit.JavascriptInterface
    public void writeBluetoothServoData(String data) {
        // The data string is handed over as the page built it; its format is left to the
        // activity's writer and is not checked here.
        this._activity.writeBluetoothServoData(data);
    }
    @android.webkit.JavascriptInterface
    public void playAudio(String fileName) {
        this._application.playAudio(fileName);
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
        this._activity.onBackPressed();
    }

    @android.webkit.JavascriptInterface
    public void userPro_Set(String key, String value) {
        _activity.userPro_Set(key, value);
    }

    @android.webkit.JavascriptInterface
    public String userPro_Get(String key) {
        return _activity.userPro_Get(key);
    }
    @android.webkit.JavascriptInterface
    public void saveClassifierDataset(String data){
        // The dataset travels as one string both ways: saveClassifierDataset passes it in and
        // loadClassifierDataset returns it to the page.
        this._activity.saveClassifierDataset(data);
    }

    @android.webkit.JavascriptInterface
    public String loadClassifierDataset(){
        return this._activity.loadClassifierDataset();
    }
    /// --- TTS ------------------------------------------------------------
    @android.webkit.JavascriptInterface
    public void startTTS(String words) {
        // The text to speak is forwarded whole; stopTTS is the page's way to end it.
        this._activity.startTTS(words);
    }
    @android.webkit.JavascriptInterface
    public void stopTTS() {
        this._activity.stopTTS();
    }
}
