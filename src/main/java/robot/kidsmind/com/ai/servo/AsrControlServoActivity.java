/*
 * Swaps the movement list for the servo robot's five moves, keeping the parent's word matching in
 * onHeard.
 */
package robot.kidsmind.com.ai.servo;

import robot.kidsmind.com.R;
import robot.kidsmind.com.ai.AsrControlActivity;
import robot.kidsmind.com.utils.Constants;

/**
 * Voice control of the servo robot: forward, back, left, right and stop send its servo frames.
 */
public class AsrControlServoActivity extends AsrControlActivity {
    @Override
    protected int getTitleRes() {
        return R.string.servo_example_voice_control;
    }

    @Override
    protected void loadActions() {
        // Rows line up by index with actionCodes and actionNames below. onHeard matches by
        // substring in row order, so a phrase holding both "左" and "停" triggers left.
        actionWords = new String[][]{{"前进", "forward"}, {"后退", "back"}, {"左", "left"}, {"右", "right"}, {"停", "stop"}};
        actionCodes = new String[]{Constants.code_forward, Constants.code_back, Constants.code_left, Constants.code_right, Constants.code_stop_motor_ab};
        actionNames = new String[]{getString(R.string.forward), getString(R.string.reverse), getString(R.string.ai_turn_left),
                getString(R.string.ai_turn_right), getString(R.string.stop)};
    }
}
