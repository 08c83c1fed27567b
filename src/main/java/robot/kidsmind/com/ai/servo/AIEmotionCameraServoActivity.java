package robot.kidsmind.com.ai.servo;

import robot.kidsmind.com.ai.AIEmotionCameraActivity;

/**
 * Emotion control of the servo robot at the speed passed by AIEmotionServoActivity.
 */
public class AIEmotionCameraServoActivity extends AIEmotionCameraActivity {
    @Override
    protected void loadActions() {
        loadServoActions();
    }
}
