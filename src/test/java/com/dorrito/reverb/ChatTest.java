package com.dorrito.reverb;

import static com.dorrito.reverb.StandIn.waitFor;
import static com.dorrito.reverb.StandIn.register;
import static com.dorrito.reverb.StandIn.upload;
import static com.dorrito.reverb.StandIn.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import reverbserver.StandInServer;

/** Chat jobs 1-5: the sessions and clients lists, the chat room, sending and opening media. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ChatTest {
    static final String ANN = "ann@x.org", BOB = "bob@x.org";
    StandInServer server;
    Application app;
    /**
     * The app's external folder, holding chatSessions and images.
     */
    File ext;
    /**
     * Every activity built through setup, so tearDown can pause, stop and destroy each of them.
     */
    List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // The chat screens read the external folders, so reading storage is granted before any
        // activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // ServerHandler reaches the app through this static context.
        ServerHandler.context = app;
        PublicClass.getLocalString(app, "load"); // the first use loads the stored (no) user
        PublicClass.initializeDirectories(app);
        ext = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName());
        // Server pictures are 30×30 while local copies are 20×20; tests tell them apart through
        // bitmapWidth.
        register(ANN, "Ann", jpeg(30, 30, Color.RED));
        register(BOB, "Bob", jpeg(30, 30, Color.BLUE));
        for (String user : new String[]{ANN, BOB}) write(new File(ext, "images/" + user + ".jpg"), jpeg(20, 20, 0));
        // The pending-sessions list is static, so anything left from an earlier test is dropped.
        ChatUpdater.sessions.clear();
        PublicClass.RegisteredName = ANN;
    }

    @After
    public void tearDown() {
        // Activities are taken down before the server and databases go away.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        server.stop();
        for (SQLiteOpenHelper h : new SQLiteOpenHelper[]{ChatSessionDatabase.dbHelper, SavedMediaDatabase.dbHelper})
            if (h != null) h.close();
        // Static helpers are nulled after closing, so the next test gets fresh ones.
        ChatSessionDatabase.dbHelper = SavedMediaDatabase.dbHelper = null;
        ChatUpdater.sessions.clear();
        PublicClass.RegisteredName = null;
    }

    static byte[] jpeg(int w, int h, int color) throws Exception {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Only one pixel is coloured and the rest stay black; the tests rely only on the width and
        // height surviving the JPEG encoding.
        b.setRGB(0, 0, color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(b, "jpg", out);
        return out.toByteArray();
    }

    static int bitmapWidth(ImageView v) {
        Drawable d = v.getDrawable();
        // Returns -1 for any drawable that is not a bitmap, including none at all.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    File session(String id, String xml) throws Exception {
        // Wraps the messages in a chat root carrying a colour attribute and returns the written
        // file.
        return write(new File(ext, "chatSessions/" + id + ".xml"), ("<chat color=\"-16776961\">" + xml + "</chat>").getBytes());
    }

    /** The session file's messages as "member type text". */
    static List<String> messages(File chat) throws Exception {
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(chat).getElementsByTagName("message");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            out.add(e.getAttribute("member") + " " + e.getAttribute("type") + " " + e.getTextContent());
        }
        return out;
    }

    static String message(String member, String type, String text) {
        // Every message gets the same fixed date, which the room test expects back in the bubble's
        // time field.
        return "<message member=\"" + member + "\" date=\"09:30AM 01/02/26\" type=\"" + type + "\">" + text + "</message>";
    }

    ChatRoom room(String file, String member) {
        // The room takes the session's file name, with .xml, and the list of the other members.
        Intent i = new Intent(app, ChatRoom.class).putExtra("Session_Name", file)
                .putStringArrayListExtra("Member_Names", new ArrayList<>(List.of(member)));
        return setup(Robolectric.buildActivity(ChatRoom.class, i));
    }

    <T extends android.app.Activity> T setup(ActivityController<T> c) {
        // Recorded before setup so that tearDown still destroys this activity if a later assert
        // fails.
        started.add(c);
        return c.setup().get();
    }

    static LinearLayout bubbles(ChatRoom r) {
        return r.findViewById(R.id.char_room_layout);
    }

    static String text(View bubble, int id) {
        return ((TextView) bubble.findViewById(id)).getText().toString();
    }

    // Job 1: each stored session shows its member's picture and name, and the new and pending marks.
    @Test
    public void sessionsListShowsStoredSessions() throws Exception {
        SQLiteOpenHelper db = ChatSessionDatabase.setDbHelper(app);
        ChatSessionDatabase.addEntry(db, "CHAT_SESSION_1", null, 1, new ArrayList<>(List.of(BOB)));
        ChatSessionDatabase.addEntry(db, "CHAT_SESSION_2", null, 1, new ArrayList<>(List.of("carl@x.org")));
        // Session 1 is made old and marked pending, while session 2 stays new. Bob's row must then
        // show the pending mark and carl's the light bulb.
        ChatSessionDatabase.makeOld(db, "CHAT_SESSION_1");
        ChatSessionDatabase.setFriendName(db, BOB, "Bob");
        ChatSessionDatabase.setFriendName(db, "carl@x.org", "Carl");
        session("CHAT_SESSION_1", "");
        session("CHAT_SESSION_2", "");
        ChatUpdater.sessions.add("CHAT_SESSION_1");
        ChatSessions a = setup(Robolectric.buildActivity(ChatSessions.class));
        ListView list = ChatSessions.chatSessions;
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The row order is not fixed, so each row is identified by its name.
            boolean bob = text(row, R.id.chat_list_name).equals("Bob");
            ImageView pic = row.findViewById(R.id.chat_list_image), mark = row.findViewById(R.id.chat_list_pending);
            // Bob has a local 20 px picture, while carl has none and gets the ic_person
            // placeholder.
            if (bob) assertEquals(20, bitmapWidth(pic));
            else assertEquals(R.drawable.ic_person, shadowOf(pic.getDrawable()).getCreatedFromResId());
            assertEquals(bob ? R.drawable.chat_pending : R.drawable.light_bulb, shadowOf(mark.getDrawable()).getCreatedFromResId());
            if (!bob) assertEquals("Carl", text(row, R.id.chat_list_name));
        }
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertTrue(open.getStringExtra("Session_Name").matches("CHAT_SESSION_[12].xml"));
    }

    // Job 2: the clients list pages in 20 at a time with pictures; a tap starts one chat with the client.
    @Test
    public void clientsPageInAndATapStartsOneChat() throws Exception {
        // With Ann, Bob and these 20 users, 22 accounts are registered. The first page holds 20
        // rows, and scrolling to its last row loads the rest, so the list grows to 21.
        for (int i = 10; i < 30; i++) register("u" + i + "@x.org", "User " + i, null);
        ChatSessions a = setup(Robolectric.buildActivity(ChatSessions.class));
        ListView clients = a.findViewById(R.id.online_playlist);
        waitFor(() -> clients.getAdapter() != null && clients.getCount() == 20);
        clients.setSelection(19);
        waitFor(() -> clients.getCount() == 21);
        // A width of 30 shows Bob's picture came from the server rather than from his 20 px local
        // copy.
        waitFor(() -> bitmapWidth(clients.getAdapter().getView(0, null, clients).findViewById(R.id.chat_list_image)) == 30);
        View bob = clients.getAdapter().getView(0, null, clients);
        assertEquals("Bob", text(bob, R.id.chat_list_name));
        assertEquals("User 29", text(clients.getAdapter().getView(20, null, clients), R.id.chat_list_name));
        // Tapping the same client twice must open the same TEMP_CHAT_SESSION_1 both times rather
        // than a second chat.
        for (int tap = 0; tap < 2; tap++) {
            clients.performItemClick(bob, 0, 0);
            Intent open = shadowOf(a).getNextStartedActivity();
            assertEquals("TEMP_CHAT_SESSION_1.xml", open.getStringExtra("Session_Name"));
            assertEquals(List.of(BOB), open.getStringArrayListExtra("Member_Names"));
        }
        assertTrue(new File(ext, "chatSessions/TEMP_CHAT_SESSION_1.xml").isFile());
        assertEquals("Bob", ChatSessionDatabase.getFriendName(ChatSessions.dbHelper, BOB));
        // The server must announce the new session to Bob as unsynced, and only that one.
        waitFor(() -> post("Connection.php", "user", BOB).contains("Unsynced CHAT_SESSION_1"));
        assertTrue(!post("Connection.php", "user", BOB).contains("CHAT_SESSION_2"));
    }

    /** The reply lines of a script given name, value, name, value... */
    static String post(String script, String... fields) {
        try {
            // Errors are returned as their text instead of thrown, so post can sit inside waitFor
            // conditions and assertions.
            return StandIn.call(script, fields).toString();
        } catch (Exception e) {
            return e.toString();
        }
    }

    // Job 3: messages show in bubbles with names and times; a text is sent; an emoji is inserted.
    @Test
    public void chatRoomShowsBubblesSendsTextAndInsertsEmoji() throws Exception {
        SQLiteOpenHelper db = ChatSessionDatabase.setDbHelper(app);
        ChatSessionDatabase.addEntry(db, "CHAT_SESSION_1", null, 1, new ArrayList<>(List.of(BOB)));
        ChatSessionDatabase.setFriendName(db, BOB, "Bob");
        File chat = session("CHAT_SESSION_1", message(BOB, "Text", "Hello Ann") + message(ANN, "Text", "Hi"));
        ChatRoom r = room("CHAT_SESSION_1.xml", BOB);
        LinearLayout bubbles = bubbles(r);
        // One bubble is drawn per message, in file order.
        assertEquals(2, bubbles.getChildCount());
        View first = bubbles.getChildAt(0), second = bubbles.getChildAt(1);
        assertEquals("Bob", text(first, R.id.chat_owner));
        assertEquals("09:30AM 01/02/26", text(first, R.id.chat_time));
        assertEquals("Hello Ann", ((TextView) ((ViewGroup) first.findViewById(R.id.chat_message)).getChildAt(0)).getText().toString());
        // The sender's picture comes from the local 20 px copy.
        assertEquals(20, bitmapWidth(first.findViewById(R.id.chat_image2)));
        assertEquals(r.getString(R.string.chat_me), text(second, R.id.chat_owner));
        EditTextSpecial editor = r.findViewById(R.id.sender);
        // The third editor button opens a popup grid of emoji; tapping the first one inserts it
        // into the editor.
        r.findViewById(R.id.editor_sub_button3).performClick();
        GridView emoji = (GridView) shadowOf(app).getLatestPopupWindow().getContentView();
        emoji.performItemClick(null, 0, 0);
        assertEquals("\uD83D\uDE00", editor.getEditorText());
        editor.setEditorText("How are you?");
        // Sending adds a bubble at once, clears the editor and appends the message to the session
        // file.
        editor.send.performClick();
        assertEquals(3, bubbles.getChildCount());
        assertEquals("", editor.getEditorText());
        assertEquals(ANN + " Text How are you?", messages(chat).get(2));
    }

    /** An mp3 whose ID3v2.3 tag holds the picture (APIC frame). */
    static byte[] mp3(byte[] picture) throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        // The frame body begins with this header text, followed by the picture bytes.
        frame.write("\0image/jpeg\0\3\0".getBytes("ISO-8859-1"));
        frame.write(picture);
        // The tag size counts the 10-byte frame header plus the frame body n.
        int n = frame.size(), tag = n + 10;
        // ID3v2 stores the tag size synchsafe, 7 bits per byte. For example, tag 1010 is written
        // as 0, 0, 7, 114.
        out.write(new byte[]{'I', 'D', '3', 3, 0, 0, (byte) (tag >> 21 & 127), (byte) (tag >> 14 & 127), (byte) (tag >> 7 & 127), (byte) (tag & 127)});
        // In ID3v2.3 the frame size is a plain 32-bit big-endian count, followed by two flag
        // bytes.
        out.write(new byte[]{'A', 'P', 'I', 'C', (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0});
        frame.writeTo(out);
        // 400 zero bytes are appended after the tag.
        out.write(new byte[400]);
        return out.toByteArray();
    }

    // Job 4: an image and an audio file are picked from the sender's cloud and sent; the receiver sees their thumbnails.
    @Test
    public void mediaFromTheCloudIsSentAndShownWithThumbnails() throws Exception {
        // The 200×100 image and the mp3 carrying an 80×80 picture go to Ann's server storage,
        // where the pick dialogs browse.
        upload(ANN, "sunset.jpg", jpeg(200, 100, 0));
        upload(ANN, "song.mp3", mp3(jpeg(80, 80, 0)));
        ChatSessionDatabase.addEntry(ChatSessionDatabase.setDbHelper(app), "CHAT_SESSION_1", null, 1, new ArrayList<>(List.of(BOB)));
        File chat = session("CHAT_SESSION_1", "");
        ChatRoom r = room("CHAT_SESSION_1.xml", BOB);
        EditTextSpecial editor = r.findViewById(R.id.sender);
        String[] picked = {"sunset.jpg", "song.mp3"};
        int[] buttons = {R.id.editor_sub_button1, R.id.editor_sub_button2};
        for (int i = 0; i < 2; i++) {
            r.findViewById(buttons[i]).performClick();
            // The pick dialog is posted to the main looper, so it only exists after idling.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog browse = ShadowDialog.getLatestDialog();
            waitFor(() -> browse.findViewById(R.id.group_list) != null);
            ListView list = browse.findViewById(R.id.group_list);
            // The dialog opened by each button lists exactly one file here.
            assertEquals(1, list.getCount());
            list.performItemClick(null, 0, 0);
            // A picked file shows in the editor's file strip until send is pressed.
            assertEquals(View.VISIBLE, r.findViewById(R.id.editor_file).getVisibility());
            assertTrue(((TextView) r.findViewById(R.id.editor_file_name)).getText().toString().contains(picked[i]));
            editor.send.performClick();
        }
        // Media messages store the type with the file name as text.
        assertEquals(List.of(ANN + " Image sunset.jpg", ANN + " Audio song.mp3"), messages(chat));
        // Switching the user to Bob shows the room from the receiving side.
        PublicClass.RegisteredName = BOB;
        LinearLayout bubbles = bubbles(room("CHAT_SESSION_1.xml", ANN));
        for (int i = 0; i < 2; i++) {
            ViewGroup block = (ViewGroup) ((ViewGroup) bubbles.getChildAt(i).findViewById(R.id.chat_message)).getChildAt(0);
            // Both thumbnails end up 50 px wide, whether from the 200×100 image or from the mp3's
            // 80×80 picture.
            waitFor(() -> bitmapWidth((ImageView) block.getChildAt(0)) == 50);
        }
    }

    static int widest(View v) {
        // Returns the widest bitmap anywhere in the view tree, or -1 if there is none.
        int w = v instanceof ImageView ? bitmapWidth((ImageView) v) : -1;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            w = Math.max(w, widest(((ViewGroup) v).getChildAt(i)));
        return w;
    }

    static Dialog newDialog(Dialog before) throws InterruptedException {
        // Waits for a dialog that differs from the given one and is showing, then returns it.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    // Job 5: a chat's image opens full size and its audio streams; both download to a chosen folder and then open locally.
    @Test
    public void mediaOpensAndDownloadsToAChosenFolder() throws Exception {
        upload(ANN, "sunset.jpg", jpeg(200, 100, 0));
        upload(ANN, "song.mp3", mp3(jpeg(80, 80, 0)));
        ChatSessionDatabase.addEntry(ChatSessionDatabase.setDbHelper(app), "CHAT_SESSION_1", null, 1, new ArrayList<>(List.of(ANN)));
        session("CHAT_SESSION_1", message(ANN, "Image", "sunset.jpg") + message(ANN, "Audio", "song.mp3"));
        // Bob views Ann's media, so every file must come from Ann's server storage.
        PublicClass.RegisteredName = BOB;
        ChatRoom r = room("CHAT_SESSION_1.xml", ANN);
        ViewGroup image = (ViewGroup) bubbles(r).getChildAt(0).findViewById(R.id.chat_message);
        ViewGroup audio = (ViewGroup) bubbles(r).getChildAt(1).findViewById(R.id.chat_message);
        image.getChildAt(0).performClick();
        // The dialog shows the image at its full 200 px width, not as a thumbnail.
        assertEquals(200, widest(newDialog(null).getWindow().getDecorView()));
        audio.getChildAt(0).performClick();
        waitFor(() -> shadowOf(r).peekNextStartedActivity() != null);
        // Audio is not downloaded here; the player gets a bundle naming the server URL of Ann's
        // file.
        Bundle online = shadowOf(r).getNextStartedActivity().getBundleExtra("Online");
        assertTrue(online.getString("Uri").endsWith("Media_retriever.php/?owner=" + ANN + "&filename=song.mp3"));
        assertEquals(ANN, online.getString("AuthorList"));

        File downloads = new File(Environment.getExternalStorageDirectory(), "Android/data/" + r.getString(R.string.app_code_name) + "/downloads");
        // A chat folder is created so that the folder browser has exactly one entry to pick.
        new File(downloads, "chat").mkdirs();
        image.getChildAt(1).performClick();
        AlertDialog path = (AlertDialog) newDialog(ShadowDialog.getLatestDialog());
        EditText field = path.findViewById(R.id.editor);
        // The save dialog suggests the downloads folder first.
        assertEquals(downloads.getPath(), field.getText().toString());
        path.findViewById(R.id.button).performClick();
        AlertDialog folders = (AlertDialog) newDialog(path);
        // The browser's custom view holds a group whose second child is the folder list; its first
        // child is the back control.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) folders.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(1);
        list.performItemClick(null, 0, 0);
        folders.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the picked folder writes its path back into the save dialog's field.
        assertEquals(new File(downloads, "chat").getPath(), field.getText().toString());
        path.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File saved = new File(downloads, "chat/sunset.jpg");
        // A download counts as done once the file has content and the saved-media database records
        // where it went.
        waitFor(() -> saved.length() > 0 && SavedMediaDatabase.getSaveLocation(SavedMediaDatabase.dbHelper, ANN, "sunset.jpg") != null);
        audio.getChildAt(1).performClick();
        AlertDialog path2 = (AlertDialog) newDialog(path);
        // The audio is saved to the suggested folder unchanged, so it lands directly in downloads.
        path2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File song = new File(downloads, "song.mp3");
        waitFor(() -> song.length() > 0 && SavedMediaDatabase.getSaveLocation(SavedMediaDatabase.dbHelper, ANN, "song.mp3") != null);

        // With the server stopped, the steps below can only succeed from the saved copies.
        server.stop();
        image.getChildAt(1).performClick();
        AlertDialog exists = (AlertDialog) newDialog(path2);
        // Since the image is already saved, its download button opens a choice list; the first
        // item opens the local copy at full size.
        exists.getListView().performItemClick(null, 0, 0);
        assertEquals(200, widest(newDialog(exists).getWindow().getDecorView()));
        audio.getChildAt(0).performClick();
        waitFor(() -> shadowOf(r).peekNextStartedActivity() != null);
        // The audio now opens from the saved file's URI instead of the server.
        assertEquals(android.net.Uri.fromFile(song), shadowOf(r).getNextStartedActivity().getData());
    }

    // Audio the owner no longer has: opening it reports the lost server once instead of asking again and again.
    @Test
    public void audioMissingOnTheServerReportsTheLostServer() throws Exception {
        ChatSessionDatabase.addEntry(ChatSessionDatabase.setDbHelper(app), "CHAT_SESSION_1", null, 1, new ArrayList<>(List.of(ANN)));
        // gone.mp3 is never uploaded, so the server cannot supply it.
        session("CHAT_SESSION_1", message(ANN, "Audio", "gone.mp3"));
        PublicClass.RegisteredName = BOB;
        ChatRoom r = room("CHAT_SESSION_1.xml", ANN);
        ((ViewGroup) bubbles(r).getChildAt(0).findViewById(R.id.chat_message)).getChildAt(0).performClick();
        // The lost-server toast appears and no player activity starts.
        waitFor(() -> r.getString(R.string.lost_server).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf(r).peekNextStartedActivity() == null);
    }

    // The chat screens outlive an interrupted permission request, and the folder browser stops at the root.
    @Test
    public void interruptedPermissionRequestsAndTheRootFolderAreNoCrash() throws Exception {
        ChatSessions list = setup(Robolectric.buildActivity(ChatSessions.class));
        // Empty arrays are what an interrupted permission request delivers; the screen must stay
        // open.
        list.onRequestPermissionsResult(47, new String[0], new int[0]); // its storage request code
        assertTrue(!list.isFinishing());
        ChatSessionDatabase.addEntry(ChatSessionDatabase.setDbHelper(app), "CHAT_SESSION_1", null, 1, new ArrayList<>(List.of(ANN)));
        session("CHAT_SESSION_1", message(ANN, "Image", "sunset.jpg"));
        PublicClass.RegisteredName = BOB;
        ChatRoom r = room("CHAT_SESSION_1.xml", ANN);
        r.onRequestPermissionsResult(0x30, new String[0], new int[0]); // its storage request code
        assertTrue(!r.isFinishing());
        ((ViewGroup) bubbles(r).getChildAt(0).findViewById(R.id.chat_message)).getChildAt(1).performClick();
        AlertDialog path = (AlertDialog) newDialog(null);
        path.findViewById(R.id.button).performClick();
        AlertDialog folders = (AlertDialog) newDialog(path);
        View back = ((ViewGroup) ((ViewGroup) folders.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        // Forty back clicks go beyond any path depth here, so the browser has to stop at the root.
        for (int i = 0; i < 40; i++) back.performClick();
        folders.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming at the root puts "/" into the save dialog's field.
        assertEquals("/", ((EditText) path.findViewById(R.id.editor)).getText().toString());
    }
}
