package robot.kidsmind.com.ai;

/**
 * Gesture control: thumb up, fist and OK pick the actions passed by AIGestureActivity.
 */
public class AIGestureCameraActivity extends AICameraActivity {
    @Override
    protected int getAiType() {
        return TYPE_GESTURE;
    }
}
