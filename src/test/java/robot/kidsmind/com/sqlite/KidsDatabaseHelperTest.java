package robot.kidsmind.com.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

import robot.kidsmind.com.RobotTestCase;
import robot.kidsmind.com.entity.BTDevice;
import robot.kidsmind.com.entity.CustomAudio;
import robot.kidsmind.com.entity.ScratchItem;
import robot.kidsmind.com.entity.Sensor;

public class KidsDatabaseHelperTest extends RobotTestCase {

    private KidsDatabaseHelper db() {
        return app().getDatabaseHelper();
    }

    @Test
    public void projectIsSavedListedForItsRobotUpdatedAndDeleted() {
        ScratchDbAdapter scratch = db().getScratchDbAdapter();
        long id = scratch.addScratch(new ScratchItem("car", "<xml/>", "/img/car.png", null, 1));
        scratch.addScratch(new ScratchItem("arm", "<xml/>", "/img/arm.png", null, 2));

        List<ScratchItem> robotOne = scratch.fetchAllScratch(1);
        assertEquals(1, robotOne.size());
        assertEquals("car", robotOne.get(0).getName());
        assertEquals("/img/car.png", robotOne.get(0).getImg_url());

        assertEquals(1, scratch.updateScratch(new ScratchItem(id, "car", "<xml>moved</xml>", "/img/car.png", null, 1)));
        assertEquals("<xml>moved</xml>", scratch.fetchAllScratch(1).get(0).getContent());
        assertEquals(String.valueOf(id), scratch.fetchDataByName("car", 1).get("car"));

        assertTrue(scratch.deleteScratch(id));
        assertTrue(scratch.fetchAllScratch(1).isEmpty());
        assertFalse(scratch.deleteScratch(id));
    }

    @Test
    public void customAudioIsAddedAndFound() {
        CustomAudioDbAdapter audio = db().getCustomAudioDbAdapter();
        assertFalse(audio.existCustomAudio("song"));
        audio.addCustomAudio(new CustomAudio("song", "/sdcard/song.mp3", null));
        assertTrue(audio.existCustomAudio("song"));
        assertEquals(1, audio.queryAudioCount());
        assertEquals("/sdcard/song.mp3", audio.fetchAllCustomAudio().get(0).getUrl());
    }

    @Test
    public void sensorNicknameIsStoredAndChanged() {
        SensorDbAdapter sensors = db().getSensorDbAdapter();
        sensors.createSensor(new Sensor("0A0B0C", "left eye"));
        assertTrue(sensors.existSensor("0A0B0C"));

        Sensor sensor = sensors.getSensor("left eye");
        sensor.setNickname("right eye");
        assertEquals(1, sensors.updateSensor(sensor));
        assertEquals("right eye", sensors.fetchAllSensors().get(0).getNickname());
    }

    @Test
    public void savedDevicesAreListedByType() {
        BLEDbAdapter devices = db().getBleDbAdapter();
        devices.createDevice(new BTDevice(0, "AA:BB:CC:DD:EE:01", "Robot", "mine", "V2"));
        devices.createDevice(new BTDevice(0, "AA:BB:CC:DD:EE:02", "Coder", "coder", "VScode"));

        List<BTDevice> boards = devices.fetchAllDevices("V2");
        assertEquals(1, boards.size());
        assertEquals("AA:BB:CC:DD:EE:01", boards.get(0).getAddress());
        assertEquals("coder", devices.getDevice("AA:BB:CC:DD:EE:02", "VScode").getNickname());
        assertTrue(devices.deleteDevice("AA:BB:CC:DD:EE:02"));
        assertTrue(devices.fetchAllDevices("VScode").isEmpty());
    }
}
