/*
 * Checks the answers the editor activity sends back to the web page after the page calls
 * startAiEngine on its JavaScript bridge. Each test reads the last javascript: string the activity
 * loaded through js(editor). Camera recognitions open the preview, push one frame through
 * Robolectric's camera shadow and wait for the answer, because it arrives asynchronously.
 * openEditor runs before each test, so each test starts with a fresh activity and bridge.
 */
package robot.kidsmind.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import robot.kidsmind.com.ai.AITestCase;
import robot.kidsmind.com.utils.JavaScriptDirectInterface;

/** Recognitions asked by the page, answered by the speech stand-in and the AI web-service stand-in. */
public class AiRecognitionTest extends AITestCase {
    private WebViewControlActivity editor;
    private JavaScriptDirectInterface page;

    @Before
    public void openEditor() throws Exception {
        editor = open(WebViewControlActivity.class, new Intent()).get();
        page = page(editor);
    }

    /** The page asks for a recognition from the back camera; the camera then shows one frame. */
    private void cameraRecognition(String type) throws Exception {
        // Calls the bridge on the bridge thread, as the page would, with the arguments as strings.
        onBridgeThread(() -> page.startAiEngine(type, "0.2", "0"));
        TextureView preview = editor.findViewById(R.id.preview_view);
        // No real surface exists in the test, so the surface-available callback is called by hand;
        // idle(200) then lets the camera start.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 400, 225);
        idle(200);
        // The camera is held in a private field, so reflection is used to reach it.
        Field field = WebViewControlActivity.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(editor);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // width * height * 3 / 2 is the size of a YUV 4:2:0 preview frame; a 640 x 480 preview
        // needs 460800 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        // Recognition is asynchronous, so the test waits until the answer for this type has been
        // loaded.
        await(() -> String.valueOf(js(editor)).startsWith("javascript:parseAIDataRet(" + type));
    }

    @Test
    public void speechIsAnsweredWithWhatWasHeard() throws Exception {
        heard("forward");
        onBridgeThread(() -> page.startAiEngine("0", "en", "0"));
        assertEquals("javascript:parseAIDataRet(0, \"forward\");", js(editor));

        // An empty speech result is answered with the no_data string, not with an empty string.
        heard("");
        onBridgeThread(() -> page.startAiEngine("0", "en", "0"));
        assertEquals("javascript:parseAIDataRet(0, \"" + editor.getString(R.string.no_data) + "\");", js(editor));
    }

    @Test
    public void objectsInTheCameraFrameAreNamedByTheService() throws Exception {
        cameraRecognition("3");
        // The frame the camera gave is dark all over.
        assertEquals("javascript:parseAIDataRet(3, \"black\");", js(editor));
    }

    @Test
    public void anUnknownTokenGetsNoGesture() throws Exception {
        // Set before the recognition starts, so the request is made with this token; the answer is
        // no_data and a no-gesture toast.
        app().setBaiduAiApiToken("expired");
        cameraRecognition("1");
        assertEquals("javascript:parseAIDataRet(1, \"" + editor.getString(R.string.no_data) + "\");", js(editor));
        assertEquals(editor.getString(R.string.ai_response_no_gesture_toast), ShadowToast.getTextOfLatestToast());
    }
}
