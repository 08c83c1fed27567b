package robot.kidsmind.com;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import robot.kidsmind.com.standin.AiServiceStandIn;
import robot.kidsmind.com.standin.StandInServer;
import robot.kidsmind.com.standin.UpdateServerStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the start-up screens' background work, with the update server standing in when asked. */
public abstract class StartupTestCase extends RobotTestCase {
    private StandInServer server;

    /** Gives the device its shared storage, which the all-files permission check looks at. */
    @Before
    public void addSharedStorage() {
        ShadowEnvironment.addExternalDir("external");
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the stand-in servers: the update files and the AI web service. */
    protected void startServers() throws Exception {
        server = new StandInServer();
        new UpdateServerStandIn(server);
        new AiServiceStandIn(server);
        server.start();
    }

    /** Runs the main looper, with its clock, until the condition holds (at most 10 s of real time). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        } while (!condition.getAsBoolean());
    }

    protected static Intent waitForStarted() throws InterruptedException {
        waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return nextStarted();
    }

    protected static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    protected static Intent nextService() {
        return shadowOf(app()).getNextStartedService();
    }

    protected static String target(Intent intent) {
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getShortClassName();
    }
}
