/*
 * Loads the bundled Python editor page in the app's language and keeps an animated loading cover
 * over it. notifyDoneLoading changes the cover's text once the page is up, and
 * notifyEditorDoneLoading stops the animation and hides the cover. Both post their work to the UI
 * thread, so they can be called from the WebView's bridge thread.
 */
package robot.kidsmind.com;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import robot.kidsmind.com.utils.JavaScriptPythonEditorInterface;

/**
 * Python editor page, shown under a loading cover until the page reports its two loading stages:
 * the page itself, then its editor.
 */
public class WebViewPythonEditorActivity extends WebViewComBaseActivity {
    private View loading_layout;

    @Override
    protected Object createBridge() {
        return new JavaScriptPythonEditorInterface(this, (RobotApplication) getApplication());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loading_layout = findViewById(R.id.loading_layout);
        loading_layout.setVisibility(View.VISIBLE);
        findViewById(R.id.loading_light).startAnimation(AnimationUtils.loadAnimation(this, R.anim.comm_loop_anim));
        // getLanguage only gives zh or en, so the page sees one of those two.
        _webView.loadUrl("file:///android_asset/txbot/python_editor.htm?lang=" + getLanguage());
    }

    public void notifyDoneLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.loading_tips)).setText(R.string.python_editor_loading);
            }
        });
    }

    public void notifyEditorDoneLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.loading_light).clearAnimation();
                // GONE rather than INVISIBLE, so the cover no longer takes touches or space over
                // the editor.
                loading_layout.setVisibility(View.GONE);
            }
        });
    }
}
