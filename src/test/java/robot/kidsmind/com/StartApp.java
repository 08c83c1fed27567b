package robot.kidsmind.com;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from its launcher screen with the stand-in servers running and prints what each
 * screen it reaches shows, taking the first-run path: agree, pick the Little Programmer, close the
 * guide, see the update offer, then open help and settings. Run it with the README's start
 * command; it is no test and the test run leaves it out.
 */
@Config(qualifiers = "w800dp-h480dp-land")
public class StartApp extends StartupTestCase {

    @Test
    public void start() throws Exception {
        startServers();
        Activity screen = Robolectric.buildActivity(IndexActivity.class).setup().get();
        show(screen);
        Dialog agreement = ShadowDialog.getLatestDialog();
        show("agreement dialog", agreement.getWindow().getDecorView());
        agreement.findViewById(R.id.btnConfirm).performClick();

        screen = follow(waitForStarted());
        RecyclerView carousel = screen.findViewById(R.id.discrete_scrollView);
        View littleProgrammer = carousel.findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.container);
        littleProgrammer.performClick(); // brings it to the centre
        littleProgrammer.performClick(); // opens it

        // The user allows every permission asked for.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        screen = follow(waitForStarted());
        screen.onBackPressed();
        waitUntil(() -> true);
        show(screen);
        Dialog offer = ShadowDialog.getLatestDialog();
        if (offer != null && offer.isShowing()) {
            show("update dialog", offer.getWindow().getDecorView());
            offer.findViewById(R.id.btnCancel).performClick();
        }
        while (nextStarted() != null) ;
        screen.findViewById(R.id.btn_select_help).performClick();
        follow(nextStarted());
        screen.findViewById(R.id.vertical_viewpager).findViewWithTag(R.string.model_settings).performClick();
        follow(nextStarted());
    }

    /** Builds the activity the intent names, when it is one of the app's, and shows it. */
    private Activity follow(Intent intent) throws Exception {
        System.out.println("\n-> " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        waitUntil(() -> true);
        show(activity);
        return activity;
    }

    private static void show(Activity activity) {
        show(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
    }

    private static void show(String title, View root) {
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("== " + title + text);
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            text.append("\n  [web page] ").append(shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
