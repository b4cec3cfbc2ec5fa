/*
 * Robolectric tests that drive the news feed, grouping and item screens against a local HTTP
 * server that is started fresh for each test. setUp registers two users and stores the first as
 * the logged-in user. Items are published straight through ServerHandler by post(), and each
 * screen is then polled with waitFor, because loading finishes off the main thread. page, text and
 * rowWith find views inside the pager's fragments and inside list rows. The OneSelection shadow
 * applies to every test in the class, and one test points ServerHandler.server at a failing server
 * for a while before setting it back.
 */
package com.dorrito.reverb;

import static com.dorrito.reverb.StandIn.waitFor;
import static com.dorrito.reverb.StandIn.call;
import static com.dorrito.reverb.StandIn.register;
import static com.dorrito.reverb.StandIn.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import com.inmobi.ads.InMobiBanner;
import com.sun.net.httpserver.HttpServer;
import com.inmobi.ads.InMobiInterstitial;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import reverbserver.StandInServer;

/** Jobs 1-3 and 6 of the news screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewsTest.OneSelection.class)
public class NewsTest {
    /** As on a device, a spinner tells its listener of a new selection once, after layout. */
    @Implements(AbsSpinner.class)
    public static class OneSelection extends ShadowAbsSpinner {
        /**
         * Robolectric injects the spinner being shadowed here, so the real two-argument
         * setSelection can be called on it.
         */
        @RealObject AbsSpinner spinner;

        /**
         * Sends the one-argument call to the framework's two-argument version with animation off,
         * so a test's spinner.setSelection reaches the real selection code.
         */
        @Implementation
        protected void setSelection(int position) {
            spinner.setSelection(position, false);
        }
    }

    /**
     * Started in setUp and stopped in tearDown, so each test uses its own server.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        // ServerHandler works from this static context, so it must be set before any ServerHandler
        // call in the tests, such as post or updateNewsAndEvents.
        ServerHandler.context = RuntimeEnvironment.getApplication();
        register("ann@x.org", "Ann", null);
        register("o'neil@x.org", "Neil", null);
        // As the app keeps it: the stored id is restored into RegisteredName on first use.
        PublicClass.setLocalString(ServerHandler.context, "email", "ann@x.org");
        PublicClass.RegisteredName = "ann@x.org";
        // Static state can outlive a single test, and one test sets this to 1, so each test starts
        // again from 0.
        PublicClass.interstitial_check = 0;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Publishes an item of one fragment per pair (key, value) and returns its id. */
    static String post(String caster, String title, String... fragments) throws Exception {
        // Each map holds one fragment, for example ("text", "a", "file_image", "pic.png") gives
        // two maps in that order; an odd number of arguments throws at fragments[i + 1].
        ArrayList<HashMap<String, Object>> content = new ArrayList<>();
        for (int i = 0; i < fragments.length; i += 2) {
            HashMap<String, Object> m = new HashMap<>();
            m.put(fragments[i], fragments[i + 1]);
            content.add(m);
        }
        ServerHandler.addNewsAndEvents(caster, title, content);
        // Asks the feed for one item from position 0 and takes the digits inside its <id> tag;
        // this relies on the newest item coming first, and if the line has no <id> the whole line
        // is returned unchanged.
        List<String> feed = call("Get_News_and_Events.php", "start", "0", "amount", "1");
        return feed.get(0).replaceAll(".*<id>(\\d+)</id>.*", "$1");
    }

    /**
     * FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>"; in these
     * tests 0 is the feed, 1 the groupings and 2 the items of a chosen group; a page not yet
     * created throws a NullPointerException.
     */
    static View page(News_Events a, int n) {
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.news_pager + ":" + n).getView();
    }

    /**
     * Throws if the id is missing or the view is not a TextView.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Only looks at rows currently attached to the list, not at every adapter position, and
     * returns null when none matches.
     */
    static View rowWith(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (contains(row, text)) return row;
        }
        return null;
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given string; a partial match
     * does not count.
     */
    private static boolean contains(View v, String text) {
        if (v instanceof TextView) return ((TextView) v).getText().toString().equals(text);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (contains(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void feedPagesWithCasterTitleDateAndOpeningWordsAndNoAds() throws Exception {
        // Twelve items, so the newest, and first in the feed, is "Title 12".
        for (int i = 1; i <= 12; i++) post("ann@x.org", "Title " + i, "text", "Body number " + i);
        ActivityController<News_Events> c = Robolectric.buildActivity(News_Events.class).setup();
        News_Events a = c.get();
        ListView list = page(a, 0).findViewById(R.id.online_playlist);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        // A first page of 10; scrolling to its end loads the other 2.
        waitFor(() -> {
            // Scrolls to the last row on each poll, so the request for the next page is sent again
            // until it arrives.
            list.setSelection(list.getCount() - 1);
            return list.getAdapter().getCount() == 12;
        });
        // Builds a fresh row for position 0 instead of reading an attached child, so the result
        // does not depend on scroll position.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Title 12", text(row, R.id.news_title));
        assertEquals("Body number 12", text(row, R.id.news_body));
        assertEquals("Ann", text(row, R.id.news_author));
        // Only checked to be non-empty, since the shown date depends on when the item was posted.
        assertTrue(text(row, R.id.news_date).length() > 0);
        // The image loads asynchronously, so this is polled.
        waitFor(() -> ((ImageView) row.findViewById(R.id.news_image)).getDrawable() != null);
        // Job 6: the banner and the row's slot are there and empty.
        ViewGroup banner = (ViewGroup) ((ViewGroup) a.findViewById(R.id.news_pager).getParent()).findViewById(R.id.ad_container);
        View bannerView = banner.getChildAt(banner.getChildCount() - 1);
        assertTrue(bannerView instanceof InMobiBanner);
        assertEquals(0, ((ViewGroup) bannerView).getChildCount());
        assertEquals(0, ((ViewGroup) row.findViewById(R.id.ad_container)).getChildCount());
        // Runs the activity through to destroy so that nothing it started lingers into the next
        // test.
        c.pause().stop().destroy();
    }

    @Test
    public void groupsOpenTheirNewsAndEachGroupingShowsOnlyItsRows() throws Exception {
        // Two items by the logged-in user and one by the second user; the update below records a
        // view by the logged-in user on the second user's item.
        post("ann@x.org", "A1", "text", "a");
        post("ann@x.org", "A2", "text", "a");
        String b1 = post("o'neil@x.org", "B1", "text", "b");
        ServerHandler.updateNewsAndEvents("Views", "ann@x.org", null, b1);
        ActivityController<News_Events> c = Robolectric.buildActivity(News_Events.class).setup();
        News_Events a = c.get();
        Spinner spinner = page(a, 1).findViewById(R.id.grouping_spinner);
        ListView groups = page(a, 1).findViewById(R.id.grouping_list);
        // By default the groupings list shows one row per caster, so both names must appear.
        waitFor(() -> rowWith(groups, "Neil") != null && rowWith(groups, "Ann") != null);
        // The quote in the caster's id is kept in the where clause.
        ((ViewGroup) rowWith(groups, "Neil")).getChildAt(0).performClick();
        // Choosing a group fills page 2 with only that group's items: here one item, B1.
        ListView specifics = page(a, 2).findViewById(R.id.online_playlist);
        waitFor(() -> specifics.getAdapter() != null && specifics.getAdapter().getCount() == 1
                && rowWith(specifics, "B1") != null);
        // Grouped by views instead: Ann's two unseen items make the "0" group, Neil's seen one
        // "1 - 10", and no caster row is left.
        ((ViewPager) a.findViewById(R.id.news_pager)).setCurrentItem(1);
        spinner.setSelection(3);
        waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 2
                && rowWith(groups, "0") != null && rowWith(groups, "1 - 10") != null);
        ((ViewGroup) rowWith(groups, "0")).getChildAt(0).performClick();
        waitFor(() -> specifics.getAdapter() != null && specifics.getAdapter().getCount() == 2
                && rowWith(specifics, "A1") != null && rowWith(specifics, "A2") != null);
        c.pause().stop().destroy();
    }

    static int mark(View button) {
        // Gives the resource id the drawable was built from; Robolectric reports -1 when it did
        // not come from a resource.
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    private DisplayNews open(String id) {
        // Sets the extras newsId, name and caster that DisplayNews is opened with; setup() runs
        // create, start and resume.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DisplayNews.class)
                .putExtra("newsId", id).putExtra("name", "Neil").putExtra("caster", "o'neil@x.org");
        return Robolectric.buildActivity(DisplayNews.class, i).setup().get();
    }

    private String item() throws Exception {
        // An 8x8 PNG, so the image fragment decodes to a real bitmap.
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        upload("o'neil@x.org", "pic.png", png.toByteArray());
        upload("o'neil@x.org", "song.mp3", new byte[4000]);
        // Three fragments in body order: text with two links (one titled, one not), then the image
        // at index 1 and the audio at index 2 of the item's body layout.
        String id = post("o'neil@x.org", "News", "text", "Read <link><type>url</type><title>here</title>"
                + "http://127.0.0.1:9/a</link> or <link><type>url</type>http://127.0.0.1:9/b</link>",
                "file_image", "pic.png", "file_audio", "song.mp3");
        // Seven contributions, c0 to c6, so with pages of five a second page has to be loaded.
        for (int i = 0; i < 7; i++) ServerHandler.updateNewsAndEvents("Contributor", "o'neil@x.org", "c" + i, id);
        return id;
    }

    @Test
    public void readAnItemAfterTheAdFailsLikeContributeOpenAndChat() throws Exception {
        String id = item();
        // Set to 1 so the ad path runs before the item loads; the test expects the item to appear
        // anyway.
        PublicClass.interstitial_check = 1;
        DisplayNews a = open(id);
        waitFor(() -> a.findViewById(R.id.news_display_title) != null
                && text(a.getWindow().getDecorView(), R.id.news_display_title).equals("News"));
        View d = a.getWindow().getDecorView();
        assertEquals("Neil", text(d, R.id.news_display_caster));
        // This single open is expected to count as one listen.
        assertEquals("1", text(d, R.id.no_of_listens));
        ViewGroup body = a.findViewById(R.id.news_display_body);
        ViewGroup contributions = a.findViewById(R.id.contributions);
        View scroller = a.findViewById(R.id.scroller);
        // Contributions come 5 at a time, the next page when the end is in view.
        waitFor(() -> {
            // Scrolls to the bottom and forces a new layout on each poll, so the end comes into
            // view again and the next page is requested.
            a.findViewById(R.id.scrollView).scrollTo(0, scroller.getHeight());
            scroller.requestLayout();
            return contributions.getChildCount() == 7;
        });
        assertEquals("c6", text(contributions.getChildAt(6), R.id.contribution));
        // Like, unlike, unlike again: counts and marks follow.
        View like = a.findViewById(R.id.like_button), unlike = a.findViewById(R.id.unlike_button);
        like.performClick();
        // The like is sent to the server and the count and icon update once its answer arrives, so
        // these are polled.
        waitFor(() -> text(d, R.id.no_of_likes).equals("1") && mark(like) == R.drawable.thumb_up_selected);
        unlike.performClick();
        // An unlike on a liked item also takes the like back: likes fall to 0 and the thumbs-up
        // icon is reset.
        waitFor(() -> text(d, R.id.no_of_unlikes).equals("1") && text(d, R.id.no_of_likes).equals("0")
                && mark(like) == R.drawable.thumb_up_unselected && mark(unlike) == R.drawable.thumb_down_selected);
        // A second unlike toggles it off again.
        unlike.performClick();
        waitFor(() -> text(d, R.id.no_of_unlikes).equals("0") && mark(unlike) == R.drawable.thumb_down_unselected);
        // An empty contribution sends nothing and closes; a written one is posted and shown.
        a.findViewById(R.id.contribute).performClick();
        ((EditTextSpecial) a.findViewById(R.id.editor)).send.performClick();
        // The editor view is removed on send even when it is empty.
        assertEquals(null, a.findViewById(R.id.editor));
        a.findViewById(R.id.contribute).performClick();
        EditTextSpecial editor = a.findViewById(R.id.editor);
        editor.setEditorText("Mine");
        editor.send.performClick();
        waitFor(() -> {
            // Lays out again on each poll so the newly posted contribution is added to the list.
            scroller.requestLayout();
            return contributions.getChildCount() == 8;
        });
        View mine = contributions.getChildAt(7);
        assertEquals("Mine", text(mine, R.id.contribution));
        // The contributor shown is the logged-in user.
        assertEquals("Ann", text(mine, R.id.contributor));
        // A long press offers a chat: not with oneself, with the caster through the chat server.
        mine.findViewById(R.id.contributor).performLongClick();
        // Idles the main looper so the dialog opened by the long press is showing before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This is you!", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.news_display_caster).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the server until the caster has a chat session; exceptions during a poll count as
        // not yet.
        waitFor(() -> {
            try {
                return call("Connection.php", "user", "o'neil@x.org").contains("Unsynced CHAT_SESSION_1");
            } catch (Exception e) {
                return false;
            }
        });
        // Body: the text with its links (one without a title shows its address), then the files.
        TextView textView = (TextView) body.getChildAt(0);
        waitFor(() -> textView.getText() instanceof Spanned);
        Spanned spanned = (Spanned) textView.getText();
        // A link with a title shows the title, and one without shows its address.
        assertEquals("Read  here or  http://127.0.0.1:9/b", spanned.toString());
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // The first span opens an ACTION_VIEW intent for the titled link's address.
        links[0].onClick(textView);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:9/a", view.getDataString());
        body.getChildAt(2).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The audio fragment starts the player with an "Online" bundle that carries the file's Uri
        // and content list.
        Bundle online = shadowOf(a).getNextStartedActivity().getBundleExtra("Online");
        assertTrue(online.getString("Uri").contains("song.mp3"));
        assertTrue(online.getStringArrayList("Content").get(0).contains("song.mp3"));
        // The image fragment opens a dialog holding a custom view.
        body.getChildAt(1).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.custom) != null);
    }

    @Test
    public void noDataFromTheServerLeavesTheItemAsShownAndOffersAReload() throws Exception {
        String id = item();
        DisplayNews a = open(id);
        // Waits for all three body fragments, so the item is fully shown before the server goes
        // down.
        waitFor(() -> a.findViewById(R.id.news_display_body) != null
                && ((ViewGroup) a.findViewById(R.id.news_display_body)).getChildCount() == 3);
        ViewGroup body = a.findViewById(R.id.news_display_body);
        // Exceptions on background threads are collected instead of ending the run, and the
        // previous handler is restored once the checks are done.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        List<String> asked = new CopyOnWriteArrayList<>();
        // failing() leaves ServerHandler.server pointing at the failing server, so the working
        // address is kept here and put back before the reload.
        String up = ServerHandler.server;
        HttpServer down = StandIn.failing(0, asked);
        // A like keeps the counts and marks shown; a tap on a file says there is no answer.
        a.findViewById(R.id.like_button).performClick();
        // Waits until the like has reached the acceptance-state request on the failing server.
        waitFor(() -> asked.contains("Get_Acceptance_State.php"));
        // The sleep lets the failed background call finish, and idling the looper then runs
        // whatever it posted to the main thread.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(List.of(), crashes);
        // Likes stay at 0 because the server gave no answer.
        assertEquals("0", text(a.getWindow().getDecorView(), R.id.no_of_likes));
        body.getChildAt(1).performClick();
        // One toast for each tapped file; only the second one's text is checked.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        body.getChildAt(2).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(a.getString(R.string.no_server_connect), ShadowToast.getTextOfLatestToast());
        // The item opened meanwhile: a reload button, which loads it once the server answers.
        DisplayNews b = open(id);
        waitFor(() -> b.findViewById(R.id.reload_online) != null);
        ServerHandler.server = up;
        b.findViewById(R.id.reload_online).performClick();
        waitFor(() -> b.findViewById(R.id.news_display_title) != null);
        down.stop(0);
    }

    @Test
    public void aRestoreBeforeTheContentOrAnAdLoadedButNotReadyStillLoadTheItem() throws Exception {
        String id = post("o'neil@x.org", "News", "text", "t");
        ServerHandler.updateNewsAndEvents("Contributor", "o'neil@x.org", "c", id);
        // Saved state with empty "main data" and "contribution data" bundles, as if the activity
        // were restored before anything had loaded.
        Bundle saved = new Bundle();
        saved.putBundle("main data", new Bundle());
        saved.putBundle("contribution data", new Bundle());
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DisplayNews.class)
                .putExtra("newsId", id).putExtra("name", "Neil").putExtra("caster", "o'neil@x.org");
        // setup(saved) passes the bundle to onCreate and onRestoreInstanceState.
        DisplayNews a = Robolectric.buildActivity(DisplayNews.class, i).setup(saved).get();
        // Even from that state, the item's single contribution loads.
        waitFor(() -> a.findViewById(R.id.contributions) != null
                && ((ViewGroup) a.findViewById(R.id.contributions)).getChildCount() == 1);
        // These are private fields, reached through reflection.
        Field loaded = DisplayNews.class.getDeclaredField("loadedMain"), listener = DisplayNews.class.getDeclaredField("interstitialListener");
        loaded.setAccessible(true);
        listener.setAccessible(true);
        // Resets the activity to "main content not loaded", with its loading views cleared, before
        // the ad callback fires.
        loaded.set(a, false);
        ((ViewGroup) a.findViewById(R.id.loading_layout)).removeAllViews();
        ((PublicClass.InMobiInterstitialEventListener) listener.get(a)).onAdLoadSucceeded(new InMobiInterstitial(a, 1L, null));
        // The title appearing shows that the ad-loaded callback still loads the item.
        waitFor(() -> a.findViewById(R.id.news_display_title) != null);
    }
}
