/*
 * Tests saving, listing, deleting and reopening Scratch projects, and opening examples. Projects
 * enter the database in two ways: directly through ScratchDbAdapter, or through the editor page's
 * JavaScript bridge. The list activities are then opened and the page on screen is read with
 * shown(). The intent a list starts is handed back to the editor with newIntent, and the script
 * the editor then runs is compared as a string through js(). These checks show that
 * fetchAllScratch(robot) counts only that robot's projects, and that deleting a project removes
 * its snapshot file.
 */
package robot.kidsmind.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import robot.kidsmind.com.entity.ScratchItem;
import robot.kidsmind.com.sqlite.ScratchDbAdapter;
import robot.kidsmind.com.utils.GlobalUtil;
import robot.kidsmind.com.utils.JavaScriptCbrickNewInterface;
import robot.kidsmind.com.utils.JavaScriptDirectInterface;

public class ScratchListsTest extends EditorTestCase {

    private static ScratchDbAdapter projects() {
        return app().getDatabaseHelper().getScratchDbAdapter();
    }

    /** A view of the page on screen (the pager keeps its neighbour pages too). */
    private static View shown(Activity activity, int id) {
        // The child whose left edge equals the pager's scroll offset is the page in view. At
        // scroll 0 this is the page at left 0. If no child lines up, for example during a scroll,
        // the result is null.
        ViewGroup pager = activity.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return page.findViewById(id);
            }
        }
        return null;
    }

    private static String addProject(String name, int robot) throws Exception {
        File snapshot = File.createTempFile("snapshot", ".jpg");
        // Opening and closing the stream leaves an empty snapshot file, so the test can later
        // check that deleting the project removes it.
        new FileOutputStream(snapshot).close();
        // The robot index is stored with the item. The item added for robot 1 below is therefore
        // not among fetchAllScratch(0).
        projects().addScratch(new ScratchItem(name, "<xml/>", snapshot.getPath(), null, robot));
        return snapshot.getPath();
    }

    private static void saveFromThePage(WebViewControlActivity editor, String name, String content) throws Exception {
        // The script from before the save is recorded. The wait then ends on either outcome: a new
        // script, which is the normal save, or an alert, which is the overflow case that runs no
        // script.
        String before = js(editor);
        // saveWork is called on the bridge thread, the same kind of thread the page's JavaScript
        // calls arrive on.
        onBridgeThread(() -> ((JavaScriptDirectInterface) page(editor)).saveWork("", name, content, ""));
        await(() -> !java.util.Objects.equals(before, js(editor)) || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void savedProjectIsListedAndReopenedInItsEditor() throws Exception {
        ActivityController<WebViewControlActivity> editor = open(WebViewControlActivity.class, new Intent());
        pageLoaded(editor.get());
        saveFromThePage(editor.get(), "My car", "<xml>car</xml>");
        assertEquals("javascript:showTips('" + app().getString(R.string.scratch_add_success) + "');", js(editor.get()));
        // Saving under the same name a second time updates the existing row: the update tip shows
        // and only one row remains.
        saveFromThePage(editor.get(), "My car", "<xml>car2</xml>");
        assertEquals("javascript:showTips('" + app().getString(R.string.scratch_update_success) + "');", js(editor.get()));
        List<ScratchItem> saved = projects().fetchAllScratch(0);
        assertEquals(1, saved.size());
        // The snapshot path stored by the save must point to a file with content.
        assertTrue(new File(saved.get(0).getImg_url()).length() > 0);

        ScratchProjectListActivity list = open(ScratchProjectListActivity.class, new Intent()).get();
        assertEquals("My car", ((TextView) shown(list, R.id.name0)).getText().toString());
        shown(list, R.id.image0).performClick();
        Intent reopen = shadowOf(list).getNextStartedActivity();
        assertEquals(WebViewControlActivity.class.getName(), reopen.getComponent().getClassName());
        // Opening a project also finishes the list activity.
        assertTrue(list.isFinishing());

        editor.newIntent(reopen);
        // The content is escaped in the JSON style, with "</" written as "<\/". The image path is
        // quoted with JSONObject.quote so the expected text uses the same escaping.
        assertEquals("javascript:openHistoryWorkRet(\"" + saved.get(0).getId() + "\", \"My car\", \"<xml>car2<\\/xml>\", "
                + JSONObject.quote(saved.get(0).getImg_url()) + ");", js(editor.get()));
    }

    @Test
    public void projectsShowSixAPageAndGoWithTheirSnapshot() throws Exception {
        String first = addProject("p0", 0);
        // Seven projects for robot 0 give "1/2" at six per page. The robot 1 project is not
        // counted.
        for (int i = 1; i < 7; i++) {
            addProject("p" + i, 0);
        }
        addProject("other robot", 1);
        ScratchProjectListActivity list = open(ScratchProjectListActivity.class, new Intent().putExtra("onEditMode", "true")).get();
        TextView pageTips = list.findViewById(R.id.page_tips);
        assertEquals("1/2", pageTips.getText().toString());
        assertEquals(View.VISIBLE, shown(list, R.id.delete_layout0).getVisibility());

        shown(list, R.id.delete_layout0).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // After one deletion 6 projects remain, which fit one page, so the page tips are hidden.
        assertEquals(6, projects().fetchAllScratch(0).size());
        assertFalse(new File(first).exists());
        assertEquals(app().getString(R.string.scratch_history_delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, pageTips.getVisibility());
    }

    @Test
    public void aNewProjectPastThreeHundredAsksToDeleteSome() throws Exception {
        // The database is filled to 300 projects for robot 0. The save of one more must open the
        // overflow dialog instead of adding a row, and the count stays 300.
        for (int i = 0; i < 300; i++) {
            projects().addScratch(new ScratchItem("p" + i, "<xml/>", "", null, 0));
        }
        WebViewControlActivity editor = open(WebViewControlActivity.class, new Intent()).get();
        pageLoaded(editor);
        saveFromThePage(editor, "one more", "<xml/>");
        AlertDialog overflow = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.scratch_history_overflow), shadowOf(overflow).getMessage().toString());
        overflow.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent edit = shadowOf(editor).getNextStartedActivity();
        assertEquals(ScratchProjectListActivity.class.getName(), edit.getComponent().getClassName());
        // The extra is the string "true", not a boolean. The list reads onEditMode this way in the
        // paging test too.
        assertEquals("true", edit.getStringExtra("onEditMode"));
        assertEquals(300, projects().fetchAllScratch(0).size());
    }

    @Test
    public void exampleOpensInItsEditorByPositionAndCourse() throws Exception {
        app().setRobot_select_index(7);
        ActivityController<WebViewCbrickNewActivity> editor = open(WebViewCbrickNewActivity.class, new Intent());
        // For robot 7 the editor's bridge object is a JavaScriptCbrickNewInterface, and its method
        // opens the example list.
        onBridgeThread(((JavaScriptCbrickNewInterface) page(editor.get()))::openScratchExampleListActivity);
        assertEquals(ScratchExampleListActivity.class.getName(), shadowOf(editor.get()).getNextStartedActivity().getComponent().getClassName());

        ScratchExampleListActivity examples = open(ScratchExampleListActivity.class, new Intent()).get();
        examples.findViewById(R.id.btn_equipment).performClick();
        idle(100);
        // The equipment button stores course type 1. The title at position 2 then comes from that
        // course's list.
        assertEquals(1, GlobalUtil.getIntSharedPreferences(app(), "scratch_example_course_type", 0));
        assertEquals(app().getString(R.string.example_cbrick_new_dragonfly), ((TextView) shown(examples, R.id.name2)).getText().toString());
        shown(examples, R.id.image2).performClick();
        Intent example = shadowOf(examples).getNextStartedActivity();
        assertEquals(WebViewCbrickNewActivity.class.getName(), example.getComponent().getClassName());

        editor.newIntent(example);
        // The arguments 1 and 2 match the course type and the position chosen above.
        assertEquals("javascript:openTaskWorkRet(1, 2, \"null\");", js(editor.get()));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void listsOpenWhereTheDecimalSeparatorIsAComma() throws Exception {
        addProject("p0", 7);
        app().setRobot_select_index(7);
        ScratchProjectListActivity list = open(ScratchProjectListActivity.class, new Intent()).get();
        assertEquals("p0", ((TextView) shown(list, R.id.name0)).getText().toString());
        ScratchExampleListActivity examples = open(ScratchExampleListActivity.class, new Intent()).get();
        assertEquals(View.VISIBLE, shown(examples, R.id.name0).getVisibility());
    }

    @Test
    public void robotWithoutExamplesShowsNoData() {
        // Robot 5 has no examples, so the no-data view shows, and tapping it closes the list.
        app().setRobot_select_index(5);
        ScratchExampleListActivity examples = open(ScratchExampleListActivity.class, new Intent()).get();
        assertEquals(View.VISIBLE, examples.findViewById(R.id.no_data).getVisibility());
        examples.findViewById(R.id.no_data).performClick();
        assertTrue(examples.isFinishing());
    }
}
