/*
 * Robolectric tests for the user's own news list, the news editor and the rules behind them, each
 * against a fresh local server with one logged-in user. The editor saves drafts as XML files in
 * the drafts directory, which the list reads together with the user's published items. Publishing,
 * updating and deleting are checked through server responses via call and body. Other tests cover
 * the editor's cloud image browser under a slow server, hiding the action bar while the keyboard
 * is up, and the where clauses that News_Events.groupClick builds from a group row.
 */
package com.dorrito.reverb;

import static com.dorrito.reverb.StandIn.call;
import static com.dorrito.reverb.NewsTest.mark;
import static com.dorrito.reverb.NewsTest.text;
import static com.dorrito.reverb.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import reverbserver.StandInServer;

/** Jobs 4 and 5: my news and writing news; the rules of group where clauses, paging and drafts. */
@RunWith(RobolectricTestRunner.class)
public class NewsWriteTest {
    private StandInServer server;
    /**
     * The directory where the editor writes drafts and where the list reads them; it lives in
     * Robolectric's external storage.
     */
    private final File drafts = new File(Environment.getExternalStorageDirectory(), "Android/data/com.dorrito.reverb/news");

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        ServerHandler.context = RuntimeEnvironment.getApplication();
        StandIn.register("ann@x.org", "Ann", null);
        PublicClass.setLocalString(ServerHandler.context, "email", "ann@x.org");
        // The draft rows are expected to show this stored username as their author.
        PublicClass.setLocalString(ServerHandler.context, "username", "Ann");
        PublicClass.RegisteredName = "ann@x.org";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static NewsEditor editor(Intent intent) {
        return Robolectric.buildActivity(NewsEditor.class, intent).setup().get();
    }

    /**
     * "edit" holds a draft's file name or an online item's id, and "from" says which of these it
     * is: "local" or "online".
     */
    private static Intent edit(String id, String from) {
        return new Intent(RuntimeEnvironment.getApplication(), NewsEditor.class).putExtra("edit", id).putExtra("from", from);
    }

    private static String body(String id) throws Exception {
        // Joins the lines of the server's reply for the item's body; a deleted item returns
        // "<detail/>".
        return String.join("", call("Load_News_and_Event.php", "newsId", id, "from", "body"));
    }

