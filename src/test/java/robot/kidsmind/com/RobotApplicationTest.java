package robot.kidsmind.com;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import robot.kidsmind.com.utils.GlobalUtil;

public class RobotApplicationTest extends RobotTestCase {

    @Test
    public void allSoundsPlayByDefault() {
        assertNotNull(app().playAudioReBackObj("click.mp3"));
    }

    @Test
    public void soundOffSilencesOnlyTheListedScenes() {
        GlobalUtil.setIntSharedPreferences(app(), "audio_control", 0);
        assertNull(app().playAudioReBackObj("click.mp3"));
        assertNull(app().playAudioReBackObj("no_network.mp3"));
        assertNotNull(app().playAudioReBackObj("yoho.mp3"));
    }
}
