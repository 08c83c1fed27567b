/*
 * Connects a WebView page to AsrFreeActivitiesServoActivity and RobotApplication through
 * @JavascriptInterface methods that forward their arguments unchanged. Beyond calls for servo
 * data, audio, screen widths, API level, closing and text-to-speech, it lets the page query the
 * WebView's visibility, ask the activity to show the face view or hide the WebView, request that a
 * predicted name be played, and load the classifier dataset. All calls run on WebView's background
 * bridge thread.
 */
package robot.kidsmind.com.utils;

import android.os.Build;
import android.webkit.JavascriptInterface;

import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.ai.servo.AsrFreeActivitiesServoActivity;
import robot.kidsmind.com.log.Logger;

public class JavaScriptWebViewServoInterface {
    private static final String TAG = "JavaScriptWebViewServoInterface";
    private final AsrFreeActivitiesServoActivity _activity;
    private final RobotApplication      _application;

    public JavaScriptWebViewServoInterface(AsrFreeActivitiesServoActivity activity, RobotApplication application) {
        this._activity = activity;
        this._application = application;
    }
    @JavascriptInterface
    public int getWebViewVisible(){
        // The visibility state reaches the page only as an int, and its meaning is defined by the
        // activity.
        return  _activity.getWebViewVisible();
    }
    @JavascriptInterface
    public  void requestPlayPredictName(String name){
        _activity.requestPlayPredictName(name);
    }
    @JavascriptInterface
    public void requestShowFaceWebView(){
        // Show and hide are separate requests that both run on the bridge thread, so the activity
        // has to move any view change to the main thread itself.
        _activity.requestShowFaceWebView();
    }
    @JavascriptInterface
    public  void requestHiddenWebView(){
        _activity.requestHiddenWebView();
    }
    @JavascriptInterface
    public String loadClassifierDataset(){
        return this._activity.loadClassifierDataset();
    }

    @android.webkit.JavascriptInterface
    public void writeBluetoothServoData(String data) {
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

    /// --- TTS ------------------------------------------------------------
    @android.webkit.JavascriptInterface
    public void startTTS(String words) {
        this._activity.startTTS(words);
    }
    @android.webkit.JavascriptInterface
    public void stopTTS() {
        this._activity.stopTTS();
    }

}
