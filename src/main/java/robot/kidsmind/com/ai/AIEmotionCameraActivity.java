package robot.kidsmind.com.ai;

/**
 * Emotion control: happy, sad and neutral faces pick the actions passed by AIEmotionActivity.
 */
public class AIEmotionCameraActivity extends AICameraActivity {
    @Override
    protected int getAiType() {
        return TYPE_EMOTION;
    }
}
