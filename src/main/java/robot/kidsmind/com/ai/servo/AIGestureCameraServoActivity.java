package robot.kidsmind.com.ai.servo;

import robot.kidsmind.com.ai.AIGestureCameraActivity;

/**
 * Gesture control of the servo robot at the speed passed by AIGestureServoActivity.
 */
public class AIGestureCameraServoActivity extends AIGestureCameraActivity {
    @Override
    protected void loadActions() {
        loadServoActions();
    }
}
