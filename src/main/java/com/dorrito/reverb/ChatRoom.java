/*
 * Shows one chat session, which is stored as an XML file on external storage, and lets the user
 * add messages to it. onCreate reads the session file name and member list from the launching
 * intent and loads the profile pictures and the partner's bubble colour. It then calls readChat,
 * which rebuilds the whole message list by calling chatBubble once per message element. The send
 * listener appends a message through sendMessage and then re-reads the file; a local broadcast
 * receiver, registered only between onStart and onStop, re-reads the file or restarts on another
 * session when the session changes elsewhere. Image and audio bubbles load thumbnails on
 * background threads, and their click handlers LoadMediaClick and DownloadMedia open the media or
 * save it to a chosen folder.
 */
package com.dorrito.reverb;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RotateDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.inmobi.ads.InMobiBanner;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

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

public class ChatRoom extends ReverbActivities.ReverbDrawerActivity{
    private static final String LOG_TAG="ChatRoom";
    /**
     * Request code passed by both onResume and permissionGetter and matched in
     * onRequestPermissionsResult; only its identity matters, not its value.
     */
    private final static int MY_PERMISSION_REQUEST_READ_STORAGE = 0x30;
    private ViewGroup main_layout;
    private InMobiBanner adView;
    private UpdateChatReceiver chatUpdate;
    private SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
    /**
     * Formats the "date" attribute written by sendMessage: hour on a 12-hour clock, minutes, the
     * AM/PM marker of the default locale, then day, month and two-digit year. It is touched only
     * from sendMessage, which runs on the UI thread.
     */
    private SimpleDateFormat timeFormat =new SimpleDateFormat("hh:mma dd/MM/yy", Locale.getDefault());
    /**
     * Compound editor whose send button, editor text and dataMap of attached media supply every
     * field of an outgoing message.
     */
    private EditTextSpecial emojiEdit;
    private LinearLayout chatroom_layout;
    /**
     * sessionName is the session file's name inside chatpath, including its ".xml" suffix;
     * removing the suffix gives the session id that the databases and ChatUpdater use. memName is
     * the partner's display name, used in the bubbles and in the action bar title.
     */
    private String sessionName,memName;
    /**
     * Comes from the "Member_Names" extra; only the first entry is read, and it is treated as the
     * chat partner.
     */
    private ArrayList<String> membernames;
    /**
     * Profile pictures, left null when the file is missing or cannot be decoded; chatBubble then
     * keeps the layout's own image.
     */
    private BitmapDrawable meImage,memImage;
    private File chatpath,images,thumbs;
    /**
     * Background colour for the partner's bubbles; 0 means no usable colour was found, which makes
     * onCreate pick a random one.
     */
    private int membercolor =0;
    private Random rand =new Random();
    private SQLiteOpenHelper chatdb,savemedia;
    /**
     * Keys for View.setTag(int, Object). The framework requires such keys to be application
     * resource ids, so existing ids are reused here rather than plain integers.
     */
    private final int DATATYPE =R.id.news_data_type, FILENAME =R.id.news_file_name;
    /**
     * Maps editor buttons to their help strings; the map is handed to the help touch listener
     * installed in onStart.
     */
    private HashMap<View,Integer> helptext=new HashMap<>();
    /**
     * Counts denials of the storage permission in this activity instance;
     * onRequestPermissionsResult finishes the activity at the third denial.
     */
    private int readPermissionRejectCount=0;
    /**
     * The order matters here: the message is written to the file first, and the file is then
     * re-read so that the new bubble comes from the stored data. The editor is cleared last. If
     * sendMessage throws, readChat and the reset are skipped, the typed text stays in the editor,
     * and the exception is stored.
     */
    private View.OnClickListener send =new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            try {
                sendMessage(new File(chatpath,sessionName));
                readChat(new File(chatpath,sessionName));
                emojiEdit.toTextEntry();
                emojiEdit.setEditorText("");
            } catch (Exception e) {
                e.printStackTrace();
                new ReverbException(ChatRoom.this,e).storeException(ChatRoom.this.getClass().getCanonicalName());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The lookups that follow run after both the drawer shell and the chat content have been
        // set, so views from either layout can be found.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_navigation);
        onDrawerCreate(R.layout.activity_chat_room);
        main_layout = (ViewGroup) findViewById(R.id.main_layout);
        savemedia =SavedMediaDatabase.setDbHelper(getApplicationContext());
        chatdb = ChatSessionDatabase.setDbHelper(getApplicationContext());
        chatroom_layout = (LinearLayout) findViewById(R.id.char_room_layout);
        // Every later resume or pause call on this banner is wrapped in a try block, so any
        // failure there is only printed.
        adView = PublicClass.displayAdView(this, (RelativeLayout) findViewById(R.id.ad_container));

        emojiEdit=(EditTextSpecial) findViewById(R.id.sender);
        emojiEdit.send.setOnClickListener(send);
        emojiEdit.setOnSoftKeyChangeListener(new EditTextSpecial.OnSoftKeyChangeListener() {
            @Override
            public void onSoftKeyChange(boolean isKeyOn) {
                /**
                 * Attempting to remove the ad when keyboard comes on and return it when keyboard is off
                 */
                if (findViewById(R.id.ad_container)!=null){
                    // The ad is shown and resumed only when the soft keyboard is hidden and the
                    // network flag is set. In every other case it is paused and set to GONE, so
                    // the layout gives its space back to the chat.
                    if (!isKeyOn & PublicClass.netConn) {
                        findViewById(R.id.ad_container).setVisibility(View.VISIBLE);
                        try {
                            adView.resume();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else{
                        try{
                            adView.pause();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        findViewById(R.id.ad_container).setVisibility(View.GONE);
                    }
                }
            }
        });
        // The editor's three sub-buttons and its send button get help texts; these views are
        // looked up inside the editor, not in the activity layout.
        helptext.put(emojiEdit.findViewById(R.id.editor_sub_button1),R.string.help_editor_image);
        helptext.put(emojiEdit.findViewById(R.id.editor_sub_button2),R.string.help_editor_audio);
        helptext.put(emojiEdit.findViewById(R.id.editor_sub_button3),R.string.help_editor_emoji);
        helptext.put(emojiEdit.send,R.string.help_chat_send);

        // All three folders sit under external storage in /Android/data/ followed by the package
        // name. DownloadMedia, by contrast, builds its default folder from the app_code_name
        // string.
        chatpath = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/chatSessions");
        images = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/images");
        thumbs = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/chat-thumbs");
        // Only logs whether the thumbnail folder exists; nothing here creates it.
        if (thumbs.exists()&thumbs.isDirectory()){
            Log.i(LOG_TAG,"thumbs folder exists");
        }
        else{
            Log.i(LOG_TAG,"thumbs folder non-existing");
        }

        // "Session_Name" carries the file name with its ".xml" suffix, and "Member_Names" carries
        // the member list; both are read again when UpdateChatReceiver restarts the activity.
        sessionName = getIntent().getStringExtra("Session_Name");
        membernames = getIntent().getStringArrayListExtra("Member_Names");

        // The file is decoded once just to test that it is a readable image, and BitmapDrawable
        // then decodes it again. A missing or broken file leaves the field null.
        if (BitmapFactory.decodeFile(new File(images, PublicClass.RegisteredName + ".jpg").getPath()) != null)
            meImage = new BitmapDrawable(getResources(), new File(images, PublicClass.RegisteredName + ".jpg").getPath());
        if (BitmapFactory.decodeFile(new File(images,membernames.get(0)+".jpg").getPath())!=null)
            memImage=new BitmapDrawable(getResources(),new File(images,membernames.get(0)+".jpg").getPath());
        memName= ChatSessionDatabase.getFriendName(chatdb,membernames.get(0));

        // The session id is the file name without its suffix; for example, "abc.xml" becomes
        // "abc".
        ChatSessionDatabase.makeOld(chatdb,sessionName.replace(".xml",""));
        // When this session has a pending entry in ChatUpdater.sessions, that entry is removed and
        // the notification is rebuilt from what is left. The file parsed is that of the first
        // remaining session, or this session's own file if the list is now empty. For example,
        // with ["a","b"] and b.xml opened, the list becomes ["a"] and a.xml is parsed; with only
        // ["a"] and a.xml opened, the list empties and a.xml itself is parsed.
        if (ChatUpdater.sessions.contains(sessionName.replace(".xml",""))){
            ChatUpdater.sessions.remove(sessionName.replace(".xml",""));
            try {
                Document chatdoc= DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(chatpath,ChatUpdater.sessions.isEmpty()?sessionName:ChatUpdater.sessions.get(0)+".xml"));
                ChatUpdater.setNotification(ChatUpdater.sessions,chatdoc,ChatRoom.this,chatdb);
            } catch (Exception e) {
                e.printStackTrace();
                new ReverbException(ChatRoom.this,e).storeException(ChatRoom.this.getClass().getCanonicalName());
            }
        }

        try {
            // getMemberColor returns "" when the root has no "color" attribute, and
            // Integer.valueOf("") throws NumberFormatException. That case is expected, so it is
            // not stored, and membercolor stays 0.
            membercolor =Integer.valueOf(getMemberColor(new File(chatpath,sessionName)));
        } catch (Exception e) {
            e.printStackTrace();
            if (!(e instanceof NumberFormatException))
                new ReverbException(ChatRoom.this,e).storeException(ChatRoom.this.getClass().getCanonicalName());
        }
        if (membercolor ==0) {
            // Random fallback: alpha falls in 50..199, and each of red, green and blue in 0..254,
            // because nextInt excludes its bound. The colour is not written back to the file, so
            // each opening of a session without a colour may draw a different one.
            membercolor = Color.argb(rand.nextInt(150) + 50, rand.nextInt(255), rand.nextInt(255), rand.nextInt(255));
        }

        try {
            readChat(new File(chatpath,sessionName));
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(ChatRoom.this,e).storeException(ChatRoom.this.getClass().getCanonicalName());
        }
        // The receiver is only created here; it is registered in onStart and unregistered in
        // onStop, so updates arrive only while the activity is visible.
        chatUpdate=new UpdateChatReceiver();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Help mode is switched off on every start and stop, so it never carries over from a
        // previous visible period.
        PublicClass.helpActivated=false;
        LocalBroadcastManager.getInstance(this).registerReceiver(chatUpdate,new IntentFilter("com.dorrito.reverb.action.UPDATE_CHAT_SESSION"));

        // Usage rows are keyed by the registered name, or by the app id when there is no name yet;
        // onStop writes the matching "Stopped" row.
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this),
                PublicClass.RegisteredName!=null && PublicClass.RegisteredName.length()>0?PublicClass.RegisteredName:PublicClass.appId,
                "ChatRoom",null,"Started",null);
        // Polls every 100 ms until both menu and main_layout are non-null, because the help touch
        // listener needs the menu's help item. An interrupt is only printed and the loop keeps
        // polling. The listener itself is installed on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // wait until both the options menu and the main layout are available
                while(menu ==null|main_layout==null){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        main_layout.setOnTouchListener(new PublicClass.HelpTouch(main_layout ,ChatRoom.this, helptext,menu.findItem(R.id.action_helper)));
                        Log.i(LOG_TAG,"Help Activating!!!");
                    }
                });
            }
        }).start();
        try {
            adView.resume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        PublicClass.helpActivated=false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatUpdate);

        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this),
                PublicClass.RegisteredName!=null && PublicClass.RegisteredName.length()>0?PublicClass.RegisteredName:PublicClass.appId,
                "ChatRoom",null,"Stopped",null);
        try {
            adView.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume until the permission is granted. The first time the count is 0, so
        // the system prompt is shown directly. After a denial, the explanation dialog is shown
        // instead whenever the system says a rationale should be shown.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (readPermissionRejectCount>0&ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.READ_EXTERNAL_STORAGE)){
                permissionGetter();
            }else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},MY_PERMISSION_REQUEST_READ_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults)
    {
        // An interrupted request gives empty arrays; the early return below treats that as no
        // answer.
        ArrayList<String> permissionAsked=new ArrayList<>(Arrays.asList(permissions));
        // An interrupted request gives empty arrays; it is no answer, and onResume asks again.
        if (grantResults.length==0) return;

        switch (requestCode)
        {
            case MY_PERMISSION_REQUEST_READ_STORAGE:
            {
                // Looks the result up by the position of the storage permission in the request,
                // not by assuming it is at index 0.
                if (grantResults[permissionAsked.indexOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)] != PackageManager.PERMISSION_GRANTED) {
                    readPermissionRejectCount++;
                    // The first and second denials leave askAgain true; the third makes it false,
                    // so the activity finishes. It also finishes as soon as the system stops
                    // offering a rationale, for example after the user chooses not to be asked
                    // again.
                    boolean askAgain= readPermissionRejectCount < 3;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.READ_EXTERNAL_STORAGE)&askAgain) {
                        permissionGetter();
                    }else
                        finish();
                }else{
                    // Once the permission is granted, recreate runs onCreate again, so the session
                    // file, images and colour are read with storage now available.
                    recreate();
                }
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean creationBool;
        // The drawer's menu is built from the chat-sessions menu, and the re-friend action is then
        // removed for this screen.
        creationBool=onDrawerCreateOptionsMenu(menu,R.menu.menu_chat_sessions);
        menu.removeItem(R.id.action_re_friend);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null){
            String colorHex=String.format("%x",Color.alpha(membercolor))+String.format("%x",Color.red(membercolor))+String.format("%x",Color.green(membercolor))+String.format("%x",Color.blue(membercolor));
            // Appends " with " and the partner's name to whatever title the bar already has.
            actionBar.setTitle(actionBar.getTitle()+" with "+memName);
            if (memImage!=null) {
                Bitmap original = memImage.getBitmap();
                // Shrinks the partner's picture to 100 by 100 pixels without filtering and uses it
                // as the bar's home/up indicator.
                Bitmap scaled = Bitmap.createScaledBitmap(original, 100, 100, false);
                Drawable contactImage = new BitmapDrawable(getResources(), scaled);
                actionBar.setHomeAsUpIndicator(contactImage);
            }
        }
        return creationBool;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer handling in the superclass gets the first chance at the item; ChatMenu sees
        // it only when the superclass returns false.
        return super.onOptionsItemSelected(item) || ChatMenu.getMenu(item,this,drawerToggle);
    }

    /**
     * Explains why storage access is needed. OK repeats the request with the same request code, so
     * its answer goes back through onRequestPermissionsResult. Cancel only closes the dialog, so
     * the next onResume checks again.
     */
    private void permissionGetter(){
        AlertDialog.Builder builder = new AlertDialog.Builder(ChatRoom.this);
        builder.setMessage(R.string.storage_permission_rational)
                .setTitle(R.string.permission_topic)
                .setPositiveButton(android.R.string.ok, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(ChatRoom.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_READ_STORAGE);
                            }
                        })
                .setNegativeButton(android.R.string.cancel, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        PublicClass.ReverbDialog permission= PublicClass.ReverbDialog.instantiate(builder);
        permission.show(getSupportFragmentManager(),null);
    }

    /**
     * Builds one message view. The owner decides which side's picture slot is used and what label
     * is shown: the registered user gets the "me" text and image1, with image2 hidden, and anyone
     * else gets memName and image2, with image1 hidden. clrCode is written into the bubble's
     * GradientDrawable background.
     */
    private LinearLayout chatBubble(String owner, String dataType, String content, String dateTime, int clrCode){
        LinearLayout bubbleLayout=(LinearLayout) getLayoutInflater().inflate(R.layout.chat_bubble,chatroom_layout,false);

        if (owner.equals(PublicClass.RegisteredName)){
            ((TextView)bubbleLayout.findViewById(R.id.chat_owner)).setText(getString(R.string.chat_me));
            bubbleLayout.findViewById(R.id.chat_image2).setVisibility(View.GONE);
            if (meImage!=null)
                ((ImageView)bubbleLayout.findViewById(R.id.chat_image1)).setImageDrawable(meImage);
        }else{
            ((TextView)bubbleLayout.findViewById(R.id.chat_owner)).setText(memName);
            bubbleLayout.findViewById(R.id.chat_image1).setVisibility(View.GONE);
            if (memImage!=null)
                ((ImageView)bubbleLayout.findViewById(R.id.chat_image2)).setImageDrawable(memImage);
        }
        LinearLayout message_layout=(LinearLayout) bubbleLayout.findViewById(R.id.chat_message);
        ((TextView)bubbleLayout.findViewById(R.id.chat_time)).setText(dateTime);

        // The cast assumes that the chat_bubble view's background in the layout is a
        // GradientDrawable, because only that type can have its colour set this way.
        GradientDrawable backColor=((GradientDrawable) bubbleLayout.findViewById(R.id.chat_bubble).getBackground());
        backColor.setColor(clrCode);
        bubbleLayout.findViewById(R.id.chat_bubble).setBackground(backColor);

        final boolean systemDefault=PublicClass.getEmojiSysDefault(this);

        // Only "Text", "Image" and "Audio" add content. Any other type, including the "" returned
        // for a missing attribute, leaves the message area empty but still shows the owner and
        // time.
        switch (dataType) {
            case "Text":
                EmojiconTextView textView = new EmojiconTextView(ChatRoom.this);
                textView.setUseSystemDefault(systemDefault);
                textView.setText(content);
                message_layout.addView(textView);
                break;
            case "Image":
                // The code relies on child 0 of this layout being the ImageView and child 1 the
                // TextView.
                final LinearLayout displayImage=(LinearLayout) getLayoutInflater().inflate(R.layout.emoji_browse_layout,bubbleLayout,false);
                ((TextView)displayImage.getChildAt(1)).setText(getString(R.string.file_image,content));

                final String finalContent = content;
                // The thumbnail may come from disk or from the server, so it is fetched on a new
                // thread and applied on the UI thread. The placeholder icon is used if the result
                // is null.
                Runnable getImage=new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap img=getImageThumb(owner, finalContent, dataType);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (img==null)
                                    ((ImageView)displayImage.getChildAt(0)).setImageResource(R.drawable.image_ic);
                                else
                                    ((ImageView)displayImage.getChildAt(0)).setImageBitmap(img);
                            }
                        });

                    }
                };
                new Thread(getImage).start();
                message_layout.addView(displayImage);
                // LoadMediaClick reads these two tags to decide what to open, so they must be set
                // on the same view that gets the listener.
                displayImage.setTag(FILENAME, content);
                displayImage.setTag(DATATYPE, dataType);
                displayImage.setOnClickListener(new LoadMediaClick(owner));

                // The preview is added before this button, so it is child 0 of message_layout; the
                // "Open Saved File" choice in DownloadMedia relies on that order.
                Button downloadmedia=new Button(this);
                downloadmedia.setText(getString(R.string.download));
                downloadmedia.setOnClickListener(new DownloadMedia(owner,content,dataType));
                message_layout.addView(downloadmedia);
                break;
            case "Audio":
                final LinearLayout displayAudio=(LinearLayout) getLayoutInflater().inflate(R.layout.emoji_browse_layout,bubbleLayout,false);
                ((TextView)displayAudio.getChildAt(1)).setText(getString(R.string.file_audio,content));

                // Same pattern as for images, with getAudioThumb and a media placeholder icon.
                Runnable getAudioImage=new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap audio_img=getAudioThumb(owner, content, dataType);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (audio_img==null)
                                    ((ImageView)displayAudio.getChildAt(0)).setImageResource(R.drawable.media_image);
                                else
                                    ((ImageView)displayAudio.getChildAt(0)).setImageBitmap(audio_img);
                            }
                        });
                    }
                };
                new Thread(getAudioImage).start();
                message_layout.addView(displayAudio);
                displayAudio.setTag(FILENAME, content);
                displayAudio.setTag(DATATYPE, dataType);
                displayAudio.setOnClickListener(new LoadMediaClick(owner));

                Button downloadMedia=new Button(this);
                downloadMedia.setText(getString(R.string.download));
                downloadMedia.setOnClickListener(new DownloadMedia(owner,content,dataType));
                message_layout.addView(downloadMedia);
                break;
        }
        return bubbleLayout;
    }

    /**
     * Tries sources in turn and returns the first bitmap it finds. First comes the album art of a
     * saved copy of the audio. Next is a saved image recorded under the audio name with its
     * extension changed to ".jpg". Then the server's embedded image at size 50 is tried, and it is
     * also cached. The last resort is the bundled media icon.
     */
    private Bitmap getAudioThumb(String owner, String content, String dataType) {
        // Taken before any slow work and stored as the insert time of the cached thumbnail row.
        long timeIn = Calendar.getInstance().getTimeInMillis();

        String mediaPath=SavedMediaDatabase.getLocationWithType(savemedia,owner,content,dataType);
        if (mediaPath!=null&&!mediaPath.isEmpty()) {
            File saveFile = new File(mediaPath);
            if (saveFile.exists() & saveFile.isFile()) {
                Bitmap art = PublicClass.getAlbumArt(mediaPath, -1, getResources());
                if (art != null)
                    return art;
            }
        }

        // content must contain a dot; for example, "song.mp3" gives "song.jpg", and "a.b.mp3"
        // gives "a.b.jpg" because only the last extension is replaced.
        String audioThumbFile=content.substring(0,content.lastIndexOf("."))+".jpg";

        mediaPath= SavedMediaDatabase.getLocationWithType(savemedia,owner, audioThumbFile,"Image");
        Log.i(LOG_TAG,"Audio thumb path:"+mediaPath);

        if (mediaPath!=null&&!mediaPath.isEmpty()) {
            File saveFile = new File(mediaPath);
            Log.i(LOG_TAG,"path exist and file too?"+saveFile.exists());
            if (saveFile.exists() & saveFile.isFile()) {
                Bitmap albumImg = BitmapFactory.decodeFile(saveFile.getPath());
                Log.i(LOG_TAG,"generated bit?"+(albumImg!=null));
                if (albumImg != null)
                    return albumImg;
            }
        }

        Bitmap metaImage;
        File thumbPath = new File(thumbs, audioThumbFile);
        metaImage= ServerHandler.getEmbeddedImage(content,owner,50);
        // The thumbnail is written only when the server returned an image and the target path
        // resolves inside thumbs; otherwise the image is still returned but not cached.
        if (metaImage!=null && isInThumbs(thumbPath)){
            Log.i(LOG_TAG,"trying to create audio thumb="+audioThumbFile);
            try {
                // Any old file is deleted so that createNewFile succeeds. If createNewFile still
                // returns false, nothing is written and no row is added.
                if (thumbPath.exists())
                    thumbPath.delete();
                if (thumbPath.createNewFile()){
                    Log.i(LOG_TAG,"Actually creating now!");
                    BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(thumbPath));
                    metaImage.compress(Bitmap.CompressFormat.JPEG,80,bos);
                    bos.close();
                    // Records the cache file as an "Image" row under the ".jpg" name, so the
                    // second lookup above finds it on the next call.
                    SavedMediaDatabase.insertRow(savemedia,owner,audioThumbFile,"Image",thumbPath.getPath(),timeIn);
                }
            } catch (IOException e) {
                e.printStackTrace();
                new ReverbException(ChatRoom.this,e).storeException(ChatRoom.this.getClass().getCanonicalName());
            }
        }
        if (metaImage==null)
            metaImage=BitmapFactory.decodeResource(getResources(),R.drawable.media_image);
        return metaImage;
    }

    /**
     * Tries the saved full image first, then a cached thumbnail in thumbs, then a size-50 image
     * from the server, and finally the bundled image icon. A server image is written to thumbs,
     * but unlike the audio case no database row is added, so later calls find it through the
     * folder check.
     */
    private Bitmap getImageThumb(String owner, String content, String dataType) {
        long timeIn = Calendar.getInstance().getTimeInMillis();

        String mediaPath= SavedMediaDatabase.getSaveLocation(savemedia,owner,content);
        if (mediaPath!=null) {
            Bitmap imgBit = BitmapFactory.decodeFile(mediaPath);
            if (imgBit != null)
                return imgBit;
        }
        File thumbPath = new File(thumbs, content);
        // Computed once and used both for reading the cache and for deciding whether the server
        // image may be written.
        boolean thumbInFolder = isInThumbs(thumbPath);
        if (thumbInFolder && thumbPath.exists()) {
            Bitmap thumbBit = BitmapFactory.decodeFile(thumbPath.getPath());
            if (thumbBit != null)
                return thumbBit;
        }
        Bitmap thumbImage = ServerHandler.getResizedImage(owner, content, 50);
        if (thumbImage != null && thumbInFolder) {
            Log.i(LOG_TAG, "trying to create image thumb=" + content);
            try {
                if (thumbPath.exists())
                    thumbPath.delete();
                if (thumbPath.createNewFile()) {
                    Log.i(LOG_TAG, "Actually creating now!");
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(thumbPath));
                    thumbImage.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                new ReverbException(ChatRoom.this,e).storeException(ChatRoom.this.getClass().getCanonicalName());
            }
        }
        if (thumbImage==null)
            thumbImage = BitmapFactory.decodeResource(getResources(), R.drawable.image_ic);
        return thumbImage;
    }

    /**
     * Compares canonical paths, which resolves ".." segments and symbolic links. The separator
     * appended to the base stops a sibling folder such as "chat-thumbs2" from matching
     * "chat-thumbs", and it makes thumbs itself return false. If resolution fails, the result is
     * false, so nothing is written.
     */
    private boolean isInThumbs(File file) {
        try {
            String base = thumbs.getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Parses the whole session file each time, clears the list, and adds one bubble per "message"
     * element in document order. getElementsByTagName also finds message elements nested at any
     * depth. Messages from the registered user get a fixed colour; all others use membercolor.
     */
    private void readChat(File session) throws Exception {
        DocumentBuilder chatProcess= DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document chat = chatProcess.parse(session);
        Element chatElement = chat.getDocumentElement();
        NodeList messages = chatElement.getElementsByTagName("message");
        chatroom_layout.removeAllViews();
        for (int i=0;i<messages.getLength();i++){
            // getElementsByTagName returns only elements, so this test always passes, and i equals
            // the number of bubbles already added, which keeps addView's index in range.
            if (messages.item(i).getNodeType()==Node.ELEMENT_NODE) {

                Element message = (Element) messages.item(i);
                Log.i(LOG_TAG,"read message:   " + message.getTextContent());
                final LinearLayout bubble = chatBubble(message.getAttribute("member"), message.getAttribute("type"), message.getTextContent(), message.getAttribute("date"),
                        message.getAttribute("member").equals(PublicClass.RegisteredName) ? Color.parseColor("#AD89FF61") : membercolor);
                chatroom_layout.addView(bubble, i);
            }
        }
        final ScrollView scroller = (ScrollView) findViewById(R.id.chat_scroller);
        // Posted so that the scroll runs after the new children have been laid out; scrolling at
        // once would stop short of the last bubble.
        scroller.post(new Runnable() {
            @Override
            public void run() {
                scroller.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * One listener per media bubble, holding that message's owner. loadedMedia is reset on each
     * click and then set by the background thread once something has been shown or started; it
     * decides whether the failure toast appears.
     */
    private class LoadMediaClick implements View.OnClickListener{
        String owner;boolean loadedMedia=false;
        public LoadMediaClick(String owner){
            this.owner=owner;
        }
        @Override
        public void onClick(final View v) {
            loadedMedia=false;
            switch (((String) v.getTag(DATATYPE))) {
                case "Image":
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // If a saved copy is recorded and exists, only that copy is tried;
                            // when it exists but fails to decode, no server request is made and
                            // the toast still appears.
                            String savePath=SavedMediaDatabase.getSaveLocation(savemedia,owner,((String)v.getTag(FILENAME)));
                            File localSave=null;
                            if (savePath!=null&&!savePath.isEmpty())
                                localSave=new File(savePath);

                            if (localSave!=null && localSave.exists()) {
                                final Bitmap loadImage = BitmapFactory.decodeFile(localSave.getPath());
                                if (loadImage != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                PublicClass.ImageDisplay.instantiate(loadImage, ChatRoom.this).show(getSupportFragmentManager(), null);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                new ReverbException(ChatRoom.this,e).storeException(ChatRoom.this.getClass().getCanonicalName());
                                            }
                                        }
                                    });
                                    loadedMedia=true;
                                }
                            }
                            else {
                                // Each pass either sets loadedMedia or breaks, so the body runs at
                                // most once, and not at all when the connection test fails. Size 0
                                // is passed here, while thumbnails ask for 50.
                                while (ServerHandler.connectionTest()&!loadedMedia) {
                                    final Bitmap loadImage=ServerHandler.getResizedImage(owner,(String) v.getTag(FILENAME), 0);
                                    if (loadImage!=null){
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    PublicClass.ImageDisplay.instantiate(loadImage,ChatRoom.this).show(getSupportFragmentManager(),null);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    new ReverbException(ChatRoom.this,e).storeException(ChatRoom.this.getClass().getCanonicalName());
                                                }
                                            }
                                        });
                                        loadedMedia=true;
                                    }
                                    else break;
                                }
                            }
                            // Reached with loadedMedia still false when the server failed, the
                            // connection test failed, or a local file could not be decoded.
                            if (!loadedMedia)
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ChatRoom.this,getString(R.string.lost_server),Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    }).start();
                    break;
                case "Audio":

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Looks up the saved copy the same way as for images, but opens it in
                            // PlayerActivity through a file Uri instead of decoding it.
                            String savePath=SavedMediaDatabase.getSaveLocation(savemedia,owner,((String)v.getTag(FILENAME)));
                            File localSave=null;
                            if (savePath!=null&&!savePath.isEmpty())
                                localSave=new File(savePath);

                            if (localSave!=null && localSave.exists()) {
                                Intent openPlayer = new Intent(ChatRoom.this, PlayerActivity.class);
                                openPlayer.setData(Uri.fromFile(localSave));
                                loadedMedia=true;
                                startActivity(openPlayer);
                            }
                            else {
                                // As with images, this loop runs at most once. It asks the server
                                // for the track's metadata and a stream Uri, then starts
                                // PlayerActivity in online mode with a one-song bundle: Content
                                // holds the metadata as a string, Count is 1, Uri is the stream,
                                // AuthorList is the owner, and SongId is 0.
                                while (ServerHandler.connectionTest()&!loadedMedia) {
                                    Bundle songData = new Bundle();
                                    ArrayList<String> content = new ArrayList<>();
                                    ArrayList<String> metaData = ServerHandler.getMetaData((String) v.getTag(FILENAME), owner);
                                    String uri = ServerHandler.getClientDataUri(owner, (String) v.getTag(FILENAME));

                                    // && binds more loosely than &, so this reads as metaData !=
                                    // null && (!metaData.isEmpty() & uri != null); a null metaData
                                    // stops the check before isEmpty is called.
                                    if (metaData != null && !metaData.isEmpty() & uri != null) {
                                        content.add(PublicClass.contentToString(metaData));
                                        songData.putStringArrayList("Content", content);
                                        songData.putInt("Count", content.size());
                                        songData.putString("Uri", uri);
                                        songData.putString("AuthorList", owner);
                                        songData.putInt("SongId", 0);
                                        Intent openPlayer = new Intent(ChatRoom.this, PlayerActivity.class);
                                        openPlayer.putExtra("Online", songData);
                                        loadedMedia=true;
                                        startActivity(openPlayer);
                                    }
                                    else break;
                                }
                            }
                            if (!loadedMedia)
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ChatRoom.this,getString(R.string.lost_server),Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    }).start();
                    break;
            }
        }
    }

    /**
     * Created once per media bubble with that message's owner, file name and type. location begins
     * as the downloads folder under the app_code_name string and is changed by the folder browser,
     * so a chosen folder is kept for later clicks on the same button.
     */
    private class DownloadMedia implements View.OnClickListener{
        public DownloadMedia(String owner,String media,String type){
            this.owner=owner;
            this.media=media;
            this.type=type;
            location= Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getString(R.string.app_code_name) + "/" +
                    "downloads";
        }

        private boolean loadedMedia=false;
        private String owner,location;
        private String media,type;
        @Override
        public void onClick(final View v) {
            loadedMedia=false;
            // With no record, or a record whose file is gone, the user goes straight to choosing a
            // download folder; otherwise the user is first offered to open the saved file or
            // download it anyway.
            String savePath=SavedMediaDatabase.getSaveLocation(savemedia,owner,media);
            if (savePath==null||savePath.isEmpty()) {
                start();
            }
            else{
                File localSave=new File(savePath);
                if (localSave.exists()){
                    final PublicClass.ReverbDialog fragment= PublicClass.ReverbDialog.instantiate();
                    AlertDialog.Builder builder=new AlertDialog.Builder(ChatRoom.this);
                    DialogInterface.OnClickListener optionListener=new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case 0:
                                    ((ViewGroup)v.getParent()).getChildAt(0).callOnClick();
                                    break;
                                case 1:
                                    start();
                                    break;
                            }
                            fragment.dismiss();
                        }
                    };
                    builder.setItems(new CharSequence[]{"Open Saved File", "Download anyway"}, optionListener)
                            .setTitle("Download Media: Already exists");
                    fragment.setArgument(builder);
                    try {
                        fragment.show(getSupportFragmentManager(),null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        new ReverbException(ChatRoom.this,e).storeException(ChatRoom.this.getClass().getCanonicalName());
                    }
                }
                else
                    start();
            }
        }
        /**
         * Shows an editable path, pre-filled with location, next to a folder button that opens the
         * browser. Download joins the typed folder with the media's bare file name; for example,
         * folder ".../downloads" and media "clips/song.mp3" give ".../downloads/song.mp3".
         */
        private void start() {
            final PublicClass.ReverbDialog fragment= PublicClass.ReverbDialog.instantiate();
            final EditText text;
            AlertDialog.Builder builder=new AlertDialog.Builder(ChatRoom.this);
            LinearLayout editor= (LinearLayout) View.inflate(builder.getContext(),R.layout.editor_button,null);
            text=((EditText)editor.findViewById(R.id.editor));
            ImageButton button=((ImageButton)editor.findViewById(R.id.button));
            text.setText(location);
            button.setImageResource(R.drawable.folder_image);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadTo(text);
                }
            });
            builder.setView(editor)
                    .setTitle("Download Location")
                    .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            download(text.getText().toString()+"/"+new File(media).getName());
                            fragment.dismiss();
                        }
                    })
                    .setNegativeButton("Cancel",null);
            fragment.setArgument(builder);
            try {
                fragment.show(getSupportFragmentManager(),null);
            } catch (Exception e) {
                e.printStackTrace();
                new ReverbException(ChatRoom.this,e).storeException(ChatRoom.this.getClass().getCanonicalName());
            }
        }

        /**
         * Adds a temporary action item with id 1001 whose RotateDrawable icon is spun by animating
         * its level from 0 to 10000 every 700 ms. One download attempt is made on a new thread. On
         * success the full target path is recorded in savemedia. The icon then changes to a
         * success or failure icon for one second before the item is removed.
         */
        private void download(final String folderPath) {
            final MenuItem progress=menu.add(1,1001,1,"progress");
            RotateDrawable progressIcon=(RotateDrawable)getResources().getDrawable(R.drawable.progress_rotate);
            final ObjectAnimator progressAnimator=ObjectAnimator.ofInt(progressIcon,"level",0,10000);
            progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
            progressAnimator.setDuration(700);
            progressAnimator.start();
            progress.setIcon(progressIcon);
            progress.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            Runnable download=new Runnable() {
                @Override
                public void run() {
                    // Only one attempt is made, and only if the connection test passes;
                    // loadedMedia was reset by the onClick that led here.
                    if (ServerHandler.connectionTest()&!loadedMedia){
                        if (ServerHandler.downloadMedia(owner, media, folderPath)){
                            loadedMedia=true;
                            // Stores the full target path with the media's type, so later clicks
                            // on this bubble open or re-offer this copy.
                            SavedMediaDatabase.insertRow(savemedia,owner,media,type,folderPath, Calendar.getInstance().getTimeInMillis());
                        }
                    }
                    if (loadedMedia)
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressAnimator.end();
                                progress.setIcon(android.R.drawable.ic_menu_set_as);
                            }
                        });
                    else
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressAnimator.end();
                                progress.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
                            }
                        });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            menu.removeItem(1001);
                        }
                    });
                }
            };
            new Thread(download).start();
        }

        /**
         * Lists only the subdirectories of location. The binder puts each folder's name in child 1
         * and a folder icon in child 0, and it returns true so that SimpleAdapter does not apply
         * its own binding to the File value.
         */
        private SimpleAdapter getBrowserLayout(String location) {
            File[] folders = (new File(location)).listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            ArrayList<File> files = new ArrayList<>();
            // unreadable or missing folders list nothing
            if (folders != null)
                files.addAll(Arrays.asList(folders));
            ArrayList<HashMap<String,Object>> locationData=new ArrayList<>();
            for (File i:files){
                HashMap<String,Object> fileData=new HashMap<>();
                fileData.put("File", i);
                locationData.add(fileData);
            }
            SimpleAdapter adapter=new SimpleAdapter(ChatRoom.this, locationData, R.layout.browse_layout, new String[]{"File"}, new int[]{R.id.browser_item});
            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    if (data instanceof File){
                        LinearLayout holder = (LinearLayout) view;

                        TextView text = (TextView) holder.getChildAt(1);
                        File actual = (File) data;
                        text.setText(actual.getName());
                        if (actual.isDirectory()) {
                            ((ImageView) holder.getChildAt(0)).setImageResource(R.drawable.folder_image);
                        }
                        return true;
                    }
                    else {
                        Log.i(LOG_TAG,"data was not an instance of File");
                        return false;
                    }
                }
            });
            return adapter;
        }

        /**
         * Opens a folder browser. The back image moves to the parent folder, and tapping a list
         * entry moves into that folder. Each move updates both this class's location and the
         * DownloadTo dialog's copy. When the dialog stops, DownloadTo writes its location into the
         * path field. Ok keeps the chosen folder, while Cancel first resets it to the default
         * downloads folder.
         */
        private void downloadTo(final EditText paste){
            final DownloadTo downloader= new DownloadTo();
            AlertDialog.Builder builder=new AlertDialog.Builder(ChatRoom.this);

            LinearLayout narrowVert=new LinearLayout(ChatRoom.this);
            narrowVert.setOrientation(LinearLayout.VERTICAL);

            ImageView backButton=new ImageView(ChatRoom.this);
            final ListView browser=new ListView(ChatRoom.this);

            backButton.setImageResource(R.drawable.navi_back);
            backButton.setLayoutParams(new ViewGroup.LayoutParams(PublicClass.displayParam(ChatRoom.this,70), PublicClass.displayParam(ChatRoom.this,40)));
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String upperLevel = new File(location).getParent();
                    if (upperLevel!=null && (new File(upperLevel).exists()|new File(upperLevel).canRead())) {
                        location = upperLevel;
                        downloader.setEditText(paste,location);
                        browser.setAdapter(getBrowserLayout(location));
                    }
                }
            });
            browser.setAdapter(getBrowserLayout(location));
            browser.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each adapter item is one of the HashMaps built in getBrowserLayout, with the
                    // File stored under "File".
                    File selected=(File) ((HashMap<String,Object>)browser.getAdapter().getItem(position)).get("File");
                    if (selected.isDirectory()) {
                        location=selected.getPath();
                        downloader.setEditText(paste,location);
                        browser.setAdapter(getBrowserLayout(location));
                        browser.invalidate();
                    }
                }
            });

            narrowVert.addView(backButton);
            narrowVert.addView(browser);

            // The title shows the folder at the moment the dialog opens and is not updated while
            // browsing.
            builder.setTitle("Location: "+location)
                    .setView(narrowVert)
                    .setPositiveButton("Ok", null)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            location= Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getString(R.string.app_code_name) + "/" +
                                    "downloads";
                            downloader.setEditText(paste,location);
                            downloader.dismiss();
                        }
                    });
            downloader.setArgument(builder);
            // Set before showing, so even if the user does not browse, closing the dialog writes
            // the current location back into the field.
            downloader.setEditText(paste,location);
            try {
                downloader.show(getSupportFragmentManager(),null);
            } catch (Exception e) {
                e.printStackTrace();
                new ReverbException(ChatRoom.this,e).storeException(ChatRoom.this.getClass().getCanonicalName());
            }
        }
    }

    /**
     * A public static class with a public no-argument constructor, as the framework needs in order
     * to re-create a dialog fragment. A re-created instance has no field reference, and the null
     * check in onStop then skips the write.
     */
    public static class DownloadTo extends PublicClass.ReverbDialog{
        public DownloadTo(){

        }
        private EditText paste;
        private String location;
        public void setEditText(EditText pasteHere,String loc){
            paste=pasteHere;
            location=loc;
        }
        @Override
        public void onStop(){
            super.onStop();
            if (paste!=null)
                paste.setText(location);
        }
    }

    /**
     * Parses the whole session file just to read the root's "color" attribute; it returns "" when
     * the attribute is absent.
     */
    private String getMemberColor(File xmlPath) throws Exception {
        DocumentBuilder builder= DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document chatSession = builder.parse(xmlPath);
        Element chatSessionElement = chatSession.getDocumentElement();
        return chatSessionElement.getAttribute("color");
    }

    /**
     * Appends one message element to the root and rewrites the file. Text is used only when
     * nothing is attached and the text is not empty. Otherwise an attached "Audio" entry takes
     * precedence over "Image", and any typed text is dropped. With empty text and no attachment,
     * the element is saved with no type and no content, and readChat later shows it as an empty
     * bubble.
     */
    public void sendMessage(File xmlPath) throws Exception{
        DocumentBuilder builder= DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document chatSession = builder.parse(xmlPath);
        Element chatSessionElement = chatSession.getDocumentElement();
        Element message = chatSession.createElement("message");
        message.setAttribute("member",PublicClass.RegisteredName);
        message.setAttribute("date",timeFormat.format(Calendar.getInstance().getTime()));
        if (emojiEdit.dataMap.isEmpty()& !(emojiEdit.getEditorText()).isEmpty()) {
            message.setAttribute("type", "Text");
            message.setTextContent(emojiEdit.getEditorText());
        }else{
            String mediaContent= (String) emojiEdit.dataMap.get("Audio");
            if (mediaContent!=null){
                message.setAttribute("type", "Audio");
                message.setTextContent(mediaContent);
            }else{
                mediaContent= (String) emojiEdit.dataMap.get("Image");
                if (mediaContent!=null){
                    message.setAttribute("type", "Image");
                    message.setTextContent(mediaContent);
                }
            }
        }
        chatSessionElement.appendChild(message);
        Log.i(LOG_TAG,"sendMessage:\n"+message.getTextContent());
        // The whole document goes back to the same file with indentation, so the root attributes,
        // such as "color", and all earlier messages are kept.
        Transformer transformer= TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT,"yes");
        transformer.transform(new DOMSource(chatSession), new StreamResult(xmlPath));
    }

    /**
     * Skips to the end of the file in steps of the file's length until skip returns 0;
     * LineNumberReader counts line terminators as it reads. For example, "a\nb" gives 1 and
     * "a\nb\n" gives 2. An IOException is stored and gives -1.
     */
    private int lineLength(File file){
        try {
            LineNumberReader readFile = new LineNumberReader(new FileReader(file));
            long actual;
            while ((actual=readFile.skip(file.length()))>0){
                Log.i(LOG_TAG, "Characters skipped=" + actual);
            }
            return readFile.getLineNumber();
        } catch (IOException e) {
            e.printStackTrace();
            new ReverbException(ChatRoom.this,e).storeException(ChatRoom.this.getClass().getCanonicalName());
        }
        return -1;
    }

    /**
     * Listens for session updates while the activity is visible. If the broadcast names this
     * session, the list is rebuilt from the file. If instead its "tempChat" extra names the file
     * being shown, the activity switches to the session named in "session": the intent is replaced
     * with that name and the same member list, and recreate runs onCreate against the new intent.
     */
    private class UpdateChatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this one action is registered in onStart, so no other case is needed.
            switch (intent.getAction()) {
                case "com.dorrito.reverb.action.UPDATE_CHAT_SESSION":{
                    if (intent.getStringExtra("session").equals(sessionName)) {
                        try {
                            readChat(new File(chatpath, sessionName));
                        } catch (Exception e) {
                            e.printStackTrace();
                            new ReverbException(ChatRoom.this,e).storeException(ChatRoom.this.getClass().getCanonicalName());
                        }
                    } else if (sessionName.equals(intent.getStringExtra("tempChat"))){
                        Intent restart=new Intent(ChatRoom.this,ChatRoom.class);
                        restart.putExtra("Session_Name",intent.getStringExtra("session"));
                        restart.putStringArrayListExtra("Member_Names", getIntent().getStringArrayListExtra("Member_Names"));
                        setIntent(restart);
                        recreate();
                    }
                    break;
                }
            }
        }
    }
}
