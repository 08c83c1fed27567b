/*
 * After the base setup, optionally shows a small back button, then loads the page named by the
 * loadUrl extra.
 */
package robot.kidsmind.com;

import android.os.Bundle;
import android.view.View;

import robot.kidsmind.com.utils.JavaScriptWebViewPortraitInterface;

/**
 * Portrait web screen (machine learning, posenet pages, remote 3D models). Extras: loadUrl,
 * isUsingH5Video, isNeedTts, show_small_back (1 shows a small back button).
 */
public class WebviewComPortraitActivity extends WebViewComBaseActivity {

    @Override
    protected Object createBridge() {
        return new JavaScriptWebViewPortraitInterface(this, (RobotApplication) getApplication());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any other value, or a missing extra, leaves the button hidden.
        if (getIntent().getIntExtra("show_small_back", 0) == 1) {
            View smallBack = findViewById(R.id.small_back);
            smallBack.setVisibility(View.VISIBLE);
            smallBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((RobotApplication) getApplication()).playAudio("click.mp3");
                    // Closes the screen directly, without stepping back through the WebView's
                    // history as the back key does.
                    finish();
                }
            });
        }
        _webView.loadUrl(getIntent().getStringExtra("loadUrl"));
    }
}
