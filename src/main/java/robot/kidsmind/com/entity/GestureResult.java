package robot.kidsmind.com.entity;

import com.google.gson.Gson;

/**
 * One gesture found in a picture: its class name.
 */
public class GestureResult {
    private String classname;

    public String getClassname() {
        return classname;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
