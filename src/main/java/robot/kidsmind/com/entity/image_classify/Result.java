package robot.kidsmind.com.entity.image_classify;

import com.google.gson.Gson;

/**
 * One recognised object: its keyword, root category and score. baike_info is only present when
 * the request asked for encyclopedia entries.
 */
public class Result {
    private double score;
    private String root;
    private String keyword;
    private BaikeInfo baike_info;

    public double getScore() {
        return score;
    }

    public String getRoot() {
        return root;
    }

    public String getKeyword() {
        return keyword;
    }

    public BaikeInfo getBaike_info() {
        return baike_info;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    /**
     * The encyclopedia entry of a keyword.
     */
    public static class BaikeInfo {
        private String description;

        public String getDescription() {
            return description;
        }
    }
}
