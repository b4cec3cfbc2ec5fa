package com.dorrito.reverb;

import static com.dorrito.reverb.ChatTest.ANN;
import static com.dorrito.reverb.ChatTest.BOB;
import static com.dorrito.reverb.StandIn.waitFor;
import static com.dorrito.reverb.ChatTest.message;
import static com.dorrito.reverb.ChatTest.messages;
import static com.dorrito.reverb.ChatTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/** Chat jobs 6-9: the background updaters, friends refresh, re-friend and suggestions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ChatSyncTest {
    /**
     * Ids of the posted chat and suggestion notifications that notified and opens look up.
     */
    static final int CHAT = 254867, SUGGESTION = 254868;
    /**
     * Supplies the server, app, external folder and helpers; its setUp and tearDown run inside
     * this class's own.
     */
    final ChatTest chat = new ChatTest();
    NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Both flags are static and outlive a test, so they are reset before anything can start an
        // updater.
        ChatUpdater.started = JobChatUpdater.started = false;
        chat.setUp();
        notifications = chat.app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the server first leaves the loops with nothing more to fetch, and each
        // still-alive updater thread is interrupted every 50 ms for up to 200 rounds (about 10 s).
        // This happens before chat.tearDown closes the shared database helpers and clears the
        // static sessions list.
        chat.server.stop();
        for (int i = 0; i < 200 && thread("Thread") != null; i++) {
            thread("Thread").interrupt();
            Thread.sleep(50);
        }
        chat.tearDown();
    }

    /** A live thread of the updaters' loops whose class name ends so. */
    static Thread thread(String name) {
        // The regex accepts any nested class of ChatUpdater or JobChatUpdater whose name ends in
        // the argument. For example, "Thread" matches every such loop, while "SuggestionThread"
        // matches only ChatUpdater$SuggestionThread.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t.getClass().getName().matches(".*ChatUpdater\\$\\w*" + name)) return t;
        return null;
    }

    /** Lets one pass of an updater loop run: waits for its sleep, then ends the loop there. */
    static void pass(String name) throws Exception {
        Thread[] t = new Thread[1];
        // TIMED_WAITING marks the loop as sleeping between iterations, so its work for this pass
        // is already done when it is interrupted; the one-element array lets the lambda hand the
        // found thread out.
        waitFor(() -> (t[0] = thread(name)) != null && t[0].getState() == Thread.State.TIMED_WAITING);
        t[0].interrupt();
        // Waits up to 10 s for the interrupted loop to leave, so later asserts see its finished
        // effects.
        t[0].join(10000);
    }

    /** Ann starts a chat with Bob on the server, and Bob's updater has sent him a message. */
    static void serverChat(int color) throws Exception {
        // Creates CHAT_SESSION_1 on the server for Ann and Bob with the given colour, then writes
        // one message from Bob into it through the server's script.
        ChatSessions.PublicFragment.newSession(ANN, new String[]{BOB, ANN}, null, 1, color);
        post("New_Chat_Write.php", "fileName", "CHAT_SESSION_1", "message", "<send>" + message(BOB, "Text", "Hello Ann") + "</send>");
    }

    String notified(int id) {
        // Returns the notification's EXTRA_TEXT, or null when nothing with that id is posted or it
        // was cancelled.
        Notification n = shadowOf(notifications).getNotification(id);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    Intent opens(int id) {
        // The content intent's PendingIntent is unwrapped through its shadow to the Intent it
        // would start.
        return shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent();
    }

    // Job 6, below API 24: the connection broadcast brings the server's session in and starts the
    // updater; messages come down with a notification, the local session merges in, goes up and
    // comes back without duplicates, and the open rooms follow.
    @Test
    public void updaterSyncsMessagesAndMergesTheLocalSession() throws Exception {
        serverChat(-16776961);
        // Two local TEMP sessions are set up: one with Bob, who also has a server session, and one
        // with carl, who has none. Only the first should merge.
        SQLiteOpenHelper db = ChatSessionDatabase.setDbHelper(chat.app);
        ChatSessionDatabase.addEntry(db, "TEMP_CHAT_SESSION_1", null, 1, new ArrayList<>(List.of(BOB)));
        ChatSessionDatabase.addEntry(db, "TEMP_CHAT_SESSION_2", null, 1, new ArrayList<>(List.of("carl@x.org")));
        chat.session("TEMP_CHAT_SESSION_1", message(ANN, "Text", "Hi Bob") + message(ANN, "Text", "Are you there?"));
        File carl = chat.session("TEMP_CHAT_SESSION_2", message(ANN, "Text", "Hi Carl"));
        // The broadcast's action is what makes the receiver start ChatUpdater; the test only
        // checks that the start was requested and then drives the service itself.
        new ConnectionReceiver().onReceive(chat.app, new Intent("com.dorrito.reverb.action.START_SERVICES"));
        waitFor(() -> shadowOf(chat.app).peekNextStartedService() != null);
        assertEquals(ChatUpdater.class.getName(), shadowOf(chat.app).getNextStartedService().getComponent().getClassName());
        File file = new File(chat.ext, "chatSessions/CHAT_SESSION_1.xml");
        // Both rooms are opened before any pass, so the later checks show that open rooms update
        // in place.
        ChatRoom temp = chat.room("TEMP_CHAT_SESSION_1.xml", BOB), room = chat.room("CHAT_SESSION_1.xml", BOB);
        assertEquals(0, ChatTest.bubbles(room).getChildCount());

        ServiceController<ChatUpdater> updater = Robolectric.buildService(ChatUpdater.class).create().startCommand(0, 1);
        // First pass: only the server's message arrives, so the file, the room and the
        // notification all show Bob's single text.
        pass("ChatUpdaterThread");
        assertEquals(List.of(BOB + " Text Hello Ann"), messages(file));
        assertEquals(1, ChatTest.bubbles(room).getChildCount());
        assertEquals("Hello Ann", notified(CHAT));
        assertEquals("CHAT_SESSION_1.xml", opens(CHAT).getStringExtra("Session_Name"));

        // Second pass: the TEMP session with Bob merges into CHAT_SESSION_1 after the server
        // message and its file is removed. carl's file stays, and the open TEMP room is repointed
        // to the real session.
        updater.startCommand(0, 1);
        pass("ChatUpdaterThread");
        List<String> all = List.of(BOB + " Text Hello Ann", ANN + " Text Hi Bob", ANN + " Text Are you there?");
        assertEquals(all, messages(file));
        assertFalse(new File(chat.ext, "chatSessions/TEMP_CHAT_SESSION_1.xml").exists());
        assertTrue(carl.exists());
        assertEquals("CHAT_SESSION_1.xml", temp.getIntent().getStringExtra("Session_Name"));

        // Two more passes must neither re-download nor re-upload. The local file, the stored
        // length, the room and the server all stay at 3 messages.
        for (int i = 0; i < 2; i++) {
            updater.startCommand(0, 1);
            pass("ChatUpdaterThread");
        }
        assertEquals(all, messages(file));
        assertEquals(3, PublicClass.getSessionUpdateLength(chat.app, "CHAT_SESSION_1"));
        assertEquals(3, ChatTest.bubbles(room).getChildCount());
        assertEquals("[Number of Messages= 3]", post("New_Chat_Length.php", "fileName", "CHAT_SESSION_1"));
    }

    // Job 6, both updaters: messages written here before the server's newer ones came in are kept and sent after them.
    @Test
    public void unsentMessagesOutliveNewerServerMessages() throws Exception {
        SQLiteOpenHelper db = ChatSessionDatabase.setDbHelper(chat.app);
        // ChatUpdater serves session 1 through startCommand, and JobChatUpdater serves session 2
        // through onStartJob(null).
        ServiceController<ChatUpdater> updater = Robolectric.buildService(ChatUpdater.class).create();
        JobChatUpdater job = Robolectric.buildService(JobChatUpdater.class).create().get();
        for (int j = 1; j <= 2; j++) {
            String id = "CHAT_SESSION_" + j, friend = j == 1 ? BOB : "carl@x.org";
            ChatSessions.PublicFragment.newSession(ANN, new String[]{friend, ANN}, null, 1, 0);
            post("New_Chat_Write.php", "fileName", id, "message", "<send>" + message(friend, "Text", "Hello Ann") + "</send>");
            ChatSessionDatabase.addEntry(db, id, null, 1, new ArrayList<>(List.of(friend)));
            // Ann's two messages sit in the local file under the real id before any pass, although
            // the server already holds the friend's newer one.
            File file = chat.session(id, message(ANN, "Text", "Hi") + message(ANN, "Text", "Are you there?"));
            for (int i = 0; i < 3; i++) {
                if (j == 1) updater.startCommand(0, 1);
                else job.onStartJob(null);
                pass("ChatUpdaterThread");
            }
            // After three passes, the server's message comes first and both local ones follow it,
            // with no loss and no repeats.
            assertEquals(List.of(friend + " Text Hello Ann", ANN + " Text Hi", ANN + " Text Are you there?"), messages(file));
            assertEquals("[Number of Messages= 3]", post("New_Chat_Length.php", "fileName", id));
        }
    }

    // The updaters' threads, once all three sleep, end with the service, whichever of the two runs.
    @Test
    public void updaterThreadsEndWithTheService() throws Exception {
        serverChat(0);
        ServiceController<ChatUpdater> updater = Robolectric.buildService(ChatUpdater.class).create().startCommand(0, 1);
        ServiceController<JobChatUpdater> job = Robolectric.buildService(JobChatUpdater.class).create();
        for (ServiceController<?> service : List.of(updater, job)) {
            if (service == job) job.get().onStartJob(null);
            // Three sleeping updater threads show that the service's loops are all running before
            // it is destroyed.
            waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> t.getState() == Thread.State.TIMED_WAITING
                    && t.getClass().getName().matches(".*ChatUpdater\\$\\w*Thread")).count() == 3);
            // Destroying the service must end every loop, which is checked by waiting until no
            // updater thread is alive.
            service.destroy();
            waitFor(() -> thread("Thread") == null);
        }
    }

    // Job 6, from API 24: the job fills the pending list the screens read, and finishes when its loop ends.
    @Test
    public void jobUpdaterMarksThePendingSessionAndFinishes() throws Exception {
        serverChat(-16776961);
        assertTrue(ServerHandler.connectionTest());
        JobChatUpdater job = Robolectric.buildService(JobChatUpdater.class).create().get();
        // True tells the scheduler the job keeps working on its own thread; the shadow's finished
        // flag is set only once that loop ends.
        assertTrue(job.onStartJob(null));
        pass("ChatUpdaterThread");
        assertTrue(shadowOf(job).getIsJobFinished());
        assertEquals("Hello Ann", notified(CHAT));
        ChatSessions list = chat.setup(Robolectric.buildActivity(ChatSessions.class));
        View row = ChatSessions.chatSessions.getAdapter().getView(0, null, ChatSessions.chatSessions);
        // The row of the session with unread messages carries the chat_pending mark.
        assertEquals(R.drawable.chat_pending, shadowOf(((ImageView) row.findViewById(R.id.chat_list_pending)).getDrawable()).getCreatedFromResId());
        // Opening the session from the list empties the job's pending list and cancels the chat
        // notification.
        ChatSessions.chatSessions.performItemClick(row, 0, 0);
        chat.setup(Robolectric.buildActivity(ChatRoom.class, shadowOf(list).getNextStartedActivity()));
        assertTrue(JobChatUpdater.sessions.isEmpty());
        assertNull(notified(CHAT));
    }

    // Notifications: several unread sessions open the list; opening one re-issues the other's own text.
    @Test
    public void notificationNamesTheRightSession() throws Exception {
        SQLiteOpenHelper db = ChatSessionDatabase.setDbHelper(chat.app);
        String[] ids = {"CHAT_SESSION_1", "CHAT_SESSION_2"}, who = {BOB, "carl@x.org"};
        for (int i = 0; i < 2; i++) {
            ChatSessionDatabase.addEntry(db, ids[i], null, 1, new ArrayList<>(List.of(who[i])));
            chat.session(ids[i], message(who[i], "Text", "From " + who[i]));
            // Both sessions are put on the static pending list that setNotification reads.
            ChatUpdater.sessions.add(ids[i]);
        }
        // Given two pending sessions, the notification opens the sessions list and its text starts
        // with the unread count rather than one message.
        ChatUpdater.setNotification(ChatUpdater.sessions, DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(chat.ext, "chatSessions/CHAT_SESSION_2.xml")), chat.app, db);
        assertEquals(ChatSessions.class.getName(), opens(CHAT).getComponent().getClassName());
        assertTrue(notified(CHAT).startsWith("2 unread"));
        // Opening session 1 leaves only session 2 pending, so the notification is re-issued with
        // carl's text and opens CHAT_SESSION_2.xml.
        chat.room("CHAT_SESSION_1.xml", BOB);
        assertEquals("From carl@x.org", notified(CHAT));
        assertEquals("CHAT_SESSION_2.xml", opens(CHAT).getStringExtra("Session_Name"));
    }

    // Job 7: a friend's new name and picture come in and the sessions list is redrawn.
    @Test
    public void friendsNamesAndPicturesAreRefreshed() throws Exception {
        serverChat(-16776961);
        assertTrue(ServerHandler.connectionTest());
        // The server now holds a new name and a 40×40 picture for Bob, while his local copy is 20
        // px wide.
        StandIn.register(BOB, "Robert", ChatTest.jpeg(40, 40, 0));
        File own = new File(chat.ext, "images/" + ANN + ".jpg");
        // Ann's own picture is deleted so the pass can be seen fetching it again.
        own.delete();
        chat.setup(Robolectric.buildActivity(ChatSessions.class));
        ListView list = ChatSessions.chatSessions;
        ListAdapter before = list.getAdapter();
        assertEquals("Bob", ChatTest.text(before.getView(0, null, list), R.id.chat_list_name));
        Robolectric.buildService(ChatUpdater.class).create().startCommand(0, 1);
        pass("SessionUpdateThread");
        // The refresh replaces the adapter rather than changing the old one, so the wait compares
        // identities.
        waitFor(() -> list.getAdapter() != before);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Robert", ChatTest.text(row, R.id.chat_list_name));
        assertEquals(40, ChatTest.bitmapWidth(row.findViewById(R.id.chat_list_image)));
        assertTrue(own.isFile());
        // An empty reply means the server has no updates left for Ann after the pass.
        assertEquals("[]", post("Update_Check.php", "user", ANN));
    }

    // Job 8: re-friend pulls the user's sessions with members, names, pictures and colour, then confirms them.
    @Test
    public void reFriendPullsTheSessionsFromTheServer() throws Exception {
        serverChat(-16711936);
        // Bob's picture is deleted so the wait below shows re-friend downloading it.
        new File(chat.ext, "images/" + BOB + ".jpg").delete();
        ChatSessions a = chat.setup(Robolectric.buildActivity(ChatSessions.class));
        // No local database entry exists yet, so the list starts empty although the server holds
        // the session.
        assertEquals(0, ChatSessions.chatSessions.getCount());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_re_friend));
        waitFor(() -> ChatSessions.chatSessions.getCount() == 1 && new File(chat.ext, "images/" + BOB + ".jpg").isFile());
        assertEquals(List.of(BOB), List.of(ChatSessionDatabase.getMembers(ChatSessions.dbHelper, "CHAT_SESSION_1")));
        assertEquals("Bob", ChatSessionDatabase.getFriendName(ChatSessions.dbHelper, BOB));
        assertEquals("-16711936", DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(chat.ext, "chatSessions/CHAT_SESSION_1.xml")).getDocumentElement().getAttribute("color"));
        // Once the pulled sessions are confirmed, the server stops reporting any of Ann's sessions
        // as Unsynced; post errors count as not yet confirmed.
        waitFor(() -> {
            try {
                return !post("Connection.php", "user", ANN).contains("Unsynced");
            } catch (Exception e) {
                return false;
            }
        });
    }

    // Job 9: the server's reply to a suggestion is notified, and the check runs at most every 12 hours.
    @Test
    public void suggestionRepliesAreNotifiedAtMostTwiceADay() throws Exception {
        assertTrue(ServerHandler.sendSuggestion("Add dark mode"));
        chat.server.replyToSuggestions(ANN, "Coming in the next version");
        ServiceController<ChatUpdater> updater = Robolectric.buildService(ChatUpdater.class).create().startCommand(0, 1);
        // The first check runs with no stored time and notifies the reply.
        pass("SuggestionThread");
        assertEquals("Coming in the next version", notified(SUGGESTION));
        assertTrue(ServerHandler.sendSuggestion("More emoji"));
        chat.server.replyToSuggestions(ANN, "Done");
        // Cancelling clears the old notification, so a null afterwards shows that the second pass
        // did not check.
        notifications.cancelAll();
        updater.startCommand(0, 1);
        pass("SuggestionThread");
        assertNull(notified(SUGGESTION));
        // Sets the stored time of the last check to 13 hours ago (46,800,000 ms), past the 12-hour
        // limit (43,200,000 ms), so the next pass checks again.
        PublicClass.setLocalString(chat.app, "SuggestionThread", "" + (System.currentTimeMillis() - 13 * 3600000L));
        updater.startCommand(0, 1);
        pass("SuggestionThread");
        assertEquals("Done", notified(SUGGESTION));
    }
}
