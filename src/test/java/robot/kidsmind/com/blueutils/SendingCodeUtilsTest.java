/*
 * Tests SendingCodeUtils, the app's BLE pairing and command sender, against an MpfBrick under
 * Robolectric. connectDevices starts advertising and scanning, the brick reads the advertised
 * manufacturer data and answers through the scanner shadow, and the ConnectListener set in setUp
 * records each success and counts each failure. SendingCodeUtils is reached through getInstance,
 * so every test calls init and installs its own listener on that instance. Delayed steps run only
 * when idle advances the main looper's clock, so waits such as the pairing timeout, which ends
 * between 3.9 and 4 seconds after connectDevices, are stepped explicitly.
 */
package robot.kidsmind.com.blueutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import robot.kidsmind.com.RobotTestCase;

public class SendingCodeUtilsTest extends RobotTestCase {
    private MpfBrick brick;
    /**
     * Every connectSuccess result, in order; a null entry means pairing ended without any brick's
     * reply.
     */
    private final List<byte[]> paired = new ArrayList<>();
    /**
     * Counts connectFail calls.
     */
    private int failed;

    @Before
    public void setUp() {
        brick = new MpfBrick();
        SendingCodeUtils.getInstance().init(app());
        SendingCodeUtils.getInstance().setConnectListener(new ConnectListener() {
            @Override
            public void connectSuccess(byte[] result) {
                paired.add(result);
            }

            @Override
            public void connectFail() {
                failed++;
            }
        });
    }

    /**
     * Advances the main looper's clock by millis and runs the tasks that fall due in that span;
     * without it, delayed advertising and scanning steps never run.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets 100 ms pass so advertising and scanning are running, then the brick answers with the
     * given version at byte [7]; returns the exact reply bytes sent.
     */
    private byte[] pairWithBrick(int version) {
        SendingCodeUtils.getInstance().connectDevices();
        idle(100);
        return brick.answer(version);
    }

    @Test
    public void pairingAnsweredByABrickReportsItsReply() {
        byte[] reply = pairWithBrick(2);

        assertEquals(1, paired.size());
        // The listener gets the brick's reply unchanged, and a successful pairing stops the scan.
        assertArrayEquals(reply, paired.get(0));
        assertEquals(2, paired.get(0)[7]);
        assertTrue(SendingCodeUtils.getInstance().isConnecting());
        assertFalse(brick.scanning());
    }

    @Test
    public void pairingNobodyAnswersSucceedsByHandWithoutAnEarlierBricksReply() {
        pairWithBrick(2);
        // The first pairing succeeded; this second one gets no answer.
        SendingCodeUtils.getInstance().connectDevices();
        // Just before the timeout there is still only the first success, and the scan goes on.
        idle(3900);
        assertEquals(1, paired.size());
        assertTrue(brick.scanning());

        // The last 100 ms reach the timeout: a null success is reported rather than the earlier
        // brick's reply, and the scan stops.
        idle(100);
        assertEquals(2, paired.size());
        assertNull(paired.get(1));
        assertTrue(SendingCodeUtils.getInstance().isConnecting());
        assertFalse(brick.scanning());
    }

    /** An advertiser whose adapter went off: starting throws, as the platform's does. */
    @Implements(BluetoothLeAdvertiser.class)
    public static class AdvertiserTurnedOff {
        @Implementation
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
            throw new IllegalStateException("BT Adapter is not turned ON");
        }
    }

    @Test
    @Config(shadows = AdvertiserTurnedOff.class)
    public void pairingFailsWhenAdvertisingCannotStart() {
        SendingCodeUtils.getInstance().connectDevices();
        idle(100);
        assertEquals(1, failed);
        assertTrue(paired.isEmpty());
    }

    @Test
    public void pairingWithBluetoothOffFailsAndADriveCommandSendsNothing() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off and background BLE scanning unavailable, neither advertising nor
        // scanning can start.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        SendingCodeUtils.getInstance().connectDevices();
        idle(100);
        assertEquals(1, failed);

        // Version 0 picks the plain drive layout checked in
        // driveCommandReplacesTheAdvertisementWithTheMotorValues.
        app().setMpfBrickVersion(0);
        SendingCodeUtils.getInstance().controlModeAll(10, 128, 157, 1);
        // The platform gives no LE advertiser while the adapter is off, so it is turned back on
        // before heard() reads the last advertisement; null shows that the drive command
        // advertised nothing.
        shadowOf(adapter).setEnabled(true);
        assertNull(brick.heard());
    }

    @Test
    public void driveCommandReplacesTheAdvertisementWithTheMotorValues() {
        pairWithBrick(0);
        app().setMpfBrickVersion(0);
        // The pairing advertisement, whose app ids at [2] and [3] the drive command must keep.
        byte[] match = brick.heard();

        SendingCodeUtils.getInstance().controlModeAll(10, 128, 157, 1);

        byte[] drive = brick.heard();
        assertEquals(20, drive.length);
        assertEquals(match[2], drive[2]);
        assertEquals(match[3], drive[3]);
        // For version 0 the four speeds appear in order at [4..7] as raw bytes, so 128 is stored
        // as (byte) -128.
        assertArrayEquals(new byte[] {10, (byte) 128, (byte) 157, 1}, Arrays.copyOfRange(drive, 4, 8));
    }

    @Test
    public void resetQuotesTheBricksReply() {
        // Before any pairing, reset advertises nothing.
        SendingCodeUtils.getInstance().reset();
        assertNull(brick.heard());

        byte[] reply = pairWithBrick(2);
        SendingCodeUtils.getInstance().reset();

        byte[] reset = brick.heard();
        assertEquals(24, reset.length);
        assertEquals(reply[2], reset[2]);
        assertEquals(reply[3], reset[3]);
        // The reset advertisement quotes the brick's id and version from reply[4..7], here 0x0A,
        // 0x0B, 0x0C, 2.
        assertArrayEquals(Arrays.copyOfRange(reply, 4, 8), Arrays.copyOfRange(reset, 4, 8));
    }

    @Test
    public void onlyAReplyEchoingBothAppIdsPairs() {
        SendingCodeUtils.getInstance().connectDevices();
        idle(100);
        byte[] match = brick.heard();

        // These replies have the wrong [3], the wrong [2], and no [3] at all; none may pair, and
        // the scan keeps running.
        brick.answer(new byte[] {0, 0, match[2], (byte) (match[3] + 1), 1, 2, 3, 2});
        brick.answer(new byte[] {0, 0, (byte) (match[2] + 1), match[3], 1, 2, 3, 2});
        brick.answer(new byte[] {0, 0, match[2]});
        assertTrue(paired.isEmpty());
        assertTrue(brick.scanning());

        brick.answer(2);
        assertEquals(1, paired.size());
    }

    @Test
    public void versionTwoBrickGetsTheEditorsNegatedSpeedsBackPositiveAndReordered() {
        pairWithBrick(2);
        app().setMpfBrickVersion(2);

        // As the MPF editor sends speeds A..D to a version 2 brick: negated.
        SendingCodeUtils.getInstance().controlModeAll(-10, -128, -157, -1);

        byte[] drive = brick.heard();
        assertEquals(24, drive.length);
        assertArrayEquals(new byte[] {(byte) 128, 1, 10, (byte) 157}, Arrays.copyOfRange(drive, 4, 8));
    }
}
