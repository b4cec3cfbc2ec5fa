/*
 * Talks to a set of .php scripts on a remote server. Most static methods fill a MultipartUtility
 * form for one script under server, run it on a new thread, and join that thread, so the caller
 * blocks until the reply has been handled. Each worker hands its result back through a final local
 * map or list; an entry still unset after the join reaches the caller as null, false or an empty
 * list. The static context, the base URLs and the syncable flag are shared by every call. XML
 * replies go through loadXMLFromString and then processNode, or are walked by hand in
 * getNewsAndEvents and getNewsGroup.
 */
package com.dorrito.reverb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds no instance state. Every field is static, so the context and syncable values one caller
 * sees are the same ones every worker thread reads.
 */
public class ServerHandler {

    /**
     * onlineServer is the base used for mServer when the reverb.server system property is not set.
     */
    public static final String onlineServer = "https://www.media-server.example/server-php/",
        localServer = "https://169.254.112.22/";
    /**
     * Read once, when the class is initialized. server and clients below are built from it at that
     * same moment, so assigning mServer later does not change them. reverbMediaUrl, however,
     * compares replies against the current mServer.
     */
    public static String mServer = System.getProperty("reverb.server", onlineServer);
    /**
     * Base for every script request here; each method appends a script name. For example, server +
     * "Connection.php" gives mServer + "Server/Syn_music/Server/Connection.php".
     */
    public static String server = mServer + "Server/Syn_music/Server/";
    public static String clients = mServer + "Server/Syn_music/Files/Clients/";
    private static String LOG_TAG = ServerHandler.class.getSimpleName();
    /**
     * Never assigned in this class. connectionTest skips its dialog and its Unsynced hand-off when
     * this is null, sendUserData needs it to read preferences, and every ReverbException built
     * here receives it.
     */
    public static Context context;

    /**
     * Passed to each MultipartUtility and to URLEncoder in getClientDataUri, so form fields and
     * the encoded file name use one encoding.
     */
    public static String CHARSET = "UTF-8";

    /**
     * Gates the gathering of Unsynced reply lines in connectionTest. It is cleared while
     * ChatSessions.reacquaint runs and restored in a finally block, so any connectionTest that
     * overlaps that call gathers none. An exception from reacquaint cannot leave it false.
     */
    static boolean syncable = true;

    /**
     * Returns true only when three things hold: the check ran, the server's version is not above
     * the app's, and the first reply line is exactly "Connected". The reply is read as a status on
     * the first line, an integer version on the second, and optional "Unsynced " lines after them.
     */
    public static boolean connectionTest() {
        Log.i(LOG_TAG, "Server:"+server);
        // The worker writes Con here. The key stays absent when the request fails, when the
        // version check stops it, or when no thread was started.
        final HashMap<String, Boolean> result = new HashMap<>();

        Thread connThread = new Thread(new Runnable() {
            @Override
            public void run() {
        try{
            String uRL = server + "Connection.php";
            Log.i(LOG_TAG, uRL);
            MultipartUtility multipartUtility = new MultipartUtility(uRL, CHARSET);
            // The user field is omitted when no name is registered; the rest of the request is
            // unchanged.
            if (PublicClass.RegisteredName != null) {
                multipartUtility.addFormField("user", PublicClass.RegisteredName);
            }

            String resp = "";
            Log.i(LOG_TAG, "finishing utility!!!");
            List<String> response = multipartUtility.finish();
            for (String r : response) {
                resp += r +"\n";
            }
            // Parsed before the status is looked at. A reply with fewer than two lines, or a
            // non-numeric second line, throws into the catch below, and the method returns false
            // even if the first line was "Connected".
            int version = Integer.valueOf(response.get(1));
            Log.i(LOG_TAG, "response result: [\n" + resp +"\n]");
            Log.i(LOG_TAG, "result version = "+version);
            Log.i(LOG_TAG, "App version code = "+PublicClass.versionCode);
            // server reports a newer app version than this one
            if ((PublicClass.versionCode > 0) & (version > PublicClass.versionCode)) {
                // In this branch neither Con nor PublicClass.netConn is written, so the method
                // returns false. Example: a versionCode of 12 and a reply version of 13 land here.
                // A versionCode of 0 or less skips the comparison entirely.
                Log.i(LOG_TAG, "Not getting connection; version code="+ PublicClass.versionCode);
                boolean cont = context != null;
                if (PublicClass.openingMenu & cont) {
                    // Outside an Activity, startActivity needs FLAG_ACTIVITY_NEW_TASK, and the
                    // stored context is not required to be an Activity.
                    Intent dialShow = new Intent(context, DialogShower.class);
                    dialShow.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(dialShow);
                }
            } else {
                // The return value and PublicClass.netConn take the same test, exact equality with
                // "Connected". So "connected", or the word with a trailing space, yields false.
                result.put("Con", response.get(0).equals("Connected"));
                PublicClass.netConn = response.get(0).equals("Connected");
                ArrayList<String> unsynced = new ArrayList<>();
                for (String r : response) {
                    // Each matching line loses every "Unsynced " substring; for example, "Unsynced
                    // 42" becomes "42". With syncable false no line is collected, so reacquaint is
                    // not called.
                    if (r.startsWith("Unsynced") & syncable){
                        unsynced.add(r.replace("Unsynced ", ""));
                    }
                }
                // reacquaint runs on this worker thread, so the caller of connectionTest also
                // waits for it through the join below.
                if (context != null & !unsynced.isEmpty()) {
                    syncable = false;
                    try {
                        ChatSessions.reacquaint(context, ChatSessionDatabase
                                .setDbHelper(context.getApplicationContext()), unsynced);
                    } finally {
                        syncable = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here leaves result empty, which the return turns into false. That
            // includes a short reply and an exception from reacquaint. Errors in this method are
            // printed only, not stored through ReverbException.
            e.printStackTrace();
        }
    }
});try {
            // No thread is started when PublicClass.InternetConnection reports no connection. The
            // map then stays empty and false is returned without any request.
            if (PublicClass.InternetConnection(context)){
                connThread.start();
                // join makes the call synchronous. The network work happens off the calling
                // thread, but the caller does not go on until it ends. The join also makes the
                // worker's writes to the map visible here.
                connThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The null test comes first because unboxing a missing Boolean would throw a
        // NullPointerException.
        return (result.get("Con") != null) && result.get("Con");

    }

    /**
     * Sends every entry of newSession as a repeated sessions[] field, together with the registered
     * name, and only logs the reply. Nothing is returned, and failures are handed to
     * ReverbException with this class's canonical name.
     */
    static void confirmSession(final List<String> newSession) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String requestURL = server + "Confirm_Local_Session_Sync.php";
                try {
                    MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
                    for (String s : newSession) {
                        multipartUtility.addFormField("sessions[]", s);
                    }
                    multipartUtility.addFormField("name", PublicClass.RegisteredName);

                    List<String> response = multipartUtility.finish();
                    StringBuilder builder = new StringBuilder();
                    for (String r :response) {
                        builder.append(r).append("\n");
                    }
                    Log.i(LOG_TAG, "New Session Log:\n"+builder);
                } catch (Exception e) {
                    e.printStackTrace();
                    new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
                }
            }
        });
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
    }

    /**
     * Returns the decoded image for member at the requested size. It returns null when the request
     * fails or the bytes cannot be decoded, because a null decode result is never put into the
     * map.
     */
    public static Bitmap getMemberImage(final String member, final int size) {
        final HashMap<String, Bitmap> bitMap = new HashMap<>();
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String requestURL = server + "Download_images.php";
                    MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
                    multipartUtility.addFormField("member", member);
                    multipartUtility.addFormField("size", String.valueOf(size));

                    byte[] byteMap = multipartUtility.dataFinish();

                    // decodeByteArray returns null rather than throwing when the bytes are not an
                    // image, such as a short text reply.
                    Bitmap map = BitmapFactory.decodeByteArray(byteMap, 0, byteMap.length);
                    if (map != null) {
                        bitMap.put("Image", map);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
                }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return bitMap.get("Image");
    }

    /**
     * Same request as the Bitmap overload, told apart only by the order of the int and String
     * parameters. It returns the raw reply bytes undecoded, or null if the request throws.
     */
    public static byte[] getMemberImage(final int size, final String member) {
        final HashMap<String, byte[]> bitMap = new HashMap<>();
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String requestURL = server + "Download_images.php";
                    MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
                    multipartUtility.addFormField("member", member);
                    multipartUtility.addFormField("size", String.valueOf(size));

                    byte[] byteMap = multipartUtility.dataFinish();
                    bitMap.put("Image", byteMap);
                } catch (Exception e) {
                    e.printStackTrace();
                    new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
                }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return bitMap.get("Image");
    }

