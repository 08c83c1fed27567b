package robot.kidsmind.com.ai.servo;

import android.os.Bundle;
import android.view.View;

import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.WebViewComBaseActivity;
import robot.kidsmind.com.utils.JavaScriptWebViewServoInterface;

/**
 * Free activities of the servo robot: its page, with the camera and speech output, drives the
 * servos through JavaScriptWebViewServoInterface and may hide or show itself.
 */
public class AsrFreeActivitiesServoActivity extends WebViewComBaseActivity {

    @Override
    protected Object createBridge() {
        return new JavaScriptWebViewServoInterface(this, (RobotApplication) getApplication());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("isUsingH5Video", true).putExtra("isNeedTts", true);
        super.onCreate(savedInstanceState);
        _webView.loadUrl("file:///android_asset/txbot/free_activities.htm?lang=" + getLanguage());
    }

    public int getWebViewVisible() {
        return _webView.getVisibility();
    }

    /**
     * Says the name the page's classifier predicted.
     */
    public void requestPlayPredictName(String name) {
        startTTS(name);
    }

    public void requestShowFaceWebView() {
        setWebViewVisibility(View.VISIBLE);
    }

    public void requestHiddenWebView() {
        setWebViewVisibility(View.GONE);
    }

    private void setWebViewVisibility(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _webView.setVisibility(visibility);
            }
        });
    }
}
