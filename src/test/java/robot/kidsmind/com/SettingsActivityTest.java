/*
 * Tests SettingsActivity for a chosen robot index: the sound and floating-ball switches, the
 * language switch, renaming and removing wireless sensors, the version panel and the hidden
 * developer console. Each test opens the screen through openSettings and then acts on views,
 * preferences, application state and the started-intent queues. connected() sends the connection
 * broadcast first, and later device commands are read as started service intents.
 */
package robot.kidsmind.com;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import robot.kidsmind.com.entity.Wireless;
import robot.kidsmind.com.utils.GlobalUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends StartupTestCase {

    /**
     * Sets the robot before the activity is built, then waits once so that work queued during
     * startup has run.
     */
    private static SettingsActivity openSettings(int robot) throws Exception {
        app().setRobot_select_index(robot);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitUntil(() -> true);
        return settings;
    }

    private static void connected(boolean connected) throws Exception {
        // The DEVICE_STATE extra carries the link state. Tests send true before they expect
        // commands to go out as service intents.
        app().sendBroadcast(new Intent("amarino.intent.action.ACTION_CONNECTED_DEVICES")
                .putExtra("amarino.intent.extra.DEVICE_STATE", connected));
        waitUntil(() -> true);
    }

    @Test
    public void soundAndFloatingBallSwitchesTakeEffect() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        SettingsActivity settings = openSettings(1);
        settings.findViewById(R.id.audio_btn).performClick();
        // Switching sound off shows "Off", and click.mp3 then returns no player.
        assertEquals("Off", ((TextView) settings.findViewById(R.id.audio_btn_tips)).getText().toString());
        assertNull(app().playAudioReBackObj("click.mp3"));
        settings.findViewById(R.id.power_btn).performClick();
        // The first tap on the ball switch stores power_control 0. The second tap turns it back on
        // and starts FloatWindowService again.
        assertEquals(0, GlobalUtil.getIntSharedPreferences(app(), "power_control", 1));
        while (nextService() != null) ;
        settings.findViewById(R.id.power_btn).performClick();
        // Waits until a service start is actually queued before reading it.
        waitUntil(() -> shadowOf(app()).peekNextStartedService() != null);
        assertEquals(".floatingview.FloatWindowService", nextService().getComponent().getShortClassName());
    }

    @Test
    public void languageChangeRestartsTheAppInTheOtherLanguage() throws Exception {
        SettingsActivity settings = openSettings(1);
        settings.findViewById(R.id.china_title_btn).performClick();
        // Tapping the other language finishes settings and restarts IndexActivity with
        // FLAG_ACTIVITY_CLEAR_TASK. A settings screen opened afterwards shows its titles in
        // Chinese.
        waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent restart = nextStarted();
        assertEquals(".IndexActivity", target(restart));
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(settings.isFinishing());
        assertEquals("zh", app().getCurrentLanguage());
        SettingsActivity again = openSettings(1);
        assertEquals("场景设置", ((TextView) again.findViewById(R.id.audio_manage)).getText().toString());
    }

    @Test
    public void tappingTheLanguageInUseKeepsIt() throws Exception {
        GlobalUtil.setStringSharedPreferences(app(), "kids_robot_language", "zh");
        SettingsActivity settings = openSettings(1);
        settings.findViewById(R.id.china_title_btn).performClick();
        waitUntil(() -> true);
        // Runs the main looper for one second, so a delayed restart would have had time to finish
        // the activity.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(settings.isFinishing());
        assertEquals("zh", GlobalUtil.getStringSharedPreferences(app(), "kids_robot_language", ""));
    }

    @Test
    public void wirelessSensorIsRenamedAndTakenOffline() throws Exception {
        // The key and the first Wireless argument are the same address, so the map entry and the
        // sensor refer to one device.
        app().getWirelessSensorDeviceMap().put("A1B2C3", new Wireless("A1B2C3", "02", "B010"));
        SettingsActivity settings = openSettings(0);
        settings.findViewById(R.id.sensor_manage).performClick();
        waitUntil(() -> true);
        ListView list = settings.findViewById(R.id.list_view);
        shadowOf(list).populateItems();
        assertEquals("Colour sensor", ((TextView) list.getChildAt(0).findViewById(R.id.sensor_name)).getText().toString());
        list.getChildAt(0).findViewById(R.id.sensor_rename).performClick();
        ((EditText) settings.findViewById(R.id.rename_edit_text)).setText(" Door ");
        settings.findViewById(R.id.rename_button_confirm).performClick();
        assertEquals("Door", app().getDatabaseHelper().getSensorDbAdapter().fetchAllSensors().get(0).getNickname());

        connected(true);
        while (nextService() != null) ;
        list.getChildAt(0).findViewById(R.id.sensor_offline).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        Intent write = nextService();
        assertEquals("command.write.data", write.getAction());
        assertEquals("FF02000803A1B2C3020209" + "00", write.getStringExtra("mWriteMsg"));
        // Taking the sensor offline also removes it from the application's wireless map.
        assertTrue(app().getWirelessSensorDeviceMap().isEmpty());
    }

    @Test
    public void versionsShownAndNoNewerVersionIsTheLatest() throws Exception {
        app().setMainBoardVersion("V2.1");
        SettingsActivity settings = openSettings(1);
        settings.findViewById(R.id.check_update).performClick();
        waitUntil(() -> true);
        assertEquals("App version: 1.0", ((TextView) settings.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Main board version: V2.1", ((TextView) settings.findViewById(R.id.main_board_version)).getText().toString());
        // No newer version exists, so the check ends in the "latest version" toast.
        settings.findViewById(R.id.btn_check_update).performClick();
        assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fourTapsOpenTheDeveloperConsole() throws Exception {
        SettingsActivity settings = openSettings(1);
        settings.findViewById(R.id.about_us).performClick();
        waitUntil(() -> true);
        settings.findViewById(R.id.user_agreement).performClick();
        // The user agreement page is loaded with the current language as its lang parameter, here
        // "en".
        assertEquals("file:///android_asset/txbot/user_agreement.htm?lang=en", nextStarted().getStringExtra("loadUrl"));
        // Four taps on show_tips turn developer mode on and show the developer layout.
        for (int tap = 0; tap < 4; tap++) {
            settings.findViewById(R.id.show_tips).performClick();
        }
        assertTrue(app().isDevOpen());
        assertTrue(settings.findViewById(R.id.dev_layout).isShown());
        connected(true);
        while (nextService() != null) ;
        ((EditText) settings.findViewById(R.id.input_code)).setText("FF010900");
        settings.findViewById(R.id.send_btn).performClick();
        // The typed text is sent unchanged as the mWriteMsg extra of the started service intent.
        assertEquals("FF010900", nextService().getStringExtra("mWriteMsg"));
        app().sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_DATA_DEV")
                .putExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA", "R：FE0300"));
        waitUntil(() -> true);
        // Data received from the device is appended to the console, with a line break after each
        // message.
        assertEquals("R：FE0300\n", ((TextView) settings.findViewById(R.id.show_console)).getText().toString());

        // debug_model turns developer mode off. develop_model_btn turns it back on and stores 1
        // under develop_model_control.
        settings.findViewById(R.id.debug_model).performClick();
        waitUntil(() -> true);
        assertFalse(app().isDevOpen());
        settings.findViewById(R.id.develop_model_btn).performClick();
        assertTrue(app().isDevOpen());
        assertEquals(1, GlobalUtil.getIntSharedPreferences(app(), "develop_model_control", 0));
    }
}