    /**
     * Sends member as the email field and returns the first reply line. It returns null when the
     * request throws, which includes an empty reply, where get(0) fails.
     */
    public static String getUsername(final String member) {
        final HashMap<String, String> result = new HashMap<>();
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            String requestURL = server + "Username_from_Email.php";
            MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
            multipartUtility.addFormField("email", member);

            String res = multipartUtility.finish().get(0);
            if (res != null) {
                result.put("Name", res);
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return result.get("Name");
    }

    /**
     * directory is used as the path of the file to write, not as a folder. The reply replaces that
     * file only when it is longer than 100 bytes; shorter replies are treated as messages and
     * leave any existing file untouched.
     */
    public static boolean downloadMedia(final String owner, final String media, String directory) {
        final File saveDir = new File(directory);
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String requestURL = server + "Download_Media.php";
                    MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
                    multipartUtility.addFormField("owner", owner);
                    multipartUtility.addFormField("fileName", media);

                    byte[] mediaHolder = multipartUtility.dataFinish();

                    Log.i(LOG_TAG, "downloadMedia size="+mediaHolder.length+"; media="+media);
                    // At the boundaries, a 99-byte reply is logged as text and a 101-byte reply is
                    // saved. A reply of exactly 100 bytes is neither logged nor saved.
                    if (mediaHolder.length < 100) {
                        Log.i(LOG_TAG, new String(mediaHolder));
                    }
                    if (mediaHolder.length > 100) {
                        // The old file is removed before createNewFile, so the file that follows
                        // holds only this reply.
                        if (saveDir.exists()) {
                            saveDir.delete();
                        }
                        saveDir.createNewFile();
                        BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(saveDir));
                        try {
                            outStream.write(mediaHolder, 0, mediaHolder.length);
                        } finally {
                            // Closing in finally flushes the buffered stream and releases the file
                            // even when write throws.
                            outStream.close();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
                }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        // The result reflects what is on disk after the worker ends. A non-empty file already at
        // the path therefore counts as true even when nothing new was written.
        return (saveDir.exists() && (saveDir.length() > 0));
    }

    /**
     * Returns the reply lines for the owner's playlist as they arrive, or null when the request
     * throws.
     */
    public static ArrayList<String> getPlaylistContent(final String playlist, final String owner) {
        final HashMap<String, ArrayList<String>> holding = new HashMap<>();
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String requestURL = server + "Get_Playlist_Content.php";
                    MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
                    multipartUtility.addFormField("owner", owner);
                    multipartUtility.addFormField("playlistName", playlist);
                    // The cast expects finish() to give an ArrayList. If it does not, the
                    // ClassCastException is caught below and null is returned.
                    ArrayList<String> holder = (ArrayList<String>) multipartUtility.finish();
                    holding.put("List", holder);

                } catch (Exception e) {
                    e.printStackTrace();
                    new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
                }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return holding.get("List");
    }

