/*
 * Checks that the application plays sounds and returns a player object from playAudioReBackObj, or
 * null when the sound file is missing or the scene is silenced by the audio_control preference.
 */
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

    /** The player stand-in rejects calls a device's player refuses, such as stop() before a source is set. */
    @Test
    public void aMissingSoundDoesNotStopTheNextOne() {
        // ASSERT makes the media player shadow throw on calls made in a wrong state. The property
        // is cleared in finally so that later tests get the default behaviour again.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "ASSERT");
        try {
            assertNull(app().playAudioReBackObj("missing.mp3"));
            assertNotNull(app().playAudioReBackObj("click.mp3"));
            app().stopAudio();
        } finally {
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
    }

    @Test
    public void soundOffSilencesOnlyTheListedScenes() {
        // With audio_control set to 0, click.mp3 and no_network.mp3 return null while yoho.mp3
        // still returns a player.
        GlobalUtil.setIntSharedPreferences(app(), "audio_control", 0);
        assertNull(app().playAudioReBackObj("click.mp3"));
        assertNull(app().playAudioReBackObj("no_network.mp3"));
        assertNotNull(app().playAudioReBackObj("yoho.mp3"));
    }
}
