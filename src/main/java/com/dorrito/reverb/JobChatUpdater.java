/*
 * Runs as a scheduled job that starts three looping worker threads, which keep going until the
 * server connection test fails or the service is destroyed. The chat thread walks the chatSessions
 * folder every 20 seconds and, for each session file, compares the local message count, the server
 * count and the stored synced count. From those it downloads and merges, uploads, or folds in a
 * matching temp session, which can post a notification and local broadcasts. A second thread
 * refreshes the session list and the profile image every two minutes, and a third fetches
 * suggestions at most once per half day.
 */
package com.dorrito.reverb;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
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

@TargetApi(Build.VERSION_CODES.N)
public class JobChatUpdater extends JobService
{
    /**
     * Each worker thread stores itself in its field on every loop pass, so onStartJob and
     * onDestroy see the live instance.
     */
    private ChatUpdaterThread thread;
    private SessionUpdateThread sThread;
    private SuggestionThread sugThread;
    /**
     * Opened in onCreate and shared by processSession, SessionUpdateThread and setNotification.
     */
    private SQLiteOpenHelper dbHelper;
    /**
     * True from the moment onStartJob starts a new chat thread until onDestroy; it is public and
     * static, so it can be read outside the service.
     */
    public static boolean started = false;
    private File path;
    /**
     * Held for jobFinished; a later onStartJob replaces it, so the chat thread finishes whichever
     * job started last.
     */
    private JobParameters params;

    private static final String LOG_TAG = JobChatUpdater.class.getSimpleName();
    /**
     * One fixed id, so each setNotification call cancels and reposts the same notification instead
     * of adding another.
     */
    private static final int NOTIFICATION_ID=Integer.parseInt("254867");
    /**
     * Names of sessions, without ".xml", that already got a notification; it is ChatUpdater's list,
     * which the screens read, and the notification lists all of them.
     */
    public static ArrayList<String> sessions = ChatUpdater.sessions;

