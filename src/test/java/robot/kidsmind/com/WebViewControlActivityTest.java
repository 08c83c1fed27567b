/*
 * Drives the direct-control editor screen through its JavaScript bridge with the robot reported
 * connected, and checks the frames sent to the robot, the scripts run in the page and the screens
 * opened. The page_type extra picks the page, the application's wireless, wired and four-pin
 * sensor maps decide which sensors a read or write reaches, and frames the robot sends back become
 * parseBluetoothDataRet calls, failure calls or on-screen tips. Further tests cover tilting the
 * phone, orientation and back handling, recordings kept on disk and choosing custom audio files.
 */
package robot.kidsmind.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import robot.kidsmind.com.entity.Wireless;
import robot.kidsmind.com.utils.FileUtils;
import robot.kidsmind.com.utils.JavaScriptDirectInterface;

public class WebViewControlActivityTest extends EditorTestCase {

    /**
     * The language is set before the build because it appears as lang=en in the page URL; the
     * robot is then reported connected and the frames sent so far are dropped, so each test
     * compares only its own frames.
     */
    private WebViewControlActivity editor(int pageType) {
        app().setCurrentLanguage("en");
        WebViewControlActivity activity = open(WebViewControlActivity.class, new Intent().putExtra("page_type", pageType)).get();
        robotConnected(true);
        sentToRobot(activity);
        return activity;
    }

    /**
     * The third argument is the sensor version: the search test later checks it changes from A010
     * to A011.
     */
    private static void sensorKnown(String id, String type) {
        app().getWirelessSensorDeviceMap().put(id, new Wireless(id, type, "A010"));
    }

    @Test
    public void eachPageTypeOpensItsPage() {
        app().setRobot_select_index(2);
        // Each call builds a new activity on the same application state, so robot_index=2 and
        // lang=en appear in all three URLs and only the page type changes the page.
        assertEquals("file:///android_asset/txbot/model_yd.htm?lang=en&robot_index=2", web(editor(999)).getLastLoadedUrl());
        assertEquals("file:///android_asset/txbot/model_bc.htm?lang=en&robot_index=2&devOpen=false", web(editor(1000)).getLastLoadedUrl());
        assertEquals("file:///android_asset/txbot/model_servo_yd.htm?lang=en&robot_index=2", web(editor(1001)).getLastLoadedUrl());
    }

    @Test
    public void sensorReadIsAnsweredByTheRobotsFrame() throws Exception {
        WebViewControlActivity activity = editor(1000);
        JavaScriptDirectInterface page = page(activity);
        sensorKnown("A1B2C3", "02");

        onBridgeThread(() -> page.readBluetoothData("02", "03"));
        // The read frame carries the id A1B2C3 registered just above for type 02.
        assertEquals(Collections.singletonList("FF02000903A1B2C30202020103"), sentToRobot(activity));

        robotSends("FE030000A1B2C3020202010201" + "23");
        assertEquals("javascript:parseBluetoothDataRet(\"02020102291\");", js(activity));
        // The last four bytes 0064 and 03E8 reach the page as 100 and 1000, joined by &.
        robotSends("FE030000A1B2C30202020107006403E8");
        assertEquals("javascript:parseBluetoothDataRet(\"02020107100&1000\");", js(activity));
        // This shorter reply gets the failure call instead of a value.
        robotSends("FE030000A1B2C3020208");
        assertEquals("javascript:parseBluetoothDataFailRet();", js(activity));

        // Stopping the program stops the periodic read.
        onBridgeThread(() -> page.stopAllAction(0));
        // 300 ms of idling would let a periodic read repeat, yet after the frames the stop sends,
        // the expected list holds no further read frame.
        idle(300);
        assertEquals(Arrays.asList("FF02000803A1B2C3020205" + "00", "FF010900", "FF010900"), sentToRobot(activity));
        assertEquals("javascript:closePage();", js(activity));
    }

