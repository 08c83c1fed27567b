package robot.kidsmind.com.entity;

import com.google.gson.GsonBuilder;

/**
 * Face detection request body. The field names are the JSON keys.
 */
public class BaiduV3DetectRequest {
    private String image;
    private String image_type;
    private String face_field;
    private int max_face_num;
    private String face_type;
    private String liveness_control;

    public void setImage(String image) {
        this.image = image;
    }

    public void setImage_type(String image_type) {
        this.image_type = image_type;
    }

    public void setFace_field(String face_field) {
        this.face_field = face_field;
    }

    public void setMax_face_num(int max_face_num) {
        this.max_face_num = max_face_num;
    }

    public void setFace_type(String face_type) {
        this.face_type = face_type;
    }

    public void setLiveness_control(String liveness_control) {
        this.liveness_control = liveness_control;
    }

    /**
     * Null fields are left out. The Base64 padding '=' is written as is, not as \u003d.
     */
    public String toJsonString() {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(this);
    }
}
