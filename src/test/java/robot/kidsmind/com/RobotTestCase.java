/*
 * Subclasses reach the running application through app(). The reset step writes private static
 * fields by their declared names through reflection, so if a listed field or nested class is
 * renamed, every test fails in @After with NoSuchFieldException or ClassNotFoundException.
 */
package robot.kidsmind.com;

import com.bumptech.glide.request.target.ViewTarget;
import com.raldezo.blelibrary.bluetooth.BleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import robot.kidsmind.com.blueutils.SendBluetoothManager;
import robot.kidsmind.com.blueutils.SendingCodeUtils;
import robot.kidsmind.com.blueutils.CbrickNewBleUtil;
import robot.kidsmind.com.floatingview.BleWindowManager;
import robot.kidsmind.com.sqlite.KidsDatabaseHelper;
import robot.kidsmind.com.utils.HttpConnector;

/**
 * Base of the Robolectric tests: sounds can be played, and the static state that outlives a test
 * in one run (Glide's tag id, the app's singletons) is cleared after each.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RobotTestCase {

    @Before
    public void allowSounds() {
        // Every data source reports a duration of 100 ms and a preparation delay of 0. Without
        // this, the player shadow has no media info for a path.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void resetStaticState() throws Exception {
        setStatic(ViewTarget.class, "tagId", null);
        setStatic(ViewTarget.class, "isTagUsedAtLeastOnce", false);
        setStatic(KidsDatabaseHelper.class, "dbHelper", null);
        setStatic(HttpConnector.class, "mInstance", null);
        setStatic(Class.forName(SendingCodeUtils.class.getName() + "$DataHolder"), "holder", new SendingCodeUtils());
        setStatic(Class.forName(SendBluetoothManager.class.getName() + "$DataHolder"), "holder", new SendBluetoothManager());
        setStatic(Class.forName("com.raldezo.blelibrary.bluetooth.BleManager$Holder"), "INSTANCE", new BleManager());
        setStatic(Class.forName("robot.kidsmind.com.blueutils.CbrickNewBleUtil$DataHolder"), "holder", new CbrickNewBleUtil());
        setStatic(BleWindowManager.class, "smallWindow", null);
    }

    protected static RobotApplication app() {
        // Robolectric's application for the current test, cast to the app's own class. The cast
        // fails if the manifest configures another application class.
        return (RobotApplication) RuntimeEnvironment.getApplication();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on this exact class, not inherited ones.
        // setAccessible allows private fields, and the null receiver writes the static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
