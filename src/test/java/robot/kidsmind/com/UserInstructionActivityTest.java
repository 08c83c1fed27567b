/*
 * Opens the help screen for a chosen robot and checks its topic carousel: how many topics each
 * robot index gets, that the count holds when the default locale is Germany's, and that a tap on a
 * topic already in the centre starts the landscape web page with the in-page player and that
 * topic's video. Each test sets the robot index on the application before it builds the activity.
 */
package robot.kidsmind.com;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UserInstructionActivityTest extends StartupTestCase {

    /**
     * The index is set before the activity is built so that the screen reads it; waitUntil with a
     * condition that always holds idles the main looper once, 100 ms, before the carousel is read.
     */
    private static RecyclerView openHelp(int robot) throws Exception {
        app().setRobot_select_index(robot);
        UserInstructionActivity help = Robolectric.buildActivity(UserInstructionActivity.class).setup().get();
        waitUntil(() -> true);
        return help.findViewById(R.id.discrete_scrollView);
    }

    /**
     * The view holder at that position must already be laid out, or
     * findViewHolderForAdapterPosition returns null and the click fails.
     */
    private static void tap(RecyclerView carousel, int position) {
        carousel.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.container).performClick();
    }

    @Test
    public void centredTopicPlaysItsVideoInThePlayerPage() throws Exception {
        RecyclerView carousel = openHelp(1);
        tap(carousel, 1);
        Intent video = nextStarted();
        assertEquals(".WebViewComLandActivity", target(video));
        assertTrue(video.getBooleanExtra("isUsingH5Video", false));
        assertEquals("file:///android_asset/txbot/h5_player.htm?playUrl="
                + "http://static.media.example/upgrade/kidsrobot/app_help_video/cbrick_problem_1.mp4", video.getStringExtra("loadUrl"));
    }

    @Test
    public void aDeviceWithADecimalCommaShowsTheTopicsToo() throws Exception {
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        // The device locale is put back in finally, so a failing count cannot leave later tests
        // running under Germany's locale.
        try {
            assertEquals(6, openHelp(1).getAdapter().getItemCount());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void topicsFollowTheRobotAndASideTopicIsOnlyCentredByATap() throws Exception {
        RecyclerView carousel = openHelp(3);
        assertEquals(5, carousel.getAdapter().getItemCount());
        // Robot 3 shows five topics; the first tap on position 2 must start nothing and only the
        // second starts the video, the same two clicks StartApp makes on the Little Programmer
        // item.
        tap(carousel, 2);
        assertNull(nextStarted());
        tap(carousel, 2);
        assertTrue(nextStarted().getStringExtra("loadUrl").endsWith("program_problem_3.mp4"));
        assertEquals(7, openHelp(7).getAdapter().getItemCount());
    }
}
