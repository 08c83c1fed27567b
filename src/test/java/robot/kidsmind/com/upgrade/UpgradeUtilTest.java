/*
 * Runs UpgradeUtil's update check against the servers that startServers brings up. Before each
 * test, the served kidsrobot.xml is parsed into the app's UpgradeEntity. The tests cover the offer
 * dialog, the APK download into the cache and the install intent, the latest-version toast,
 * cancelling the offer, and a failed download. Downloads finish off the test thread, so waitUntil
 * polls for the started activity or the toast.
 */
package robot.kidsmind.com.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;

import robot.kidsmind.com.R;
import robot.kidsmind.com.StartupTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UpgradeUtilTest extends StartupTestCase {
    private Activity activity;

    @Before
    public void serveUpdate() throws Exception {
        // The APK served for static.example comes from stubs/static, which the size check below
        // compares against.
        startServers();
        try (java.io.InputStream xml = new URL("http://static.example/upgrade/kidsrobot/kidsrobot.xml").openStream()) {
            app().setUpgradeEntity(new UpgradeResultXMLParser().parse(xml));
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        new UpgradeUtil(activity, false).checkUpgrade();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpdateDialog);
        // The version name and changelog shown come from the served XML.
        assertEquals("1.1", ((TextView) dialog.findViewById(R.id.tvVersion)).getText().toString());
        assertEquals("Faster pairing; new help videos.", ((TextView) dialog.findViewById(R.id.tvUpgradeDesc)).getText().toString());
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertFalse(dialog.isShowing());
        Intent[] install = new Intent[1];
        // The one-element array lets the lambda keep the intent it found while waitUntil polls.
        waitUntil(() -> (install[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The APK is handed over through the file provider, under apk/ in the cache directory.
        assertEquals("content://robot.kidsmind.com.fileProvider/apk/kidsrobot.apk", install[0].getDataString());
        // Equal lengths show that the whole file was downloaded.
        assertEquals(new File("stubs/static/upgrade/kidsrobot/kidsrobot.apk").length(),
                new File(activity.getCacheDir(), "apk/kidsrobot.apk").length());
    }

    @Test
    public void sameVersionIsTheLatest() throws Exception {
        // A document holding only versionCode 1 must lead to the latest-version toast and no
        // dialog.
        UpgradeEntity same = new UpgradeResultXMLParser().parse(new java.io.ByteArrayInputStream(
                "<kidsmind><versionCode>1</versionCode></kidsmind>".getBytes("UTF-8")));
        app().setUpgradeEntity(same);
        new UpgradeUtil(activity, true).checkUpgrade();
        assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancelClosesTheOfferAndAFailedDownloadIsReported() throws Exception {
        new UpgradeUtil(activity, false).checkUpgrade();
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.btnCancel).performClick();
        assertFalse(offer.isShowing());

        // A newer versionCode, 2, whose uri names a file the server does not have.
        app().setUpgradeEntity(new UpgradeResultXMLParser().parse(new java.io.ByteArrayInputStream(("<kidsmind><versionCode>2</versionCode>"
                + "<uri>http://static.example/upgrade/kidsrobot/missing.apk</uri></kidsmind>").getBytes("UTF-8"))));
        new UpgradeUtil(activity, false).checkUpgrade();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        waitUntil(() -> "The download failed".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed download, no install activity is started.
        assertNull(nextStarted());
    }
}
