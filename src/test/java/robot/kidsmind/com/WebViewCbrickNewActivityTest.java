package robot.kidsmind.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import robot.kidsmind.com.blueutils.CbrickNewBleUtil;
import robot.kidsmind.com.utils.JavaScriptCbrickNewInterface;

public class WebViewCbrickNewActivityTest extends EditorTestCase {

    private WebViewCbrickNewActivity editor(int robot) {
        app().setRobot_select_index(robot);
        app().setCurrentLanguage("en");
        WebViewCbrickNewActivity activity = open(WebViewCbrickNewActivity.class, new Intent()).get();
        sentToRobot(activity);
        return activity;
    }

    @Test
    public void runFramesAndSensorValuesGoThroughTheService() throws Exception {
        WebViewCbrickNewActivity activity = editor(7);
        assertEquals("file:///android_asset/txbot/model_bc.htm?lang=en&robot_index=7&devOpen=false", web(activity).getLastLoadedUrl());
        robotConnected(true);
        JavaScriptCbrickNewInterface page = page(activity);
        CbrickNewBleUtil.getInstance().ultrasonic = 42;
        CbrickNewBleUtil.getInstance().leftRids = 1;

        onBridgeThread(() -> page.writeBluetoothCbrickNewRun("50", "-50", "2"));
        onBridgeThread(() -> page.stopAllAction(0));
        assertEquals(Arrays.asList("50&-50&2", "0&0&2"), sentToRobot(activity));
        assertEquals("42", page.getCbrickNewSensorData(1));
        assertEquals("1&0", page.getCbrickNewSensorData(2));
        assertEquals("javascript:closePage();", js(activity));
    }

    @Test
    public void withoutTheBrickTheProgramStopsAndItsDeviceScreenOpens() throws Exception {
        for (int robot : new int[]{7, 6}) {
            WebViewCbrickNewActivity activity = editor(robot);
            JavaScriptCbrickNewInterface page = page(activity);
            assertEquals("255", page.getCbrickNewSensorData(1));
            onBridgeThread(() -> page.writeBluetoothData("2348303024"));
            assertTrue(sentToRobot(activity).isEmpty());
            assertEquals("javascript:stopCode(0);", js(activity));
            idle(100);
            assertEquals((robot == 7 ? DeviceMainCbrickNewActivity.class : DeviceMainBLEActivity.class).getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void robotSixFramesArePassedToThePage() {
        WebViewCbrickNewActivity activity = editor(6);
        assertEquals("file:///android_asset/txbot/model_bc_jr.htm?lang=en&robot_index=6", web(activity).getLastLoadedUrl());
        robotConnected(true);
        assertEquals("javascript:cbrickRefrshInitCallback();", js(activity));
        robotSends("01&25");
        assertEquals("javascript:cbrickNotifyCallback(\"01&25\");", js(activity));
        assertEquals(Collections.emptyList(), sentToRobot(activity));
    }
}