    @Test
    public void myDraftsAndPublishedNewsInOneListPageByPage() throws Exception {
        for (int i = 1; i <= 11; i++) NewsTest.post("ann@x.org", "N" + i, "text", "words " + i);
        drafts.mkdirs();
        // Seventy characters, so the list's 60-character preview of the body can be checked.
        String long70 = "0123456789".repeat(7);
        Files.writeString(new File(drafts, "d1.xml").toPath(), "<news><title>Draft</title><body><text>" + long70 + "</text></body></news>");
        ActivityController<CreateNews> c = Robolectric.buildActivity(CreateNews.class).setup();
        CreateNews a = c.get();
        a.findViewById(R.id.edit_existing1).performClick();
        // With the draft listed first and online items paged by ten, the first read shows at least
        // 1 + 10 = 11 rows; scrolling loads the twelfth.
        waitFor(() -> a.findViewById(R.id.online_playlist) != null
                && ((ListView) a.findViewById(R.id.online_playlist)).getCount() >= 11);
        ListView list = a.findViewById(R.id.online_playlist);
        waitFor(() -> {
            list.setSelection(list.getCount() - 1);
            return list.getAdapter().getCount() == 12;
        });
        // Drafts come before published items, so position 0 is the draft and position 1 is the
        // newest online item, N11.
        View draft = list.getAdapter().getView(0, null, list), online = list.getAdapter().getView(1, null, list);
        assertEquals("Draft", text(draft, R.id.news_title));
        assertEquals(long70.substring(0, 60), text(draft, R.id.news_body));
        assertEquals("Ann", text(draft, R.id.news_author));
        // The icon tells drafts (ic_unknown_file) apart from published items (net_connection).
        assertEquals(R.drawable.ic_unknown_file, mark(draft.findViewById(R.id.where_from)));
        assertEquals("N11", text(online, R.id.news_title));
        assertEquals(R.drawable.net_connection, mark(online.findViewById(R.id.where_from)));
        // A row opens the editor on it; back from the editor the list still binds.
        list.setSelection(0);
        // Waits until the first row is attached, so getChildAt(0) is that row.
        waitFor(() -> list.getChildCount() > 0 && list.getFirstVisiblePosition() == 0);
        ((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals("d1.xml", opened.getStringExtra("edit"));
        assertEquals("local", opened.getStringExtra("from"));
        // Brings the list back through the stop/restart lifecycle, as when returning from the
        // editor.
        c.pause().stop().restart().start().resume();
        assertEquals("Draft", text(list.getAdapter().getView(0, null, list), R.id.news_title));
        // A draft written meanwhile joins the list read afresh, the others are not repeated.
        a.findViewById(R.id.create_new1).performClick();
        NewsEditor e = editor(shadowOf(a).getNextStartedActivity());
        ((EditText) e.findViewById(R.id.news_editor_title)).setText("Second");
        // The save menu action writes a second draft file.
        e.onOptionsItemSelected(new RoboMenuItem(R.id.news_save));
        a.findViewById(R.id.edit_existing1).performClick();
        // Two drafts plus the first ten online items give 12; the sleep and idle afterward would
        // expose any late duplicate append.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, list.getAdapter().getCount());
        // A draft published meanwhile: My posts shows it once, online, beside the remaining draft.
        NewsEditor p = editor(edit("d1.xml", "local"));
        p.onOptionsItemSelected(new RoboMenuItem(R.id.news_publish));
        waitFor(p::isFinishing);
        a.findViewById(R.id.edit_existing1).performClick();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 11);
        // The remaining draft stays first, and the newly published item is the newest online one.
        View second = list.getAdapter().getView(0, null, list), published = list.getAdapter().getView(1, null, list);
        assertEquals("Second", text(second, R.id.news_title));
        assertEquals("Draft", text(published, R.id.news_title));
        assertEquals(R.drawable.net_connection, mark(published.findViewById(R.id.where_from)));
    }

    @Test
    public void writeSaveEditPublishUpdateAndDelete() throws Exception {
        StandIn.upload("ann@x.org", "pic.png", new byte[]{1, 2, 3});
        NewsEditor e = editor(new Intent(RuntimeEnvironment.getApplication(), NewsEditor.class));
        ((EditText) e.findViewById(R.id.news_editor_title)).setText("Hello");
        EditTextSpecial special = e.findViewById(R.id.news_editor_edit);
        special.setEditorText("First words");
        // Sending the editor's text adds it to the body as a text fragment.
        special.send.performClick();
        // An image from the user's cloud, picked in the editor's browser.
        e.findViewById(R.id.editor_sub_button1).performClick();
        // The first sub-button opens the user's cloud files in a dialog, which is waited on
        // because the file list loads asynchronously.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.group_list) != null);
        ListView cloud = ShadowDialog.getLatestDialog().findViewById(R.id.group_list);
        assertEquals(1, cloud.getAdapter().getCount());
        // Picking the only file adds it as an image fragment after the text.
        cloud.performItemClick(cloud.getAdapter().getView(0, null, cloud), 0, 0);
        e.onOptionsItemSelected(new RoboMenuItem(R.id.news_save));
        File[] saved = drafts.listFiles();
        assertEquals(1, saved.length);
        // Compared after removing any XML declaration, so only the news markup must match exactly.
        assertEquals("<news><title>Hello</title><body><text>First words</text><file_image>pic.png</file_image></body></news>",
                Files.readString(saved[0].toPath()).replaceAll("<\\?xml[^>]*>", ""));
        // The draft reopens with its title and both fragments, and is published from there.
        NewsEditor d = editor(edit(saved[0].getName(), "local"));
        assertEquals("Hello", ((EditText) d.findViewById(R.id.news_editor_title)).getText().toString());
        // One child for each fragment: the text and the image.
        assertEquals(2, ((LinearLayout) d.findViewById(R.id.news_editor_body)).getChildCount());
        d.onOptionsItemSelected(new RoboMenuItem(R.id.news_publish));
        waitFor(d::isFinishing);
        // Publishing a draft removes its file.
        assertFalse(saved[0].exists());
        String id = call("Get_News_and_Events.php", "start", "0", "amount", "1").get(0).replaceAll(".*<id>(\\d+)</id>.*", "$1");
        assertTrue(body(id).contains("<title>Hello</title>"));
        assertTrue(body(id).contains("<text>First words</text><file_image>pic.png</file_image>"));
        // A published item: loaded, its text taken back and changed, then updated online.
        NewsEditor o = editor(edit(id, "online"));
        LinearLayout fragments = o.findViewById(R.id.news_editor_body);
        // An online item loads asynchronously, so the wait is for both of its fragments.
        waitFor(() -> fragments.getChildCount() == 2);
        EditText title = o.findViewById(R.id.news_editor_title);
        assertEquals("Hello", title.getText().toString());
        title.setText("Hello again");
        // Tapping a fragment puts its text back into the editor to be changed.
        fragments.getChildAt(0).performClick();
        EditTextSpecial s2 = o.findViewById(R.id.news_editor_edit);
        assertEquals("First words", s2.getEditorText());
        s2.setEditorText("New words");
        // Publishing an item opened from online updates it under the same id, which the checks
        // below read back.
        o.onOptionsItemSelected(new RoboMenuItem(R.id.news_publish));
        waitFor(o::isFinishing);
        assertTrue(body(id).contains("<title>Hello again</title>"));
        assertTrue(body(id).contains("<text>New words</text><file_image>pic.png</file_image>"));
        // Deleted after a yes.
        NewsEditor x = editor(edit(id, "online"));
        x.onOptionsItemSelected(new RoboMenuItem(R.id.news_delete));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(x::isFinishing);
        assertEquals("<detail/>", body(id));
    }

    @Test
    public void aBrowserRowReusedForAnotherImageKeepsThatImagesThumbnail() throws Exception {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        StandIn.upload("ann@x.org", "a.png", png.toByteArray());
        StandIn.upload("ann@x.org", "b.png", png.toByteArray());
        NewsEditor e = editor(new Intent(RuntimeEnvironment.getApplication(), NewsEditor.class));
        e.findViewById(R.id.editor_sub_button1).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.group_list) != null);
        ListView cloud = ShadowDialog.getLatestDialog().findViewById(R.id.group_list);
        // A row bound to a.png while the server is slow, then reused for b.png: a.png's late
        // answer does not replace b.png's thumbnail.
        List<String> asked = new CopyOnWriteArrayList<>();
        String up = ServerHandler.server;
        // The first thumbnail request goes to this slow server and is recorded by name in asked.
        HttpServer slow = StandIn.failing(1000, asked);
        View row = cloud.getAdapter().getView(0, null, cloud);
        waitFor(() -> asked.contains("Download_Resized_Image.php"));
        // Restored so the next thumbnail request, for b.png, goes to the working server.
        ServerHandler.server = up;
        // Passes the same row as convertView, so it is rebound to b.png while a.png's request is
        // still pending.
        cloud.getAdapter().getView(1, row, cloud);
        // Waits beyond the slow reply, then runs what it posted to the main thread.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // A fetched bitmap, not the fallback resource.
        assertEquals(-1, mark(row.findViewById(R.id.browser_layout_image)));
        slow.stop(0);
    }

    @Test
    public void theEditorHidesTheActionBarWhileAKeyboardCoversHalfTheScreen() throws Exception {
        NewsEditor e = editor(new Intent(RuntimeEnvironment.getApplication(), NewsEditor.class));
        View root = e.findViewById(R.id.news_editor_edit).getRootView();
        int height = root.getHeight();
        // The visible frame is the display's here: a keyboard over half the window, then none.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // Half the display height stands for a keyboard covering half the window.
        display.setHeight(height / 2);
        root.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(e.getSupportActionBar().isShowing());
        display.setHeight(height);
        root.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(e.getSupportActionBar().isShowing());
    }

    @Test
    public void groupRowsGiveWhereClauses() throws Exception {
        News_Events a = Robolectric.buildActivity(News_Events.class).setup().get();
        // Both fields are private static fields, so get(null) reads them.
        Field groups = News_Events.class.getDeclaredField("groups"), where = News_Events.class.getDeclaredField("mWhere");
        groups.setAccessible(true);
        where.setAccessible(true);
        String[][] cases = {{"Caster", "o'neil@x.org", "Caster='o''neil@x.org'"}, {"Likes", "0", "Likes=0"},
                {"Unlikes", "10 - 100", "Unlikes>=10 AND Unlikes<100"}};
        for (String[] k : cases) {
            ((String[]) groups.get(null))[1] = k[0];
            MatrixCursor rows = new MatrixCursor(new String[]{"_id", "range"});
            rows.addRow(new Object[]{1, k[1]});
            ListView list = new ListView(a);
            list.setAdapter(new SimpleCursorAdapter(a, R.layout.groupview_layout_2, rows, new String[0], new int[0], 0));
            // Raw 480 and 800 carry no mode bits, so they act as UNSPECIFIED measure specs;
            // measuring and laying out is what creates child 0.
            list.measure(480, 800);
            list.layout(0, 0, 480, 800);
            a.groupClick(((ViewGroup) list.getChildAt(0)).getChildAt(0));
            // For example, a quote in a caster id is doubled, a single number becomes an equality,
            // and "10 - 100" becomes >=10 AND <100.
            assertEquals(k[2], where.get(null));
        }
    }
}
