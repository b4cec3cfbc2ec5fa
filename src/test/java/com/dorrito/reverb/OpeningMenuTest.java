/*
 * Checks OpeningMenu and the screens it leads to: section entries and their registration notice,
 * where the first opening moves on to, the suggestion prompt with its three answers and the
 * Suggestions screen, and the server version check that opens DialogShower. Each test starts a
 * fresh StandInServer and fresh databases. menu(user) stores the email and then builds the
 * activity, so any local value the menu reads on start must be set before menu is called.
 * Asynchronous work is waited out by repeatedly idling and sleeping, through awaitNext and
 * awaitText.
 */
package com.dorrito.reverb;

import static com.dorrito.reverb.StartTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;

import reverbserver.StandInServer;

/** Issue 5 jobs 3, 8 and 9: the opening menu, the suggestion prompt and the version gate. */
@RunWith(RobolectricTestRunner.class)
public class OpeningMenuTest {
    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandIn.start();
        ServerHandler.context = app;
        // The databases are reset so each test starts without songs, which the routing test
        // depends on.
        StartTest.freshDatabases();
        // Every test starts with this flag set true. The routing test sets it false before each
        // menu it builds.
        PublicClass.setLocalBoolean(app, "First_Opening", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A null user clears the stored email, which the menu treats as having no account.
     */
    private OpeningMenu menu(String user) {
        PublicClass.setLocalString(app, "email", user);
        return Robolectric.buildActivity(OpeningMenu.class).setup().get();
    }

    /**
     * Returns null when nothing was started, letting callers poll for the next screen.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Opens a section and taps its entries in turn; gives the extras of the screens opened. */
    private Intent[] open(OpeningMenu menu, int icon, int section) {
        menu.findViewById(icon).performClick();
        // Child 1 of a section holds its entries, which the icon tap has just unfolded.
        ViewGroup entries = (ViewGroup) ((ViewGroup) menu.findViewById(section)).getChildAt(1);
        Intent[] opened = new Intent[3];
        for (int i = 0; i < 3; i++) {
            entries.getChildAt(i).performClick();
            // Each intent is taken right after its own click, so opened[i] belongs to entry i.
            opened[i] = shadowOf(menu).getNextStartedActivity();
        }
        return opened;
    }

    @Test
    public void sectionsOpenTheirScreensOrTheRegistrationNotice() {
        OpeningMenu menu = menu("reverb-7");
        // The first three screens are the player section's entries and the last three are the
        // social section's, in entry order.
        Class<?>[] screens = {MainActivity.class, PlaylistChannels.class, News_Events.class,
                ChatSessions.class, CreateNews.class, CreatePlaylist.class};
        Intent[] player = open(menu, R.id.main_player, R.id.parent_player);
        Intent[] social = open(menu, R.id.main_social, R.id.parent_social);
        ViewGroup entries = (ViewGroup) ((ViewGroup) menu.findViewById(R.id.parent_player)).getChildAt(1);
        assertEquals(app.getString(R.string.radio), ((TextView) entries.getChildAt(1)).getText().toString());
        for (int i = 0; i < 6; i++)
            assertEquals(screens[i].getName(), (i < 3 ? player[i] : social[i - 3]).getComponent().getClassName());
        // A second tap folds the section up again.
        menu.findViewById(R.id.main_player).performClick();
        assertEquals(1, ((ViewGroup) menu.findViewById(R.id.parent_player)).getChildCount());

        // The handlers are called directly with a null view, so they must not rely on the view
        // passed in.
        menu.mSettings(null);
        assertEquals(Settings.class.getName(), next(menu));
        menu.mExit(null);
        assertTrue(menu.isFinishing());

        menu = menu(null);
        player = open(menu, R.id.main_player, R.id.parent_player);
        social = open(menu, R.id.main_social, R.id.parent_social);
        // The first player entry opens the library even without an account, so only entries 1 to 5
        // are checked for the notice.
        assertEquals(MainActivity.class.getName(), player[0].getComponent().getClassName());
        // Index 0 is unused because that entry is not gated.
        String[] notices = {null, "Radio", "Posts", "Chat", "Create News", "Media Works"};
        for (int i = 1; i < 6; i++) {
            Intent intent = i < 3 ? player[i] : social[i - 3];
            assertEquals(UnRegisteredUser.class.getName(), intent.getComponent().getClassName());
            assertEquals(notices[i], intent.getStringExtra("UNREGISTERED_USER"));
        }
        // Building the notice from the chat entry's intent must show the chat message. Both sides
        // go through Html.fromHtml, so formatting is ignored in the comparison.
        UnRegisteredUser notice = Robolectric.buildActivity(UnRegisteredUser.class, social[0]).setup().get();
        assertEquals(Html.fromHtml(app.getString(R.string.unregistered_chat)).toString(),
                ((TextView) notice.findViewById(R.id.message)).getText().toString());
        notice.RegNow(null);
        assertEquals(RegistrationOptions.class.getName(), next(notice));
    }

    /**
     * Polls up to 120 times with 100 ms sleeps, about 12 seconds, idling the main looper each
     * time. It returns null if no screen starts.
     */
    private String awaitNext(OpeningMenu menu) throws InterruptedException {
        for (int i = 0; i < 120; i++) {
            idle();
            String next = next(menu);
            if (next != null) return next;
            Thread.sleep(100);
        }
        return null;
    }

    // The first opening moves on to the library when it has songs, else to the news.
    @Test
    public void firstOpeningMovesOnToTheLibraryOrTheNews() throws Exception {
        // The flag is set again before the second menu too, so both runs start from the same
        // state.
        PublicClass.setLocalBoolean(app, "First_Opening", false);
        OpeningMenu menu = menu("reverb-7");
        assertEquals(News_Events.class.getName(), awaitNext(menu));

        PublicClass.setLocalBoolean(app, "First_Opening", false);
        // A single song in the music database is enough for the menu to go to the library instead.
        MusicDatabase.enterDatabase(MusicDatabase.setDbHelper(app), "a.mp3", "/m/a.mp3", "/m", "A", "One", 1,
                "Pop", (byte) 0, "Ann", "P", "Unknown", "Unknown", 2001, 1, 200);
        menu = menu("reverb-7");
        assertEquals(MainActivity.class.getName(), awaitNext(menu));
    }

    /**
     * The prompt is due: Ask_Suggestion holds an old time, and the last ask was 100 minutes ago.
     * The usage ratio is added to Rest_Usage, and 0 selects the bad-suggestion message while 5
     * selects the good one.
     */
    private AlertDialog prompt(long ratio) {
        PublicClass.setLocalString(app, "Ask_Suggestion", "1");
        PublicClass.setLocalString(app, "Last_Asked", String.valueOf(System.currentTimeMillis() - 100 * 60000L));
        PublicClass.addIntToLocal(app, "Rest_Usage", (int) ratio);
        menu("reverb-7");
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void suggestionPromptAndSending() throws Exception {
        // No prompt before its time; then remind later, never again, or write one.
        ShadowAlertDialog.reset();
        // With no stored time, opening the menu shows nothing and schedules the prompt.
        PublicClass.setLocalString(app, "Ask_Suggestion", null);
        menu("reverb-7");
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        long later = Long.parseLong(PublicClass.getLocalString(app, "Ask_Suggestion"));
        // The scheduled time is more than 259,000,000 ms (about 72 hours) after now.
        assertTrue(later > System.currentTimeMillis() + 259000000L);

        AlertDialog dialog = prompt(0);
        assertEquals(app.getString(R.string.bad_suggestion), shadowOf(dialog).getMessage().toString());
        // The neutral button postpones the prompt to a future time and clears Rest_Usage to 0.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(Long.parseLong(PublicClass.getLocalString(app, "Ask_Suggestion")) > System.currentTimeMillis());
        assertEquals(0, PublicClass.getIntFromLocal(app, "Rest_Usage"));

        dialog = prompt(5);
        assertEquals(app.getString(R.string.good_suggestion), shadowOf(dialog).getMessage().toString());
        // The negative button stores "-1", after which a fresh menu shows no dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("-1", PublicClass.getLocalString(app, "Ask_Suggestion"));
        ShadowAlertDialog.reset();
        menu("reverb-7");
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        dialog = prompt(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent write = shadowOf(app).getNextStartedActivity();
        // The positive button may start other activities as well, so intents are skipped until the
        // Suggestions one.
        while (write != null && !write.getComponent().getClassName().equals(Suggestions.class.getName()))
            write = shadowOf(app).getNextStartedActivity();
        Suggestions suggestions = Robolectric.buildActivity(Suggestions.class, write).setup().get();
        TextView header = suggestions.findViewById(R.id.header_text);
        // Sending with an empty text is refused, with a red header and nothing posted.
        suggestions.findViewById(R.id.suggestion_send).performClick();
        assertEquals("No message to send", awaitText(header, "No message to send"));
        assertEquals(Color.RED, header.getCurrentTextColor());
        ((EditText) suggestions.findViewById(R.id.suggestion_text)).setText("More jazz, please");
        suggestions.findViewById(R.id.suggestion_send).performClick();
        assertEquals("Message sent successfully. Thanks for the support",
                awaitText(header, "Message sent successfully. Thanks for the support"));
        // After a successful send, Ask_Suggestion still holds "-1", and the server logged exactly
        // the typed text.
        assertEquals("-1", PublicClass.getLocalString(app, "Ask_Suggestion"));
        assertEquals("More jazz, please", server.logs("suggestion").get(0).text());
    }

    /**
     * Waits up to about 10 seconds and returns the final text, so a failing assert shows what was
     * actually there.
     */
    private static String awaitText(TextView view, String text) throws InterruptedException {
        for (int i = 0; i < 100 && !view.getText().toString().equals(text); i++) {
            Thread.sleep(100);
            idle();
        }
        return view.getText().toString();
    }

    // A server with a newer version than the app's refuses the connection and shows the update
    // dialog; one with the app's version connects.
    @Test
    public void newerServerVersionShowsTheUpdateDialog() throws Exception {
        // The menu is built first so the app state the version check uses is in place.
        menu("reverb-7");
        PublicClass.versionCode = PublicClass.getVersionCode(app);
        server.stop();
        server = StandInServer.start(0, Files.createTempDirectory("server").toFile(), PublicClass.versionCode);
        // ServerHandler is pointed at the new port by hand because the port changes with each
        // start.
        ServerHandler.server = "http://127.0.0.1:" + server.port() + "/Server/Syn_music/Server/";
        assertTrue(ServerHandler.connectionTest());
        server.stop();
        // A stopped server also fails the check, but it must not open the update dialog.
        assertFalse(ServerHandler.connectionTest());
        server = StandInServer.start(0, Files.createTempDirectory("server").toFile(), 5);
        ServerHandler.server = "http://127.0.0.1:" + server.port() + "/Server/Syn_music/Server/";
        while (shadowOf(app).getNextStartedActivity() != null) ;
        assertFalse(ServerHandler.connectionTest());
        Intent shower = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogShower.class.getName(), shower.getComponent().getClassName());

        DialogShower activity = Robolectric.buildActivity(DialogShower.class, shower).setup().get();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.outdated), shadowOf(dialog).getTitle().toString());
        // The positive button opens the store URL and finishes DialogShower.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.getString(R.string.google_play_url), store.getDataString());
        assertTrue(activity.isFinishing());
    }
}
