package robot.kidsmind.com.entity;

/**
 * Face detection response. error_code 0 means success; result stays null on an error.
 */
public class BaiduV3DetectResponse {
    private int error_code;
    private Result result;

    public int getError_code() {
        return error_code;
    }

    public Result getResult() {
        return result;
    }
}
