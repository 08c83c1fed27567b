/*
 * Tests the two floating windows and the service that shows the MPF one. One test adds the MPF and
 * BLE small windows, replays touch gestures on each, and reads the window's layout x to see a drag
 * follow the finger. The other makes the app look foregrounded, starts MpfFloatWindowService, taps
 * its window, lets an MpfBrick answer the pairing, and checks the broadcast and the stored brick
 * version. The service's first check is posted from a pool thread, so runCheck alternates real
 * sleeps with main-looper time until the window shows.
 */
package robot.kidsmind.com.floatingview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import robot.kidsmind.com.R;
import robot.kidsmind.com.RobotTestCase;
import robot.kidsmind.com.blueutils.MpfBrick;
import robot.kidsmind.com.blueutils.SendingCodeUtils;

public class MpfFloatWindowServiceTest extends RobotTestCase {

    /**
     * Fakes the process list and the running task so that queries see this package in the
     * foreground with its MainActivity on top.
     */
    private static void showApp() {
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app().getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(Collections.singletonList(process));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app().getPackageName(), app().getPackageName() + ".MainActivity");
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** Lets the service's first check, posted from its pool thread, run on the main looper. */
    private static void runCheck() throws InterruptedException {
        // Runs up to 50 rounds of 100 ms real sleep plus 100 ms of looper time, about five
        // seconds, and stops as soon as the window shows.
        for (int i = 0; i < 50 && !MpfWindowManager.isWindowShowing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Down and up 50 ms apart, shifted by 2 px in x and 1 px in y.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 12, 11, 0));
    }

    /** Presses at x, moves to toX when it differs, and lifts at toX. */
    private static void gesture(View view, float x, float toX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, x, 0));
        // A plain press and lift, where toX equals x, sends no move event.
        if (toX != x) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, toX, toX, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, toX, 0));
    }

    @Test
    public void aDragAfterAPlainTapMovesEachFloatingWindowWithTheFinger() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MpfWindowManager.createSmallWindow(activity);
        BleWindowManager.createSmallWindow(app());
        List<Integer> moved = new ArrayList<>();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            // Each window type keeps its touch handling on a differently named layout; views that
            // have neither are skipped.
            View pad = window.findViewById(window instanceof MpfFloatWindowSmallView ? R.id.mpf_small_window_layout : R.id.small_window_layout);
            if (pad == null) {
                continue;
            }
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
            int startX = lp.x;
            // A plain tap comes first, then a drag from 300 to 350, so each window is expected to
            // move 50 px.
            gesture(pad, 300, 300);
            gesture(pad, 300, 350);
            moved.add(lp.x - startX);
        }
        MpfWindowManager.removeSmallWindow(activity);
        BleWindowManager.removeSmallWindow(app());
        // Two entries of 50 prove that both windows were found and moved.
        assertEquals(Arrays.asList(50, 50), moved);
    }

    @Test
    public void tapOnTheFloatingButtonPairsAgainAndBroadcastsSuccess() throws Exception {
        MpfBrick brick = new MpfBrick();
        // Turns on the GPS provider before the service starts pairing.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SendingCodeUtils.getInstance().init(app());
        showApp();
        ServiceController<MpfFloatWindowService> controller = Robolectric.buildService(MpfFloatWindowService.class).create();
        ((MpfFloatWindowService.MyBinder) controller.get().onBind(new Intent())).getService().setMainActivity(activity);
        runCheck();
        assertTrue(MpfWindowManager.isWindowShowing());

        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // The last view added is taken to be the MPF window the service just showed.
        tap(windows.get(windows.size() - 1).findViewById(R.id.mpf_small_window_layout));
        // Lets the pairing started by the tap begin advertising and scanning before the brick
        // answers with version 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        brick.answer(1);

        Intent sent = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals("mpf.broadcast.bluetooth.robot.kidsmind.com", sent.getAction());
        // extra_data carries the brick's version byte, which the app also stores.
        assertEquals(1, sent.getIntExtra("extra_data", -1));
        assertEquals(1, app().getMpfBrickVersion());

        // Destroying the service must take its window down.
        controller.destroy();
        assertFalse(MpfWindowManager.isWindowShowing());
    }
}