    /**
     * Fields are optional: whereStatement is sent only when whereState is not null, start and
     * load_amount together only when offSet is not null, and user only for a non-empty registered
     * name. Each reply line becomes one map of Playlist keys. A failed request gives an empty
     * list, never null.
     */
    public static ArrayList<HashMap<String, Object>> getOnlinePlaylist(final String whereState, final String offSet, final String loadAmount) {
        final ArrayList<HashMap<String, Object>> result = new ArrayList<>();

        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String requestURL = server + "Get_Playlists.php";
                    MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
                    if (whereState != null) {
                        multipartUtility.addFormField("whereStatement", whereState);
                    }
                    if (offSet != null) {
                        multipartUtility.addFormField("start", offSet);
                        multipartUtility.addFormField("load_amount", loadAmount);
                    }
                    if (PublicClass.RegisteredName != null && !PublicClass.RegisteredName.isEmpty()) {
                        multipartUtility.addFormField("user", PublicClass.RegisteredName);
                    }

                    List<String> playlists = multipartUtility.finish();
                    // The first line decides: when it begins with "connection failed", no playlist
                    // is parsed. An empty reply throws on get(0) and leaves result empty.
                    if (!playlists.get(0).startsWith("connection failed")){
                        for (String playlist : playlists) {
                            // Lines starting with "Query is" are logged and skipped, so they never
                            // become entries.
                            if(playlist.startsWith("Query is")) {
                                Log.i(LOG_TAG, playlist);
                                continue;
                            }
                            Log.i(LOG_TAG, playlist);
                            HashMap<String, Object> holder = new HashMap<>();
                            // Each piece has the form Key[value], and the value is taken between
                            // the first '[' and the last ']'. Example: "Owner[ann@x];
                            // Playlist[Chill]; Likes[4]" yields PlaylistAuthor ann@x, PlaylistName
                            // Chill and PlaylistLikes 4.
                            String[] vs = ChatSessionDatabase.stringToArray(playlist, "; ");
                            for (String v : vs) {
                                Log.i(LOG_TAG, "Split value: "+ v);
                                // A piece without brackets makes substring(0, -1) throw. The outer
                                // catch then ends parsing: playlists already added stay in result,
                                // and the rest of the reply is dropped. Pieces with an unknown key
                                // are ignored.
                                if (v.startsWith("Owner")) {
                                    holder.put("PlaylistAuthor", v.substring(v.indexOf("[")+1, v.lastIndexOf("]")));
                                    // getUsername starts and joins its own thread from inside this
                                    // worker. Every Owner piece therefore costs one more blocking
                                    // request before the next line is parsed.
                                    holder.put("PlaylistAuthorName", getUsername(v.substring(v.indexOf("[")+1, v.lastIndexOf("]"))));
                                } else if (v.startsWith("Playlist")) {
                                    holder.put("PlaylistName", v.substring(v.indexOf("[")+1, v.lastIndexOf("]")));
                                } else if (v.startsWith("Art")) {
                                    holder.put("PlaylistArt", v.substring(v.indexOf("[")+1, v.lastIndexOf("]")));
                                } else if (v.startsWith("Date")) {
                                    holder.put("PlaylistDate", v.substring(v.indexOf("[")+1, v.lastIndexOf("]")));
                                } else if (v.startsWith("Flags")) {
                                    holder.put("PlaylistFlags", v.substring(v.indexOf("[")+1, v.lastIndexOf("]")));
                                } else if (v.startsWith("Likes")) {
                                    holder.put("PlaylistLikes", v.substring(v.indexOf("[")+1, v.lastIndexOf("]")));
                                } else if (v.startsWith("Unlikes")) {
                                    holder.put("PlaylistUnlikes", v.substring(v.indexOf("[")+1, v.lastIndexOf("]")));
                                } else if (v.startsWith("Listeners")) {
                                    holder.put("PlaylistListeners", v.substring(v.indexOf("[")+1, v.lastIndexOf("]")));
                                }
                            }
                            // RealArt and Tries are put on every entry with null and 0, so both
                            // keys exist whatever the line held.
                            holder.put("RealArt", null);
                            holder.put("Tries", 0);
                            result.add(holder);
                        }
                    } else {
                        Log.i(LOG_TAG, playlists.toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
                }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return result;

    }

    /**
     * Each reply line becomes its own map under the key Media, in reply order. The list is empty,
     * not null, when the request fails, and entries read before a failure stay in it.
     */
    public static ArrayList<HashMap<String, ?>> getOnlineMediaList(final String owner) {
        final String requestURL = server + "Get_Media_Content.php";
        final ArrayList<HashMap<String, ?>> data = new ArrayList<>();

        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
            multipartUtility.addFormField("owner", owner);

            String result = "";
            for (String s : multipartUtility.finish()) {
                HashMap<String, Object> scan = new HashMap<>();
                scan.put("Media", s);
                data.add(scan);
                result += (s+"\n");
            }
            Log.i(LOG_TAG, "Result with GetOnlineMediaList:\n"+result);
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return data;
    }

    /**
     * Same shape as getOnlineMediaList, but against Get_Image_Content.php and without logging the
     * reply.
     */
    public static ArrayList<HashMap<String, ?>> getOnlineImageList(final String owner) {
        final String requestURL = server + "Get_Image_Content.php";
        final ArrayList<HashMap<String, ?>> data = new ArrayList<>();

        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
                    multipartUtility.addFormField("owner", owner);

                    for (String s : multipartUtility.finish()) {
                        HashMap<String, Object> scan = new HashMap<>();
                        scan.put("Media", s);
                        data.add(scan);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
                }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return data;
    }

    /**
     * Sends the registered name as owner, with the start and amount paging values. Each line is
     * wrapped as Media, plus Image null and Image_Tries 0, the same placeholder pair that
     * getAllClientList sets.
     */
    public static ArrayList<HashMap<String, Object>> getAllOnlineList(final String start, final String amount) {
        final String requestURL = server + "Get_All_Content.php";
        final ArrayList<HashMap<String, Object>> data = new ArrayList<>();

        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
            multipartUtility.addFormField("owner", PublicClass.RegisteredName);
            multipartUtility.addFormField("start", start);
            multipartUtility.addFormField("amount", amount);

            for (String s : multipartUtility.finish()) {
                HashMap<String, Object> scan = new HashMap<>();
                scan.put("Media", s);
                scan.put("Image_Tries", 0);
                scan.put("Image", null);
                data.add(scan);
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return data;
    }

    /**
     * Returns the whole reply with a newline after each line, or null when the request throws. For
     * example, ["Deleted"] gives "Deleted\n".
     */
    public static String deletePlaylist(final String whose, final String deletePlaylist) {
        final HashMap<String, String> result = new HashMap<>();
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            String requestURL = server + "Delete_Playlist.php";
            MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
            multipartUtility.addFormField("owner", whose);
            multipartUtility.addFormField("playlistName", deletePlaylist);

            List<String> resultar = multipartUtility.finish();
            String ress = "";
            for (String r : resultar) {
                ress += (r + "\n");
            }
            result.put("Message", ress);
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return result.get("Message");
    }
    /**
     * Returns the reply lines for file tune of owner unchanged. It returns null when the request
     * throws, including a cast failure if finish() does not return an ArrayList.
     */
    public static ArrayList<String> getMetaData(final String tune, final String owner) {
        final HashMap<String, ArrayList<String>> result = new HashMap<>();
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            String requestURL = server + "Send_Server_Metadata.php";
            MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
            multipartUtility.addFormField("owner", owner);
            multipartUtility.addFormField("fileName", tune);
            ArrayList<String> resp = (ArrayList<String>) multipartUtility.finish();
            result.put("Result", resp);
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return result.get("Result");
    }

    /**
     * Returns the decoded image at size_, or null if the request throws or the bytes do not
     * decode. The null from decodeByteArray is stored, so both cases read back as null.
     */
    public static Bitmap getResizedImage(final String client, final String fName, final int size_) {
        final HashMap<String, Bitmap> bit = new HashMap<>();
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            String requestURL = server + "Download_Resized_Image.php";
            MultipartUtility multi = new MultipartUtility(requestURL, CHARSET);
            multi.addFormField("owner", client);
            multi.addFormField("fileName", fName);
            multi.addFormField("size", String.valueOf(size_));
            byte[] bytes = multi.dataFinish();
            Log.i(LOG_TAG, "Art size is: "+bytes.length);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            bit.put("Image", bitmap);
        }  catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return bit.get("Image");
    }

    /**
     * Byte-returning twin of the Bitmap overload, told apart by parameter order. art is sent as
     * fileName and client as owner, and the bytes come back undecoded.
     */
    public static byte[] getResizedImage(final String art, final int size_, final String client) {
        final HashMap<String, byte[]> bit = new HashMap<>();
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String requestURL = server + "Download_Resized_Image.php";
                    MultipartUtility multi = new MultipartUtility(requestURL, CHARSET);
                    multi.addFormField("owner", client);
                    multi.addFormField("fileName", art);
                    multi.addFormField("size", String.valueOf(size_));
                    byte[] bytes = multi.dataFinish();
                    Log.i(LOG_TAG, "Art size is: " + bytes.length);
                    bit.put("Image", bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                    new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
                }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return bit.get("Image");
    }

    /**
     * Fetches the image held inside media file art of client. size is sent only for size_ above
     * zero, so 0 or a negative value asks without it.
     */
    public static Bitmap getEmbeddedImage(final String art, final String client, final int size_) {
        final HashMap<String, Bitmap> bit = new HashMap<>();
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            String requestURL = server + "Send_Server_EmbeddedImage.php";
            MultipartUtility multi = new MultipartUtility(requestURL, CHARSET);
            multi.addFormField("owner", client);
            multi.addFormField("fileName", art);
            if (size_ > 0) multi.addFormField("size", String.valueOf(size_));
            byte[] data = multi.dataFinish();
            Log.i(LOG_TAG, "Size of embedded image=" + data.length);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            bit.put("Image", bitmap);

        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return bit.get("Image");
    }

    /**
     * Byte-returning twin of the Bitmap version above, with the same rule for size_. The reply
     * bytes are returned undecoded.
     */
    public static byte[] getEmbeddedImage(final int size_, final String art, final String client) {
        final HashMap<String, byte[]> bit = new HashMap<>();
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String requestURL = server + "Send_Server_EmbeddedImage.php";
                    MultipartUtility multi = new MultipartUtility(requestURL, CHARSET);
                    multi.addFormField("owner", client);
                    multi.addFormField("fileName", art);
                    if (size_ > 0) multi.addFormField("size", String.valueOf(size_));
                    byte[] data = multi.dataFinish();
                    Log.i(LOG_TAG, "Size of embedded image=" + data.length);
                    bit.put("Image", data);
                } catch (Exception e) {
                    e.printStackTrace();
                    new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
                }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return bit.get("Image");
    }