    @Override
    public void onCreate()
    {
        dbHelper = ChatSessionDatabase.setDbHelper(getApplicationContext());
        path = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/chatSessions");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters)
    {
        Log.i(LOG_TAG,"Starting Chat Updater!!!");
        params=jobParameters;

        // Each thread is stored in its field as it starts, so these checks skip starting a
        // thread whose stored instance is still running.
        if (thread==null || !thread.isAlive())
        {
            started=true;
            (thread=new ChatUpdaterThread()).start();
        }

        if (sThread==null || !sThread.isAlive())
        {
            (sThread=new SessionUpdateThread()).start();
        }

        if (sugThread==null || !sugThread.isAlive())
        {
            (sugThread=new SuggestionThread()).start();
        }

        // True tells the scheduler that the work goes on in the threads after this returns; the
        // job stays active until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters)
    {
        // True asks the scheduler to run the job again later when the system stops it early.
        return true;
    }

    @Override
    public void onDestroy()
    {
        started=false;
        // The worker threads end with the service; the next run starts its own.
        if (thread!=null) thread.interrupt();
        if (sThread!=null) sThread.interrupt();
        if (sugThread!=null) sugThread.interrupt();
        Log.i(LOG_TAG,"Ending Chat Updater!!!");
        super.onDestroy();
    }

    /**
     * getElementsByTagName counts message elements at any depth under the root; a parse error is
     * thrown to the caller.
     */
    private int localSessionLength (File local) throws Exception
    {
        DocumentBuilder docBuild = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document localDoc = docBuild.parse(local);

        return localDoc.getDocumentElement().getElementsByTagName("message").getLength();
    }

    private int dateCount (File local) throws IOException
    {
        BufferedReader br = new BufferedReader(new FileReader(local));
        String line;
        int length = 0;

        while ((line=br.readLine())!=null)
        {
            if(line.startsWith("Date:"))
                length++;
        }

        br.close();

        return length;
    }

    /**
     * Example: a reply of the single line "Number of Messages= 12" is joined to "Number of
     * Messages= 12\r\n", both parts are stripped and 12 is returned. A reply without that label
     * gives -1, and extra text beside the label makes Integer.valueOf throw, which ends the chat
     * thread's loop.
     */
    private int onlineSessionLength (File local) throws Exception
    {
        String url = ServerHandler.server+"New_Chat_Length.php";

        MultipartUtility multipartUtility = new MultipartUtility(url,ServerHandler.CHARSET);
        // The name must contain ".xml", and everything from its last occurrence is cut, so
        // "CHAT_SESSION_1.xml" is sent as "CHAT_SESSION_1".
        multipartUtility.addFormField("fileName",local.getName().substring(0,local.getName().lastIndexOf(".xml")));
        Log.i(LOG_TAG,"Local file name = ["+local.getName()+"]");

        String responseString="";

        //read response
        Log.i(LOG_TAG,"finishing utility!!!");
        List<String> response=multipartUtility.finish();
        for (String s:response)
        {
            responseString+=s+"\r\n";
            Log.i(LOG_TAG,"Online length response result: ["+responseString+"]");
        }

        if (responseString.contains("Number of Messages= "))
            return Integer.valueOf(responseString.replace("\r\n","").replace("Number of Messages= ",""));
        else
            return -1;
    }

    private void writeOnline (File local, String offlineFile) throws Exception
    {
        String url = ServerHandler.server+"New_Chat_Write.php";

        MultipartUtility multipartUtility = new MultipartUtility(url,ServerHandler.CHARSET);

        multipartUtility.addFormField("fileName",local.getName().substring(0,local.getName().lastIndexOf(".xml")));
        Log.i(LOG_TAG,"online write message:\r\n["+offlineFile+"]");
        multipartUtility.addFormField("message",offlineFile);

        //read response
        Log.i(LOG_TAG,"finishing utility!!!");
        // The reply is only logged and nothing here reads it for success, so only an exception
        // from the utility reaches the caller.
        List<String> response=multipartUtility.finish();

        String responseString="";
        for (String s:response)
            responseString+=s+"\r\n";

        Log.i(LOG_TAG,"Online write response result: ["+responseString+"]");
    }

    /**
     * Sends the session name and a message range; the reply lines are joined with CRLF and
     * returned for writeLocal to parse as XML.
     */
    private String readOnline (File local, int fromMessage, int toMessage) throws Exception
    {
        String url = ServerHandler.server+"Read_Chat_Session.php";

        MultipartUtility multipartUtility = new MultipartUtility(url,ServerHandler.CHARSET);

        multipartUtility.addFormField("fileName",local.getName().substring(0,local.getName().lastIndexOf(".xml")));
        multipartUtility.addFormField("from",String.valueOf(fromMessage));
        multipartUtility.addFormField("to",String.valueOf(toMessage));

        //read response
        Log.i(LOG_TAG,"finishing utility!!!");
        List<String> response=multipartUtility.finish();

        String responseString="";
        for (String s:response)
            responseString+=s+"\r\n";

        return responseString;
    }

    /**
     * Keeps the local messages below index localFrom and replaces the rest with the online
     * messages. Any dropped local message that no online message equals by isEqualNode is appended
     * after them. Example: local A B C D, localFrom 2, online C E: D is set aside as unsent, C and
     * D are removed, C and E are added, then D, giving A B C E D. Message elements must be direct
     * children of the root, or removeChild throws. If onlineFile does not parse, the file is left
     * untouched.
     */
    private void writeLocal (File local, String onlineFile, int localFrom) throws Exception
    {
        DocumentBuilder docBuild = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document localDoc = docBuild.parse(local);
        Element localSend=localDoc.getDocumentElement();
        NodeList localSequence=localSend.getElementsByTagName("message");

        Document onlineDoc = ServerHandler.loadXMLFromString(onlineFile);
        Log.i(LOG_TAG,"write local:\n"+onlineFile);

        if (onlineDoc!=null)
        {
            NodeList onlineSequence = onlineDoc.getDocumentElement().getElementsByTagName("message");
            // A local message that the server's copy lacks is not sent yet; it goes after the copy.
            ArrayList<Node> unsent=new ArrayList<>();
            // Going from the end keeps the lower indices of the live NodeList valid while items
            // are removed, and adding at index 0 keeps the unsent messages in their original
            // order.
            for (int localCount=localSequence.getLength()-1;localCount>=localFrom;localCount--)
            {
                boolean sent=false;
                for (int onFileCount=0;onFileCount<onlineSequence.getLength();onFileCount++)
                    sent|=onlineSequence.item(onFileCount).isEqualNode(localSequence.item(localCount));
                if (!sent) unsent.add(0,localSequence.item(localCount));
                localSend.removeChild(localSequence.item(localCount));
            }

            NodeList localSendUpdated=localSend.getElementsByTagName("message");

            // After the tail was cleared, localFrom+onFileCount points past the last message, so
            // insertBefore gets null and appends; each online message therefore lands at the end,
            // in order.
            for (int onFileCount=0;onFileCount<onlineSequence.getLength();onFileCount++)
            {
                if (localSendUpdated.getLength() <= localFrom)
                    localSend.appendChild(localDoc.importNode(onlineSequence.item(onFileCount),true));
                else
                    localSend.insertBefore(localDoc.importNode(onlineSequence.item(onFileCount),true),localSendUpdated.item(localFrom+onFileCount));

                // Both sides of the single & are always evaluated. A message from another member
                // notifies once per session, until that session leaves the shared list. The
                // message just appended is the last one, which is what setNotification shows when
                // this is the only listed session.
                if(!((Element)onlineSequence.item(onFileCount)).getAttribute("member").equals(PublicClass.RegisteredName)
                   & !sessions.contains(local.getName().replace(".xml",""))) {
                    sessions.add(local.getName().replace(".xml",""));
                    Log.i(LOG_TAG,"start calling notification!!!");
                    setNotification(sessions, localDoc,this, dbHelper);
                    Log.i(LOG_TAG,"end calling notification!!!");
                }
            }
            for (Node node:unsent) localSend.appendChild(node);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(localDoc), new StreamResult(local));
        }
    }

    /**
     * Copies the messages from index fromMessage up to, but not including, the smaller of
     * toMessage and the message count into a new send root, then serialises it. Example: from 3
     * and to 5 with 4 messages copies only index 3, while from equal to or above to gives an empty
     * send element.
     */
    private String readLocalSession (File local, int fromMessage, int toMessage) throws Exception
    {
        DocumentBuilder docBuild = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document localDoc = docBuild.parse(local);
        Element localSend=localDoc.getDocumentElement();
        NodeList localSequence=localSend.getElementsByTagName("message");
        Document sendingDoc = docBuild.newDocument();
        Element sendingSend= sendingDoc.createElement("send");
        sendingDoc.appendChild(sendingSend);

        while (fromMessage<toMessage&fromMessage<localSequence.getLength())
        {
            sendingSend.appendChild(sendingDoc.importNode(localSequence.item(fromMessage),true));

            fromMessage++;
        }

        String onlineFile=PublicClass.nodeToString(sendingSend);
        Log.i(LOG_TAG,"readLocalSession:\n"+onlineFile);
        return onlineFile;
    }

    private class ChatUpdaterThread extends Thread
    {
        public void run() {
            try {
                File path = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/chatSessions");
                // Polls every 20 seconds while the connection test passes; a failed test or any
                // exception ends the loop and finishes the job.
                while (ServerHandler.connectionTest()) {
                    Log.i(LOG_TAG, "Chat updating thread!!!");
                    thread = (ChatUpdaterThread) currentThread();

                    if (path.exists()) {
                        for (File local : path.listFiles()) {
                            Log.i(LOG_TAG, "Updating session: " + local.getName().replace(".xml", ""));
                            // An exception from one file leaves the remaining files of this pass
                            // unprocessed.
                            processSession(local);
                        }
                    }
                    sleep(20000);
                }
            } catch (Exception e)
            {
                e.printStackTrace();

                // The failure is stored through ReverbException under this service's canonical
                // class name.
                new ReverbException(JobChatUpdater.this,e).storeException(JobChatUpdater.this.getClass().getCanonicalName());
            }

            // Reached both when the connection test fails and after an exception; false means the
            // job is not rescheduled.
            jobFinished (params, false);
        }
    }

    /**
     * updateLength is the stored count of messages already synced. If the server has more, the
     * range from there to onlineLength is merged at that index and the stored count is raised.
     * Otherwise, if the local file has more, its extra messages are uploaded without changing the
     * stored count. Example: stored 10, local 12 and online 10 uploads messages 10 and 11; on the
     * next pass online is 12, so those two are read back, matched and replaced by the server
     * copies, and the stored count becomes 12.
     */
    private void processSession (File local) throws Exception
    {
        // This runs before the prefix check, so every file in the folder needs ".xml" in its name.
        String sessionName=local.getName().substring(0,local.getName().lastIndexOf(".xml"));
        long updateLength= PublicClass.getSessionUpdateLength(this,sessionName);

        // Only files named with the CHAT_SESSION prefix are parsed and synced; a temp file merged
        // earlier in this pass is gone.
        if (local.getName().startsWith("CHAT_SESSION")) {
            int localLength=localSessionLength(local);
            int onlineLength=onlineSessionLength (local);
            Log.i(LOG_TAG,"localLength="+localLength+"; updateLength="+updateLength+"; onlineLength="+onlineLength);

            if (updateLength < onlineLength)
            {
                writeLocal(local, readOnline(local, (int) updateLength, onlineLength), (int) updateLength);

                // Raised only after writeLocal returns; if writeLocal throws, the stored count
                // stays and the same range is fetched on a later run.
                PublicClass.setSessionUpdateLength(this,sessionName,onlineLength);

                updateBroadcast(local.getName(),null);
            }
            else if (localLength>updateLength) {
                writeOnline(local, readLocalSession(local, (int) updateLength, localLength));
            }
            else if (localLength==onlineLength & localLength==updateLength)
            {
                //check for temp sessions
                Log.i(LOG_TAG,"Online synced chat, attempting temp sync!!!");

                // Temp sessions whose other member matches this session's have all their messages
                // merged after the synced ones.
                String otherID=ChatSessionDatabase.getOtherMemberId(dbHelper,sessionName);

                ArrayList<String> tempSessions=ChatSessionDatabase.getAllTempSessionNames(dbHelper);

                for (String tempSession:tempSessions)
                {
                    Log.i(LOG_TAG,"temp session: "+tempSession);

                    String tempMemberID=ChatSessionDatabase.getOtherMemberId(dbHelper,tempSession);

                    if (otherID.equals(tempMemberID)) {
                        Log.i(LOG_TAG, "Same member confirmed!!!");

                        File tempLocal = new File(new File(local.getParent()), tempSession + ".xml");

                        if (tempLocal.exists()) {
                            int tempLength = localSessionLength(tempLocal);
                            Log.i(LOG_TAG, "temp session length= " + tempLength);

                            String sessionSequence = readLocalSession(tempLocal, 0, tempLength);

                            // The stored count is not raised here, so on the next pass localLength
                            // exceeds it and the merged messages are uploaded.
                            writeLocal(local, sessionSequence, (int) updateLength);

                            updateBroadcast(local.getName(),tempLocal.getName());

                            // The temp file is deleted first, then its database row; the broadcast
                            // above names both files.
                            tempLocal.delete();
                            ChatSessionDatabase.deleteSession(dbHelper,tempSession);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app get it; tempChat is null
     * after a plain download.
     */
    private void updateBroadcast (String localFile,String tempFile)
    {
        Intent updaterIntent = new Intent("com.dorrito.reverb.action.UPDATE_CHAT_SESSION");
        updaterIntent.putExtra("session",localFile);
        updaterIntent.putExtra("tempChat",tempFile);
        LocalBroadcastManager.getInstance(this).sendBroadcast(updaterIntent);
    }

    /**
     * Rebuilds the single chat notification from the whole sessions list: it is cancelled first,
     * then reposted only if the list is not empty. The title joins the friend name of each
     * session's first member. With one session, the text is its last message and a tap opens
     * ChatRoom with that session; with more, a tap opens ChatSessions. Request code 0 with
     * FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
     */
    public static void setNotification(ArrayList<String> sessions, Document localDoc, Context context, SQLiteOpenHelper dbHelper)
    {
        NotificationCompat.Builder notBuild;
        Intent notIntent = new Intent();

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION_ID);

            if(!sessions.isEmpty()) {

                ArrayList<String> membersArray = new ArrayList<>();

                for (String session : sessions) {
                    String member_id = ChatSessionDatabase.getMembers(dbHelper, session)[0];
                    String memberName = ChatSessionDatabase.getFriendName(dbHelper, member_id);
                    membersArray.add(memberName);

                    Log.i(LOG_TAG, "notification member-name:" + memberName);
                }

                String joinedNames = ChatSessionDatabase.arrayToString(membersArray.toArray(new String[1]));

                Log.i(LOG_TAG, "notification member names:" + joinedNames);

                String NOTIFICATION_CHANNEL_ID = context.getString(R.string.channel_chat_update);

                //if version number 26 or above, create a notification channel
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //configure the notification channel
                    NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
                    // Creating a channel whose id already exists does not add a second one; the
                    // channel's id and visible name are the same string.
                    mNotificationManager.createNotificationChannel(mChannel);
                }

                String contentText;

                notBuild = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID).setContentTitle(context.getResources().getString(R.string.app_name) + ": " + joinedNames);

                if (sessions.size() == 1) {
                    Log.i(LOG_TAG, "notification doc initialized as: " + localDoc);
                    NodeList localSequence = localDoc.getDocumentElement().getElementsByTagName("message");
                    contentText = localSequence.item(localSequence.getLength() - 1).getTextContent();
                    Log.i(LOG_TAG, "notification full content:\n" + contentText);
                    // Example: a 50-character text becomes its first 27 characters plus "...", 30
                    // in all, while text of up to 40 characters stays whole.
                    if (contentText.length() > 40)
                        contentText = contentText.substring(0, 27) + "...";
                    Log.i(LOG_TAG, "notification trimmed content:\n" + contentText);
                    notIntent.setClass(context, ChatRoom.class);
                    String[] memberNames = ChatSessionDatabase.getMembers(dbHelper,sessions.get(0));
                    notIntent.putExtra("Session_Name", sessions.get(0) + ".xml");
                    notIntent.putExtra("Member_Names", new ArrayList<>(Arrays.asList(memberNames)));

                } else {
                    // With two sessions this reads "2 unread", then the app name, then "chat
                    // messages".
                    contentText = sessions.size() + " unread " + context.getResources().getString(R.string.app_name) + " chat messages";
                    notIntent.setClass(context, ChatSessions.class);

                }


                notBuild.setContentText(contentText)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.chat_not_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.social))
                        .setContentIntent(PendingIntent.getActivity(context, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                mNotificationManager.notify(NOTIFICATION_ID, notBuild.build());
            }
        }
    }

    /**
     * Every two minutes, asks ChatSessions.syncSequence to sync the session list and broadcasts
     * INVALIDATE_LIST when it returns true. It also downloads the user's own image at size 100
     * when the file is missing. Unlike the chat thread, it never calls jobFinished. An interrupt
     * from onDestroy during sleep arrives as InterruptedException and is stored like an I/O error.
     */
    private class SessionUpdateThread extends Thread
    {
        public void run()
        {
            try
            {
                while (ServerHandler.connectionTest())
                {
                    Log.i(LOG_TAG,"In Session Update thread!!!");
                    sThread = (SessionUpdateThread) currentThread();

                    if (ChatSessions.syncSequence(JobChatUpdater.this,dbHelper)) {
                        Intent updateIntent = new Intent("com.dorrito.reverb.action.INVALIDATE_LIST");
                        LocalBroadcastManager.getInstance(JobChatUpdater.this).sendBroadcast(updateIntent);
                    }

                    File imageFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getPackageName() + "/images/" + PublicClass.RegisteredName + ".jpg");

                    // The single | evaluates both checks; the image is fetched when the path is
                    // absent or is not a regular file.
                    if (!imageFile.exists() | !imageFile.isFile())
                        PublicClass.makeImage(ServerHandler.getMemberImage(PublicClass.RegisteredName,100),JobChatUpdater.this);

                    sleep(120000);
                }
            }catch (InterruptedException | IOException e)
            {
                e.printStackTrace();
                new ReverbException(JobChatUpdater.this,e).storeException(JobChatUpdater.this.getClass().getCanonicalName());
            }
        }
    }

    /**
     * Checks every hour, but fetches suggestions only for a non-empty RegisteredName, and only
     * when no run time is stored or the stored one is more than 12 hours old. After notifying, it
     * stores the current time under this thread class's simple name. Example: after a run at hour
     * 0, the passes at hours 1 to 12 skip, and the first pass after hour 12 runs. Exceptions here
     * are only printed, and then the thread ends.
     */
    private class SuggestionThread extends Thread
    {
        public void run()
        {
            try {
                while (ServerHandler.connectionTest()) {
                    sugThread=(SuggestionThread) currentThread();

                    Log.i(LOG_TAG,"Running Suggestion Thread!!!");

                    if (PublicClass.RegisteredName != null) {
                        boolean quickCheck = PublicClass.RegisteredName.length() > 0;
                        boolean longCheck =
                                PublicClass.getLocalString(JobChatUpdater.this,this.getClass().getSimpleName()) == null
                                        || Long.valueOf(PublicClass.getLocalString(JobChatUpdater.this,this.getClass().getSimpleName()))
                                                < (new Date().getTime() - AlarmManager.INTERVAL_HALF_DAY);

                        if (quickCheck & longCheck) {
                            PublicClass.suggestionNotifier(JobChatUpdater.this,ServerHandler.checkSuggestion());

                            Log.i(LOG_TAG,"Suggested!!!");

                            PublicClass.setLocalString(JobChatUpdater.this,this.getClass().getSimpleName(), String.valueOf(new Date().getTime()));
                        }
                    }

                    sleep(3600000);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
