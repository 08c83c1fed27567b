/*
 * Carries a face result: face_num as a count and face_list as the list of DetectResult entries,
 * each exposed through plain getters and setters.
 */
package robot.kidsmind.com.entity;

import java.util.List;

public class Result {
    private int face_num;

    private List<DetectResult> face_list;

    public int getFace_num() {
        return face_num;
    }

    public void setFace_num(int face_num) {
        this.face_num = face_num;
    }

    public List<DetectResult> getFace_list() {
        return face_list;
    }

    public void setFace_list(List<DetectResult> face_list) {
        this.face_list = face_list;
    }
}