    @Test
    public void servoLedWiredAndBusFramesReachTheRobot() throws Exception {
        WebViewControlActivity activity = editor(1000);
        JavaScriptDirectInterface page = page(activity);
        sensorKnown("0A0B0C", "02");
        // The wired port 01 and four-pin port 04 are registered before the calls below that name
        // them.
        app().getWiredSensorDeviceMap().put("01", "01");
        app().getFourPinSensorDeviceMap().put("04", "07");

        onBridgeThread(() -> page.writeBluetoothServoData("ff0102"));
        // The two LED writes go to the one registered wireless sensor, and their frames differ
        // only in their last bytes.
        onBridgeThread(() -> page.writeBluetoothLedData("2"));
        onBridgeThread(() -> page.writeBluetoothLedData("0"));
        onBridgeThread(() -> page.openBluetoothDataForWired("08"));
        onBridgeThread(() -> page.readBluetoothDataForWired("01"));
        onBridgeThread(() -> page.readBusBluetoothData("04", "01"));
        assertEquals(Arrays.asList("FF0102",
                "FF02000F030A0B0C0202010701003000003000", "FF02000F030A0B0C0202010701000000000000",
                "FF03000108", "FF03010308", "FF04040BFA0201" + "07070D0A"), sentToRobot(activity));
    }

