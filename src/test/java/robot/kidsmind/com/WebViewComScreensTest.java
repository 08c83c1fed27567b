/*
 * Opens the generic portrait and landscape web screens and the Python editor screen, and drives
 * each one through the JavaScript object it registers under "webviewJS". The portrait page is
 * checked for speech, servo writes and closing; the landscape page for loading and saving the
 * classifier dataset; and the editor screen for the two loading calls that must both arrive before
 * its loading cover goes away. The URL a screen loads comes from its intent's loadUrl extra, or,
 * for the Python editor, from the application's current language.
 */
package robot.kidsmind.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import robot.kidsmind.com.utils.JavaScriptPythonEditorInterface;
import robot.kidsmind.com.utils.JavaScriptWebViewLandInterface;
import robot.kidsmind.com.utils.JavaScriptWebViewPortraitInterface;

public class WebViewComScreensTest extends EditorTestCase {

    @Test
    public void portraitPageOpensItsUrlAndSpeaksWhatThePageAsks() throws Exception {
        String url = "file:///android_asset/txbot/machine_learning.htm?lang=en";
        // The extras pick the page URL, ask for text to speech, and with show_small_back set to 1
        // make the small back button visible.
        WebviewComPortraitActivity activity = open(WebviewComPortraitActivity.class, new Intent()
                .putExtra("loadUrl", url).putExtra("isNeedTts", true).putExtra("show_small_back", 1)).get();
        assertEquals(url, web(activity).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.small_back).getVisibility());

        JavaScriptWebViewPortraitInterface page = (JavaScriptWebViewPortraitInterface) web(activity).getJavascriptInterface("webviewJS");
        // Taken right after the activity is built, so it is the engine the screen made because
        // isNeedTts was true.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        onBridgeThread(() -> page.startTTS("turn left"));
        assertEquals("turn left", shadowOf(tts).getLastSpokenText());
        onBridgeThread(page::stopTTS);
        assertTrue(shadowOf(tts).isStopped());

        // The page's lower-case hex is upper-cased and handed to BluetoothLeServiceNew as the
        // mWriteMsg extra of a started service, not written from the activity.
        onBridgeThread(() -> page.writeBluetoothServoData("ff04040a"));
        Intent servo = shadowOf(activity).getNextStartedService();
        assertEquals(BluetoothLeServiceNew.class.getName(), servo.getComponent().getClassName());
        assertEquals("FF04040A", servo.getStringExtra("mWriteMsg"));

        onBridgeThread(page::closeWebPage);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void landPageOpensItsUrlAndKeepsTheClassifierDataset() throws Exception {
        String url = "file:///android_asset/txbot/user_agreement.htm?lang=zh";
        WebViewComLandActivity activity = open(WebViewComLandActivity.class, new Intent().putExtra("loadUrl", url)).get();
        assertEquals(url, web(activity).getLastLoadedUrl());
        JavaScriptWebViewLandInterface page = (JavaScriptWebViewLandInterface) web(activity).getJavascriptInterface("webviewJS");

        // No dataset saved yet: the one shipped in the assets is copied and given.
        assertEquals("{}", page.loadClassifierDataset().trim());
        // Once saved, the dataset comes back exactly as given, with no trim needed.
        onBridgeThread(() -> page.saveClassifierDataset("{\"left\":[[1,2]]}"));
        assertEquals("{\"left\":[[1,2]]}", page.loadClassifierDataset());
    }

    @Test
    public void pythonEditorCoverGoesAfterBothLoadingStages() throws Exception {
        app().setCurrentLanguage("de"); // pages know zh and en only: others get zh
        WebViewPythonEditorActivity activity = open(WebViewPythonEditorActivity.class, new Intent()).get();
        assertEquals("file:///android_asset/txbot/python_editor.htm?lang=zh", web(activity).getLastLoadedUrl());
        JavaScriptPythonEditorInterface page = (JavaScriptPythonEditorInterface) web(activity).getJavascriptInterface("webviewJS");
        View cover = activity.findViewById(R.id.loading_layout);

        // The first stage alone keeps the cover visible and switches its tip to the Python editor
        // loading text; only the second stage hides it.
        onBridgeThread(page::notifyDoneLoading);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(activity.getString(R.string.python_editor_loading), ((TextView) activity.findViewById(R.id.loading_tips)).getText().toString());
        onBridgeThread(page::notifyEditorDoneLoading);
        assertEquals(View.GONE, cover.getVisibility());
    }
}
