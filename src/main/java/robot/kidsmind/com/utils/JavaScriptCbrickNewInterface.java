/*
 * Bridge object whose @JavascriptInterface methods let a WebView page call into
 * WebViewCbrickNewActivity and RobotApplication. Most methods forward their arguments unchanged
 * and return the activity's value synchronously to the script. WebView calls these methods on its
 * own bridge thread, not the main thread. For that reason, AI engine start and stop are posted
 * through runOnUiThread, and they return to the page before the engine has changed state.
 * Page-opening methods build an explicit Intent from the activity, and screen widths come from the
 * application.
 */
package robot.kidsmind.com.utils;

import android.content.Intent;
import android.os.Build;
import android.webkit.JavascriptInterface;

import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.ScratchExampleListActivity;
import robot.kidsmind.com.ScratchProjectListActivity;
import robot.kidsmind.com.WebViewCbrickNewActivity;
import robot.kidsmind.com.log.Logger;

public class JavaScriptCbrickNewInterface {
    private final WebViewCbrickNewActivity _activity;
    private final RobotApplication _application;

    private static final String TAG = "JavaScriptCbrickNewInterface";

    public JavaScriptCbrickNewInterface(WebViewCbrickNewActivity activity, RobotApplication application) {
        _activity = activity;
        _application = application;
    }

    /**
     * Returns the device's API level as an int, so the page can branch on platform features.
     */
    @JavascriptInterface
    public int getAndroidSDKLevel() {
        return Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public void playAudio(String fname) {
        _application.playAudio(fname);
    }

    @JavascriptInterface
    public void closeWebPage() {
        // Closing the page goes through the activity's back handling, the same path as the
        // hardware back button.
        _activity.onBackPressed();
    }

    @JavascriptInterface
    public void userPro_Set(String key, String value) {
        _activity.userPro_Set(key, value);
    }

    @JavascriptInterface
    public String userPro_Get(String key) {
        return _activity.userPro_Get(key);
    }

    @JavascriptInterface
    public void stopAllAction(int errorCode) {
        _activity.stopAllAction(errorCode);
    }

    @JavascriptInterface
    public void openScratchExampleListActivity() {
        // The activity is the Intent's context, so the list screen opens on top of this WebView
        // activity.
        Intent it = new Intent(_activity, ScratchExampleListActivity.class);
        _activity.startActivity(it);
    }

    @JavascriptInterface
    public void openScratchProjectListActivity() {
        Intent it = new Intent(_activity, ScratchProjectListActivity.class);
        _activity.startActivity(it);
    }

    @JavascriptInterface
    public void saveWork(String projectId, String projectName, String projectContent, String projectImg) {
        _activity.saveWork(projectId, projectName, projectContent, projectImg);
    }

    @JavascriptInterface
    public int getScreenSmallWidth() {
        // The width comes from RobotApplication and is logged before being returned to the script.
        int width = _application.getSmallWidth();
        Logger.d(TAG, "getScreenSmallWidth=" + width);
        return width;
    }

    @JavascriptInterface
    public int getScreenBigWidth() {
        int width = _application.getBigWidth();
        Logger.d(TAG, "getScreenBigWidth=" + width);
        return width;
    }

    @JavascriptInterface
    public void writeBluetoothCbrickNewRun(String servoIndex, String sensorPort, String sensorData) {
        // Joins the three strings with "&" before writing, e.g. servoIndex "2", sensorPort "1",
        // sensorData "30" send "2&1&30".
        String strWriteData = servoIndex + "&" + sensorPort + "&" + sensorData;
        _activity.writeBluetoothData(strWriteData);
    }

    @JavascriptInterface
    public void writeBluetoothData(String strData) {
        _activity.writeBluetoothData(strData);
    }

    @JavascriptInterface
    public String getCbrickNewSensorData(int portIndex) {
        // The sensor value goes back to the page as a string, synchronously on the bridge thread.
        return _activity.getCbrickNewSensorData(portIndex);
    }

    @JavascriptInterface
    public void openFileChoooser() {
        _activity.openFileChoooser();
    }

    @JavascriptInterface
    public void loadCustomAudioFile() {
        _activity.loadCustomAudioFile();
    }

    @JavascriptInterface
    public void startAiEngine(final String aiType, final String initParam, final String cameraIndex) {
        // The engine start is queued on the UI thread. This call returns immediately, so the page
        // gets no result or error from it.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.startAiEngine(aiType, initParam, cameraIndex);
            }
        });
    }

    @JavascriptInterface
    public void stopAiEngine(final String aiType) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.stopAiEngine(aiType);
            }
        });
    }

    @JavascriptInterface
    public String loadClassifierDataset() {
        // The dataset is returned as a string to the script, read on the bridge thread.
        return _activity.loadClassifierDataset();
    }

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

    /**
     * Passes null to playRecording, whereas playUserRecording passes the page's file name.
     */
    @JavascriptInterface
    public void playRecording() {
        _activity.playRecording(null);
    }

    @JavascriptInterface
    public void saveRecording(int saveFlag, String saveName) {
        _activity.saveRecording(saveFlag, saveName);
    }

    @JavascriptInterface
    public String getRecodingNameList() {
        return _activity.getRecodingNameList();
    }

    @JavascriptInterface
    public void playUserRecording(String fileName) {
        _activity.playRecording(fileName);
    }
}
