/*
 * Checks the editor screen for robot indexes 7 and 6: the page each one loads, how run and stop
 * calls from the page become frames sent to the robot, how sensor values are read back, what
 * happens while the brick is not connected, and how recording and playback give back their
 * recorder and players. ShadowDeviceRecorder replaces MediaRecorder for every test in the class,
 * so calling prepare, start or stop out of order or too early fails the way it would on a device.
 * The page's bridge methods are called either on the bridge thread or directly on the test thread.
 */
package robot.kidsmind.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import robot.kidsmind.com.blueutils.CbrickNewBleUtil;
import robot.kidsmind.com.utils.FileUtils;
import robot.kidsmind.com.utils.JavaScriptCbrickNewInterface;

@Config(shadows = WebViewCbrickNewActivityTest.ShadowDeviceRecorder.class)
public class WebViewCbrickNewActivityTest extends EditorTestCase {

    /**
     * Stand-in for a device's recorder: prepare opens the output file, start needs a prepared
     * recorder, and a stop before the first audio arrived (100 ms) fails.
     */
    @Implements(MediaRecorder.class)
    public static class ShadowDeviceRecorder extends ShadowMediaRecorder {
        /**
         * Static, so each prepare overwrites it; a test reads it after the page's call returns to
         * check the state of the recorder the page made.
         */
        static MediaRecorder last;
        @RealObject
        private MediaRecorder recorder;
        private long startedAt;

        @Implementation
        protected void prepare() {
            last = recorder;
            try {
                // Opening the output path for writing makes an unwritable path, such as a folder,
                // fail in prepare before the shadow marks the recorder prepared.
                new RandomAccessFile(getOutputPath(), "rw").close();
            } catch (IOException e) {
                ShadowDeviceRecorder.<RuntimeException>raise(e); // thrown on as the device's checked IOException
            }
            super.prepare();
        }

        @Implementation
        protected void start() {
            // A start after a failed prepare therefore throws, as it would on a device.
            if (getState() != STATE_PREPARED) {
                throw new IllegalStateException();
            }
            // uptimeMillis follows the looper clock the tests move with idle(), so idle(1000)
            // before a stop keeps it past the 100 ms limit.
            startedAt = SystemClock.uptimeMillis();
            super.start();
        }

        @Implementation
        protected void stop() {
            if (SystemClock.uptimeMillis() - startedAt < 100) {
                throw new RuntimeException("stop failed.");
            }
            super.stop();
        }

        /**
         * The cast to the inferred type parameter lets a checked exception leave a method that
         * declares none; prepare picks RuntimeException as T.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void raise(Throwable e) throws T {
            throw (T) e;
        }
    }

    /**
     * Robot and language are set before the activity is built because both appear in the loaded
     * URL, as robot_index=7 and lang=en; the frames sentToRobot returns here are dropped so that
     * the tests compare only the frames sent after opening.
     */
    private WebViewCbrickNewActivity editor(int robot) {
        app().setRobot_select_index(robot);
        app().setCurrentLanguage("en");
        WebViewCbrickNewActivity activity = open(WebViewCbrickNewActivity.class, new Intent()).get();
        sentToRobot(activity);
        return activity;
    }

    @Test
    public void runFramesAndSensorValuesGoThroughTheService() throws Exception {
        WebViewCbrickNewActivity activity = editor(7);
        assertEquals("file:///android_asset/txbot/model_bc.htm?lang=en&robot_index=7&devOpen=false", web(activity).getLastLoadedUrl());
        robotConnected(true);
        JavaScriptCbrickNewInterface page = page(activity);
        // The page reads sensor values from this singleton: type 1 gives the ultrasonic value as
        // text and type 2 puts leftRids first in "1&0".
        CbrickNewBleUtil.getInstance().ultrasonic = 42;
        CbrickNewBleUtil.getInstance().leftRids = 1;

        onBridgeThread(() -> page.writeBluetoothCbrickNewRun("50", "-50", "2"));
        onBridgeThread(() -> page.stopAllAction(0));
        // The three run arguments are joined by & in their order, and stopAllAction(0) sends
        // 0&0&2, zeroing the first two values.
        assertEquals(Arrays.asList("50&-50&2", "0&0&2"), sentToRobot(activity));
        assertEquals("42", page.getCbrickNewSensorData(1));
        assertEquals("1&0", page.getCbrickNewSensorData(2));
        assertEquals("javascript:closePage();", js(activity));
    }

