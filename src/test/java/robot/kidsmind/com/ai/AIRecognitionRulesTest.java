/*
 * Checks how a recognition result on the gesture and emotion camera screens becomes a shown label
 * and a command, and what happens when the reply fails. camera() opens a screen whose action codes
 * and names come from the intent. round() paints a picture for the camera shadow, lets the loop's
 * delay pass and waits for the outcome. Commands are read back through AIScreensTest.serviceFrame
 * in the order they were started, so each test's rounds and frame checks must stay in step. The
 * classification and body segmentation screens are checked to give the preview back after a failed
 * capture.
 */
package robot.kidsmind.com.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Field;

import robot.kidsmind.com.R;
import robot.kidsmind.com.utils.GlobalUtil;

public class AIRecognitionRulesTest extends AITestCase {

    private static String shown(AICameraActivity screen) {
        return ((TextView) screen.findViewById(R.id.keyword)).getText().toString();
    }

    /**
     * Codes and names are split on '!' and paired by position: go takes A1, back B2 and halt C3,
     * as the asserts below show.
     */
    private static AICameraActivity camera(Class<? extends AICameraActivity> type, String codes) {
        app().setRobot_select_index(1);
        return Robolectric.buildActivity(type, new android.content.Intent(app(), type)
                .putExtra("actionCodeStr", codes).putExtra("actionNameStr", "go!back!halt")).setup().get();
    }

    /** One loop round; waits for the shown text to change from what it was. */
    private static String round(AICameraActivity screen, Color main, Color second) throws Exception {
        // The toast count is part of the compared text, so a round whose label stays the same,
        // such as no_data twice, still ends when a new toast appears.
        String before = shown(screen) + ShadowToast.shownToastCount();
        ShadowPictureCamera.picture = picture(main, second);
        idle(screen.recognitionDelay);
        // Waiting for the loading view as well keeps the round from ending before the screen has
        // finished with the reply.
        await(() -> !(shown(screen) + ShadowToast.shownToastCount()).equals(before)
                && screen.findViewById(R.id.ai_loading).getVisibility() == View.GONE);
        return shown(screen);
    }

    @Test
    public void gestureLabelsPickActionsAndAFaceIsSkipped() throws Exception {
        AICameraActivity screen = camera(AIGestureCameraActivity.class, "A1!B2!C3");
        // A face seen first, then a thumb up: the thumb counts.
        assertEquals("go", round(screen, Color.YELLOW, Color.BLUE));
        assertEquals("A1", AIScreensTest.serviceFrame());
        assertEquals("back", round(screen, Color.RED, null));
        assertEquals("B2", AIScreensTest.serviceFrame());
        // A gesture with no action is only shown.
        assertEquals("Five", round(screen, Color.GREEN, null));
        // A face alone is no gesture.
        assertEquals(screen.getString(R.string.no_data), round(screen, Color.YELLOW, null));
        assertEquals(screen.getString(R.string.ai_response_no_gesture_toast), ShadowToast.getTextOfLatestToast());
        // Neither the labelled gesture with no action nor the face alone sent a command.
        assertNull(AIScreensTest.serviceFrame());
    }

    @Test
    public void emotionLabelsPickActions() throws Exception {
        AICameraActivity screen = camera(AIEmotionCameraActivity.class, "A1!B2!C3");
        assertEquals("back", round(screen, Color.BLUE, null));
        assertEquals("halt", round(screen, Color.GRAY, null));
        assertEquals("angry", round(screen, Color.RED, null));
        // Frames come out in the order they were sent: back's B2, then halt's C3; angry has no
        // action.
        assertEquals("B2", AIScreensTest.serviceFrame());
        assertEquals("C3", AIScreensTest.serviceFrame());
        assertNull(AIScreensTest.serviceFrame());
        // No face: the service's error form.
        assertEquals(screen.getString(R.string.no_data), round(screen, Color.BLACK, null));
        assertEquals(screen.getString(R.string.ai_response_no_face_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedRepliesSendNothingAndTheLoopGoesOn() throws Exception {
        AICameraActivity screen = camera(AIGestureCameraActivity.class, "A1!B2!C3");
        // The service can't be reached.
        server.stop();
        // With no reply the label is cleared to an empty string; the round still ends because the
        // failure toast raises the count.
        assertEquals("", round(screen, Color.BLUE, null));
        assertEquals(screen.getString(R.string.ai_request_fail), ShadowToast.getTextOfLatestToast());
        assertNull(AIScreensTest.serviceFrame());

        server.start();
        assertEquals("go", round(screen, Color.BLUE, null));
        assertEquals("A1", AIScreensTest.serviceFrame());

        // The service's error form for a bad token.
        app().setBaiduAiApiToken("expired");
        assertEquals(screen.getString(R.string.no_data), round(screen, Color.BLUE, null));
        assertEquals(screen.getString(R.string.ai_response_no_gesture_toast), ShadowToast.getTextOfLatestToast());
        assertNull(AIScreensTest.serviceFrame());

        // Nothing heard: no command.
        AsrControlActivity voice = AIScreensTest.listen("");
        assertEquals(voice.getString(R.string.no_data), ((TextView) voice.findViewById(R.id.keyword)).getText().toString());
        assertNull(AIScreensTest.serviceFrame());
    }

    @Test
    public void failedCaptureKeepsThePreview() throws Exception {
        server.stop();
        ShadowPictureCamera.picture = picture(Color.BLACK, null);
        AIImageClassifyActivity classify = Robolectric.buildActivity(AIImageClassifyActivity.class).setup().get();
        classify.findViewById(R.id.camera_capture).performClick();
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(classify.getString(R.string.ai_request_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, classify.findViewById(R.id.tips_cover_layout).getVisibility());
        // The camera shadow stops the preview when it takes a picture, so previewing here means
        // the screen restarted it after the failure.
        assertTrue(shadowOf(camera(classify)).isPreviewing());
        server.start();
    }

    @Test
    public void photoThatCannotBeKeptFreesTheSegmentationScreen() throws Exception {
        ShadowPictureCamera.picture = picture(Color.BLACK, null);
        AIBodySegActivity seg = Robolectric.buildActivity(AIBodySegActivity.class).setup().get();
        File folder = new File(seg.getExternalFilesDir(null), "v3detect");
        GlobalUtil.deleteAll(folder);
        // delete succeeds only on an empty folder, hence the deleteAll first.
        assertTrue(folder.delete()); // the working folder is gone, as when storage goes away
        seg.findViewById(R.id.camera_capture).performClick();
        // Checked right after the click with no waiting, so the failure must be handled before the
        // click returns.
        assertEquals(View.GONE, seg.findViewById(R.id.ai_loading).getVisibility());
        assertEquals(seg.getString(R.string.ai_request_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(camera(seg)).isPreviewing());
    }

    private static Camera camera(Activity screen) throws Exception {
        // getDeclaredField looks only at the screen's own class, so each screen passed in must
        // declare its camera field itself.
        Field field = screen.getClass().getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(screen);
    }
}
