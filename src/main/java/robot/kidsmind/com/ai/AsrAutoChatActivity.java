/*
 * Speaks each final speech result back through the platform's text-to-speech engine.
 */
package robot.kidsmind.com.ai;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import robot.kidsmind.com.R;

/**
 * Chat: the robot says back, through text-to-speech, what it heard.
 */
public class AsrAutoChatActivity extends AsrActivity {
    private TextToSpeech tts;

    @Override
    protected int getTitleRes() {
        return R.string.ai_auto_chat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created with no init listener, so a result that arrives before the engine is ready may
        // not be spoken.
        tts = new TextToSpeech(this, null);
    }

    @Override
    protected void onHeard(String text) {
        // QUEUE_FLUSH cuts off any speech still playing, so the newest result is the one heard.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    @Override
    protected void onDestroy() {
        tts.shutdown();
        super.onDestroy();
    }
}
