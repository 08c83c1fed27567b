/*
 * Drives IndexActivity through its startup paths. On a first start it shows UserAgreementDialog;
 * confirming stores robot_user_agreement as 1 and moves on to SelectRobotActivity, while declining
 * closes the screen. When the agreement is already stored, no dialog appears and startup goes to
 * MainActivity with the saved robot index. Other tests check startup under a German locale and
 * check that the dialog's two link words open the agreement and privacy pages in the chosen
 * language. The StartupTestCase helpers provide the servers and the started intents.
 */
package robot.kidsmind.com;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import robot.kidsmind.com.upgrade.UserAgreementDialog;
import robot.kidsmind.com.utils.GlobalUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class IndexActivityTest extends StartupTestCase {

    @Test
    public void firstStartGoesThroughTheAgreementToThePicker() throws Exception {
        startServers();
        ActivityController<IndexActivity> index = Robolectric.buildActivity(IndexActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UserAgreementDialog);
        dialog.findViewById(R.id.btnConfirm).performClick();
        // The read default is 0, so this passes only if confirming actually wrote 1.
        assertEquals(1, GlobalUtil.getIntSharedPreferences(app(), "robot_user_agreement", 0));
        assertEquals(".SelectRobotActivity", target(waitForStarted()));
        assertEquals("2", app().getUpgradeEntity().getVersionCode());
        assertTrue(index.get().isFinishing());
    }

    @Test
    public void secondStartGoesStraightToTheMainMenu() throws Exception {
        startServers();
        GlobalUtil.setIntSharedPreferences(app(), "robot_user_agreement", 1);
        // Stored robot index 4 must come back from the app after startup.
        GlobalUtil.setIntSharedPreferences(app(), "robot_select_index", 4);
        Robolectric.buildActivity(IndexActivity.class).setup();
        // With the agreement already stored, no dialog is ever shown.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(".MainActivity", target(waitForStarted()));
        assertEquals(4, app().getRobot_select_index());
    }

    @Test
    public void aDeviceWithADecimalCommaStartsToo() {
        // The default locale is restored in finally, so other tests keep the original even when
        // this one fails.
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            Robolectric.buildActivity(IndexActivity.class).setup();
            assertTrue(ShadowDialog.getLatestDialog() instanceof UserAgreementDialog);
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void declineClosesTheApp() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertTrue(index.isFinishing());
        // Declining leaves the key unwritten, so it reads as the default 0.
        assertEquals(0, GlobalUtil.getIntSharedPreferences(app(), "robot_user_agreement", 0));
    }

    @Test
    public void theLinkWordsOpenTheAgreementAndPrivacyPagesInTheAppLanguage() {
        for (Locale locale : new Locale[]{Locale.ENGLISH, Locale.SIMPLIFIED_CHINESE}) {
            GlobalUtil.saveLanguageSetting(app(), locale);
            IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
            TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.tvContent1);
            Spanned text = (Spanned) content.getText();
            String[] pages = {"user_agreement", "privacy_policy"};
            // The English first link word starts with a space: " Terms".
            String[] words = locale == Locale.ENGLISH ? new String[]{" Terms", "Policy"} : new String[]{"《用户协议》", "《隐私政策》"};
            for (int link = 0; link < 2; link++) {
                // The link is looked up at offset 4 + 7 * link, so 4 for the first and 11 for the
                // second; [0] throws if no clickable span covers that offset.
                ClickableSpan span = text.getSpans(4 + 7 * link, 4 + 7 * link, ClickableSpan.class)[0];
                assertEquals(words[link], text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
                span.onClick(content);
                assertEquals("file:///android_asset/txbot/" + pages[link] + ".htm?lang=" + locale.getLanguage(),
                        nextStarted().getStringExtra("loadUrl"));
            }
            // Each pass builds its own IndexActivity, and this one is finished first.
            index.finish();
        }
    }
}
