package robot.kidsmind.com.entity;

import com.google.gson.Gson;

/**
 * One face of a face detection result. emotion stays null when the reply has none.
 */
public class DetectResult {
    private Emotion emotion;

    public Emotion getEmotion() {
        return emotion;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    /**
     * The emotion of a face, e.g. type "happy".
     */
    public static class Emotion {
        private String type;

        public String getType() {
            return type;
        }
    }
}
