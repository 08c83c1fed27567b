/*
 * Bridges a page shown in a WebView to native code: each @JavascriptInterface method can be called
 * from the page's JavaScript and forwards its arguments unchanged to the WebViewMpfActivity or
 * RobotApplication given to the constructor. Through it the page opens the Scratch list screens,
 * saves a project, reads and writes user properties, sends motor speeds over Bluetooth, runs an AI
 * engine and records and plays audio. WebView calls these on its own background thread, and only
 * the two AI engine methods move their work to the main thread.
 */
package robot.kidsmind.com.utils;

import android.content.Intent;
import android.os.Build;
import android.webkit.JavascriptInterface;

import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.ScratchExampleListActivity;
import robot.kidsmind.com.ScratchProjectListActivity;
import robot.kidsmind.com.WebViewMpfActivity;
import robot.kidsmind.com.log.Logger;

public class JavaScriptMpfInterface {
    private static final String TAG = "JavaScriptMpfInterface";
    private final WebViewMpfActivity _activity;
    private final RobotApplication      _application;

    public JavaScriptMpfInterface(WebViewMpfActivity activity, RobotApplication application) {
        this._activity = activity;
        this._application = application;
    }
    @android.webkit.JavascriptInterface
    public void loadCustomAudioFile() {
        _activity.loadCustomAudioFile();
    }

    @JavascriptInterface
    public int getAndroidSDKLevel(){
        // Lets the page branch on the device's API level, for example 30 on Android 11.
        return  Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public void openScratchExampleListActivity(){

        // The Intent is built from the hosting activity, so the list screen opens on top of it in
        // the same task.
        Intent intent = new Intent(_activity, ScratchExampleListActivity.class);
        _activity.startActivity(intent);
    }
    //打开scratch 本地文件浏览页面
    @JavascriptInterface
    public void openScratchProjectListActivity(){
        Intent intent = new Intent(_activity, ScratchProjectListActivity.class);
        _activity.startActivity(intent);
    }

    @JavascriptInterface
    public void saveWork(String projectId, String projectName,String projectContent,String projectImg){
        // All four values go through as the page supplied them, with no check for null or empty
        // strings here.
        _activity.saveWork(projectId,projectName,projectContent,projectImg);
    }
    @android.webkit.JavascriptInterface
    public void playAudio(final String fileName){
        _application.playAudio(fileName);
    }
    @JavascriptInterface
    public int getScreenSmallWidth(){
        int  w = this._application.getSmallWidth();
        // Logged at debug level before returning, so the value the page received can be traced.
        Logger.d(TAG, "getScreenSmallWidth=" + w);
        return w;
    }
    @JavascriptInterface
    public int getScreenBigWidth(){
        int w = this._application.getBigWidth();
        Logger.d(TAG, "getScreenBigWidth=" + w);
        return w;
    }

    @android.webkit.JavascriptInterface
    public void closeWebPage() {
        // Goes through the activity's back handling, so anything the activity does on back also
        // happens when the page closes itself.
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
    public void stopAllAction(int errorcode){
        this._activity.stopAllAction(errorcode);
    }
    @android.webkit.JavascriptInterface
    public void writeBluetoothMPFRun(String speedA, String speedB, String speedC, String speedD){
        // Speeds arrive as strings, one per channel A to D, and any parsing is left to the
        // activity.
        this._activity.writeBluetoothMPFRun(speedA, speedB, speedC, speedD);
    }
    @JavascriptInterface
    public void writeBluetoothMPFStop(){
        this._activity.writeBluetoothMPFStop();
    }

    @android.webkit.JavascriptInterface
    public void openFileChoooser() {
        this._activity.openFileChoooser();
    }


    @JavascriptInterface
    public void startAiEngine(final String aiType, final String initParam, final String cameraIndex){
        // Posted with runOnUiThread because bridge calls arrive on a background thread, so this
        // returns to JavaScript before the engine has started.
        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.startAiEngine(aiType,initParam,cameraIndex);
            }
        });
    }


    @JavascriptInterface
    public void stopAiEngine(final String aiType){
        // Posted to the main thread like startAiEngine, so a stop issued right after a start runs
        // after it, in the order the page made the calls.
        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.stopAiEngine(aiType);
            }
        });
    }

    @JavascriptInterface
    public String loadClassifierDataset(){
        return this._activity.loadClassifierDataset();
    }

    /**************************录制声音start*****************************/
    @JavascriptInterface
    public void openMachineLearn() {
        _activity.openMachineLearn();
    }

    @JavascriptInterface
    public void startRecording() {
        _activity.startRecording();
    }

    @JavascriptInterface
    public void stopRecording() {
        _activity.stopRecording();
    }

    @JavascriptInterface
    public void playRecording() {
        // Shares the activity's playRecording with playUserRecording and differs only in passing
        // null instead of a file name.
        _activity.playRecording(null);
    }

    @JavascriptInterface
    public void saveRecording(int saveType, String userRecordingName) {
        _activity.saveRecording(saveType, userRecordingName);
    }
    /**************************录制声音end*****************************/
    @JavascriptInterface
    public String    getRecodingNameList() {
        return  _activity.getRecodingNameList();
    }

    @JavascriptInterface
    public void playUserRecording(String fileName) {
        _activity.playRecording(fileName);
    }
}
