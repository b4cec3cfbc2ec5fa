/*
 * Holds the item being written as newsContent, a list of fragment maps, and rebuilds the body's
 * views from that list after every change, so the list and not the views is what gets saved,
 * restored or published. insertAt marks the gap left by a fragment taken back into the editor, and
 * addEntry and editEntry keep it in step with the list. The item is filled from a restored bundle,
 * a draft file or the server, and saveLocal, publish and delete act on it according to editId and
 * from. saveLocal can turn a new item into a local draft, which changes what later publish and
 * delete calls do. Server work runs on worker threads, and its results come back through
 * runOnUiThread.
 */
package com.dorrito.reverb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

/**
 * Writes one news item: a title and a body of fragments, each a text or a file from the user's
 * cloud ("text", "file_image" or "file_audio", the keys ServerHandler sends). The editor's send
 * button adds its entry to the body; tapping a fragment takes it back into the editor, and the
 * next send puts it back in its place. Started by CreateNews with no extras (new item) or with
 * "edit" (the draft file name or the server id) and "from" ("local" or "online").
 * A draft is news/<name>.xml: a root holding <title> and <body>, the body holding the fragments
 * as child elements, which is what CreateNews.addLocal reads back.
 */
public class NewsEditor extends ReverbActivities.ReverbActivity {
    private static final String LOG_TAG = "NewsEditor";
    /**
     * The fragment keys this class reads and writes. Saving and online loading check them in this
     * order, so a fragment holding several keys yields one entry per key in this order.
     */
    private static final String[] KEYS = {"text", "file_image", "file_audio"};
    private EditText title;
    private LinearLayout body;
    private EditTextSpecial editor;
    /**
     * In the shown paths, each entry holds one key. It goes into the saved instance state as a
     * Serializable, so entries must stay serializable.
     */
    private ArrayList<HashMap<String, Object>> newsContent = new ArrayList<>();
    /** Where the next sent entry goes: the place of the fragment taken back, else the end. */
    private int insertAt = Integer.MAX_VALUE;
    /**
     * Null for a new item until the first saveLocal names its file. Otherwise it is a draft file
     * name relative to newsFolder, or the server id of a published item.
     */
    private String editId;
    private String from;
    private File newsFolder;
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_editor);
        title = (EditText) findViewById(R.id.news_editor_title);
        body = (LinearLayout) findViewById(R.id.news_editor_body);
        editor = (EditTextSpecial) findViewById(R.id.news_editor_edit);
        editor.send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addEntry();
            }
        });
        // Drafts are read from and written to this folder on external storage, and saveLocal
        // creates it when it is missing.
        newsFolder = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/news");
        editId = getIntent().getStringExtra("edit");
        from = getIntent().getStringExtra("from");
        // Restored state wins over the intent's extras, so edits made before a restart are redrawn
        // from the bundle instead of being reloaded from the draft or the server.
        if (savedInstanceState != null) {
            editId = savedInstanceState.getString("edit");
            from = savedInstanceState.getString("from");
            newsContent = (ArrayList<HashMap<String, Object>>) savedInstanceState.getSerializable("content");
            drawBody();
        } else if ("local".equals(from)) {
            loadLocal();
        } else if ("online".equals(from)) {
            loadOnline();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_news_editor, menu);
        // A published item is changed online only, so it has no draft to save.
        if ("online".equals(from)) {
            menu.removeItem(R.id.news_save);
        }
        // Kept so ProgressMenu can show progress in the menu while publishing or deleting.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An entry still in the editor belongs to the item.
        addEntry();
        switch (item.getItemId()) {
            case R.id.news_save:
                saveLocal();
                return true;
            case R.id.news_publish:
                publish();
                return true;
            case R.id.news_delete:
                confirmDelete();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Usage rows use the registered name when there is one and fall back to the app id
        // otherwise.
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this), PublicClass.RegisteredName != null && (PublicClass.RegisteredName.length() > 0) ? PublicClass.RegisteredName : PublicClass.appId, LOG_TAG, null, "Started", null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this), PublicClass.RegisteredName != null && (PublicClass.RegisteredName.length() > 0) ? PublicClass.RegisteredName : PublicClass.appId, LOG_TAG, null, "Stopped", null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("edit", editId);
        outState.putString("from", from);
        outState.putSerializable("content", newsContent);
        super.onSaveInstanceState(outState);
    }

    /** The editor's file if it holds one (as ChatRoom reads it), else its text, else null. */
    private HashMap<String, Object> currentEntry() {
        HashMap<String, Object> entry = new HashMap<>();
        // Audio is checked first, then Image. While a file is attached, any text typed in the
        // editor is not taken into the entry.
        if (editor.dataMap.get("Audio") != null) {
            entry.put("file_audio", editor.dataMap.get("Audio"));
        } else if (editor.dataMap.get("Image") != null) {
            entry.put("file_image", editor.dataMap.get("Image"));
        } else if (!editor.getEditorText().isEmpty()) {
            entry.put("text", editor.getEditorText());
        } else {
            return null;
        }
        return entry;
    }

    private void addEntry() {
        HashMap<String, Object> entry = currentEntry();
        if (entry != null) {
            // Clamping lets MAX_VALUE mean "append". With 3 fragments and insertAt at MAX_VALUE,
            // the entry goes to index 3. After fragment 1 was taken back, insertAt is 1 and the
            // entry returns to index 1.
            newsContent.add(Math.min(insertAt, newsContent.size()), entry);
            // Reset so the entry after this one goes to the end again.
            insertAt = Integer.MAX_VALUE;
            editor.toTextEntry();
            editor.setEditorText("");
            drawBody();
        }
    }

    /** Takes a fragment back into the editor; an entry still in the editor is added first. */
    private void editEntry(int index) {
        if (currentEntry() != null) {
            // Adding the pending entry shifts later fragments down by one. Example: with [A, C]
            // after B was taken back (insertAt 1) and the edited B held in the editor, tapping C
            // (index 1) inserts B at 1, so C is now at 2. Tapping A (index 0) is left unchanged.
            if (Math.min(insertAt, newsContent.size()) <= index) index++;
            addEntry();
        }
        // The fragment's old place becomes insertAt, so the next send puts it back where it was.
        HashMap<String, Object> entry = newsContent.remove(index);
        insertAt = index;
        editor.toTextEntry();
        if (entry.get("text") != null) {
            editor.setEditorText((String) entry.get("text"));
        } else {
            editor.setEditorText("");
            // A file fragment goes back under the same dataMap key that currentEntry reads, so
            // sending it again rebuilds the same entry.
            editor.dataMap.put(entry.get("file_audio") != null ? "Audio" : "Image",
                    entry.get("file_audio") != null ? entry.get("file_audio") : entry.get("file_image"));
            editor.toFileEntry();
        }
        drawBody();
    }

    /** One view per fragment, drawn as DisplayNews draws a body. */
    private void drawBody() {
        // Every view is rebuilt, so the index each listener captures always matches the list as it
        // stands after the last change.
        body.removeAllViews();
        boolean useSystemDefault = PublicClass.getEmojiSysDefault(this);
        for (int i = 0; i < newsContent.size(); i++) {
            HashMap<String, Object> entry = newsContent.get(i);
            View view;
            if (entry.get("text") != null) {
                view = new EmojiconTextView(this);
                ((EmojiconTextView) view).setUseSystemDefault(useSystemDefault);
                ((EmojiconTextView) view).setText((String) entry.get("text"));
            } else {
                boolean image = entry.get("file_image") != null;
                // Inflated without attaching it to the body, because it is added at the end of the
                // loop together with its click listener.
                view = getLayoutInflater().inflate(R.layout.emoji_browse_layout, body, false);
                ((ImageView) ((LinearLayout) view).getChildAt(0)).setImageResource(image ? R.drawable.image_ic : R.drawable.media_image);
                ((EmojiconTextView) ((LinearLayout) view).getChildAt(1)).setUseSystemDefault(useSystemDefault);
                ((EmojiconTextView) ((LinearLayout) view).getChildAt(1)).setText(image ?
                        getString(R.string.file_image, entry.get("file_image")) :
                        getString(R.string.file_audio, entry.get("file_audio")));
            }
            final int index = i;
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    editEntry(index);
                }
            });
            body.addView(view);
        }
    }

    private void loadLocal() {
        try {
            // editId is a file name inside newsFolder. If the title or body element is missing,
            // the load stops at that point with the error stored, but the fragments read so far
            // are still drawn.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(newsFolder, editId));
            Element main = document.getDocumentElement();
            title.setText(main.getElementsByTagName("title").item(0).getTextContent());
            NodeList fragments = main.getElementsByTagName("body").item(0).getChildNodes();
            for (int i = 0; i < fragments.getLength(); i++) {
                // Whitespace text nodes between fragments are skipped. Each element's tag name
                // becomes the entry's key, and its text becomes the value.
                if (fragments.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    HashMap<String, Object> entry = new HashMap<>();
                    entry.put(fragments.item(i).getNodeName(), fragments.item(i).getTextContent());
                    newsContent.add(entry);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(this, e).storeException(NewsEditor.class.getCanonicalName());
        }
        drawBody();
    }

    /**
     * Loads the item as DisplayNews does ("body" mode, root <detail>) and keeps its title and the
     * text nodes of each fragment of news_content.
     */
    private void loadOnline() {
        // The spinner sits in the body until drawBody clears it.
        getLayoutInflater().inflate(R.layout.progress_layout, body, true);
        new Thread(new Runnable() {
            public void run() {
                HashMap<String, ArrayList<Object>> data = null;
                // Retries for as long as the connection test passes and no data has come back. If
                // the test fails first, data stays null and a toast reports it.
                while (ServerHandler.connectionTest() && data == null) {
                    data = ServerHandler.loadNewsAndEvent(editId, "body", null);
                }
                String newsTitle = null;
                final ArrayList<HashMap<String, Object>> loadedContent = new ArrayList<>();
                if (data != null && data.get("detail") != null) {
                    for (Object object : data.get("detail")) {
                        // Only map nodes are elements. Any other nodes in the list are skipped.
                        if (!(object instanceof HashMap)) continue;
                        HashMap<String, ArrayList<Object>> detail = (HashMap<String, ArrayList<Object>>) object;
                        if (detail.get("title") != null) {
                            newsTitle = nodeText(detail.get("title"));
                        }
                        if (detail.get("news_content") != null) {
                            for (Object fragment : detail.get("news_content")) {
                                if (!(fragment instanceof HashMap)) continue;
                                for (String key : KEYS) {
                                    ArrayList<Object> value = ((HashMap<String, ArrayList<Object>>) fragment).get(key);
                                    if (value != null) {
                                        HashMap<String, Object> entry = new HashMap<>();
                                        entry.put(key, nodeText(value));
                                        loadedContent.add(entry);
                                    }
                                }
                            }
                        }
                    }
                }
                final String finalTitle = newsTitle;
                final boolean loaded = data != null;
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (finalTitle != null) title.setText(finalTitle);
                        // Loaded fragments go before any entries the user sent while the load was
                        // running.
                        newsContent.addAll(0, loadedContent);
                        drawBody();
                        if (!loaded) {
                            Toast.makeText(NewsEditor.this, getString(R.string.no_server_connect), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Joins the text children at the indexes ServerHandler.getNodeContent returns. The result is
     * an empty string when there are none.
     */
    private static String nodeText(ArrayList<Object> node) {
        StringBuilder text = new StringBuilder();
        for (int index : ServerHandler.getNodeContent(node, "text")) {
            text.append((String) node.get(index));
        }
        return text.toString();
    }

    /** Writes the draft; a new item gets a new file, which later saves then overwrite. */
    private void saveLocal() {
        try {
            newsFolder.mkdirs();
            if (editId == null) {
                // The first save of a new item names its file by the current time in milliseconds.
                // Switching from to "local" makes later saves overwrite that file and lets publish
                // and delete treat the item as a draft.
                editId = "news_" + System.currentTimeMillis() + ".xml";
                from = "local";
            }
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element main = document.createElement("news");
            document.appendChild(main);
            Element titleNode = document.createElement("title");
            titleNode.setTextContent(title.getText().toString());
            main.appendChild(titleNode);
            Element bodyNode = document.createElement("body");
            for (HashMap<String, Object> entry : newsContent) {
                // Only keys in KEYS are written, so an entry loaded under any other tag name is
                // not kept in the file.
                for (String key : KEYS) {
                    if (entry.get(key) != null) {
                        Element fragment = document.createElement(key);
                        fragment.setTextContent((String) entry.get(key));
                        bodyNode.appendChild(fragment);
                    }
                }
            }
            main.appendChild(bodyNode);
            // Not indented: CreateNews previews the body's whole text content.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Writes over any earlier version of the same draft.
            transformer.transform(new DOMSource(document), new StreamResult(new File(newsFolder, editId)));
            Toast.makeText(this, getString(R.string.news_draft_saved), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(this, e).storeException(NewsEditor.class.getCanonicalName());
        }
    }

    /**
     * A new item or a draft is added online, and the published draft's file is removed; a
     * published item gets its title and fragments replaced.
     */
    private void publish() {
        // The title is read here on the UI thread, before the worker starts.
        final String newsTitle = title.getText().toString();
        final PublicClass.ProgressMenu progressMenu = new PublicClass.ProgressMenu(this, menu);
        progressMenu.startUp();
        new Thread(new Runnable() {
            public void run() {
                // Without a connection nothing is sent, and the editor stays open with its
                // content.
                final boolean connected = ServerHandler.connectionTest();
                if (connected) {
                    if ("online".equals(from)) {
                        // The title and the fragments go in two separate update calls, title
                        // first.
                        ServerHandler.updateNewsAndEvents("Title", PublicClass.RegisteredName, newsTitle, editId);
                        ServerHandler.updateNewsAndEvents("News", PublicClass.RegisteredName, newsContent, editId);
                    } else {
                        ServerHandler.addNewsAndEvents(PublicClass.RegisteredName, newsTitle, newsContent);
                        if (editId != null) {
                            // Runs once the add call has returned.
                            new File(newsFolder, editId).delete();
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressMenu.endUp();
                        Toast.makeText(NewsEditor.this, getString(connected ? R.string.news_published : R.string.no_server_connect), Toast.LENGTH_LONG).show();
                        // Closes only when the connection test passed.
                        if (connected) finish();
                    }
                });
            }
        }).start();
    }

    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.news_delete_confirm).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                delete();
            }
        }).setNegativeButton(R.string.no, null);
        try {
            PublicClass.ReverbDialog.instantiate(builder).show(getSupportFragmentManager(), null);
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(this, e).storeException(NewsEditor.class.getCanonicalName());
        }
    }

    /** A draft's file is removed, a published item is deleted online, a new item is dropped. */
    private void delete() {
        // A new item that was never saved has no file, so it is just closed.
        if (!"online".equals(from)) {
            if (editId != null) {
                new File(newsFolder, editId).delete();
            }
            finish();
            return;
        }
        final PublicClass.ProgressMenu progressMenu = new PublicClass.ProgressMenu(this, menu);
        progressMenu.startUp();
        new Thread(new Runnable() {
            public void run() {
                // The && skips the delete call when the connection test fails, so deleted is false
                // and the editor stays open.
                final boolean deleted = ServerHandler.connectionTest() &&
                        ServerHandler.deleteNewsAndEvent(PublicClass.RegisteredName, editId);
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressMenu.endUp();
                        Toast.makeText(NewsEditor.this, getString(deleted ? R.string.news_deleted : R.string.news_delete_failed), Toast.LENGTH_LONG).show();
                        if (deleted) finish();
                    }
                });
            }
        }).start();
    }
}
