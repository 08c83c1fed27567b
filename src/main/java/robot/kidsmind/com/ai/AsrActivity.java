/*
 * Gives speech screens a one-shot listen cycle: onCreate creates the speech event manager and
 * registers this activity as its listener, and the start button sends asr.start. Each SDK event
 * arrives in onEvent as a JSON params string. Final results are trimmed, shown in keyword and
 * passed to the subclass's onHeard, while error events show a toast or no data. onDestroy cancels
 * any running session before unregistering.
 */
package robot.kidsmind.com.ai;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import org.json.JSONObject;

import robot.kidsmind.com.R;
import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.log.Logger;

/**
 * Speech screens: the speak button listens once through the speech SDK, in the app's language, and
 * what was heard is shown and handed to onHeard.
 */
public abstract class AsrActivity extends Activity implements EventListener {
    private static final String TAG = "AsrActivity";
    private EventManager asr;
    /**
     * keyword shows what was heard; description is left to subclasses and is cleared on a
     * recognition error.
     */
    protected TextView keyword;
    protected TextView description;

    protected abstract int getTitleRes();

    /**
     * Receives only final results, after a trailing full-width comma has been removed.
     */
    protected abstract void onHeard(String text);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.asr_control_layout);
        ((TextView) findViewById(R.id.title_text)).setText(getTitleRes());
        keyword = (TextView) findViewById(R.id.keyword);
        description = (TextView) findViewById(R.id.description);
        findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                finish();
            }
        });
        findViewById(R.id.start_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                startListening();
            }
        });
        // One manager per activity; every event it raises comes back through onEvent.
        asr = EventManagerFactory.create(this, "asr");
        asr.registerListener(this);
    }

    private void startListening() {
        try {
            JSONObject params = new JSONObject();
            params.put("accept-audio-volume", false);
            // Mandarin (1537) or English (1737) model, as the programming screens choose it.
            params.put("pid", "en".equals(((RobotApplication) getApplication()).getCurrentLanguage()) ? 1737 : 1537);
            // Punctuation is turned off, yet onEvent still strips a trailing full-width comma in
            // case one is returned.
            params.put("disable-punctuation", true);
            asr.send("asr.start", params.toString(), null, 0, 0);
        } catch (Exception e) {
            Logger.i(TAG, "asr.start failed: " + e.getMessage());
        }
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        // Events that carry no params are ignored.
        if (params == null || params.isEmpty()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(params);
            // Partial results are skipped, so subclasses act only once per utterance.
            if ("final_result".equals(json.optString("result_type"))) {
                String text = json.getString("best_result");
                // Example: "前进，" becomes "前进".
                if (text.endsWith("，")) {
                    text = text.substring(0, text.length() - 1);
                }
                keyword.setText(text);
                onHeard(text);
            } else if (json.has("origin_result")) {
                String error = json.optString("error");
                if ("2".equals(error)) {
                    Toast.makeText(this, R.string.recognizing_no_network, Toast.LENGTH_SHORT).show();
                    ((RobotApplication) getApplication()).playAudio("no_network.mp3");
                } else if (!"0".equals(error)) {
                    keyword.setText(R.string.no_data);
                    description.setText("");
                }
            }
        } catch (Exception e) {
            // Params that are not valid JSON are logged and the event is dropped.
            Logger.i(TAG, "bad asr event " + name + ": " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // The running session is cancelled before unregistering, so it does not keep listening
        // after the screen is gone.
        asr.send("asr.cancel", "{}", null, 0, 0);
        asr.unregisterListener(this);
        super.onDestroy();
    }
}