    @Test
    public void withoutTheBrickTheProgramStopsAndItsDeviceScreenOpens() throws Exception {
        // Neither robot is reported connected here, so a sensor read gives "255", a write sends
        // nothing and the page is told to stop; which device screen opens depends on the robot
        // index.
        for (int robot : new int[]{7, 6}) {
            WebViewCbrickNewActivity activity = editor(robot);
            JavaScriptCbrickNewInterface page = page(activity);
            assertEquals("255", page.getCbrickNewSensorData(1));
            onBridgeThread(() -> page.writeBluetoothData("2348303024"));
            assertTrue(sentToRobot(activity).isEmpty());
            assertEquals("javascript:stopCode(0);", js(activity));
            // The device screen is looked for only after 100 ms of idling the looper.
            idle(100);
            assertEquals((robot == 7 ? DeviceMainCbrickNewActivity.class : DeviceMainBLEActivity.class).getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void robotSixFramesArePassedToThePage() {
        WebViewCbrickNewActivity activity = editor(6);
        // Robot 6 loads a different page from robot 7, and its URL has no devOpen parameter.
        assertEquals("file:///android_asset/txbot/model_bc_jr.htm?lang=en&robot_index=6", web(activity).getLastLoadedUrl());
        robotConnected(true);
        assertEquals("javascript:cbrickRefrshInitCallback();", js(activity));
        // A frame from robot 6 is handed to the page unchanged as the cbrickNotifyCallback
        // argument, and nothing is sent back to the robot.
        robotSends("01&25");
        assertEquals("javascript:cbrickNotifyCallback(\"01&25\");", js(activity));
        assertEquals(Collections.emptyList(), sentToRobot(activity));
    }

    @Test
    public void aMissingCameraIsReportedToThePage() throws Exception {
        WebViewCbrickNewActivity activity = editor(7);
        JavaScriptCbrickNewInterface page = page(activity);
        assertMissingCameraIsToldToThePage(activity, () -> page.startAiEngine("1", "0.2", "1"));
    }

    @Test
    public void aRecordingThatCannotStartOrStopFreesTheRecorder() throws Exception {
        JavaScriptCbrickNewInterface page = page(editor(7)); // called on this thread, so what they throw fails the test
        // Stopping right after starting, with no idling, falls inside the 100 ms limit so stop
        // throws; the recorder must still end released and the exception must not leave the page.
        page.startRecording();
        page.stopRecording();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(ShadowDeviceRecorder.last).getState());

        File output = new File(FileUtils.getFilePath(app(), "record/record_temp.amr"));
        // The delete succeeds only because the first recording left a file at the output path.
        assertTrue(output.delete() && output.mkdir()); // a folder in the way: the output cannot be written
        // With prepare now failing, neither start nor stop may throw out of the page, and this
        // second recorder must also end released.
        page.startRecording();
        page.stopRecording();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(ShadowDeviceRecorder.last).getState());
    }

    @Test
    public void eachPlaybackFreesItsOwnPlayer() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer is added as it is created, so players.get(n) is the n-th player the
        // page made: 0 for the first playRecording, 1 for "gone", 2 and 3 for the next two
        // playRecording calls.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Giving gone.amr as the data source throws FileNotFoundException, so player 1 fails at
        // once and must still end in the END state.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FileUtils.getFilePath(app(), "record/release/gone.amr")),
                new FileNotFoundException());
        JavaScriptCbrickNewInterface page = page(editor(7));
        page.startRecording();
        // Idling 1000 ms puts the stop past the recorder's 100 ms limit, so the recording is kept
        // for playback.
        idle(1000);
        page.stopRecording();

        onBridgeThread(page::playRecording);
        idle(50);
        onBridgeThread(() -> page.playUserRecording("gone"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        onBridgeThread(page::playRecording);
        // Player 0 must have reached END while player 2 still plays, so ending one playback
        // releases only its own player.
        idle(70); // the first one ended meanwhile
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(players.get(2).isPlaying());

        onBridgeThread(page::playRecording);
        // An error on player 2, reported after player 3 started, must leave player 3 playing.
        shadowOf(players.get(2)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(players.get(3).isPlaying());
    }
}
