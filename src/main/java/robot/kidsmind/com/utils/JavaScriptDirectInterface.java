/*
 * Bridge object whose @JavascriptInterface methods expose WebViewControlActivity and
 * RobotApplication to a WebView page for Bluetooth control, sensor reads, accelerometer, storage,
 * recordings, machine learning and page navigation. Nearly every method forwards its arguments
 * unchanged and hands back any return value synchronously on WebView's bridge thread. Three calls
 * are instead posted to the UI thread with runOnUiThread and return before they take effect:
 * starting and stopping the AI engine, and changing screen orientation. Methods whose arguments
 * are captured by those Runnables declare them final.
 */
package robot.kidsmind.com.utils;

import android.content.Intent;
import android.os.Build;
import android.webkit.JavascriptInterface;

import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.ScratchExampleListActivity;
import robot.kidsmind.com.ScratchProjectListActivity;
import robot.kidsmind.com.WebViewControlActivity;
import robot.kidsmind.com.log.Logger;

public class JavaScriptDirectInterface {
    private final WebViewControlActivity _activity;
    private final RobotApplication _application;

    private static final String TAG = "JavaScriptDirectInterface";

    public JavaScriptDirectInterface(WebViewControlActivity activity, RobotApplication application) {
        _activity = activity;
        _application = application;
    }

    @JavascriptInterface
    public void playAudio(String fname) {
        _application.playAudio(fname);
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
    public boolean connectBluetooth() {
        // The activity's connection result is returned to the page as a boolean while the bridge
        // thread waits for it.
        return _activity.connectBluetooth();
    }

    @JavascriptInterface
    public void writeBluetoothData(String strData) {
        // Generic, LED and servo writes each go to their own activity method, so the page picks
        // the channel by which method it calls.
        _activity.writeBluetoothData(strData);
    }

    @JavascriptInterface
    public void writeBluetoothLedData(String strData) {
        _activity.writeBluetoothLedData(strData);
    }

    @JavascriptInterface
    public void writeBluetoothServoData(String strData) {
        _activity.writeBluetoothServoData(strData);
    }

    /**
     * sensorType and sensorSubtype are passed through as strings, without being parsed here.
     */
    @JavascriptInterface
    public void readBluetoothData(String sensorType, String sensorSubtype) {
        _activity.readBluetoothData(sensorType, sensorSubtype);
    }

    @JavascriptInterface
    public void readBusBluetoothData(String portType, String port2sensorId) {
        // Void like the other read calls, so no reading is returned to the script by this call
        // itself.
        _activity.readBusBluetoothData(portType,port2sensorId);
    }

    @JavascriptInterface
    public void openBluetoothDataForWired(String portType) {
        // Both wired-sensor calls take a string selector and return nothing to the script.
        _activity.openBluetoothDataForWired(portType);
    }

    @JavascriptInterface
    public void readBluetoothDataForWired(String sensorType) {
        _activity.readBluetoothDataForWired(sensorType);
    }

    @JavascriptInterface
    public void startAccelerometer() {
        _activity.startAccelerometer();
    }

    @JavascriptInterface
    public void stopAccelerometer() {
        _activity.stopAccelerometer();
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
    public void openScratchExampleListActivity() {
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
    public void closeWebPage() {
        // Closing the page goes through the activity's back handling, the same path as the
        // hardware back button.
        _activity.onBackPressed();
    }

    @JavascriptInterface
    public void stopAllAction(int type) {
        // The int from the page is forwarded as is; its meaning is defined by the activity.
        _activity.stopAllAction(type);
    }

    @JavascriptInterface
    public void showSensorSearch() {
        _activity.showSensorSearch();
    }

    @JavascriptInterface
    public int getAndroidSDKLevel() {
        return Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public String getCbrickHardwareVersion(String type) {
        // Returns the activity's version string for the given type synchronously to the script.
        return _activity.getCbrickHardwareVersion(type);
    }

    @JavascriptInterface
    public boolean isBLEConnect() {
        // Connection state is read on the bridge thread and returned as a boolean.
        return _activity.isBLEConnect();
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
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs later on the UI thread; the page gets no result or error from starting the
                // engine.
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
    public void setScreenOrientationAction(final int iframeBackFlag) {
        // The orientation change is queued on the UI thread and the call returns immediately;
        // iframeBackFlag is final so the Runnable can capture it.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.setScreenOrientationAction(iframeBackFlag);
            }
        });
    }

    @JavascriptInterface
    public void saveClassifierDataset(String jsondata) {
        // The JSON string is saved by the activity; loadClassifierDataset below returns the stored
        // dataset as a string.
        _activity.saveClassifierDataset(jsondata);
    }

    @JavascriptInterface
    public String loadClassifierDataset() {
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
     * Passes null, whereas playUserRecording passes the page's file name.
     */
    @JavascriptInterface
    public void playRecording() {
        _activity.playRecording(null);
    }

    @JavascriptInterface
    public void saveRecording(int flag, String name) {
        _activity.saveRecording(flag, name);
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
