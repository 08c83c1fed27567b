package robot.kidsmind.com.ai;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import robot.kidsmind.com.EditorTestCase;
import robot.kidsmind.com.standin.AiServiceStandIn;
import robot.kidsmind.com.standin.StandInServer;

/**
 * The AI screens' world: a front and a back camera whose pictures the test paints, and the AI
 * service stand-in, running before the app starts, so that the app's start-up request gets its token.
 */
@Config(shadows = {AITestCase.ShadowPictureCamera.class, AITestCase.ShadowShownSurfaceView.class})
public abstract class AITestCase extends EditorTestCase {
    protected static StandInServer server;
    private final List<ActivityController<?>> shown = new ArrayList<>();

    /**
     * The camera shadow, with takePicture handing over the picture the test painted; as on a device,
     * it needs a running preview and stops it.
     */
    @Implements(Camera.class)
    public static class ShadowPictureCamera extends ShadowCamera {
        static byte[] picture;
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (!isPreviewing()) {
                throw new RuntimeException("takePicture failed");
            }
            stopPreview();
            jpeg.onPictureTaken(picture, camera);
        }
    }

    /** A surface view whose surface is created once it is in a window, as on a device. */
    @Implements(SurfaceView.class)
    public static class ShadowShownSurfaceView extends ShadowSurfaceView {
        @RealObject
        private SurfaceView view;

        @Implementation
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            for (SurfaceHolder.Callback callback : getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(view.getHolder());
            }
        }
    }

    @BeforeClass
    public static void startService() throws Exception {
        server = new StandInServer();
        new AiServiceStandIn(server);
        server.start();
    }

    @AfterClass
    public static void stopService() throws Exception {
        server.stop();
    }

    @Before
    public void startWorld() throws Exception {
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        await(() -> app().getBaiduAiApiToken() != null); // asked for by the app when it starts
    }

    @After
    public void closeWorld() {
        closeScreens();
    }

    /** A JPEG picture: the first colour on top, the second (if any) on the bottom 30 percent. */
    protected static byte[] picture(Color main, Color second) throws Exception {
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(main);
        g.fillRect(0, 0, 40, 40);
        if (second != null) {
            g.setColor(second);
            g.fillRect(0, 28, 40, 12);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The screen that tapping view id on the given screen starts, built and shown. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from, int id) throws Exception {
        from.findViewById(id).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        shown.add(screen);
        return screen.get();
    }

    /** Leaves the screens opened by next, as going back would. */
    protected void closeScreens() {
        for (ActivityController<?> screen : shown) {
            screen.pause().stop().destroy();
        }
        shown.clear();
    }
}
