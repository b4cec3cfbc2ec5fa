/*
 * Runs as a started Android service that keeps chat session XML files on external storage in step
 * with a server, and runs two more periodic background jobs. onStartCommand launches three worker
 * threads. One syncs every session file every 20 seconds, one refreshes the session list and the
 * user's profile image every two minutes, and one checks suggestions at most every 12 hours. For
 * each file, processSession compares three counts: messages in the local file, messages already
 * synced (a stored per-session update length), and the server's count. From these it pulls new
 * messages down, pushes local extras up, or merges a matching temp session into the file. Messages
 * from other members add their session to the static sessions list and rebuild one shared
 * notification.
 */
package com.dorrito.reverb;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChatUpdater extends Service {
    /**
     * A fixed id lets setNotification cancel and replace a single notification instead of stacking
     * one per session.
     */
    private static final int NOTIFICATION_ID = 254867;
    private static final String CHAT_UPDATE = ChatUpdater.class.getSimpleName();
    private static final String SESSION_UPDATE = SessionUpdateThread.class.getSimpleName();
    /**
     * Set true when the sync thread is launched and false in onDestroy; ConnectionReceiver reads
     * it so it does not start the service again while it runs.
     */
    public static boolean started = false;
    private File path;
    private ChatUpdaterThread thread;
    private SessionUpdateThread sThread;
    private SuggestionThread sugThread;
    private SQLiteOpenHelper dbHelper;
    private static final String LOG_TAG = "ChatUpdater";
    // Keeping track of notifications
    public static ArrayList<String> sessions = new ArrayList<>();
    public ChatUpdater() {
    }

    @Override
    public void onCreate() {
        // This helper is passed to every ChatSessionDatabase call and to setNotification.
        dbHelper = ChatSessionDatabase.setDbHelper(getApplicationContext());
        path = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/chatSessions");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "Starting Chat Updater!!!");
        // Each thread is kept in its field as it starts, so a second start command skips it
        if (thread == null || !thread.isAlive()) {
            started = true;
            (thread = new ChatUpdaterThread()).start();
        }
        if (sThread == null || !sThread.isAlive()) {
            (sThread = new SessionUpdateThread()).start();
        }
        if (sugThread == null || !sugThread.isAlive()) {
            (sugThread = new SuggestionThread()).start();
        }
        // The compatibility variant of sticky: the system may recreate the service after killing
        // it, without promising a new onStartCommand call.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        started = false;
        // The worker threads end with the service
        if (thread != null) thread.interrupt();
        if (sThread != null) sThread.interrupt();
        if (sugThread != null) sugThread.interrupt();
        Log.i(LOG_TAG, "Ending Chat Updater!!!");
        super.onDestroy();
    }

    /**
     * Counts every <message> element under the root, at any depth; a file that is not well-formed
     * XML throws, which ends the sync thread through its catch.
     */
    private int localSessionLength(File file) throws Exception {
        DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = dBuilder.parse(file);
        Element root = doc.getDocumentElement();
        NodeList children = root.getElementsByTagName("message");
        return children.getLength();
    }

    private int dateCount(File file) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(file));
        String line;
        int count = 0;
        while ((line = br.readLine()) != null) {
            if (line.startsWith("Date:")) count++;
        }
        br.close();
        return count;
    }

    /**
     * Posts the session name (file name minus ".xml") to New_Chat_Length.php and reads back the
     * server's message count, e.g. a reply "Number of Messages= 12" yields 12. Any reply without
     * that marker yields -1, which is below any stored length, so processSession can then only
     * push.
     */
    private int onlineSessionLength(File file) throws Exception {
        String url = ServerHandler.server + "New_Chat_Length.php";
        MultipartUtility utility = new MultipartUtility(url, ServerHandler.CHARSET);

        utility.addFormField("fileName", file.getName().substring(0, file.getName().lastIndexOf(".xml")));
        Log.i(LOG_TAG, "Local file name = [" + file.getName() + "]");
        StringBuilder response = new StringBuilder();
        Log.i(LOG_TAG, "finishing utility!!!");
        List<String> responseCheck = utility.finish();
        for (String line : responseCheck) {
            response.append(line);
            response.append("\r\n");
            Log.i(LOG_TAG, "Online length response result: [" + response + "]");
        }
        if (response.toString().contains("Number of Messages= ")) {
            response = new StringBuilder(response.toString()
                    .replace("\r\n", "")
                    .replace("Number of Messages= ", ""));
            // If text other than the count remains after stripping, Integer.valueOf throws
            // NumberFormatException and the sync thread stops.
            return Integer.valueOf(response.toString());
        } else return -1;
    }

    /**
     * Posts a <send> fragment of messages for the session; the reply is only logged. The stored
     * update length is not advanced here, so the next pass sees a larger online count and pulls
     * these messages back down.
     */
    private void writeOnline(File file, String xmlString) throws Exception {
        String url = ServerHandler.server + "New_Chat_Write.php";
        MultipartUtility utility = new MultipartUtility(url, ServerHandler.CHARSET);

        utility.addFormField("fileName", file.getName().substring(0, file.getName().lastIndexOf(".xml")));
        Log.i(LOG_TAG, "online write message:\r\n[" + xmlString + "]");

        utility.addFormField("message", xmlString);

        StringBuilder response = new StringBuilder();
        Log.i(LOG_TAG, "finishing utility!!!");
        List<String> responseCheck = utility.finish();
        for (String line : responseCheck) {
            response.append(line);
            response.append("\r\n");
        }
        Log.i(LOG_TAG, "Online write response result: [" + response + "]");
    }

    /**
     * Sends fromIndex and toIndex as form fields and returns the server's reply lines joined with
     * CRLF; writeLocal parses this text as XML.
     */
    private String readOnline(File file, int fromIndex, int toIndex) throws Exception {
        String url = ServerHandler.server + "Read_Chat_Session.php";
        MultipartUtility utility = new MultipartUtility(url, ServerHandler.CHARSET);

        utility.addFormField("fileName", file.getName().substring(0, file.getName().lastIndexOf(".xml")));
        utility.addFormField("from", String.valueOf(fromIndex));
        utility.addFormField("to", String.valueOf(toIndex));
        StringBuilder response = new StringBuilder();
        Log.i(LOG_TAG, "finishing utility!!!");
        List<String> responseCheck = utility.finish();
        for (String line : responseCheck) {
            response.append(line);
            response.append("\r\n");
        }
        return response.toString();
    }

    /**
     * Replaces every local message from fromIndex onward with the messages in writeString, then
     * rewrites the file. Example: 6 local messages, fromIndex 4, 3 incoming. Messages 4 and 5 are
     * removed; any of them equal to none of the incoming three is kept aside and appended after
     * them, giving 4 + 3 + kept.
     */
    private void writeLocal(File file, String writeString, int fromIndex) throws Exception {
        // Reading local file
        DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = dBuilder.parse(file);
        Element root = doc.getDocumentElement();
        NodeList children = root.getElementsByTagName("message");
        // Reading string to write
        Document addDoc = ServerHandler.loadXMLFromString(writeString);
        Log.i(LOG_TAG, "write local:\n" + writeString);
        if (addDoc != null) {
            Element rootAdd = addDoc.getDocumentElement();
            NodeList addChildren = rootAdd.getElementsByTagName("message");
            // Throwing out old node for insertion of new one; a local message the new ones lack is
            // not sent yet, so it goes after them
            ArrayList<Node> unsent = new ArrayList<>();
            // Walking backwards keeps the indexes still to visit valid as nodes are removed, and
            // add(0) keeps the set-aside messages in their original order.
            for (int i=children.getLength()-1;i>=fromIndex;i--) {
                boolean sent = false;
                for (int j=0;j<addChildren.getLength();j++)
                    sent |= addChildren.item(j).isEqualNode(children.item(i));
                if (!sent) unsent.add(0, children.item(i));
                root.removeChild(children.item(i));
            }
            // Fetched again because the removals changed the message list.
            children =  root.getElementsByTagName("message");
            // Updating local file
            for (int j=0;j<addChildren.getLength();j++) {
                // Every message from fromIndex onward was removed, so the count is at most
                // fromIndex and incoming messages land right after the kept prefix.
                if(children.getLength() <= fromIndex) {
                    root.appendChild(doc.importNode(addChildren.item(j), true));
                } else {
                    root.insertBefore(doc.importNode(addChildren.item(j), true), children.item(fromIndex + j));
                }
                Element update = (Element) addChildren.item(j);
                // Only a message from someone other than the registered user, in a session not yet
                // listed, adds the session and refreshes the notification; both sides of & are
                // evaluated.
                if (!update.getAttribute("member").equals(PublicClass.RegisteredName) & !sessions.contains(file.getName().replace(".xml", ""))) {
                    sessions.add(file.getName().replace(".xml", ""));
                    Log.i(LOG_TAG, "start calling notification!!!");
                    setNotification(sessions, doc, this, dbHelper);
                    Log.i(LOG_TAG, "end calling notification!!!");
                }
            }
            // Set-aside messages go last; on the next pass they count as local extras beyond the
            // update length and are pushed online.
            for (Node node : unsent) root.appendChild(node);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(file));
        }
    }

    /**
     * Copies messages from fromIndex up to but not including toIndex into a new <send> root,
     * clipped to the messages present. Example: 5 messages, from 4, to 6 gives only message 4.
     */
    private String readLocalSession(File file, int fromIndex, int toIndex) throws Exception {
        // Reading local file
        DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = dBuilder.parse(file);
        Element root = doc.getDocumentElement();
        NodeList children = root.getElementsByTagName("message");

        // Reading string to return
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document outDoc = builder.newDocument();
        Element outRoot = outDoc.createElement("send");
        outDoc.appendChild(outRoot);

        // Filling empty string with elements
        for (int i=fromIndex; i < toIndex & i<children.getLength(); i++) {
            outRoot.appendChild(outDoc.importNode(children.item(i), true));
        }

        String returnString = PublicClass.nodeToString(outRoot);
        Log.i(LOG_TAG, "readLocalSession:\n" + returnString);
        return returnString;
    }

    /**
     * Sends a local UPDATE_CHAT_SESSION broadcast naming the session file; tempChat is null after
     * an online pull and is the merged temp file's name after a temp merge.
     */
    private void updateBroadcast(String file, String tempChat) {
        Intent updateChat = new Intent("com.dorrito.reverb.action.UPDATE_CHAT_SESSION");
        updateChat.putExtra("session", file);
        updateChat.putExtra("tempChat", tempChat);
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateChat);
    }

    /**
     * Rebuilds the single chat notification from the sessions list. An empty list only cancels it.
     * One session shows the last message of chatDoc and opens ChatRoom for that session; several
     * show a count and open ChatSessions.
     */
    public static void setNotification(ArrayList<String> sessions, Document chatDoc, Context context, SQLiteOpenHelper dbHelper) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);

            if (sessions.isEmpty()) return;

            Intent intent = new Intent();

            ArrayList<String> names = new ArrayList<>();
            for (String session : sessions) {
                // The first member id of each session is taken as the friend whose name goes into
                // the title.
                String friend = ChatSessionDatabase.getMembers(dbHelper, session)[0];
                String friendName = ChatSessionDatabase.getFriendName(dbHelper, friend);
                names.add(friendName);
                Log.i(LOG_TAG, "notification member-name:" + friendName);
            }
            String joinedNames = ChatSessionDatabase.arrayToString(names.toArray(new String[1]));
            Log.i(LOG_TAG, "notification member names:" + joinedNames);

            String channel = context.getString(R.string.channel_chat_update);
            // Notification channels exist only from Android O; creating an existing channel again
            // does not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(notificationChannel);
            }

            NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(context, channel)
                    .setContentTitle(context.getResources().getString(R.string.app_name) + ": "+ joinedNames);

            String contentText;
            if (sessions.size() == 1) {
                Log.i(LOG_TAG, "notification doc initialized as: " + chatDoc);
                NodeList content = chatDoc.getDocumentElement().getElementsByTagName("message");
                // The text comes from the last <message> in chatDoc, so the caller must pass the
                // document of that one session.
                Element node = (Element) content.item(content.getLength() - 1);
                contentText = node.getTextContent();
                Log.i(LOG_TAG, "notification full content:\n" + contentText);
                // Text over 40 characters is cut to 27 plus "...": a 50-character message shows 30
                // characters, while a 35-character one shows whole.
                if (contentText.length() > 40)
                    contentText = contentText.substring(0, 27) + "...";
                Log.i(LOG_TAG, "notification trimmed content:\n" + contentText);
                intent.setClass(context, ChatRoom.class);
                String[] members = ChatSessionDatabase.getMembers(dbHelper, sessions.get(0));
                intent.putExtra("Session_Name", sessions.get(0) + ".xml");
                intent.putExtra("Member_Names", new ArrayList<>(Arrays.asList(members)));
            } else {
                // The number shown counts sessions, not messages.
                int unreadSessions = sessions.size();
                contentText = unreadSessions + " unread " +
                        context.getResources().getString(R.string.app_name)
                        + " chat messages";
                intent.setClass(context, ChatSessions.class);
            }
            compatBuilder.setContentText(contentText)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.chat_not_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.social))
                    .setContentIntent(PendingIntent.getActivity(
                            context,
                            0,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
            manager.notify(NOTIFICATION_ID, compatBuilder.build());
        }
    }

    /**
     * Syncs one session file by comparing its local, synced and online counts. Example: local 5,
     * synced 3, online 7 pulls messages 3 to 7 and stores 7. Local 6, synced 4, online 4 pushes
     * messages 4 and 5. All three equal tries a temp merge.
     */
    private void processSession(File file) throws Exception{
        // Only sessions named CHAT_SESSION... are synced (a temp file merged earlier in this pass is gone)
        if (!file.getName().startsWith("CHAT_SESSION"))
            return;
        // Variables to detect change
        int localLength = localSessionLength(file);
        // Number of messages of the session already synced
        long updateLength = PublicClass.getSessionUpdateLength(this, file.getName().substring(0, file.getName().lastIndexOf(".xml")));
        int onlineLength = onlineSessionLength(file);
        Log.i(LOG_TAG, "localLength=" + localLength + "; updateLength=" + updateLength + "; onlineLength=" + onlineLength);

        // Diverges to reading/writing locally or online
        if (updateLength < onlineLength) {
            // Reading and writing from online session
            int fromIndex = (int) updateLength;
            String session = readOnline(file, fromIndex, onlineLength);
            writeLocal(file, session, fromIndex);
            // The stored length advances to the online count, so these messages are not pulled
            // again.
            PublicClass.setSessionUpdateLength(
                    this,
                    file.getName().substring(0, file.getName().lastIndexOf(".xml")),
                    onlineLength);
            updateBroadcast(file.getName(), null);
        } else if (localLength > updateLength) {
            String session = readLocalSession(file, (int) updateLength, localLength);
            writeOnline(file, session);
        } else if (localLength == updateLength & localLength == onlineLength){
            Log.i(LOG_TAG, "Online synced chat, attempting temp sync!!!");
            String fileName = file.getName().substring(0, file.getName().lastIndexOf(".xml"));
            ArrayList<String> sessionNames = ChatSessionDatabase.getAllTempSessionNames(dbHelper);
            for (String name : sessionNames) {
                Log.i(LOG_TAG, "temp session: " + name);
                if (ChatSessionDatabase.getOtherMemberId(dbHelper, fileName)
                        .equals(ChatSessionDatabase.getOtherMemberId(dbHelper, name))) {
                    Log.i(LOG_TAG, "Same member confirmed!!!");
                    File tempFile = new File(new File(file.getParent()), name + ".xml");
                    if(tempFile.exists()) {
                        int tempLength = localSessionLength(tempFile);
                        Log.i(LOG_TAG, "temp session length= " + tempLength);
                        String session = readLocalSession(tempFile, 0, tempLength);
                        // Writing to local file
                        writeLocal(file, session, (int) updateLength);
                        updateBroadcast(file.getName(), tempFile.getName());
                        // Deleting temp session
                        tempFile.delete();
                        ChatSessionDatabase.deleteSession(dbHelper, name);
                    }
                }
            }
        }
    }

    /**
     * Syncs every file in the chatSessions folder, then sleeps 20 seconds. It loops while
     * ServerHandler.connectionTest() holds; an exception from any session also ends the loop.
     */
    private class ChatUpdaterThread extends Thread {
        public void run() {
            try {
                File path = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/chatSessions");
                while (ServerHandler.connectionTest()) {
                    Log.i(LOG_TAG, "Chat updating thread!!!");
                    thread = (ChatUpdaterThread) Thread.currentThread();
                    if (path.exists()) {
                        File folder = new File(path.getPath());
                        File[] files = folder.listFiles();
                        for (File file : files) {
                            Log.i(LOG_TAG, "Updating session: " + file.getName().replace(".xml", ""));
                            processSession(file);
                        }
                    }
                    Thread.sleep(20000);
                }
            } catch (Exception e) {
                e.printStackTrace();
                new ReverbException(ChatUpdater.this, e).storeException(ChatUpdater.this.getClass().getCanonicalName());
            }
            // Stopping the service runs onDestroy, which clears started and interrupts the other
            // two threads.
            ChatUpdater.this.stopSelf();
        }
    }

    /**
     * Every two minutes, while the connection test holds, it syncs the session list and re-fetches
     * the profile image if it is missing.
     */
    private class SessionUpdateThread extends Thread {
        public void run() {
            try {
                while (ServerHandler.connectionTest()) {
                    Log.i(LOG_TAG, "In Session Update thread!!!");
                    sThread = (SessionUpdateThread) Thread.currentThread();
                    // Updating list of chat sessions
                    if (ChatSessions.syncSequence(ChatUpdater.this, dbHelper)) {
                        Intent syncIntent = new Intent("com.dorrito.reverb.action.INVALIDATE_LIST");
                        LocalBroadcastManager.getInstance(ChatUpdater.this).sendBroadcast(syncIntent);
                    }

                    // Updating user profile image
                    File user = new File(Environment.getExternalStorageDirectory().getPath() +
                            "/Android/data/" + getPackageName() + "/images/" + PublicClass.RegisteredName + ".jpg");
                    // The image is fetched and saved only when no regular file exists at
                    // images/<RegisteredName>.jpg.
                    if (!user.exists() | !user.isFile()) {
                        Bitmap bmap = ServerHandler.getMemberImage(PublicClass.RegisteredName, 100);
                        PublicClass.makeImage(bmap, ChatUpdater.this);
                    }

                    Thread.sleep(2 * 60000);
                }
            } catch (InterruptedException | IOException e) {
                e.printStackTrace();
                new ReverbException(ChatUpdater.this, e).storeException(ChatUpdater.this.getClass().getCanonicalName());
            }
        }
    }

    /**
     * Wakes every hour, but calls the server for suggestions only for a registered user and only
     * when at least 12 hours have passed since the last call.
     */
    private class SuggestionThread extends Thread {
        public void run() {
            try {
                while (ServerHandler.connectionTest()) {
                    sugThread = (SuggestionThread) Thread.currentThread();
                    Log.i(LOG_TAG, "Running Suggestion Thread!!!");
                    // The last call time is stored under this thread class's simple name. Example:
                    // a stored time T allows a new call only once the current time exceeds T +
                    // 43,200,000 ms; a missing value allows it at once.
                    if (PublicClass.RegisteredName != null &&
                            PublicClass.RegisteredName.length() > 0 &&
                            ( PublicClass.getLocalString(ChatUpdater.this, getClass().getSimpleName()) == null ||
                                    Long.valueOf(PublicClass.getLocalString(ChatUpdater.this, getClass().getSimpleName())) <
                                            new Date().getTime() - (AlarmManager.INTERVAL_HOUR * 12))
                    ) {
                        String suggestions = ServerHandler.checkSuggestion();
                        PublicClass.suggestionNotifier(ChatUpdater.this, suggestions);
                        Log.i(LOG_TAG, "Suggested!!!");
                        // The time is stored after notifying, so a failed check or notifier leaves
                        // the old time and is retried on a later wake.
                        PublicClass.setLocalString(ChatUpdater.this, getClass().getSimpleName(), String.valueOf((new Date().getTime())));
                    }
                    Thread.sleep(60 * 60000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
