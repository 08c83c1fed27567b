/*
 * Walks the AI screens from their menus to what they send, for several robot types. Commands to
 * GATT robots are read back as the write intents the app starts for the Bluetooth service, one per
 * serviceFrame call. MPF robots are checked by the motor bytes the paired brick receives, set up
 * through mpfRobot. recognise and listen drive one round of the camera loop or of speech, with the
 * camera handing over the painted JPEG. Screens reached by next are left through closeScreens
 * before a second robot's screens are opened.
 */
package robot.kidsmind.com.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import robot.kidsmind.com.AIActivity;
import robot.kidsmind.com.BluetoothLeServiceNew;
import robot.kidsmind.com.R;
import robot.kidsmind.com.WebviewComPortraitActivity;
import robot.kidsmind.com.ai.servo.AIGestureServoActivity;
import robot.kidsmind.com.ai.servo.AIPortraitServoActivity;
import robot.kidsmind.com.ai.servo.AsrFreeActivitiesServoActivity;
import robot.kidsmind.com.blueutils.MpfBrick;
import robot.kidsmind.com.blueutils.SendingCodeUtils;
import robot.kidsmind.com.utils.Constants;
import robot.kidsmind.com.utils.JavaScriptWebViewServoInterface;

public class AIScreensTest extends AITestCase {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The hex frame of the latest command handed to the Bluetooth service, or null. */
    static String serviceFrame() {
        // getNextStartedService takes the intent off the queue, so each call gives the next write
        // in send order and null once they are used up.
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) {
            return null;
        }
        // Any other started service fails the test instead of being read as a frame.
        assertEquals(BluetoothLeServiceNew.COMMAND_WRITE_DATA, intent.getAction());
        return intent.getStringExtra("mWriteMsg");
    }

    /** A paired MPF brick (version 0), robot 3 selected. */
    static MpfBrick mpfRobot() {
        app().setRobot_select_index(3);
        MpfBrick brick = new MpfBrick();
        SendingCodeUtils.getInstance().init(app());
        // connectDevices starts the link; idle(100) lets it reach the brick before the brick
        // answers with version 0.
        SendingCodeUtils.getInstance().connectDevices();
        idle(100);
        brick.answer(0);
        // Version 0 is also set on the app, and a caller may overwrite it, as the emotion test
        // does with 2.
        app().setMpfBrickVersion(0);
        return brick;
    }

    static byte[] motors(MpfBrick brick) {
        // Bytes 4 to 7 of the brick's latest frame, one per motor.
        return Arrays.copyOfRange(brick.heard(), 4, 8);
    }

    /** One round of the camera loop on the given picture: a frame recognised and answered. */
    static void recognise(AICameraActivity screen, byte[] picture, java.util.function.BooleanSupplier answered) throws Exception {
        // Set before the delay passes, so the picture taken in this round is the given one.
        ShadowPictureCamera.picture = picture;
        idle(screen.recognitionDelay);
        // The caller says what counts as answered, since GATT and MPF robots show it in different
        // places.
        await(answered);
    }

    @Test
    public void menuTilesOpenTheirScreens() throws Exception {
        app().setRobot_select_index(1);
        AIActivity menu = Robolectric.buildActivity(AIActivity.class).setup().get();
        View decor = menu.getWindow().getDecorView();
        // Menu tiles are found by a tag holding their title's string resource id.
        decor.findViewWithTag(R.string.ai_gesture_title).performClick();
        assertEquals(AIGestureActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        decor.findViewWithTag(R.string.ai_machine_learning).performClick();
        Intent web = shadowOf(menu).getNextStartedActivity();
        assertEquals(WebviewComPortraitActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("loadUrl").startsWith("file:///android_asset/txbot/machine_learning.htm?lang="));

        // Robot 2 gets the servo portrait menu, whose tile 6 opens free activities and tile 4 a
        // face-following page.
        app().setRobot_select_index(2);
        AIPortraitServoActivity servo = Robolectric.buildActivity(AIPortraitServoActivity.class).setup().get();
        assertEquals(menu.getString(R.string.servo_example_free_activities), text(servo, R.id.name6));
        servo.findViewById(R.id.history6).performClick();
        assertEquals(AsrFreeActivitiesServoActivity.class.getName(), shadowOf(servo).getNextStartedActivity().getComponent().getClassName());
        servo.findViewById(R.id.history4).performClick();
        assertEquals("file:///android_asset/txbot/posenet_face_following.htm", shadowOf(servo).getNextStartedActivity().getStringExtra("loadUrl"));
    }

    @Test
    public void menusOpenWhereDecimalsTakeAComma() {
        Locale given = Locale.getDefault();
        // A locale that writes decimals with a comma; the finally block restores the previous
        // default so later tests keep theirs.
        Locale.setDefault(Locale.GERMANY);
        try {
            app().setRobot_select_index(1);
            AIActivity menu = Robolectric.buildActivity(AIActivity.class).setup().get();
            assertNotNull(menu.getWindow().getDecorView().findViewWithTag(R.string.ai_gesture_title));
            app().setRobot_select_index(2);
            AIPortraitServoActivity servo = Robolectric.buildActivity(AIPortraitServoActivity.class).setup().get();
            assertEquals(menu.getString(R.string.servo_example_free_activities), text(servo, R.id.name6));
        } finally {
            Locale.setDefault(given);
        }
    }

    @Test
    public void captureIsClassified() throws Exception {
        ShadowPictureCamera.picture = picture(Color.BLACK, null);
        AIImageClassifyActivity screen = Robolectric.buildActivity(AIImageClassifyActivity.class).setup().get();
        screen.findViewById(R.id.camera_capture).performClick();
        // The result cover turns visible once the reply has been shown.
        await(() -> screen.findViewById(R.id.tips_cover_layout).getVisibility() == View.VISIBLE);
        assertEquals("black", text(screen, R.id.keyword));
        assertEquals("colour", text(screen, R.id.root));
        assertEquals("1.0", text(screen, R.id.score));
        // A picture all of one colour gives the full score and 100 percent.
        assertEquals("100% of the picture is black.", text(screen, R.id.description));
    }

    @Test
    public void captureIsSegmentedAndSavedAfterAFailedOne() throws Exception {
        // Storage is mounted so the save into DCIM below can go through.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPictureCamera.picture = picture(Color.BLACK, null);
        AIBodySegActivity screen = Robolectric.buildActivity(AIBodySegActivity.class).setup().get();
        // The first capture fails with the service stopped; the second, after it restarts, must
        // still work.
        server.stop();
        screen.findViewById(R.id.camera_capture).performClick();
        await(() -> screen.findViewById(R.id.ai_loading).getVisibility() == View.GONE);
        assertEquals(screen.getString(R.string.ai_request_fail), ShadowToast.getTextOfLatestToast());
        server.start();
        screen.findViewById(R.id.camera_capture).performClick();
        await(() -> screen.findViewById(R.id.ai_loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.photo_preview).getVisibility());
        // Exactly one file with this prefix, so the failed capture left none behind.
        File[] results = new File(screen.getExternalFilesDir(null), "v3detect").listFiles((dir, name) -> name.startsWith("v2body_seg_ok_"));
        assertEquals(1, results.length);

        screen.findViewById(R.id.camera_ok).performClick();
        // Saving puts a file of the same name into DCIM/Camera on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + results[0].getName()).isFile());
        assertEquals(screen.getString(R.string.body_seg_save_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.camera_capture).getVisibility());
    }

    @Test
    public void gestureDrivesGattAndMpfRobots() throws Exception {
        app().setRobot_select_index(1);
        // With no token held, the screen asks for one, and the await below waits for it to arrive.
        app().setBaiduAiApiToken(null); // none held: the screen asks for one
        AICameraActivity gatt = next(Robolectric.buildActivity(AIGestureActivity.class).setup().get(), R.id.start_btn);
        await(() -> app().getBaiduAiApiToken() != null);
        // peek leaves the intent queued, so serviceFrame can still take it on the next line.
        recognise(gatt, picture(Color.BLUE, null), () -> shadowOf(app()).peekNextStartedService() != null);
        assertEquals("FF010702E0E0", serviceFrame());
        assertEquals(gatt.getString(R.string.forward), text(gatt, R.id.keyword));

        // Screens from next are shut before switching to the MPF robot.
        closeScreens();
        MpfBrick brick = mpfRobot();
        AICameraActivity mpf = next(Robolectric.buildActivity(AIGestureActivity.class).setup().get(), R.id.start_btn);
        recognise(mpf, picture(Color.RED, null), () -> motors(brick)[0] != 0);
        assertArrayEquals(new byte[] {(byte) 225, 20, (byte) 225, 20}, motors(brick));
        assertEquals(mpf.getString(R.string.reverse), text(mpf, R.id.keyword));
    }

    @Test
    public void insectGesturesAtTheChosenSpeed() throws Exception {
        app().setRobot_select_index(0);
        AIGestureActivity setup = Robolectric.buildActivity(AIGestureActivity.class).setup().get();
        ((android.widget.SeekBar) setup.findViewById(R.id.speed_progress)).setProgress(150);
        AICameraActivity screen = next(setup, R.id.start_btn);
        recognise(screen, picture(Color.BLUE, null), () -> shadowOf(app()).peekNextStartedService() != null);
        assertEquals("FF011302FAFA", serviceFrame());
    }

    @Test
    public void emotionDrivesGattAndMpfRobots() throws Exception {
        app().setRobot_select_index(7);
        AICameraActivity gatt = next(Robolectric.buildActivity(AIEmotionActivity.class).setup().get(), R.id.start_btn);
        recognise(gatt, picture(Color.YELLOW, null), () -> shadowOf(app()).peekNextStartedService() != null);
        // Robot 7's frame is text joined by '&' rather than hex.
        assertEquals("80&80&2", serviceFrame());
        assertEquals(gatt.getString(R.string.forward), text(gatt, R.id.keyword));

        closeScreens();
        MpfBrick brick = mpfRobot();
        // Version 2 replaces the 0 set by mpfRobot before the screen is opened.
        app().setMpfBrickVersion(2);
        AICameraActivity mpf = next(Robolectric.buildActivity(AIEmotionActivity.class).setup().get(), R.id.start_btn);
        recognise(mpf, picture(Color.WHITE, null), () -> motors(brick)[0] != 0);
        // A white picture reads as stop: all four motors at 128, which the await accepts since 128
        // is not 0.
        assertArrayEquals(new byte[] {(byte) 128, (byte) 128, (byte) 128, (byte) 128}, motors(brick));
        assertEquals(mpf.getString(R.string.stop), text(mpf, R.id.keyword));
    }

    static AsrControlActivity listen(String words) {
        // The words are set before the screen is built and the start tap; idleMainLooper then
        // delivers what was heard.
        heard(words);
        AsrControlActivity screen = Robolectric.buildActivity(AsrControlActivity.class).setup().get();
        screen.findViewById(R.id.start_btn).performClick();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void spokenWordDrivesGattAndMpfRobots() throws Exception {
        app().setRobot_select_index(6);
        AsrControlActivity gatt = listen("后退");
        assertEquals("后退", text(gatt, R.id.keyword));
        assertEquals(gatt.getString(R.string.reverse), text(gatt, R.id.description));
        // Robot 6 sends this frame for the spoken reverse command.
        assertEquals("234C5C5C24", serviceFrame());
        // An action edited on the gesture screen stays there: voice control sends the action it shows.
        Robolectric.buildActivity(AIGestureActivity.class).setup().get().saveAIActionCode(6, 1, 1, "2355AA24", "Back");
        listen("后退");
        // The saved gesture action 2355AA24 is not used: the same frame as before is sent.
        assertEquals("234C5C5C24", serviceFrame());

        // mpfRobot switches to robot 3, so the next words go to the brick.
        MpfBrick brick = mpfRobot();
        listen("Go forward");
        // Forward gives the pairs swapped from reverse's 225, 20, 225, 20.
        assertArrayEquals(new byte[] {20, (byte) 225, 20, (byte) 225}, motors(brick));
    }

    @Test
    public void servoScreensSendServoFrames() throws Exception {
        app().setRobot_select_index(2);
        AICameraActivity gesture = next(Robolectric.buildActivity(AIGestureServoActivity.class).setup().get(), R.id.start_btn);
        // recognitionDelay is 500 on this servo screen, and recognise idles for that long.
        assertEquals(500, gesture.recognitionDelay);
        recognise(gesture, picture(Color.RED, null), () -> shadowOf(app()).peekNextStartedService() != null);
        assertEquals(Constants.code_back, serviceFrame());

        // Set before the voice screen is opened from tile 0, so its start tap hears these words.
        heard("左转");
        AsrControlActivity voice = next(Robolectric.buildActivity(AIPortraitServoActivity.class).setup().get(), R.id.history0);
        voice.findViewById(R.id.start_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Constants.code_left, serviceFrame());

        AsrFreeActivitiesServoActivity free = Robolectric.buildActivity(AsrFreeActivitiesServoActivity.class).setup().get();
        WebView web = free.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("file:///android_asset/txbot/free_activities.htm?lang="));
        JavaScriptWebViewServoInterface page = (JavaScriptWebViewServoInterface) shadowOf(web).getJavascriptInterface("webviewJS");
        // The page sends lower case; the frame reaches the service as the constant's upper case.
        page.writeBluetoothServoData(Constants.code_round_clock.toLowerCase());
        assertEquals(Constants.code_round_clock, serviceFrame());
        page.requestPlayPredictName("cat");
        // The predicted name is spoken through TextToSpeech.
        assertEquals("cat", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        page.requestHiddenWebView();
        // The hide is checked only after the main looper has run.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, page.getWebViewVisible());
    }
}
