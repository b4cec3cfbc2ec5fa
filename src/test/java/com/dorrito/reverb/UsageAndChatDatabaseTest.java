/*
 * Tests of ChatSessionDatabase as a catalogue of chat sessions and their members. Adding a session
 * reports whether a table was created or updated, and a repeat add changes nothing. The tests
 * check topic and new state, how members join into one string and split back, friend names, and
 * how a temporary session for a member is numbered, found, outranked by a permanent session and
 * deleted. tearDown closes and clears the shared helper and resets RegisteredName, so each test
 * starts on an empty database.
 */
package com.dorrito.reverb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteOpenHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The chat catalogue, used as the chat screens and the chat updaters use it. */
@RunWith(RobolectricTestRunner.class)
public class UsageAndChatDatabaseTest {

    @Before
    public void setUp() {
        PublicClass.RegisteredName = null;
    }

    // The helper is a process-wide singleton; each test gets a fresh database.
    @After
    public void tearDown() {
        if (ChatSessionDatabase.dbHelper != null) ChatSessionDatabase.dbHelper.close();
        ChatSessionDatabase.dbHelper = null;
        PublicClass.RegisteredName = null;
    }

    // Reacquaint adds the server's sessions with the other members; a repeat changes nothing.
    @Test
    public void sessionsKeepAllTheirMembers() {
        SQLiteOpenHelper db = ChatSessionDatabase.setDbHelper(RuntimeEnvironment.getApplication());
        ArrayList<String> group = new ArrayList<>(Arrays.asList("bob@x.org", "cy@x.org"));
        ChatSessionDatabase.ChatDbBool added = ChatSessionDatabase.addEntry(db, "CHAT_SESSION_1", "Band", 2, group);
        // The non-short-circuit & requires both flags on the first add; the | below requires
        // neither on the repeat.
        assertTrue(added.createdTable & added.updatedTable);
        assertArrayEquals(new String[]{"bob@x.org", "cy@x.org"}, ChatSessionDatabase.getMembers(db, "CHAT_SESSION_1"));
        ChatSessionDatabase.ChatDbBool again = ChatSessionDatabase.addEntry(db, "CHAT_SESSION_1", "Band", 2, group);
        assertFalse(again.createdTable | again.updatedTable);
        assertEquals("Band", ChatSessionDatabase.getSessionTopic(db, "CHAT_SESSION_1"));
        // A session counts as new from its first add until makeOld.
        assertTrue(ChatSessionDatabase.getNewState(db, "CHAT_SESSION_1"));
        ChatSessionDatabase.makeOld(db, "CHAT_SESSION_1");
        assertFalse(ChatSessionDatabase.getNewState(db, "CHAT_SESSION_1"));
        // The chat notification names the members joined.
        assertEquals("bob@x.org ,cy@x.org", ChatSessionDatabase.arrayToString(ChatSessionDatabase.getMembers(db, "CHAT_SESSION_1")));
        // and splits back on the same separator.
        assertArrayEquals(new String[]{"bob@x.org", "cy@x.org"}, ChatSessionDatabase.stringToArray("bob@x.org ,cy@x.org", " ,"));
    }

    // A new client gets a temporary session, which the server's pair session later replaces.
    @Test
    public void temporarySessionFoundByItsOtherMemberAndReplaced() {
        SQLiteOpenHelper db = ChatSessionDatabase.setDbHelper(RuntimeEnvironment.getApplication());
        PublicClass.RegisteredName = "ann@x.org";
        ArrayList<String> bob = new ArrayList<>(Arrays.asList("bob@x.org"));
        ChatSessionDatabase.addEntry(db, "TEMP_CHAT_SESSION_1", null, 1, bob);
        ChatSessionDatabase.addEntry(db, "TEMP_CHAT_SESSION_3", null, 1, new ArrayList<>(Arrays.asList("cy@x.org")));
        // With temporary sessions 1 and 3 present, the next temporary name fills the gap at 2.
        assertEquals("TEMP_CHAT_SESSION_2", ChatSessionDatabase.getTempSessionName(db));
        ChatSessionDatabase.setFriendName(db, "bob@x.org", "Bob");
        // A second setFriendName for the same id replaces the first name, not adds to it.
        ChatSessionDatabase.setFriendName(db, "bob@x.org", "Robert");
        assertEquals("Robert", ChatSessionDatabase.getFriendName(db, "bob@x.org"));
        assertTrue(ChatSessionDatabase.isLocalAcquaintance(db, "bob@x.org"));
        assertEquals("TEMP_CHAT_SESSION_1", ChatSessionDatabase.getSessionOfMember(db, "bob@x.org"));

        ChatSessionDatabase.addEntry(db, "CHAT_SESSION_4", "", 1, bob);
        // Once a permanent session holds the same member, lookup by member returns it instead of
        // the temporary one.
        assertEquals("CHAT_SESSION_4", ChatSessionDatabase.getSessionOfMember(db, "bob@x.org"));
        assertEquals(ChatSessionDatabase.getOtherMemberId(db, "CHAT_SESSION_4"),
                ChatSessionDatabase.getOtherMemberId(db, "TEMP_CHAT_SESSION_1"));
        // Deleting temporary session 1 leaves 3 as the only temporary name.
        ChatSessionDatabase.deleteSession(db, "TEMP_CHAT_SESSION_1");
        assertEquals(Arrays.asList("TEMP_CHAT_SESSION_3"), ChatSessionDatabase.getAllTempSessionNames(db));
    }
}
