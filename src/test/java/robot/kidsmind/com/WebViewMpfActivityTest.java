/*
 * Drives WebViewMpfActivity through the JavaScriptMpfInterface its page calls, and checks what
 * reaches the page, the screen and the MPF brick. brickInReach sets up every test the same way: a
 * fresh brick, SendingCodeUtils bound to the app, robot 3, English and GPS on, which the loaded
 * page URLs then reflect. A run call made before pairing stops the page's code and shows the tips
 * while the brick is reached. Only after the brick answers do run and stop calls reach it as motor
 * bytes. Bluetooth or location being off stops a run before anything is sent.
 */
package robot.kidsmind.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;

import robot.kidsmind.com.blueutils.MpfBrick;
import robot.kidsmind.com.blueutils.SendingCodeUtils;
import robot.kidsmind.com.utils.JavaScriptMpfInterface;

public class WebViewMpfActivityTest extends EditorTestCase {
    /**
     * Created anew for each test; heard() gives the latest frame it received, and null when
     * nothing was sent, as the location test relies on.
     */
    private MpfBrick brick;

    /** The device's recorder when it cannot be prepared: prepare fails, and start needs a prepared recorder. */
    @Implements(MediaRecorder.class)
    public static class ShadowUnpreparedRecorder {
        @Implementation
        protected void prepare() throws IOException {
            throw new IOException("prepare failed.");
        }

        @Implementation
        protected void start() {
            // Reaching start after the failed prepare throws, so the test fails if the activity
            // starts the recorder anyway.
            throw new IllegalStateException();
        }
    }

    @Before
    public void brickInReach() {
        brick = new MpfBrick();
        SendingCodeUtils.getInstance().init(app());
        app().setRobot_select_index(3);
        app().setCurrentLanguage("en");
        // GPS is on, so a run call is not held up by the location prompt tested below.
        locationOn(true);
    }

    private static void locationOn(boolean on) {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private static byte[] motors(byte[] advertised) {
        // Indices 4 to 7 of the frame, one byte per motor; in the stop frame all four are 128.
        return Arrays.copyOfRange(advertised, 4, 8);
    }

    @Test
    public void driveFromThePagePairsFirstThenAdvertisesTheMotorSpeeds() throws Exception {
        WebViewMpfActivity editor = open(WebViewMpfActivity.class, new Intent()).get();
        assertEquals("file:///android_asset/txbot/model_bc.htm?lang=en&robot_index=3&devOpen=false", web(editor).getLastLoadedUrl());
        JavaScriptMpfInterface page = page(editor);

        // Before pairing, the run is not sent: the page is told stopCode(0) and the tips layout
        // shows.
        onBridgeThread(() -> page.writeBluetoothMPFRun("30", "20", "0", "-20"));
        assertEquals("javascript:stopCode(0);", js(editor));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.mpf_tips_layout).getVisibility());
        // idle(100) lets the connection start, the brick answers with version 0, and idle(0) runs
        // what that answer posted.
        idle(100);
        brick.answer(0);
        idle(0);
        assertEquals(0, app().getMpfBrickVersion());

        // Now paired, the same speeds 30, 20, 0 and -20 reach the brick as 70, 165, 128 and 80.
        onBridgeThread(() -> page.writeBluetoothMPFRun("30", "20", "0", "-20"));
        assertArrayEquals(new byte[]{70, (byte) 165, (byte) 128, 80}, motors(brick.heard()));
        onBridgeThread(page::writeBluetoothMPFStop);
        assertArrayEquals(new byte[]{(byte) 128, (byte) 128, (byte) 128, (byte) 128}, motors(brick.heard()));
    }

    @Test
    public void bluetoothOrLocationOffIsToldFromTheBridgeThread() throws Exception {
        // page_type 199 loads another page, whose URL carries no devOpen.
        WebViewMpfActivity editor = open(WebViewMpfActivity.class, new Intent().putExtra("page_type", 199)).get();
        assertEquals("file:///android_asset/txbot/model_ste_yd.htm?lang=en&robot_index=3", web(editor).getLastLoadedUrl());
        JavaScriptMpfInterface page = page(editor);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        onBridgeThread(() -> page.writeBluetoothMPFRun("10", "10", "10", "10"));
        assertEquals(editor.getString(R.string.wait_for_ble_open), ShadowToast.getTextOfLatestToast());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With Bluetooth back on but location off, the run asks through a dialog to open the
        // location settings.
        locationOn(false);
        onBridgeThread(() -> page.writeBluetoothMPFRun("10", "10", "10", "10"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.location_open_require), shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(editor).getNextStartedActivity().getAction());
        // Neither refused run wrote to the brick.
        assertEquals(null, brick.heard());
    }

    @Test
    public void aMissingCameraIsToldToThePage() throws Exception {
        WebViewMpfActivity editor = open(WebViewMpfActivity.class, new Intent()).get();
        // The shared check, with startAiEngine as the call that needs the camera.
        assertMissingCameraIsToldToThePage(editor, () -> ((JavaScriptMpfInterface) page(editor)).startAiEngine("1", "0.2", "1"));
    }

    @Test
    @Config(shadows = ShadowUnpreparedRecorder.class)
    public void aRecorderThatCannotPrepareIsNotStarted() {
        WebViewMpfActivity editor = open(WebViewMpfActivity.class, new Intent()).get();
        JavaScriptMpfInterface page = page(editor);
        // Called on the test's thread, so that what would crash the bridge thread fails the test.
        page.startRecording();
        // stopRecording after a start that never began must not throw either.
        page.stopRecording();
    }

    @Test
    public void aRecordingPlaysOnWhenAnEarlierOneEnds() throws Exception {
        WebViewMpfActivity editor = open(WebViewMpfActivity.class, new Intent()).get();
        JavaScriptMpfInterface page = page(editor);
        // The shared check, given playUserRecording as the call that plays a recording.
        assertEarlierPlaybackEndsAlone(editor, page::playUserRecording);
    }
}
