/*
 * Drives MainActivity under Robolectric through its menu, its first-run sequence and its Bluetooth
 * button, for several selected robot indexes. The helpers set shared state before the activity is
 * built: they store a parsed upgrade description on the application, grant overlay and runtime
 * permissions through shadows, and mark a robot's first-run guide as seen. Each test then clicks
 * views and reads the intents queued by the activity and service starts. It checks the target
 * class, the extras and the stored preferences. Starts build up in those queues, so a test drains
 * the earlier ones before it expects a particular intent.
 */
package robot.kidsmind.com;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.hjq.permissions.XXPermissions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.util.Collections;

import robot.kidsmind.com.floatingview.MpfFloatWindowService;
import robot.kidsmind.com.upgrade.UpdateDialog;
import robot.kidsmind.com.upgrade.UpgradeResultXMLParser;
import robot.kidsmind.com.utils.GlobalUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends StartupTestCase {

    /**
     * Parses the stub upgrade XML with the app's own parser and stores the result on the
     * application. The tests that check menu web addresses, the guide video or the update dialog
     * call this before they build the activity.
     */
    private static void loadUpdateDescription() throws Exception {
        // try-with-resources closes the stream even when parsing throws. The path is resolved
        // against the working directory of the test run.
        try (FileInputStream xml = new FileInputStream("stubs/static/upgrade/kidsrobot/kidsrobot.xml")) {
            app().setUpgradeEntity(new UpgradeResultXMLParser().parse(xml));
        }
    }

    /**
     * Grants the overlay permission through ShadowSettings and five runtime permissions through
     * the application shadow. The refusal test grants only part of this set, so that the
     * permission request is left open.
     */
    private static void grantAll() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Selects the robot and stores 1 under "first_guide_<robot>_flag" (for robot 4 that is
     * "first_guide_4_flag"). The first-run test shows that the guide web view appears while this
     * flag is missing. It then runs MainActivity to resumed with setup() and calls waitUntil with
     * a condition that is already true before it returns the controller, so callers can still send
     * newIntent.
     */
    private static ActivityController<MainActivity> openMenu(int robot) throws Exception {
        app().setRobot_select_index(robot);
        GlobalUtil.setIntSharedPreferences(app(), "first_guide_" + robot + "_flag", 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> true);
        return main;
    }

    /**
     * The tile ids are resolved by name at run time. Slot 3 becomes "model_layout3", looked up in
     * the app package. Only the pager's first child is searched, so the tile must sit on that
     * page.
     */
    private static View tile(MainActivity main, int slot) {
        ViewGroup pager = main.findViewById(R.id.vertical_viewpager);
        return pager.getChildAt(0).findViewById(main.getResources().getIdentifier("model_layout" + slot, "id", main.getPackageName()));
    }

    @Test
    public void eachTileOfTheSteamLabOpensItsScreen() throws Exception {
        loadUpdateDescription();
        MainActivity main = openMenu(4).get();
        while (nextStarted() != null) ;
        // Expected short class names for slots 0 to 5. Slot 4 expects target() to give null, and
        // its address is checked through the intent data instead of an extra.
        String[] targets = {".WebViewMpfActivity", ".WebViewMpfActivity", ".AIActivity", ".WebviewComPortraitActivity", null, ".SettingsActivity"};
        // -1 is also the default passed to getIntExtra, so slots 2 to 5 pass as long as they carry
        // no page_type extra. Only slots 0 and 1 must carry 199 and 200.
        int[] pageTypes = {199, 200, -1, -1, -1, -1};
        for (int slot = 0; slot < 6; slot++) {
            tile(main, slot).performClick();
            Intent intent = nextStarted();
            assertEquals(targets[slot], target(intent));
            assertEquals(pageTypes[slot], intent.getIntExtra("page_type", -1));
            // The two web slots pass their address differently: slot 3 in the loadUrl extra, slot
            // 4 as the intent's data.
            if (slot == 3) {
                assertEquals("http://static.example/upgrade/kidsrobot/model3d/steam_lab.htm", intent.getStringExtra("loadUrl"));
            } else if (slot == 4) {
                assertEquals("http://static.example/upgrade/kidsrobot/course/steam.htm", intent.getDataString());
            }
        }
        main.findViewById(R.id.btn_select_help).performClick();
        assertEquals(".UserInstructionActivity", target(nextStarted()));
        main.findViewById(R.id.btn_select_robot).performClick();
        // The robot-select button marks the picker as entered from the menu.
        // SelectRobotActivityTest shows that with this extra the picker's exit button returns to
        // MainActivity.
        assertTrue(nextStarted().getBooleanExtra("is_main_enter", false));
    }

    @Test
    public void firstRunShowsTheGuideThenChecksPermissionsOffersTheUpdateAndStartsTheBall() throws Exception {
        loadUpdateDescription();
        grantAll();
        // No openMenu here, so first_guide_1_flag is still unset and the guide plays when the
        // activity starts.
        app().setRobot_select_index(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView guide = main.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals("file:///android_asset/txbot/h5_player.htm?playUrl=http://static.example/upgrade/kidsrobot/app_help_video/app_use_1.mp4&isLoop=false",
                shadowOf(guide).getLastLoadedUrl());
        // Back while the guide shows hides it and records the guide as seen with the value 1.
        // After that, the test expects the update dialog to be showing.
        main.onBackPressed();
        assertEquals(View.GONE, guide.getVisibility());
        assertEquals(1, GlobalUtil.getIntSharedPreferences(app(), "first_guide_1_flag", 0));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof UpdateDialog && offer.isShowing());
        Intent ball = nextService();
        // Skips the other services started during startup. The loop stops at the first
        // FloatWindowService start or when the service queue is empty.
        while (ball != null && !".floatingview.FloatWindowService".equals(ball.getComponent().getShortClassName())) {
            ball = nextService();
        }
        assertEquals(".floatingview.FloatWindowService", ball.getComponent().getShortClassName());
    }

    @Test
    public void refusedPermissionsAreCountedAndLeadToTheAppsPermissionPage() throws Exception {
        // Only the overlay and storage permissions are granted here, so camera, audio and location
        // are still missing. The XXPermissions request fragment is therefore attached and can be
        // found by its class-name tag.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        MainActivity main = openMenu(7).get();
        Fragment request = main.getFragmentManager().findFragmentByTag(XXPermissions.RequestFragment.class.getName());
        // Passes an empty answer straight to the request fragment, with request code 2 and no
        // permissions or grant results. The counter then reads 2 and the "forbidden" alert opens.
        request.onRequestPermissionsResult(2, new String[0], new int[0]);
        waitUntil(() -> true);
        assertEquals(2, GlobalUtil.getIntSharedPreferences(app(), "check_permission_flag", 0));
        AlertDialog forbidden = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.permission_is_forbidden), shadowOf(forbidden).getTitle().toString());
        forbidden.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Coming back from the app details page with the permissions still missing shows the
        // "less" toast and raises the counter from 2 to 3.
        shadowOf(main).receiveResult(settings, MainActivity.RESULT_OK, null);
        assertEquals(main.getString(R.string.permission_is_less), ShadowToast.getTextOfLatestToast());
        assertEquals(3, GlobalUtil.getIntSharedPreferences(app(), "check_permission_flag", 0));
    }

    @Test
    public void permissionsGrantedInSettingsAfterTwoRefusalsStillLeadToTheUpdateAndTheBall() throws Exception {
        loadUpdateDescription();
        grantAll();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Presets the refusal counter to 2, the value the refusal test reaches after its first
        // refusal. Every permission is granted, and this test checks that startup still offers the
        // update and starts the ball.
        GlobalUtil.setIntSharedPreferences(app(), "check_permission_flag", 2);
        openMenu(1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        Intent ball = nextService();
        while (ball != null && !".floatingview.FloatWindowService".equals(ball.getComponent().getShortClassName())) {
            ball = nextService();
        }
        assertTrue(ball != null);
    }

    @Test
    public void robotFiveKeepsTheMpfBallBoundWhileItsGuidePlays() throws Exception {
        grantAll();
        // The ActivityManager shadow reports a single task whose top activity is MainActivity, so
        // a foreground-task query finds the menu.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), MainActivity.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        ServiceController<MpfFloatWindowService> ball = Robolectric.buildService(MpfFloatWindowService.class).create();
        // Registers the real service's binder for its component. A bindService call from the app
        // then connects to this created instance instead of getting no binding.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MpfFloatWindowService.class), ball.get().onBind(new Intent()));
        ActivityController<MainActivity> main = openMenu(3);
        // With robot 3 the menu holds exactly one bound connection to the MPF ball.
        assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());
        app().setRobot_select_index(5);
        // Switching to robot 5 and refreshing through is_need_fresh must not unbind it. The check
        // below expects no unbound connections.
        main.newIntent(new Intent(app(), MainActivity.class).putExtra("is_need_fresh", true));
        waitUntil(() -> true);
        assertTrue(shadowOf(app()).getUnboundServiceConnections().isEmpty());
        // Destroys the service created above so that it ends with this test.
        ball.destroy();
    }

    @Test
    public void aNewRobotRefillsTheMenuAndItsBluetoothScreen() throws Exception {
        grantAll();
        ActivityController<MainActivity> main = openMenu(1);
        // For robot 1 the Bluetooth button opens DeviceMainBLEActivity. The connected broadcast
        // below then changes the button background to the little_programmer drawable.
        main.get().findViewById(R.id.btn_bluethooth).performClick();
        assertEquals(".DeviceMainBLEActivity", target(nextStarted()));
        app().sendBroadcast(new Intent("amarino.intent.action.ACTION_CONNECTED_DEVICES").putExtra("amarino.intent.extra.DEVICE_STATE", true));
        waitUntil(() -> true);
        assertEquals(R.drawable.little_programmer, shadowOf(main.get().findViewById(R.id.btn_bluethooth).getBackground()).getCreatedFromResId());

        app().setRobot_select_index(7);
        // openMenu marked only robot 1's guide, so robot 7's flag is set here before the refresh
        // intent rebuilds the menu.
        GlobalUtil.setIntSharedPreferences(app(), "first_guide_7_flag", 1);
        main.newIntent(new Intent(app(), MainActivity.class).putExtra("is_need_fresh", true));
        waitUntil(() -> true);
        assertEquals("Course", ((TextView) tile(main.get(), 4).findViewById(R.id.model4)).getText().toString());
        while (nextStarted() != null) ;
        tile(main.get(), 0).performClick();
        Intent run = nextStarted();
        assertEquals(".WebViewCbrickNewActivity", target(run));
        assertEquals(199, run.getIntExtra("page_type", 0));
        main.get().findViewById(R.id.btn_bluethooth).performClick();
        assertEquals(".DeviceMainCbrickNewActivity", target(nextStarted()));
    }

    @Test
    public void mpfPairingWaitsForBluetoothAndLocation() throws Exception {
        // Bluetooth is off and both the GPS and network location providers are off before robot
        // 9's menu opens.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = openMenu(9).get();
        View bluetooth = main.findViewById(R.id.btn_bluethooth);
        // The first tap, with Bluetooth off, shows the wait toast and leaves the shadow adapter
        // enabled.
        bluetooth.performClick();
        assertEquals(main.getString(R.string.wait_for_ble_open), ShadowToast.getTextOfLatestToast());
        assertTrue(adapter.isEnabled());
        while (nextStarted() != null) ;
        // The second tap finds Bluetooth on but location off. It opens an alert whose positive
        // button starts the location settings page.
        bluetooth.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        Intent locationPage = nextStarted();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, locationPage.getAction());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is enabled before the result comes back, so the pairing tips panel appears with the
        // connect text.
        shadowOf(main).receiveResult(locationPage, MainActivity.RESULT_OK, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mpf_tips_layout).getVisibility());
        assertEquals(main.getString(R.string.mpf_connect_tips_text), ((TextView) main.findViewById(R.id.mpf_tips_content)).getText().toString());
    }
}
