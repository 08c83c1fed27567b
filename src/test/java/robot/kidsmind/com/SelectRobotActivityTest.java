/*
 * Tests SelectRobotActivity's carousel. A tap stores the robot index on the application and in the
 * "robot_select_index" preference, and starts MainActivity with is_need_fresh. The tests also
 * cover dropping the Bluetooth link when the chosen robot needs it, product web pages opened from
 * the same carousel, and the two back paths. A test that ends in MainActivity builds that activity
 * from the started intent to check the refreshed menu.
 */
package robot.kidsmind.com;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.util.Locale;

import robot.kidsmind.com.upgrade.UpgradeResultXMLParser;

import robot.kidsmind.com.utils.GlobalUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SelectRobotActivityTest extends StartupTestCase {

    /**
     * The view holder is looked up by adapter position, so the position must be laid out in the
     * carousel. The click goes to the item's container view, not to the item root.
     */
    private static void tapCentre(SelectRobotActivity activity, int position) {
        RecyclerView carousel = activity.findViewById(R.id.discrete_scrollView);
        carousel.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.container).performClick();
    }

    private static SelectRobotActivity open(Intent intent) throws Exception {
        SelectRobotActivity picker = Robolectric.buildActivity(SelectRobotActivity.class, intent).setup().get();
        waitUntil(() -> true);
        return picker;
    }

    @Test
    public void pickedRobotIsStoredAndItsMenuShown() throws Exception {
        // A null intent lets Robolectric build the activity with its default launch intent.
        SelectRobotActivity picker = open(null);
        RecyclerView carousel = picker.findViewById(R.id.discrete_scrollView);
        TextView name = carousel.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.item_name);
        assertEquals("Little Newton Lab", name.getText().toString());
        tapCentre(picker, 9);
        assertEquals(9, app().getRobot_select_index());
        assertEquals(9, GlobalUtil.getIntSharedPreferences(app(), "robot_select_index", -1));
        Intent main = nextStarted();
        assertEquals(".MainActivity", target(main));
        assertTrue(main.getBooleanExtra("is_need_fresh", false));
        assertTrue(picker.isFinishing());
        // The captured intent is passed into a real MainActivity to show that robot 9's menu has
        // these six titles in slots 0 to 5.
        ViewGroup menu = Robolectric.buildActivity(MainActivity.class, main).setup().get().findViewById(R.id.vertical_viewpager);
        String[] titles = {"Drive", "Program", "AI", "3D model", "Course", "Settings"};
        for (int slot = 0; slot < titles.length; slot++) {
            TextView title = menu.findViewById(menu.getResources().getIdentifier("model" + slot, "id", app().getPackageName()));
            assertEquals(titles[slot], title.getText().toString());
        }
    }

    @Test
    public void aDeviceWithADecimalCommaShowsThePickerToo() throws Exception {
        Locale device = Locale.getDefault();
        // Only the JVM default locale changes here. It is restored in finally so that later tests
        // keep the original locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            tapCentre(open(null), 9);
            assertEquals(".MainActivity", target(nextStarted()));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void leavingTheRobotFamilyDropsTheLinkAndStayingKeepsIt() throws Exception {
        app().setRobot_select_index(1);
        tapCentre(open(null), 9);
        // Moving from robot 1 to robot 9 sends a disconnect command to BluetoothLeServiceNew.
        Intent disconnect = nextService();
        assertEquals(".BluetoothLeServiceNew", disconnect.getComponent().getShortClassName());
        assertEquals("command.disconnecting.server", disconnect.getAction());
        app().setRobot_select_index(3);
        tapCentre(open(null), 9);
        // Moving from robot 3 to robot 9 starts no service at all.
        assertNull(nextService());
    }

    @Test
    public void aWebProductOpensItsPageAndKeepsTheChosenRobot() throws Exception {
        try (FileInputStream xml = new FileInputStream("stubs/static/upgrade/kidsrobot/kidsrobot.xml")) {
            app().setUpgradeEntity(new UpgradeResultXMLParser().parse(xml));
        }
        app().setRobot_select_index(4);
        GlobalUtil.setIntSharedPreferences(app(), "robot_select_index", 4);
        SelectRobotActivity picker = open(null);
        // The product_chuangyi button switches the carousel to products. Position 0 then opens a
        // portrait web page instead of picking a robot, so the robot index stays 4 and the picker
        // stays open.
        picker.findViewById(R.id.product_chuangyi).performClick();
        waitUntil(() -> true);
        tapCentre(picker, 0);
        Intent page = nextStarted();
        assertEquals(".WebviewComPortraitActivity", target(page));
        assertEquals(1, page.getIntExtra("show_small_back", 0));
        assertEquals("http://static.example/upgrade/kidsrobot/product/MiNiQiCheCheng.htm", page.getStringExtra("loadUrl"));
        assertEquals(4, app().getRobot_select_index());
        assertEquals(1, GlobalUtil.getIntSharedPreferences(app(), "open_product_type_index", 0));
        assertFalse(picker.isFinishing());
        // Without an upgrade description the product has no address, so the same tap shows a toast
        // instead of starting anything.
        app().setUpgradeEntity(null);
        tapCentre(picker, 0);
        assertEquals("This page is not available yet", ShadowToast.getTextOfLatestToast());

        // The next start opens the picker again.
        GlobalUtil.setIntSharedPreferences(app(), "robot_user_agreement", 1);
        Robolectric.buildActivity(IndexActivity.class).setup();
        assertEquals(".SelectRobotActivity", target(waitForStarted()));
    }

    @Test
    public void backTwiceLeavesButFromTheMenuBackReturnsThere() throws Exception {
        SelectRobotActivity picker = open(null);
        // The first back only warns. The second back within the test finishes the picker.
        picker.onBackPressed();
        assertEquals("Press Back again to leave", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        // Opened from the menu (is_main_enter), the exit button returns to MainActivity and closes
        // the picker.
        picker = open(new Intent().putExtra("is_main_enter", true));
        picker.findViewById(R.id.exit_btn).performClick();
        assertEquals(".MainActivity", target(nextStarted()));
        assertTrue(picker.isFinishing());
    }
}
