package robot.kidsmind.com;

import android.os.Bundle;

import robot.kidsmind.com.utils.JavaScriptWebViewLandInterface;

/**
 * Landscape web screen (H5 video player, user agreement, privacy policy). Extras: loadUrl,
 * isUsingH5Video.
 */
public class WebViewComLandActivity extends WebViewComBaseActivity {

    @Override
    protected Object createBridge() {
        return new JavaScriptWebViewLandInterface(this, (RobotApplication) getApplication());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _webView.loadUrl(getIntent().getStringExtra("loadUrl"));
    }
}
