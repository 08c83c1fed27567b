package robot.kidsmind.com.ai;

import robot.kidsmind.com.R;
import robot.kidsmind.com.RobotApplication;

/**
 * Voice control: a heard word naming a movement, in Chinese or English, sends that movement to
 * the robot with the gesture screen's default codes for it.
 */
public class AsrControlActivity extends AsrActivity {
    /**
     * AIGestureActivity's default forward, back and stop codes per robot index.
     */
    private static final String[][] GESTURE_CODES = {
            {"", "", ""},
            {"FF010702E0E0", "FF010802E0E0", "FF010900"},
            {"", "", ""},
            {"80&80&80&80", "-80&-80&-80&-80", "0&0&0&0"},
            {"80&80&80&80", "-80&-80&-80&-80", "0&0&0&0"},
            {"", "", ""},
            {"234B5C5C24", "234C5C5C24", "2348303024"},
            {"80&80&2", "-80&-80&2", "0&0&2"},
            {"80&80&80&80", "-80&-80&-80&-80", "0&0&0&0"},
            {"80&80&80&80", "-80&-80&-80&-80", "0&0&0&0"},
    };
    /**
     * Words naming each action, Chinese and English.
     */
    protected String[][] actionWords = {{"前进", "forward"}, {"后退", "back"}, {"停", "stop"}};
    protected String[] actionCodes;
    protected String[] actionNames;

    @Override
    protected int getTitleRes() {
        return R.string.model_voice;
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadActions();
    }

    /**
     * The default actions for this robot; robot 0 has the insect's frames at the gesture screen's
     * default speed.
     */
    protected void loadActions() {
        actionNames = AIActionSender.defaultNames(this);
        int robot = ((RobotApplication) getApplication()).getRobot_select_index();
        actionCodes = robot == 0 ? AIActionSender.insectCodes(200) : GESTURE_CODES[robot];
    }

    @Override
    protected void onHeard(String text) {
        String heard = text.toLowerCase();
        for (int i = 0; i < actionWords.length; i++) {
            for (String word : actionWords[i]) {
                if (heard.contains(word)) {
                    description.setText(actionNames[i]);
                    AIActionSender.send(this, actionCodes[i]);
                    return;
                }
            }
        }
        description.setText(R.string.no_data);
    }
}
