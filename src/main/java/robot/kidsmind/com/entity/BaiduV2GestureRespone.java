/*
 * Carries a gesture response: result_num as a count and result as the list of GestureResult
 * entries, each exposed through plain getters and setters.
 */
package robot.kidsmind.com.entity;

import java.util.List;

public class BaiduV2GestureRespone {
    private int result_num;
    private List<GestureResult> result;

    public int getResult_num() {
        return result_num;
    }

    public void setResult_num(int result_num) {
        this.result_num = result_num;
    }

    public List<GestureResult> getResult() {
        return result;
    }

    public void setResult(List<GestureResult> result) {
        this.result = result;
    }
}
