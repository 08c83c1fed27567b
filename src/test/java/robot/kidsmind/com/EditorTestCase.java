package robot.kidsmind.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Picture;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.baidu.speech.EventManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import robot.kidsmind.com.utils.FileUtils;

/**
 * Drives the web screens as their pages and the robot would: bridge calls from another thread,
 * the service's broadcasts, and what the screen sends back to the page or the robot.
 */
@Config(shadows = EditorTestCase.ShadowSnapshotWebView.class)
public abstract class EditorTestCase extends RobotTestCase {

    /** The device's WebView draws the page into a Picture; here an empty one of the view's size. */
    @Implements(WebView.class)
    public static class ShadowSnapshotWebView extends ShadowWebView {
        /** The thread of the last script call; a device's WebView takes it on the main thread only. */
        static Thread scriptThread;

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scriptThread = Thread.currentThread();
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        protected Picture capturePicture() {
            Picture picture = new Picture();
            picture.beginRecording(320, 200);
            picture.endRecording();
            return picture;
        }
    }

    protected static <T extends Activity> ActivityController<T> open(Class<T> type, Intent extras) {
        return Robolectric.buildActivity(type, extras.setClass(app(), type)).setup();
    }

    protected static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    @SuppressWarnings("unchecked")
    protected static <B> B page(Activity activity) {
        return (B) web(activity).getJavascriptInterface("webviewJS");
    }

    /** The last javascript: call the screen sent to its page. */
    protected static String js(Activity activity) {
        return web(activity).getLastEvaluatedJavascript();
    }

    /** Runs a bridge call on another thread, as the WebView's JavaBridge thread would. */
    protected static void onBridgeThread(Runnable call) throws InterruptedException {
        Thread bridge = new Thread(call);
        bridge.start();
        bridge.join();
        idle(0);
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for work the screen does on other threads, running what it posts back. */
    protected static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        org.junit.Assert.assertTrue("timed out", done.getAsBoolean());
    }

    /** What the speech stand-in hears when the next recognition starts. */
    protected static void heard(String words) {
        app().getSharedPreferences(EventManagerFactory.SETTINGS, Context.MODE_PRIVATE).edit().putString(EventManagerFactory.HEARD, words).commit();
    }

    /** The Bluetooth service reports the robot connected. */
    protected static void robotConnected(boolean connected) {
        app().sendBroadcast(new Intent("amarino.intent.action.ACTION_CONNECTED_DEVICES")
                .putExtra("amarino.intent.extra.DEVICE_STATE", connected));
        idle(0);
    }

    /** A frame from the robot, as the Bluetooth service broadcasts it. */
    protected static void robotSends(String frame) {
        app().sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
                .putExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA", frame));
        idle(0);
    }

    /** The data the screen handed to the Bluetooth service for the robot since the last call. */
    protected static List<String> sentToRobot(Activity activity) {
        List<String> sent = new ArrayList<>();
        for (Intent i = shadowOf(activity).getNextStartedService(); i != null; i = shadowOf(activity).getNextStartedService()) {
            if ("command.write.data".equals(i.getAction())) {
                sent.add(i.getStringExtra("mWriteMsg"));
            }
        }
        return sent;
    }

    /** Ends the page's loading, which lifts the editor's loading cover. */
    protected static void pageLoaded(Activity activity) {
        WebView view = activity.findViewById(R.id.webview);
        web(activity).getWebChromeClient().onProgressChanged(view, 100);
        idle(1300);
    }

    /**
     * Plays the saved recordings "hello" and then, 50 ms later, "bye" through the page; when the
     * first (100 ms long) ends, only its own player is freed and the second plays on.
     */
    protected static void assertEarlierPlaybackEndsAlone(Activity editor, Consumer<String> play) throws Exception {
        Field field = editor.getClass().getDeclaredField("mPlayer");
        field.setAccessible(true);
        for (String name : new String[]{"hello", "bye"}) {
            Files.write(new File(FileUtils.getFilePath(editor, "record/release/" + name + ".amr")).toPath(), new byte[]{1});
        }
        onBridgeThread(() -> play.accept("hello"));
        MediaPlayer first = (MediaPlayer) field.get(editor);
        idle(50);
        onBridgeThread(() -> play.accept("bye"));
        MediaPlayer second = (MediaPlayer) field.get(editor);
        idle(60); // the first ends
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(second).getState());
    }

    /** With only a back camera, the page's AI start on the front camera is told the camera failed. */
    protected static void assertMissingCameraIsToldToThePage(Activity editor, Runnable startFrontCameraAi) throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        onBridgeThread(startFrontCameraAi);
        TextureView preview = editor.findViewById(R.id.preview_view);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 400, 225);
        assertEquals(editor.getString(R.string.ai_camera_init_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:stopCode(1);", js(editor));
    }
}