    /**
     * Pages through client names using offset and amount and returns one map per reply line. The
     * list is empty if the request fails.
     */
    public static ArrayList<HashMap<String, Object>> getAllClientList(final String offset, final String amount) {
        final ArrayList<HashMap<String, Object>> data = new ArrayList<>();

        final String userURL = server + "Load_Client_Names_Alph.php";
        Log.i(LOG_TAG, "Started getting network list");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MultipartUtility multipartUtility = new MultipartUtility(userURL, CHARSET);
                    // offset and amount are sent under the field names start and end.
                    multipartUtility.addFormField("start", offset);
                    multipartUtility.addFormField("end", amount);
                    multipartUtility.addFormField("user", PublicClass.RegisteredName);
                    List<String> resp = multipartUtility.finish();
                    Log.i(LOG_TAG, "Inside network list thread");
                    for (String res : resp) {
                        Log.i(LOG_TAG, "Online adapter result: " + res);
                        HashMap<String, Object> map = new HashMap<>();
                        // Each line must carry both tag pairs; for example,
                        // "<email>a@x</email><name>Ann</name>" gives Email a@x and Name Ann. A
                        // line missing </email> or </name> makes substring throw, and the catch
                        // keeps only the lines parsed before it.
                        map.put("Email", res.substring((res.indexOf("<email>") + "<email>".length()), res.indexOf("</email>")));
                        map.put("Name", res.substring((res.indexOf("<name>") + "<name>".length()), res.indexOf("</name>")));
                        map.put("Image", null);
                        map.put("Image_Tries", 0);
                        data.add(map);
                    }
                } catch (Exception e) {
                    Log.i(LOG_TAG, "Network List: " + e.getMessage());
                    e.printStackTrace();
                    new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
                }
            }
        });
        try {
            Log.i(LOG_TAG, "Starting network list thread");
            thread.start();
            Log.i(LOG_TAG, "Started network list thread");
            thread.join();

            Log.i(LOG_TAG, "Finished network list thread");
        } catch (InterruptedException e) {
            Log.i(LOG_TAG, "Network List: " + e.getLocalizedMessage());
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return data;
    }

    /**
     * Builds a GET address without making any request. Only fileName is URL-encoded; client is
     * inserted as given. Example: client ann and file "my song.mp3" give server +
     * "Media_retriever.php/?owner=ann&filename=my+song.mp3". Returns null if encoding throws.
     */
    public static String getClientDataUri(String client, String fileName) {
        String media = null;
        try {
            String openLink = server + "Media_retriever.php";
            media = openLink + "/?owner="+client+"&filename="+ URLEncoder.encode(fileName, CHARSET);
            Log.i(LOG_TAG, "Playlist file url=>"+media);
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return media;
    }

    /**
     * Sends the registered name and url, then checks the reply below. It returns null when the
     * request fails or the check rejects the reply.
     */
    static String reverbMediaUrl(final String url) {
        final String requestURL = server + "Media_Streamer.php";
        final HashMap<String, String> stringHashMap = new HashMap<>();

        Thread streamInfo = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
                    multipartUtility.addFormField("owner", PublicClass.RegisteredName);
                    multipartUtility.addFormField("url", url);
                    List<String> strings = multipartUtility.finish();
                    StringBuilder sb = new StringBuilder();
                    for (String s : strings) {
                        // No separator is added, so a reply split over several lines is rejoined
                        // into one string before the prefix test.
                        sb.append(s);
                    }
                    // The reply is accepted only when it begins with mServer; otherwise null is
                    // returned. Failures here are printed but not stored through ReverbException.
                    if (sb.toString().startsWith(mServer)) {
                        stringHashMap.put("Result", sb.toString());
                    }
                    Log.i(LOG_TAG, "reverbMediaURL=>"+sb.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            streamInfo.start();
            streamInfo.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return stringHashMap.get("Result");
    }

    /**
     * Sends column, owner, playlist and updater. The reply is only logged, so callers get no sign
     * of success or failure.
     */
    public static void updateAllPlaylist(final String columns, final String owner, final String playlist, final String updater) {
        final String requestURL = server + "Update_All_Playlist.php";

        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
                    multipartUtility.addFormField("column", columns);
                    multipartUtility.addFormField("owner", owner);
                    multipartUtility.addFormField("playlist", playlist);
                    multipartUtility.addFormField("updater", updater);
                    List<String> res = multipartUtility.finish();

                    String result = "";
                    for (String s : res) {
                        result += (s+"\n");
                    }
                    Log.i(LOG_TAG, "Update All playlist:\n"+ result);

                } catch (Exception e) {
                    e.printStackTrace();
                    new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
                }
            }
        }));

        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
    }

    /**
     * Returns true only when some reply line equals "Delete successful" exactly, since
     * List.contains uses equals. Any other reply gives false, and a failed request does too,
     * through the null check.
     */
    public static boolean deleteNewsAndEvent(final String owner, final String newsId) {

        final HashMap<String, Boolean> result = new HashMap<>();

        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            String requestURL = server + "Delete_News_and_Events.php";
            MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
            multipartUtility.addFormField("owner", owner);
            multipartUtility.addFormField("newsId", newsId);
            List<String> res = multipartUtility.finish();
            if (res.contains("Delete successful")) {
                result.put("Result", true);
            } else {
                result.put("Result", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return (result.get("Result") != null) && result.get("Result");
    }

    /**
     * Sends author and title, then one News[] field per allowed key of each map in newsContent.
     * Only the text, file_image and file_audio keys are sent; others are dropped. Example: a map
     * with text "Hi" sends "<text>Hi</text>".
     */
    public static void addNewsAndEvents(final String caster, final String title, final ArrayList<HashMap<String, Object>> newsContent) {

        final String requestURL = server + "Add_News_and_Events.php";

        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
            multipartUtility.addFormField("Author", caster);
            multipartUtility.addFormField("Title", title);
            for (HashMap<String, Object> h : newsContent) {
                // Keys inside one map come out in HashMap iteration order, not insertion order, so
                // text and file_image of one map may be sent in either order. The order of the
                // maps in newsContent is kept.
                for (String s : h.keySet()) {
                    if (s.equals("text") | s.equals("file_image") | s.equals("file_audio")) {
                        multipartUtility.addFormField("News[]", "<"+s+">"+h.get(s)+"</"+s+">");
                    }
                }
            }
            List<String> res = multipartUtility.finish();

            String result = "";
            for (String s : res) {
                result += (s+"\n");
            }
            Log.i(LOG_TAG, "News and Event entry:\n"+ result);

        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
            }
        }));

        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
    }

    /**
     * Returns the first reply line for owner and field, or null when the request throws or the
     * reply is empty.
     */
    public static String getAcceptanceState(final String owner, final String field) {
        final HashMap<String, String> result = new HashMap<>();
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            String requestURL = server + "Get_Acceptance_State.php";
            MultipartUtility multipartUtils = new MultipartUtility(requestURL, CHARSET);
            multipartUtils.addFormField("owner", owner);
            multipartUtils.addFormField("field", field);
            result.put("Result", multipartUtils.finish().get(0));
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return result.get("Result");
    }
    /**
     * value decides the form. A String becomes one value field. An ArrayList becomes one value[]
     * field per allowed key, with link accepted here beside text, file_image and file_audio. Any
     * other type sends no value. identify follows the value fields.
     */
    public static void updateNewsAndEvents(final String column, final String caster, final Object value, final String identify) {

        final String requestURL = server + "Update_News_and_Events.php";

        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
            multipartUtility.addFormField("column", column);
            multipartUtility.addFormField("updater", caster);
            if (value instanceof String) {
                multipartUtility.addFormField("value", (String)value);

            } else if (value instanceof ArrayList) {
                // The unchecked cast is only tested as the loop runs. An element that is not a
                // HashMap throws ClassCastException, the catch below takes it, and the request is
                // not sent.
                for (HashMap<String, Object> h : (ArrayList<HashMap<String, Object>>)value) {
                    for (String s : h.keySet()) {
                        if (s.equals("text") | s.equals("file_image") |
                                s.equals("file_audio") | s.equals("link")) {
                            multipartUtility.addFormField("value[]", "<"+s+">"+h.get(s)+
                                    "</"+s+">");
                        }
                    }
                }
            }
            multipartUtility.addFormField("identify", identify);
            List<String> res = multipartUtility.finish();

            String result = "";
            for (String s : res) {
                result += (s+"\n");
            }
            Log.i(LOG_TAG, "News and Event update:\n"+ result);

        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
            }
        }));

        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
    }

    /**
     * start and amount are always sent; order, where, group and having only when not null; and
     * owner only for a non-empty registered name. The reply is joined into one string and cut into
     * <news> blocks. Each block becomes one map, and the list is empty when nothing parses.
     */
    public static ArrayList<HashMap<String, Object>> getNewsAndEvents(final String from, final String to, final String order, final String where, final String group, final String having) {
        final String requestURL = server + "Get_News_and_Events.php";

        final ArrayList<HashMap<String, Object>> data = new ArrayList<>();

        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
            Log.i(LOG_TAG, "getNewsAndEvents:\nstart="+from+"; amount="+to+"; order="+order
                        +"; where="+where+"; groupBy="+group+"; having="+having);
            multipartUtility.addFormField("start", from);
            multipartUtility.addFormField("amount", to);
            if (order != null) {
                multipartUtility.addFormField("order", order);
            }
            if (where != null) {
                multipartUtility.addFormField("where", where);
            }
            if (group != null) {
                multipartUtility.addFormField("group", group);
            }
            if (having != null) {
                multipartUtility.addFormField("having", having);
            }
            if (PublicClass.RegisteredName != null && !PublicClass.RegisteredName.isEmpty()) {
                multipartUtility.addFormField("owner", PublicClass.RegisteredName);
            }

            List<String> res = multipartUtility.finish();
            String result = "";
            for (String s : res) {
                        result += (s+"\n");
                    }
            Log.i(LOG_TAG, "News and Events Result:\n" + result);

            final String xmlStart = "<news>";
            final String xmlEnd = "</news>";
            final String casterStart = "<caster>";
            final String casterEnd = "</caster>";
            final String casterNameStart = "<caster_name>";
            final String casterNameEnd = "</caster_name>";
            final String titleStart = "<title>";
            final String titleEnd = "</title>";
            final String dateStart = "<date>";
            final String dateEnd = "</date>";
            final String idStart = "<id>";
            final String idEnd = "</id>";
            final String partStart = "<part>";
            final String partEnd = "</part>";
            // index marks where the next search starts. String.indexOf treats the starting -1 as
            // 0, so the first pass searches from the beginning.
            int index = -1;

            while (index < result.length()-1) {
                // no further news entry: the index could not advance anymore
                if (result.indexOf(xmlEnd, index) < 0) {
                    break;
                }
                try {
                    // st points just past the next <news>, and the block runs up to the next
                    // </news>. Each tag inside the block is found by its first occurrence.
                    int st = result.indexOf(xmlStart, index) + xmlStart.length();
                    String substring = result.substring(st, result.indexOf(xmlEnd, index));

                    HashMap<String, Object> newsAdd = new HashMap<>();
                    // index moves past this block before any tag is read. A block missing caster,
                    // title or another tag then throws into the inner catch, and the loop resumes
                    // with the next block instead of repeating this one.
                    index = result.indexOf(xmlEnd, index) + xmlEnd.length();

                    Log.i(LOG_TAG, "News:\n" + substring);
                    Log.i(LOG_TAG, "Index:" + index);
                    // "<caster>" does not match inside "<caster_name>", because an underscore
                    // follows the word there. Example block:
                    // "<caster>ann@x</caster><caster_name>Ann</caster_name><title>Gig</title><date>d</date><part>p</part><id>7</id>"
                    // yields caster ann@x, caster_name Ann, title Gig, date d, part p and id 7.
                    st = substring.indexOf(casterStart) + casterStart.length();
                    String caster = substring.substring(st,
                            substring.indexOf(casterEnd));
                    newsAdd.put("caster", caster);
                    Log.i(LOG_TAG, "caster:\n" + caster);

                    st = substring.indexOf(casterNameStart) + casterNameStart.length();
                    String casterName = substring.substring(st, substring.indexOf(casterNameEnd));
                    newsAdd.put("caster_name", casterName);
                    Log.i(LOG_TAG, "caster_name:\n" + casterName);

                    st = substring.indexOf(titleStart) + titleStart.length();
                    String title = substring.substring(st,
                            substring.indexOf(titleEnd));
                    newsAdd.put("title", title);
                    Log.i(LOG_TAG, "title:\n" + title);

                    st = substring.indexOf(dateStart) + dateStart.length();
                    String date = substring.substring(st,
                            substring.indexOf(dateEnd));
                    newsAdd.put("date", date);
                    Log.i(LOG_TAG, "date:\n" + date);

                    st = substring.indexOf(partStart) + partStart.length();
                    String part = substring.substring(st,
                            substring.indexOf(partEnd));
                    newsAdd.put("part", part);
                    Log.i(LOG_TAG, "part:\n" + part);

                    st = substring.indexOf(idStart) + idStart.length();
                    String id = substring.substring(st,
                            substring.indexOf(idEnd));
                    newsAdd.put("id", id);
                    Log.i(LOG_TAG, "id:\n" + id);

                    newsAdd.put("tries", 0);
                    newsAdd.put("art", null);

                    data.add(newsAdd);
                } catch (Exception e) {
                    e.printStackTrace();
                    new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
            }
        }));

        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return data;
    }

    /**
     * Parses the whole reply as one XML document and returns processNode of its root: a one-key
     * map from the root's tag name to that root's content list. Returns null when parsing fails or
     * the request throws.
     */
    public static HashMap<String, ArrayList<Object>> loadNewsAndEvent(final String newsId, final String from, final String to) {
        final HashMap<String, HashMap<String, ArrayList<Object>>> data = new HashMap<>();
        final String requestURL = server + "Load_News_and_Event.php";
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
            multipartUtility.addFormField("newsId", newsId);
            multipartUtility.addFormField("from", from);
            multipartUtility.addFormField("to", to);

            List<String> res = multipartUtility.finish();
            String result = "";
            for (String s : res) {
                result += (s+"\n");
            }
            Log.i(LOG_TAG, "Loading news and event:\n" + result);

            Document xmlDoc = loadXMLFromString(result);
            if (xmlDoc != null) {
                Log.i(LOG_TAG, "xmlDoc is NOT null");
                // Example: "<news><title>T</title></news>" gives {news=[{title=[T]}]}. Whitespace
                // between elements would also appear as String entries in those lists.
                data.put("Result", processNode(xmlDoc.getDocumentElement()));
            } else {
                Log.i(LOG_TAG, "xmlDoc IS null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
            }
        }));

        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return data.get("Result");
    }

    /**
     * Returns true only when the first reply line starts with "Sent". A failure puts false
     * explicitly, and an empty reply ends there too, since get(0) throws into the catch.
     */
    public static boolean sendEmail(final String email) {
        final HashMap<String, Boolean> result = new HashMap<>();
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            String requestURL = server + "Send_Email.php";
            MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
            multipartUtility.addFormField("email", email);
            List<String> response = multipartUtility.finish();
            StringBuilder builder = new StringBuilder();
            for (String s: response){
                builder.append(s).append("\n");
            }
            Log.i(LOG_TAG, "Send_Mail results:\n"+builder);
            if (response.get(0).startsWith("Sent")) {
                result.put("Result", true);
            } else {
                result.put("Result", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
            result.put("Result", false);
        }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return (result.get("Result") != null) && result.get("Result");
    }

    /**
     * When the first reply line starts with "Code:", returns that line with every "Code:" removed;
     * for example, "Code:4821" gives "4821". Any other first line gives "Error". A failed or empty
     * reply gives null, which callers must tell apart from "Error".
     */
    public static String validateEmail(final String code, final String email) {
        final HashMap<String, String> result = new HashMap<>();
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            String requestURL = server + "Validate_Code.php";
            MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
            multipartUtility.addFormField("code", code);
            multipartUtility.addFormField("email", email);

            String result2 = "";
            List<String> response = multipartUtility.finish();

            if (response.get(0).startsWith("Code:")) {
                result.put("Result", response.get(0).replace("Code:", ""));
            } else {
                result.put("Result", "Error");

            }

            for (String s: response){
                result2 += s+"\n";
            }
            Log.i(LOG_TAG, "Email Code Validation:\n"+result2);
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return result.get("Result");
    }

    /**
     * Sends the paging values and group, parses the reply as XML, and returns one map per <group>
     * element, found at any depth under the root by getElementsByTagName. An invalid document or a
     * failed request gives an empty list.
     */
    public static ArrayList<HashMap<String, Object>> getNewsGroup(final String startPoint, final String limit, final String group) {
        final ArrayList<HashMap<String, Object>> data = new ArrayList<>();
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            String requestURL = server + "Get_News_Group.php";
            MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
            multipartUtility.addFormField("start", startPoint);
            multipartUtility.addFormField("amount", limit);
            multipartUtility.addFormField("group", group);

            String result = "";
            List<String> holder = multipartUtility.finish();
            for (String s : holder) {
                result += s + "\n";
            }
            Log.i(LOG_TAG, "News Group Result:\n" + result);

            Document xmlDoc = loadXMLFromString(result);
            if (xmlDoc != null) {
                Element tag = xmlDoc.getDocumentElement();
                NodeList groups = tag.getElementsByTagName("group");
                for (int i = 0; i < groups.getLength(); i++) {
                    if (groups.item(i).getNodeType() == Node.ELEMENT_NODE) {

                        Element element = (Element) groups.item(i);
                        HashMap<String, Object> items = new HashMap<>();
                        NodeList children = element.getChildNodes();
                        // Only element children are read. Each tag maps to its full text content,
                        // and a repeated tag keeps the last value. Example:
                        // <group><title>A</title><id>3</id></group> gives {title=A, id=3, tries=0,
                        // art=null}.
                        for (int j = 0; j < children.getLength(); j++) {
                            if (children.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                Element child = (Element) children.item(j);
                                items.put(child.getTagName(), child.getTextContent());
                            }
                        }

                        items.put("tries", 0);
                        items.put("art", null);
                        data.add(items);

                    }
                }
            } else {
                Log.i(LOG_TAG, "News group Invalid xml");
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return data;
    }

    /**
     * Sends the registered name as owner, with habit. Returns true only when the first reply line
     * equals "true"; any other reply, an empty one, or a failed request gives false.
     */
    public static boolean syncHabits(final String habit) {
        final HashMap<String, Boolean> result = new HashMap<>();
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            String requestURL = server + "SyncHabits_Db.php";
            MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
            multipartUtility.addFormField("owner", PublicClass.RegisteredName);
            multipartUtility.addFormField("habit", habit);
            List<String> response = multipartUtility.finish();
            String respons = "";
            for (String t : response) {
                respons += t+"\n";
            }
            if (response.get(0).equals("true")) {
                result.put("Result", true);
            } else {
                result.put("Result", false);
            }
            Log.i(LOG_TAG, "SyncHabit:\n"+respons);
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return (result.get("Result") != null) && result.get("Result");
    }

    /**
     * Posts document to Connection_Logging.php and records the server's verdict under BlockState,
     * in the private preferences named by R.string.app_code_name.
     */
    static void sendUserData(final String document) {
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            String requestURL = server + "Connection_Logging.php";
            MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
            multipartUtility.addFormField("document", document);
            List<String> response = multipartUtility.finish();
            StringBuilder builder = new StringBuilder();
            SharedPreferences prefs = context
                    .getSharedPreferences(context.getString(R.string.app_code_name),
                            Context.MODE_PRIVATE);
            for (String s: response){
                builder.append(s).append("\n");
            }

            // BlockState is set to true only when some line equals "Block" exactly. Every other
            // reply clears it. A null context throws before the
            // request result is used, and the catch handles it.
            if (response.contains("Block")) {
                prefs.edit().putBoolean("BlockState", true).apply();
            } else {
                prefs.edit().putBoolean("BlockState", false).apply();
            }
            Log.i(LOG_TAG, "UserData\n" + builder);
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
    }

    /**
     * Posts an error report as document. Returns true only when the reply is non-empty and its
     * first line equals "true". The isEmpty guard makes an empty reply false without going through
     * the catch.
     */
    static boolean sendException(final String string) {
        final HashMap<String, Boolean> result = new HashMap<>();

        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            String requestURL = server + "SyncException.php";
            MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
            multipartUtility.addFormField("document", string);
            List<String> response = multipartUtility.finish();
            result.put("Result", !response.isEmpty() && response.get(0).equals("true"));
            StringBuilder builder = new StringBuilder();
            for (String s : response) {
                builder.append(s).append("\n");
            }
            Log.i(LOG_TAG, "Exception Sender:\n"+builder);
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
            }
        }));

        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }

        return (result.get("Result") != null) && result.get("Result");
    }

    /**
     * Same exchange as sendException, but against App_Usage.php and without the emptiness guard.
     * An empty reply throws on get(0), and the method returns false through the catch and the null
     * check.
     */
    static boolean sendAppUsageData(final String usage) {
        final HashMap<String, Boolean> holder = new HashMap<>();
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            String requestURL = server + "App_Usage.php";
            MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
            multipartUtility.addFormField("document", usage);
            List<String> response = multipartUtility.finish();
            StringBuilder builder = new StringBuilder();
            holder.put("Return", response.get(0).equals("true"));
            for (String s : response) {
                builder.append(s).append("\n");
            }
            Log.i(LOG_TAG, "AppUsageData\n"+builder);
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
            }
        }));

        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return (holder.get("Return") != null) && holder.get("Return");
    }

    /**
     * The user field falls back in order: RegisteredName, then UnregisteredName1, then
     * UnregisteredName2, so the first of these that is not null is sent. Failures in the worker
     * are printed only; only an interrupted join is stored through ReverbException.
     */
    static boolean sendSuggestion(final String sub) {
        final HashMap<String, Boolean> res = new HashMap<>();
        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            String requestURL = server + "Make_Suggestion.php";
            MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
            multipartUtility.addFormField("suggestion", sub);
            multipartUtility.addFormField("user",
                    PublicClass.RegisteredName != null ? PublicClass.RegisteredName : PublicClass.UnregisteredName1 != null ?
                            PublicClass.UnregisteredName1 : PublicClass.UnregisteredName2);
            List<String> response = multipartUtility.finish();
            StringBuilder builder = new StringBuilder();
            res.put("Return", response.get(0).equals("true"));
            for (String s : response) {
                builder.append(s).append("\n");
            }
            Log.i(LOG_TAG, "Make_Suggestion:\n"+builder);
        } catch (Exception e) {
            e.printStackTrace();
        }
            }
        }));
        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return (res.get("Return") != null) && res.get("Return");
    }
    /**
     * Returns the registered user's whole reply, joined with a newline after each line, or null
     * when the request throws. Nothing is parsed here.
     */
    static String checkSuggestion(){
        final HashMap<String, String> suggestion = new HashMap<>();

        Thread thread = (new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            String requestURL = server + "Suggestions.php";
            MultipartUtility multipartUtility = new MultipartUtility(requestURL, CHARSET);
            multipartUtility.addFormField("user", PublicClass.RegisteredName);
            List<String> response = multipartUtility.finish();
            StringBuilder builder = new StringBuilder();
            for(String s: response) {
                builder.append(s).append("\n");
            }
            suggestion.put("Result", builder.toString());
            Log.i(LOG_TAG, "Suggestion xml:\n"+builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
            }
        }));

        try {
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return suggestion.get("Result");
    }

    /**
     * Parses xml on the calling thread and returns the document. On any parse or setup error it
     * hands the error to ReverbException and returns null. loadNewsAndEvent and getNewsGroup test
     * for that null and skip their parsing.
     */
    public static Document loadXMLFromString(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // With this feature on, the parser rejects any input that holds a DOCTYPE
                // declaration, so such a reply throws and null is returned.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // parser without this feature: parse as before
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xml));

            return builder.parse(is);
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(context, e).storeException(ServerHandler.class.getCanonicalName());
        }
        return null;
    }

    /**
     * Turns one element into a map with a single key, its tag name, whose list holds its children
     * in order. Element children become nested maps built by recursion, and text nodes become
     * Strings. Comments, CDATA and other node types are skipped, and a null or non-element node
     * gives an empty map. Example: <a>x<b>y</b></a> gives {a=[x, {b=[y]}]}.
     */
    static HashMap<String, ArrayList<Object>> processNode(Node node) {
        HashMap<String, ArrayList<Object>> nodes = new HashMap<>();
        if (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                NodeList children;
                ArrayList<Object> content = new ArrayList<>();
                children = node.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    short nodeType = children.item(i).getNodeType();
                    switch (nodeType) {
                        case Node.ELEMENT_NODE:
                            Node item = children.item(i);
                            content.add(processNode(item));
                            break;
                        case Node.TEXT_NODE:
                            String nodeValue = children.item(i).getNodeValue();
                            content.add(nodeValue);
                            break;
                    }
                }
                nodes.put(node.getNodeName(), content);
                Log.i(LOG_TAG, "Process Node:\n node name="+node.getNodeName());
            }
        }
        return nodes;
    }

    /**
     * Groups the element nodes of a list by tag, so repeated tags share one list. An element with
     * element children adds a recursive map, and a leaf adds its text content. Example:
     * <a>1</a><a>2</a><b><c>x</c></b> gives {a=[1, 2], b=[{c=[x]}]}. The child loop in the leaf
     * branch only logs.
     */
    private static HashMap<String, ArrayList<Object>> processNodes(NodeList nodes) {
        HashMap<String, ArrayList<Object>> nodeStore = new HashMap<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node item = nodes.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                String tag = item.getNodeName();
                ArrayList<Object> content;
                // Reusing the stored list for a tag seen before is what lets repeated siblings
                // build up instead of replacing one another.
                if (!nodeStore.containsKey(tag)) {
                    content = new ArrayList<>();
                } else {
                    content = nodeStore.get(tag);
                }
                if (hasRealChildren(item)) {
                    content.add(processNodes(item.getChildNodes()));
                    Log.i(LOG_TAG,"HashMap content; tag="+tag+"; content="+item.getTextContent());
                    Log.i(LOG_TAG,"HashMap value; tag="+tag+"; value="+item.getNodeValue());
                } else {
                    content.add(item.getTextContent());
                    Log.i(LOG_TAG,"String content; tag="+tag+"; content="+item.getTextContent());
                    if (item.hasChildNodes()) {
                        NodeList l = item.getChildNodes();
                        for (int j = 0; j < l.getLength(); j++) {
                            Log.i(LOG_TAG,"Going through child="+j+" of node="+tag);
                            if (l.item(j) != null) {
                                Log.i(LOG_TAG,"String value"+j+"; tag="+tag+" ,subtag="+l.item(j).getNodeName()+"; value="
                                        +l.item(j).getNodeValue());

                            } else {
                                Log.i(LOG_TAG,"String value"+j+"; tag="+tag+", was null");

                            }
                            Log.i(LOG_TAG,"------------------end-----------------");

                        }
                    }
                }
                nodeStore.put(tag, content);
            }
        }
        return nodeStore;
    }
    /**
     * Returns the value of the last #text child, so <t>a<b/>c</t> gives c. An element with no text
     * child gives null.
     */
    private static String realTextContent(Node node) {
        NodeList nodes = node.getChildNodes();
        String res = null;
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeName().equals("#text")) {
                res = nodes.item(i).getNodeValue();
            }
        }
        return res;
    }

    /**
     * Returns true when at least one direct child is an element; text, comments and other node
     * types do not count. So <t>abc</t> gives false and <t><b/></t> gives true.
     */
    public static boolean hasRealChildren(Node node) {
        if (node.hasChildNodes()){
            NodeList nl = node.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lists the positions in a processNode content list that hold one kind of entry: "text" picks
     * String entries and "child" picks HashMap entries. Example: ["\n", {title=[T]}, "x"] gives
     * [0, 2] for text and [1] for child. A null list or any other nType gives an empty list. A
     * null nType throws, since a switch on a null String does.
     */
    static ArrayList<Integer> getNodeContent(ArrayList<Object> arrayList, String nType) {
        ArrayList<Integer> place = new ArrayList<>();
        if (arrayList != null) {
            for (int i = 0; i < arrayList.size(); i++) {
                switch (nType) {
                    case "text":
                        if (arrayList.get(i) instanceof String) {
                            place.add(i);
                        }
                        break;
                    case "child":
                        if (arrayList.get(i) instanceof HashMap) {
                            place.add(i);
                        }
                        break;
                }
            }
        }
        return place;
    }
}
