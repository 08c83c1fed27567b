package robot.kidsmind.com.entity.image_classify;

import java.util.List;

/**
 * Image classification response. result stays null on an error, and result_num is not checked
 * against its size.
 */
public class ImageClassifyResponse {
    private int result_num;
    private List<Result> result;

    public int getResult_num() {
        return result_num;
    }

    public List<Result> getResult() {
        return result;
    }
}
