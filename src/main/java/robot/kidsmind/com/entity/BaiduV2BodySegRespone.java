package robot.kidsmind.com.entity;

/**
 * Body segmentation response. foreground is the Base64 picture of the person on a transparent
 * background, null on an error.
 */
public class BaiduV2BodySegRespone {
    private String foreground;

    public String getForeground() {
        return foreground;
    }
}