    @Test
    public void withoutTheRobotTheProgramStopsAndTheDeviceScreenOpens() throws Exception {
        WebViewControlActivity activity = editor(1000);
        // The robot is reported gone only after the screen opened, so connectBluetooth must answer
        // false, the page is told to stop, and a later write is dropped.
        robotConnected(false);
        JavaScriptDirectInterface page = page(activity);

        onBridgeThread(() -> assertFalse(page.connectBluetooth()));
        assertEquals("javascript:stopCode(0);", js(activity));
        idle(100);
        assertEquals(DeviceMainBLEActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        onBridgeThread(() -> page.writeBluetoothData("FF010900"));
        assertTrue(sentToRobot(activity).isEmpty());
    }

    @Test
    public void missingSensorIsSearchedUntilItComesOnline() throws Exception {
        WebViewControlActivity activity = editor(1000);
        JavaScriptDirectInterface page = page(activity);

        // No sensor of type 01 is in the map yet, so the read fails at once without a frame.
        onBridgeThread(() -> page.readBluetoothData("01", "03"));
        assertEquals("javascript:parseBluetoothDataFailRet();", js(activity));
        // Showing the search makes the tips layout visible and sends one search frame.
        onBridgeThread(page::showSensorSearch);
        View tips = activity.findViewById(R.id.sensor_tips_layout);
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals(Collections.singletonList("FF01100102"), sentToRobot(activity));

        // This reply adds sensor 0A0B0C with version A011; the app answers with a frame to that
        // sensor and a second search frame, and the tip reports the sensor online.
        robotSends("FE0300000A0B0C02010600000000" + "41000101");
        assertEquals("A011", app().getWirelessSensorDeviceMap().get("0A0B0C").getSensorVersion());
        assertEquals(Arrays.asList("FF020008030A0B0C02010600", "FF01100101"), sentToRobot(activity));
        assertEquals(String.format(activity.getString(R.string.sensor_online_success), activity.getString(R.string.sensor_group1)),
                ((TextView) activity.findViewById(R.id.sensor_tips_content)).getText().toString());
        // After 1000 ms the tip is hidden and the page is told start(-1).
        idle(1000);
        assertEquals(View.GONE, tips.getVisibility());
        assertEquals("javascript:start(-1);", js(activity));
    }

    @Test
    public void framesFromTheRobotAreParsedForThePage() throws Exception {
        WebViewControlActivity activity = editor(1000);
        JavaScriptDirectInterface page = page(activity);
        sensorKnown("A1B2C3", "02");
        app().getFourPinSensorDeviceMap().put("04", "07");
        onBridgeThread(() -> page.openBluetoothDataForWired("08"));

        // Each row pairs a frame from the robot with the script expected after it; the last row
        // expects the previous row's script again, which shows that the too-short frame ran no new
        // script.
        String[][] frames = {
                {"FE050004FB020701" + "01F4", "parseBluetoothDataRet(\"FE050007500\")"},   // four-pin light sensor value
                {"FE04000101" + "0203", "parseBluetoothDataRet(\"FE040001010203\")"},      // wired sensor data
                {"FE030000A1B2C3020201" + "AB", "parseBluetoothDataRet(\"0201AB\")"},      // wireless raw reply
                {"FE030000A1B2C30202", "parseBluetoothDataRet(\"0201AB\")"},              // too short: ignored
        };
        for (String[] frame : frames) {
            robotSends(frame[0]);
            // The frame itself is the assertion message, so a failure names its row.
            assertEquals(frame[0], "javascript:" + frame[1] + ";", js(activity));
        }

        // A sensor of another type answering an LED program is not sent offline.
        onBridgeThread(() -> page.readBluetoothData("02", new String("01")));
        sentToRobot(activity);
        // Sensor D1D2D3 is not in the map and has another type; its value still reaches the page,
        // and no frame is sent in reply.
        robotSends("FE030000D1D2D3020102010200" + "07");
        assertEquals("javascript:parseBluetoothDataRet(\"01020102" + "7\");", js(activity));
        assertTrue(sentToRobot(activity).isEmpty());

        // Servo counts from the main board.
        robotSends("FE050000FC0000000302");
        assertEquals(String.format(activity.getString(R.string.servo_count_tips), "3", "2"),
                ((TextView) activity.findViewById(R.id.servo_count)).getText().toString());
    }

    @Test
    public void tiltingThePhoneRollsTheBallOnTheRunPage() throws Exception {
        // The gravity sensor is added to the shadow manager before the page calls
        // startAccelerometer, so the screen's listener is registered on it.
        ShadowSensorManager sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        sensors.addSensor(gravity);
        WebViewControlActivity activity = editor(999);
        onBridgeThread(((JavaScriptDirectInterface) page(activity))::startAccelerometer);

        // A gravity reading of (5, 0, 8) must make the page roll the ball in direction 2.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{5f, 0f, 8f}).build());
        assertEquals("javascript:doBallDirection(2);", js(activity));
    }

    @Test
    public void orientationAndBackFollowThePage() throws Exception {
        WebViewControlActivity activity = editor(1000);
        JavaScriptDirectInterface page = page(activity);
        // Orientation 1 gives portrait and 0 landscape; in portrait, closing only steps the page
        // back with iframeBack and keeps the activity, while in landscape it finishes the
        // activity.
        onBridgeThread(() -> page.setScreenOrientationAction(1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        onBridgeThread(page::closeWebPage);
        assertEquals("javascript:iframeBack();", js(activity));
        // The script must run on the main looper thread even though closeWebPage was called on the
        // bridge thread.
        assertEquals(Looper.getMainLooper().getThread(), ShadowSnapshotWebView.scriptThread);
        assertFalse(activity.isFinishing());

        onBridgeThread(() -> page.setScreenOrientationAction(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        onBridgeThread(page::closeWebPage);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recordingsAreKeptByNameNewestFirst() throws Exception {
        WebViewControlActivity activity = editor(1000);
        JavaScriptDirectInterface page = page(activity);
        for (String name : new String[]{"hello", "bye"}) {
            // Each pass starts recording, writes one byte into the temp file, stops and saves it
            // under its name.
            onBridgeThread(page::startRecording);
            // What the microphone recorded, as the recorder leaves it.
            Files.write(new File(FileUtils.getFilePath(activity, "record/record_temp.amr")).toPath(), new byte[]{1});
            onBridgeThread(page::stopRecording);
            onBridgeThread(() -> page.saveRecording(1, name));
        }
        // Setting hello's modified time to 1000 ms after the epoch makes it older than bye, so the
        // names come back newest first as "bye&hello".
        new File(FileUtils.getFilePath(activity, "record/release/hello.amr")).setLastModified(1000);
        assertEquals("bye&hello", page.getRecodingNameList());
    }

    @Test
    public void aRecordingPlaysOnWhenAnEarlierOneEnds() throws Exception {
        WebViewControlActivity activity = editor(1000);
        JavaScriptDirectInterface page = page(activity);
        assertEarlierPlaybackEndsAlone(activity, page::playUserRecording);
    }

    @Test
    public void onlyAudioFilesBecomeCustomAudio() throws Exception {
        WebViewControlActivity activity = editor(1000);
        onBridgeThread(((JavaScriptDirectInterface) page(activity))::openFileChoooser);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());

        // Three picks are returned to the chooser in turn: an upper-case .MP3, a lower-case .mp3
        // of the same name, and a text file.
        for (String file : new String[]{"/sdcard/Music/it's.MP3", "/sdcard/Music/it's.mp3", "/sdcard/notes.txt"}) {
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file))));
        }
        assertEquals(1, app().getDatabaseHelper().getCustomAudioDbAdapter().fetchAllCustomAudio().size());
        assertEquals(activity.getString(R.string.choose_right_audio), ShadowToast.getTextOfLatestToast());

        onBridgeThread(((JavaScriptDirectInterface) page(activity))::loadCustomAudioFile);
        // The stored path is the first pick, the upper-case .MP3, and its apostrophe is escaped
        // with a backslash inside the single-quoted JavaScript argument.
        assertEquals("javascript:fillCustomAudio('/sdcard/Music/it\\'s.MP3');", js(activity));
    }
}
