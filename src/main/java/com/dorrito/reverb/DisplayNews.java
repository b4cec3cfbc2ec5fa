/*
 * Shows one news item chosen by the "newsId", "name" and "caster" extras, sometimes after a
 * full-screen interstitial ad, and lets the user like, unlike, contribute and open attached media.
 * onCreate either redraws from saved state or goes through the ad listener to loadMain, whose
 * worker thread records a view and fetches the body tree, then posts mainDrawer to fill the detail
 * fields and build body views through setBody. mainDrawer registers changeListener, which pages
 * contributions through loadContributions and contributeDrawer using the LOADED offset and the
 * LOAD_AMOUNT page size. The flags loadedMain, loadedCont, loadEnd and blockLoad are shared
 * between the UI thread and worker threads to stop repeated loads. The fetched trees survive
 * recreation through mapToBundle and bundleToMap.
 */
package com.dorrito.reverb;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.RotateDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * The fields inflater, menu and drawerToggle used throughout are not declared in this class, so
 * they come from the drawer superclass; the screen's own content is drawn into the loading_layout
 * container that onDrawerCreate is given.
 */
public class DisplayNews extends ReverbActivities.ReverbDrawerActivity {
    private static final String LOG_TAG = "DisplayNews";
    /**
     * Body tree from the server, keyed by node name; each list can mix String text and nested
     * HashMap nodes, which is why every read checks instanceof before casting. It is null until
     * loadMain's fetch succeeds or state is restored, and AcceptanceClick replaces it wholesale
     * after a vote.
     */
    private HashMap<String, ArrayList<Object>> mainData;
    /**
     * Holds only the most recently fetched page of contributions under the key "contribution";
     * each page overwrites it, so earlier pages exist only as views in contributions and only the
     * last page is saved in onSaveInstanceState.
     */
    private HashMap<String, ArrayList<Object>> contData;
    /**
     * loadedMain and loadedCont end the fetch loops of loadMain and loadContributions and are
     * written from worker threads; loadEnd marks that the last page was short, and blockLoad stops
     * the layout listener from starting a page while one is in flight.
     */
    private boolean loadedMain = false,
            loadedCont = false, loadEnd = false, blockLoad = false;
    /**
     * owner is the caster's id used for file, image and chat lookups, while casterName is only
     * displayed; acceptance is the user's vote state, matched against "like", "dislike" and
     * "neutral", with any other value drawn like neutral.
     */
    private String newsId, casterName, owner, acceptance;
    /**
     * LOADED counts contributions received so far and is sent as the start offset of the next
     * page, LOAD_AMOUNT as its size. Example: after two pages of 5, LOADED is 10 and the next
     * request sends "10contribute" and "5contribute".
     */
    private int LOAD_AMOUNT = 5, LOADED = 0;
    private LinearLayout body, contributions, scroller;
    private TextView noOfViews, noOfLikes, noOfUnlikes;
    private EmojiconTextView title;
    /**
     * likeButton and unlikeButton show the vote state from acceptance; noOfLikes and noOfUnlikes
     * show counts read from the "detail" node, both in mainDrawer and again after each vote.
     */
    private ImageButton contribute, likeButton, unlikeButton;
    private RelativeLayout layout, footerLoader;
    /**
     * Built in onCreateOptionsMenu and null until then; LoadMediaClick starts and ends its
     * spinner.
     */
    private PublicClass.ProgressMenu progressMenu;
    private ScrollView scrollView;
    private File tempFolder;
    /**
     * Maps a view to the string resource shown for it by the HelpTouch handler attached in
     * onStart; mainDrawer adds entries to this same map object once the detail layout exists.
     */
    private HashMap<View, Integer> helpText = new HashMap<>();
    /**
     * Keys for View.setTag(int, Object), which requires resource ids as keys; setBody stores the
     * media kind and file name under them and LoadMediaClick reads them back.
     */
    private final int
            DATA_TYPE = R.id.news_data_type,
            FILE_NAME = R.id.news_file_name;
    // Loads the next page of contributions once the list is scrolled to its end
    private ViewTreeObserver.OnGlobalLayoutListener changeListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener runs on every layout pass, including those caused by adding
                    // contribution rows and footers, so while blockLoad is set a pass does nothing
                    // and one page request stays the only one in flight.
                    if (!blockLoad) {
                        // After a short page nothing more is expected, so the listener unregisters
                        // itself and the footer is emptied; contClick registers it again when the
                        // user posts a new contribution.
                        if (loadEnd) {
                            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            footerLoader.removeAllViews();
                        }
                        else if ((scroller.getHeight() - scrollView.getScrollY()) <=
                                scrollView.getHeight()) {
                            // The end of scroller is visible when its height minus the scroll
                            // offset fits in the viewport. Example: scroller 2000 px tall,
                            // scrolled 1200, viewport 800 gives 800, which is not more than 800,
                            // so a page loads. loadedCont is cleared first because
                            // loadContributions only fetches while it is false.
                            loadedCont = false;
                            loadContributions();
                        } else if (footerLoader.getChildCount() > 0) {
                            // Removing views asks for another layout, so an empty footer is left
                            // alone; otherwise every layout pass would start the next one.
                            footerLoader.removeAllViews();
                        }
                    }
                    Log.i(LOG_TAG, "Layout Change somehow!");
                }
            };
    private AdRequest adRequest;
    private InMobiInterstitial interstitial;
    /**
     * Every outcome other than a successful show ends in loadMain, unless the body has already
     * been drawn; a shown ad leads to onAdDismissed, which loads the body once the user closes it.
     */
    private PublicClass.InMobiInterstitialEventListener interstitialListener =
            new PublicClass.InMobiInterstitialEventListener() {
                @Override
                public void onAdLoadSucceeded(InMobiInterstitial ad) {
                    super.onAdLoadSucceeded(ad);
                    // A loaded ad that reports not ready is skipped rather than waited for, so the
                    // user still reaches the news.
                    if (ad.isReady()) {
                        ad.show();
                    } else if (!loadedMain) {
                        Log.i(LOG_TAG, "onAdLoadSuccessful inMobiInterstitial not ready!!");
                        // Clears the progress view that onCreate inflated while the ad loads, so
                        // loadMain's own progress view is the only one in the container; the other
                        // callbacks below do the same.
                        layout.removeAllViews();
                        loadMain();
                    }
                }

                @Override
                public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
                    super.onAdLoadFailed(ad, status);
                    if (!loadedMain) {
                        layout.removeAllViews();
                        loadMain();
                    }
                }

                @Override
                public void onAdDismissed(InMobiInterstitial ad) {
                    super.onAdDismissed(ad);
                    if (!loadedMain) {
                        layout.removeAllViews();
                        loadMain();
                    }
                }

                @Override
                public void onAdDisplayFailed(InMobiInterstitial ad) {
                    super.onAdDisplayFailed(ad);
                    if (!loadedMain) {
                        layout.removeAllViews();
                        loadMain();
                    }
                }
            };
    /**
     * Overlays a full-window editor instead of a dialog: it is added with addContentView on top of
     * the current content and closed by removing it from its parent.
     */
    private View.OnClickListener contClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final RelativeLayout dialogLayout = (RelativeLayout) inflater.inflate(R.layout.edit_dialog,
                    null);
            // MATCH_PARENT in both directions makes the editor cover the whole window, so taps go
            // to it and not to the news below.
            getWindow().addContentView(dialogLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final EditTextSpecial edit = (EditTextSpecial) (dialogLayout.findViewById(R.id.editor));
            edit.disableFileSharing();
            edit.send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty text sends nothing, but the overlay is still closed below.
                    if (!edit.getEditorText().isEmpty()) {

                        // The temporary menu item with id 1001 carries the spinning icon; it is
                        // removed by that same id once the server call returns.
                        MenuItem progressItem = menu.add(Menu.NONE, 1001, 1, "progress");
                        final RotateDrawable progressDrawable =
                                (RotateDrawable) getResources().getDrawable(R.drawable.progress_rotate);
                        // Animating the level from 0 to 10000, the full range of a Drawable's
                        // level, sweeps the RotateDrawable through its whole rotation every 700
                        // ms, repeating until animator.end() is called.
                        final ObjectAnimator animator = ObjectAnimator.ofInt(progressDrawable, "level", 0, 10000);
                        animator.setRepeatCount(ObjectAnimator.INFINITE);
                        animator.setDuration(700);
                        animator.start();
                        progressItem.setIcon(progressDrawable);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Posted on a worker thread as a "Contributor" update with the
                                // registered name, the typed text and this news id; the result is
                                // not checked, and the spinner stops either way.
                                ServerHandler.updateNewsAndEvents("Contributor",
                                        PublicClass.RegisteredName, edit.getEditorText(), newsId);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        animator.end();
                                        menu.removeItem(1001);
                                        // If paging had stopped, the listener is registered again
                                        // and loadEnd cleared, so a later layout pass can request
                                        // from the LOADED offset, where the new contribution would
                                        // appear. Example: 12 loaded with a final short page of 2;
                                        // the next request starts at 12.
                                        if (loadEnd) {
                                            scroller.getViewTreeObserver().
                                                    addOnGlobalLayoutListener(changeListener);
                                            loadEnd = false;
                                            scroller.invalidate();
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                    // The parent check means a tap after the overlay is already detached does
                    // nothing instead of failing on a null parent.
                    if (dialogLayout.getParent() != null) {
                        ((ViewGroup) dialogLayout.getParent()).removeView(dialogLayout);
                    }
                }
            });
            // Taps on the edit_layout view close the overlay; the catch covers a tap after
            // removal, when getParent returns null and the cast call throws.
            dialogLayout.findViewById(R.id.edit_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ((ViewGroup) dialogLayout.getParent()).removeView(dialogLayout);
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_navigation);
        // Set before any ServerHandler call made from this screen, so those calls see the
        // application context rather than this activity.
        ServerHandler.context = getApplicationContext();
        // onDrawerCreate is given loading_layout, and the container found below by
        // R.id.loading_layout is where the progress view, the reload button and later the news
        // layout are drawn.
        onDrawerCreate(R.layout.loading_layout);
        // The Temp folder under the app's external data path caches member images as name.jpg;
        // ImageRunnable only reads or writes files that resolve inside it.
        tempFolder = new File(Environment.getExternalStorageDirectory(),
                "/Android/data/" + getPackageName() + "/Temp");
        if (!tempFolder.exists() | !tempFolder.isDirectory()) {
            tempFolder.mkdir();
        }
        layout = (RelativeLayout) findViewById(R.id.loading_layout);
        // newsId selects the item on every server call; "name" is the caster's display name and
        // "caster" the caster's id, kept in owner.
        newsId = getIntent().getStringExtra("newsId");
        casterName = getIntent().getStringExtra("name");
        owner = getIntent().getStringExtra("caster");
        Log.i(LOG_TAG, "*************Bundle values*************");
        Log.i(LOG_TAG, "newsId=" + newsId + "; name=" + casterName
                + "; caster=" + owner);
        // On recreation the screen is redrawn from the saved trees without the network. loadedMain
        // becomes true only if both the body and the vote state were saved and drawing succeeded;
        // otherwise loadMain runs below.
        if (savedInstanceState != null) {
            mainData = bundleToMap(savedInstanceState.getBundle("main data"));
            contData = bundleToMap(savedInstanceState.getBundle("contribution data"));
            acceptance = savedInstanceState.getString("acceptance");
            try {
                if (mainData != null & acceptance != null) {
                    mainDrawer();
                    loadedMain = true;
                }
                // Redraws the saved last page of contributions; like any page it also adds its
                // count to LOADED, which starts from 0 in the new instance.
                if (contData.get("contribution") != null) {
                    contributeDrawer();
                }
            } catch (Exception| Error e) {
                e.printStackTrace();
            }
        }
        adRequest = new AdRequest.Builder().build();
        // The interstitial is created on every start but only loaded when the choice below is 1 on
        // a fresh start.
        interstitial = new InMobiInterstitial(DisplayNews.this, 1559609942967L,
                interstitialListener);
        Random random = new Random();
        // The stored counter is only consumed on a fresh start, not on a restore
        int interstitial_choice = PublicClass.interstitial_check < 1 ? random.nextInt(4) + 1:
                (savedInstanceState != null ? PublicClass.interstitial_check : (PublicClass.interstitial_check--));
        Log.i(LOG_TAG, "Random Interstitial display value = " + interstitial_choice);
        // Example: interstitial_check of 2 gives choice 2 and leaves 1, so no ad; the next fresh
        // open gives 1, shows the ad and leaves 0, after which each fresh open has a one-in-four
        // random chance. On a restore no ad is loaded whatever the choice.
        if (interstitial_choice == 1 && savedInstanceState == null) {
            // The progress view stays while the ad loads; the listener clears it and calls
            // loadMain when the ad fails, is dismissed or is not ready.
            inflater.inflate(R.layout.progress_layout, layout, true);
            interstitial.load();
        } else if (!loadedMain)
            loadMain();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // progressMenu wraps this menu and is what LoadMediaClick spins while media loads, so
        // media taps rely on the options menu having been created.
        boolean return_code = super.onDrawerCreateOptionsMenu(menu, R.menu.menu_blank);
        progressMenu = new PublicClass.ProgressMenu(this, menu);
        return return_code;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // BlankMenu gets the first chance at the item; the superclass handles it only when
        // BlankMenu returns false.
        BlankMenu blankMenu = new BlankMenu();
        return blankMenu.getMenu(item, this, drawerToggle) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PublicClass.helpActivated = false;
        // Logs a "Started" usage row under the registered name, or under appId when no name is
        // set; onStop logs "Stopped" the same way.
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this),
                PublicClass.RegisteredName != null && PublicClass.RegisteredName.length() > 0
                        ? PublicClass.RegisteredName : PublicClass.appId,
                LOG_TAG, null, "Started",
                null);
        // The worker polls every 100 ms because menu may still be null when onStart runs; the help
        // listener needs the action_helper item and the layout, and the view itself is touched
        // only on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Wait until both the menu and the layout exist before wiring up help
                while (menu == null | layout == null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layout.setOnTouchListener(new PublicClass.HelpTouch(layout, DisplayNews.this,
                                helpText, menu.findItem(R.id.action_helper)));
                        Log.i(LOG_TAG, "Help Activating!!!");
                    }
                });
            }
        }).start();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Help mode is switched off on both start and stop, so coming back to the screen never
        // begins in help mode.
        PublicClass.helpActivated = false;
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this),
                PublicClass.RegisteredName != null && PublicClass.RegisteredName.length() > 0
                        ? PublicClass.RegisteredName : PublicClass.appId,
                LOG_TAG, null, "Stopped",
                null);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // mapToBundle turns a null tree into an empty Bundle, so state can be saved before
        // anything was fetched; bundleToMap then yields an empty map, which onCreate checks by
        // key.
        outState.putBundle("main data", mapToBundle(mainData));
        outState.putBundle("contribution data", mapToBundle(contData));
        outState.putString("acceptance", acceptance);
        super.onSaveInstanceState(outState);
    }

    /**
     * Converts a tree to a Bundle, deciding each list's kind by its first element: strings go in
     * as a string list, maps are each converted by a recursive call and stored as a list of
     * Bundles, and empty lists or other kinds are left out. Example: {"title": ["Hi"], "detail":
     * [map, map]} gives a string list under "title" and two Bundles under "detail".
     */
    private Bundle mapToBundle(HashMap<String, ArrayList<Object>> map) {
        Bundle return_bundle = new Bundle();
        if (map != null) {
            for (String key : map.keySet()) {
                ArrayList arrayList = map.get(key);
                if (arrayList != null && !arrayList.isEmpty()) {
                    if (arrayList != null && arrayList.get(0) instanceof String) {
                        return_bundle.putStringArrayList(key, arrayList);
                    } else if (arrayList != null && arrayList.get(0) instanceof HashMap) {
                        ArrayList<Bundle> bundleList = new ArrayList<>();
                        for (HashMap hashMap : (ArrayList<HashMap>) arrayList) {
                            Bundle bundle = mapToBundle(hashMap);
                            Log.i(LOG_TAG, "map to bundle recursive call!!!");
                            bundleList.add(bundle);
                        }
                        return_bundle.putParcelableArrayList(key, bundleList);
                    }
                }
            }
        }
        return return_bundle;
    }

    /**
     * Reverses mapToBundle: string lists are kept as they are and lists of Bundles are turned back
     * into maps by recursion; values that are not lists, and empty lists, are dropped. A returned
     * map is never null, even for an empty Bundle.
     */
    private HashMap<String, ArrayList<Object>> bundleToMap(Bundle bundle) {
        HashMap<String, ArrayList<Object>> return_map = new HashMap<>();
        Object value;
        ArrayList arrayList;
        for (String key : bundle.keySet()) {
            value = bundle.get(key);
            if (value instanceof ArrayList) {
                arrayList = (ArrayList) value;
                if (arrayList != null && !arrayList.isEmpty()) {
                    if (arrayList.get(0) instanceof String) {
                        return_map.put(key, arrayList);
                    } else if (arrayList.get(0) instanceof Bundle) {
                        ArrayList<Object> objects = new ArrayList<>();
                        for (Bundle bundle2 : (ArrayList<Bundle>) arrayList) {
                            HashMap<String, ArrayList<Object>> map = bundleToMap(bundle2);
                            Log.i(LOG_TAG, "bundle to map recursive call!!!");
                            objects.add(map);
                        }
                        return_map.put(key, objects);
                    }
                }
            }
        }
        return return_map;
    }

    /**
     * Public and taking a View, so it can serve as the click handler of both vote buttons; the
     * view's id picks "Likes" or "Unlikes", and any other id sends a null state. All work runs on
     * a worker thread, and nothing happens when the connection test fails.
     */
    public void AcceptanceClick(final View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ServerHandler.connectionTest()) {
                    String state = view.getId() == R.id.like_button ? "Likes" :
                            view.getId() == R.id.unlike_button ? "Unlikes" : null;
                    ServerHandler.updateNewsAndEvents(state,
                            PublicClass.RegisteredName, null, newsId);
                    // After voting, the body and vote state are fetched again so the counts shown
                    // are the server's, not computed on the device.
                    HashMap<String, ArrayList<Object>> newMainData =
                            ServerHandler.loadNewsAndEvent(newsId, "body", null);
                    String newAcceptance =
                            ServerHandler.getAcceptanceState(PublicClass.RegisteredName, newsId);
                    // Without an answer the screen keeps the counts and marks it shows.
                    if (newMainData == null || newAcceptance == null) {
                        return;
                    }
                    mainData = newMainData;
                    acceptance = newAcceptance;
                    int likeIndex_detail = -1, likeIndex_text = -1,
                            unlikeIndex_detail = -1, unlikeIndex_text = -1;
                    // Finds, among the map children of "detail", the ones holding "likes" and
                    // "unlikes", keeping each one's index and the index of its last string child.
                    // Example: map children at 1 and 2 holding ["12"] and ["3"] give indices 1, 0
                    // and 2, 0, and the labels then show 12 and 3.
                    for (int indexDetail : ServerHandler.getNodeContent(mainData.get("detail"),
                            "child")) {
                        if (mainData.get("detail").get(indexDetail) instanceof HashMap &&
                                ((HashMap<String, ArrayList<Object>>) mainData.get("detail").
                                        get(indexDetail)).get("likes")
                                != null) {
                            HashMap<String, ArrayList<Object>> detailMap =
                                    (HashMap<String, ArrayList<Object>>) mainData.get("detail").
                                            get(indexDetail);
                            for (int indexLikes : ServerHandler.getNodeContent(
                                    detailMap.get("likes"), "text")) {
                                if (detailMap.get("likes").get(indexLikes) instanceof String) {
                                    likeIndex_text = indexLikes;
                                }
                            }
                            likeIndex_detail = indexDetail;
                        }
                        if (mainData.get("detail").get(indexDetail) instanceof HashMap &&
                                ((HashMap<String, ArrayList<Object>>) mainData.get("detail").
                                        get(indexDetail)).get("unlikes")
                                != null) {
                            HashMap<String, ArrayList<Object>> detailMap =
                                    (HashMap<String, ArrayList<Object>>) mainData.get("detail").
                                            get(indexDetail);
                            for (int indexLikes : ServerHandler.getNodeContent(
                                    detailMap.get("unlikes"), "text")) {
                                if (detailMap.get("unlikes").get(indexLikes) instanceof String) {
                                    unlikeIndex_text = indexLikes;
                                }
                            }
                            unlikeIndex_detail = indexDetail;
                        }
                    }
                    // Copied into finals because the posted Runnable can only capture effectively
                    // final locals.
                    final int finalLikeIndex_detail = likeIndex_detail,
                            finalLikeIndex_text = likeIndex_text,
                            finalUnlikeIndex_detail = unlikeIndex_detail,
                            finalUnlikeIndex_text = unlikeIndex_text;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The counts change only when all four indices were found, so a reply
                            // missing either count leaves both labels as they were; the buttons
                            // below are still redrawn.
                            if ((finalLikeIndex_detail > -1) & (finalLikeIndex_text > -1) &
                                    (finalUnlikeIndex_detail > -1) & (finalUnlikeIndex_text > -1)) {
                                try {
                                    noOfLikes.setText((String) ((HashMap<String, ArrayList<Object>>) mainData
                                            .get("detail").get(finalLikeIndex_detail))
                                            .get("likes").get(finalLikeIndex_text));
                                    noOfUnlikes.setText((String) ((HashMap<String, ArrayList<Object>>) mainData
                                            .get("detail").get(finalUnlikeIndex_detail))
                                            .get("unlikes").get(finalUnlikeIndex_text));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    new ReverbException(DisplayNews.this, e).
                                            storeException(DisplayNews.class.getCanonicalName());
                                }
                            }
                            // acceptance cannot be null here because of the early return above; an
                            // unknown value is drawn like "neutral".
                            switch (acceptance) {
                                case "like":
                                    likeButton.setImageResource(R.drawable.thumb_up_selected);
                                    unlikeButton.setImageResource(R.drawable.thumb_down_unselected);
                                    break;
                                case "dislike":
                                    likeButton.setImageResource(R.drawable.thumb_up_unselected);
                                    unlikeButton.setImageResource(R.drawable.thumb_down_selected);
                                    break;
                                case "neutral":
                                    likeButton.setImageResource(R.drawable.thumb_up_unselected);
                                    unlikeButton.setImageResource(R.drawable.thumb_down_unselected);
                                    break;
                                default:
                                    likeButton.setImageResource(R.drawable.thumb_up_unselected);
                                    unlikeButton.setImageResource(R.drawable.thumb_down_unselected);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Shows a progress view and fetches on a worker thread; on success mainDrawer is posted to the
     * UI thread, otherwise the whole container becomes a reload button that calls this method
     * again.
     */
    private void loadMain() {
        final View progress = inflater.inflate(R.layout.progress_layout, layout,
                false);
        layout.addView(progress);
        Log.i(LOG_TAG, "Loading main!!!");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass sends a "Views" update before fetching, so a pass repeated after the
                // drawing failed sends that update again.
                while (ServerHandler.connectionTest() && !loadedMain) {
                    ServerHandler.updateNewsAndEvents("Views",
                            PublicClass.RegisteredName, null, newsId);
                    // mainData and acceptance are written on the worker thread and read by the
                    // posted mainDrawer, which is posted only after both assignments.
                    mainData = ServerHandler.loadNewsAndEvent(newsId, "body",
                            null);
                    // The vote state is fetched with the body so mainDrawer can draw the buttons
                    // in the same pass as the counts.
                    acceptance = ServerHandler.getAcceptanceState(PublicClass.RegisteredName, newsId);
                    if (mainData != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mainDrawer();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    new ReverbException(DisplayNews.this, e).
                                            storeException(DisplayNews.class.getCanonicalName());
                                    loadedMain = false;
                                }
                            }
                        });
                        // Set right after posting so the loop ends after one successful fetch; the
                        // posted Runnable sets it back to false if drawing throws.
                        loadedMain = true;
                    } else {
                        // A null body ends the loop without retrying, so the reload button below
                        // is shown.
                        break;
                    }
                }
                // Reached when the connection test fails or the server gives no data. The whole
                // layout is replaced by a reload button that calls loadMain again.
                if (!loadedMain) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            layout.removeAllViews();
                            RelativeLayout reload = (RelativeLayout) inflater.inflate(R.layout.reload_online,
                                    layout, false);
                            layout.addView(reload);
                            Log.i(LOG_TAG, "Setting reload layout");
                            ((Button) (layout.findViewById(R.id.reload_online))).
                                    setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            loadMain();
                                        }
                                    });
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // mainDrawer clears the container before this runs, because it was
                            // posted to the UI thread first; removing a view that is no longer a
                            // child has no effect.
                            layout.removeView(progress);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Builds one view per map element of news_content, in order, and adds it to body: text nodes
     * become emoji text views, file_image and file_audio nodes become browse rows that open media
     * on tap. Text with links and image previews are filled in later by worker threads, but their
     * views are added at once, so the order of the body matches the content.
     */
    private void setBody(final ArrayList<HashMap<String, Object>> newsContent) {
        boolean useSystemDefault = PublicClass.getEmojiSysDefault(this);
        for (Object object : newsContent) {
            if (object instanceof HashMap) {
                final HashMap<String, Object> map = (HashMap<String, Object>) object;
                View body_view = null;
                // A text node with no map children is plain text, and its string children are
                // joined in order.
                if (map.get("text") != null) {
                    body_view = new EmojiconTextView(this);
                    ((EmojiconTextView) body_view).setUseSystemDefault(useSystemDefault);
                    if (ServerHandler.getNodeContent((ArrayList) map.get("text"),
                            "child").isEmpty()) {
                        Log.i(LOG_TAG, "---------------Normal text without link---------------");
                        ArrayList<Integer> indexList = ServerHandler.getNodeContent
                                ((ArrayList) map.get("text"), "text");
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int index : indexList) {
                            if (((ArrayList) map.get("text")).get(index) != null) {
                                stringBuilder.append((String) ((ArrayList) map.get("text")).get(index));
                            }
                        }
                        ((EmojiconTextView) body_view).setText(stringBuilder);
                    } else {
                        // Link parsing runs on a worker thread and the finished text is posted
                        // back; until then the empty view already sits in its place in body.
                        final TextView viewFinal = (TextView) body_view;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(LOG_TAG, "---------------In text has link child---------------");
                                ArrayList<Integer> links =
                                        ServerHandler.getNodeContent((ArrayList) map.get("text"),
                                                "child");
                                ArrayList<Integer> texts =
                                        ServerHandler.getNodeContent((ArrayList) map.get("text"),
                                                "text");
                                int size = ((ArrayList) map.get("text")).size();
                                // For all the elements within the text;
                                SpannableStringBuilder final_news_text = new SpannableStringBuilder();
                                Log.i(LOG_TAG, "---------------Entering iteration 1---------------");
                                boolean url = false;
                                // Walks every index of the text list in order, so strings and
                                // links come out interleaved exactly as they are stored.
                                for (int outer = 0; outer < size; outer++) {
                                    Log.i(LOG_TAG, "---------------Iteration one---------------");
                                    if (texts.contains(outer) &&
                                            ((ArrayList) map.get("text")).get(outer) instanceof String) {
                                        final_news_text.append((String) ((ArrayList) map.get("text")).get(outer));
                                        Log.i(LOG_TAG, "---------------The text value of the text---------------");
                                    } else if (links.contains(outer) &&
                                            ((ArrayList) map.get("text")).get(outer) instanceof HashMap) {
                                        Log.i(LOG_TAG, "---------------Setting up link map---------------");
                                        HashMap linkMap = (HashMap) ((ArrayList) map.get("text")).get(outer);
                                        ArrayList<Integer> linkTexts =
                                                ServerHandler.getNodeContent((ArrayList) linkMap.get("link"),
                                                        "text");
                                        ArrayList<Integer> linkChildren =
                                                ServerHandler.getNodeContent((ArrayList) linkMap.get("link"),
                                                        "child");
                                        int linkSize = ((ArrayList) linkMap.get("link")).size();
                                        String title = null, newsLink = "";
                                        // for the link's elements
                                        Log.i(LOG_TAG, "---------------Entering iteration 2---------------");
                                        // Inside a link, string children give the address, the
                                        // last one winning, and map children give attributes: a
                                        // type of "url" sets url, and a title longer than one
                                        // character becomes the label.
                                        for (int inner = 0; inner < linkSize; inner++) {
                                            Log.i(LOG_TAG, "---------------Iteration two---------------");
                                            if (linkTexts.contains(inner) &&
                                                    ((ArrayList) linkMap.get("link")).get(inner) instanceof String) {
                                                Log.i(LOG_TAG, "---------------Link text---------------");
                                                newsLink = ((ArrayList) linkMap.get("link")).get(inner).toString();
                                            } else if (linkChildren.contains(inner) &&
                                                    ((ArrayList) linkMap.get("link")).get(inner) instanceof HashMap) {
                                                Log.i(LOG_TAG, "---------------Link attributes---------------");
                                                HashMap linkSubMap = (HashMap) ((ArrayList) linkMap.get("link")).get(inner);
                                                if (linkSubMap.get("type") instanceof ArrayList
                                                        && ((ArrayList) linkSubMap.get("type")).get(0).equals("url")) {
                                                    Log.i(LOG_TAG, "---------------Mapping type---------------");
                                                    url = true;
                                                } else if (linkSubMap.get("title") instanceof ArrayList
                                                        && ((ArrayList) linkSubMap.get("title")).get(0) instanceof String
                                                        && ((String) ((ArrayList) linkSubMap.get("title")).get(0)).length() > 1) {
                                                    title = (String) ((ArrayList) linkSubMap.get("title")).get(0);
                                                    Log.i(LOG_TAG, "title:" + title);
                                                }
                                            }
                                        }
                                        // A link without a title shows its address.
                                        if (title == null) title = newsLink;
                                        // While url is false, a link node adds neither its label
                                        // nor its address to the text.
                                        if (url) {
                                            final_news_text.append(" ").append(title);
                                            Object linkOpener = new LinkOpener(newsLink);
                                            // The span starts title.length() before the end, so it
                                            // covers the label but not the space before it.
                                            // Example: "See" then " docs" gives length 8 and a
                                            // span from 4 to 8.
                                            final_news_text.setSpan(linkOpener,
                                                    final_news_text.length() - (title != null ? title.length() : 0),
                                                    final_news_text.length(),
                                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            // Both colour spans copy the link span's range and
                                            // flags, so the white-on-cyan highlight covers exactly
                                            // the clickable characters.
                                            final_news_text.setSpan(new ForegroundColorSpan(Color.WHITE),
                                                    final_news_text.getSpanStart(linkOpener),
                                                    final_news_text.getSpanEnd(linkOpener),
                                                    final_news_text.getSpanFlags(linkOpener));
                                            final_news_text.setSpan(new BackgroundColorSpan(Color.CYAN),
                                                    final_news_text.getSpanStart(linkOpener),
                                                    final_news_text.getSpanEnd(linkOpener),
                                                    final_news_text.getSpanFlags(linkOpener));
                                        }
                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        viewFinal.setText(final_news_text);
                                        // Without LinkMovementMethod the ClickableSpan would be
                                        // drawn but taps on it would not reach LinkOpener.
                                        viewFinal.setMovementMethod(new LinkMovementMethod());
                                        viewFinal.setLinksClickable(true);
                                        viewFinal.setClickable(true);
                                    }
                                });
                            }
                        }).start();
                    }
                } else if (map.get("file_image") != null && !((ArrayList) map.get("file_image")).isEmpty()) {
                    // The row's first child is the preview image and its second the label; the
                    // code reaches them by position, so that child order in emoji_browse_layout
                    // matters.
                    body_view = inflater.inflate(R.layout.emoji_browse_layout, null);
                    // An element may already carry a Bitmap under "image"; otherwise a placeholder
                    // is shown until the worker below fetches a preview.
                    final LinearLayout body_view_layout = (LinearLayout) body_view;
                    ((ImageView) body_view_layout.getChildAt(0)).setImageBitmap(
                            map.get("image") != null ?
                                    (Bitmap) ((ArrayList) map.get("image")).get(0) :
                                    BitmapFactory.decodeResource(getResources(), R.drawable.image_ic)
                    );
                    final ImageView imageView = (ImageView) (body_view_layout.getChildAt(0));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The preview is fetched from the caster's files by the file name; if
                            // it comes back null the placeholder stays.
                            Bitmap bitmap = ServerHandler.getResizedImage(owner,
                                    (String) ((ArrayList) map.get("file_image")).get(0), 50);
                            if (bitmap != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        imageView.setImageBitmap(bitmap);
                                    }
                                });
                            }
                        }
                    }).start();
                    ((EmojiconTextView) (body_view_layout.getChildAt(1))).setText("Image: " +
                            ((ArrayList) map.get("file_image")).get(0));
                    ((EmojiconTextView) (body_view_layout.getChildAt(1))).setUseSystemDefault(useSystemDefault);
                    // These two tags are all LoadMediaClick uses to know what to fetch; the kind
                    // string must be "Image" or "Audio" to match its switch.
                    body_view.setTag(DATA_TYPE, "Image");
                    body_view.setTag(FILE_NAME, ((ArrayList) map.get("file_image")).get(0));
                    body_view.setOnClickListener(new LoadMediaClick());
                } else if (map.get("file_audio") != null && !((ArrayList) map.get("file_audio")).isEmpty()) {
                    // Audio rows get no fetched preview; the icon is a Bitmap carried under
                    // "audio" or the media placeholder.
                    body_view = inflater.inflate(R.layout.emoji_browse_layout, null);
                    final LinearLayout body_view_layout = (LinearLayout) body_view;
                    ((ImageView) body_view_layout.getChildAt(0)).setImageBitmap(
                            map.get("audio") != null ?
                                    (Bitmap) ((ArrayList) map.get("audio")).get(0) :
                                    BitmapFactory.decodeResource(getResources(), R.drawable.media_image)
                    );
                    ((EmojiconTextView) (body_view_layout.getChildAt(1))).setText("Audio: " +
                            ((ArrayList) map.get("file_audio")).get(0));
                    ((EmojiconTextView) (body_view_layout.getChildAt(1))).setUseSystemDefault(useSystemDefault);
                    body_view.setTag(DATA_TYPE, "Audio");
                    body_view.setTag(FILE_NAME, ((ArrayList) map.get("file_audio")).get(0));
                    body_view.setOnClickListener(new LoadMediaClick());
                }


                // Elements with none of the text, file_image or file_audio keys, or with empty
                // file lists, produce no view.
                if (body_view != null) {
                    body.addView(body_view);
                }
            } else {
                // Non-map elements of news_content are only logged.
                Log.i(LOG_TAG,
                        "setBody produced early string:\n" + object);
            }
        }
    }

    /**
     * Called on the UI thread, from the scroll listener or from the reload button. blockLoad is
     * set here and cleared once the results have been drawn.
     */
    private void loadContributions() {
        // Set before any view change here, because adding the footer below causes a layout pass
        // that would otherwise reach this method again.
        blockLoad = true;
        Log.i(LOG_TAG, "Loading contributions!!!");
        footerLoader.removeAllViews();
        final RelativeLayout progressLayout =
                (RelativeLayout) inflater.inflate(R.layout.progress_layout, footerLoader, false);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) progressLayout.getLayoutParams();
        // The progress view's height comes from PublicClass.displayParam with 40, and the reload
        // view below gets the same height.
        params.height = PublicClass.displayParam(DisplayNews.this, 40);
        progressLayout.setLayoutParams(params);
        footerLoader.addView(progressLayout);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Asks for LOAD_AMOUNT contributions starting at LOADED; LOADED itself only grows
                // inside contributeDrawer on the UI thread.
                while (ServerHandler.connectionTest() && !loadedCont) {
                    contData = ServerHandler.loadNewsAndEvent(
                            newsId, LOADED + "contribute", LOAD_AMOUNT + "contribute"
                    );
                    if (contData != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    contributeDrawer();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    new ReverbException(DisplayNews.this, e).
                                            storeException(DisplayNews.class.getCanonicalName());
                                    loadedCont = false;
                                }
                            }
                        });
                        // As in loadMain, set right after posting so the loop stops after one
                        // page; a drawing failure resets it.
                        loadedCont = true;
                    } else {
                        // A null page leaves loadedCont false, so the reload button goes in the
                        // footer instead of paging ending.
                        break;
                    }
                }
                // Reached when the connection test fails or the server gives no data.
                if (!loadedCont) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            footerLoader.removeAllViews();
                            RelativeLayout reload = (RelativeLayout) inflater.inflate(R.layout.reload_online,
                                    footerLoader, false);
                            RelativeLayout.LayoutParams params2 =
                                    (RelativeLayout.LayoutParams) reload.getLayoutParams();
                            params2.height = PublicClass.displayParam(DisplayNews.this, 40);
                            reload.setLayoutParams(params2);
                            footerLoader.addView(reload);
                            Log.i(LOG_TAG, "Setting reload layout");
                            ((Button) (footerLoader.findViewById(R.id.reload_online))).
                                    setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The retry calls loadContributions directly, without
                                            // waiting for a layout pass.
                                            loadContributions();
                                        }
                                    });
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            footerLoader.removeAllViews();
                        }
                    });
                }
                // Cleared on the UI thread after the posted contributeDrawer has run, so the
                // listener never asks for the same page twice.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        blockLoad = false;
                    }
                });
            }
        }).start();
    }

    /**
     * Replaces whatever the container holds with the news layout, looks up and wires its views,
     * registers their help texts, draws the vote state and fills fields from the "detail" node.
     * Runs on the UI thread, after loadMain's fetch or on restore.
     */
    private void mainDrawer() {
        layout.removeAllViews();
        inflater.inflate(R.layout.activity_display_news, layout, true);
        helpText.put(findViewById(R.id.display_surface), R.string.help_display_news);
        title = (EmojiconTextView) findViewById(R.id.news_display_title);
        body = (LinearLayout) findViewById(R.id.news_display_body);
        contribute = (ImageButton) findViewById(R.id.contribute);
        helpText.put(contribute, R.string.help_display_news_contribute);
        contribute.setOnClickListener(contClick);
        contributions = (LinearLayout) findViewById(R.id.contributions);
        ((TextView) findViewById(R.id.views_text)).setText(getString(R.string.views));

        ((TextView) findViewById(R.id.news_display_caster)).setText(casterName);
        // Long-pressing the caster's name or picture offers to start a chat with owner.
        findViewById(R.id.news_display_caster).setOnLongClickListener(new AddToChat(owner, casterName, this));
        findViewById(R.id.news_display_image).setOnLongClickListener(new AddToChat(owner, casterName, this));
        helpText.put(findViewById(R.id.news_display_image), R.string.help_display_news_image);
        helpText.put(findViewById(R.id.news_display_caster), R.string.help_display_news_name);

        noOfViews = (TextView) findViewById(R.id.no_of_listens);
        noOfLikes = (TextView) findViewById(R.id.no_of_likes);
        noOfUnlikes = (TextView) findViewById(R.id.no_of_unlikes);
        likeButton = (ImageButton) findViewById(R.id.like_button);
        unlikeButton = (ImageButton) findViewById(R.id.unlike_button);
        scroller = (LinearLayout) findViewById(R.id.scroller);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        footerLoader = (RelativeLayout) findViewById(R.id.footer_loader);
        helpText.put(likeButton, R.string.help_display_news_like);
        helpText.put(unlikeButton, R.string.help_display_news_dislike);

        // A null acceptance makes this switch throw NullPointerException; both callers catch it
        // and leave loadedMain false.
        switch (acceptance) {
            case "like":
                likeButton.setImageResource(R.drawable.thumb_up_selected);
                unlikeButton.setImageResource(R.drawable.thumb_down_unselected);
                break;
            case "dislike":
                likeButton.setImageResource(R.drawable.thumb_up_unselected);
                unlikeButton.setImageResource(R.drawable.thumb_down_selected);
                break;
            case "neutral":
                likeButton.setImageResource(R.drawable.thumb_up_unselected);
                unlikeButton.setImageResource(R.drawable.thumb_down_unselected);
                break;
            default:
                likeButton.setImageResource(R.drawable.thumb_up_unselected);
                unlikeButton.setImageResource(R.drawable.thumb_down_unselected);
        }
        // Registering here starts paging: the first layout pass where the end of scroller is in
        // view loads the first page of contributions.
        scroller.getViewTreeObserver().addOnGlobalLayoutListener(changeListener);
        // Details are read only when the first map child of "detail" really is a map; each map
        // child is then scanned, and every key in it is handled by name.
        if (!ServerHandler.getNodeContent(mainData.get("detail"), "child").isEmpty() &&
                mainData.get("detail").get(ServerHandler.getNodeContent(mainData.get("detail"),
                        "child").get(0)) instanceof HashMap) {
            Log.i(LOG_TAG, "entered detail");
            for (Object object : mainData.get("detail")) {
                if (object instanceof HashMap) {
                    HashMap<String, ArrayList<Object>> detail = (HashMap<String, ArrayList<Object>>) object;
                    for (String detailNode : detail.keySet()) {
                        Log.i(LOG_TAG, "Key=" + detailNode);
                        String detailString = null;
                        if (!ServerHandler.getNodeContent(detail.get(detailNode), "text").isEmpty()) {
                            // detailString is the node's first string child, or null if the first
                            // text index does not hold a String; setText with null shows an empty
                            // label.
                            detailString = detail.get(detailNode).get(ServerHandler.getNodeContent(
                                    detail.get(detailNode), "text").get(0)) instanceof String ?
                                    (String) detail.get(detailNode).get(ServerHandler.getNodeContent(
                                            detail.get(detailNode), "text").get(0)) : null;
                        }
                        switch (detailNode) {
                            case "caster":
                                // For "caster" the string is used as a member id and the picture
                                // is loaded on a worker thread through the temp-folder cache.
                                new Thread(new ImageRunnable
                                        ((ImageView) findViewById(R.id.news_display_image),
                                                detailString)).start();
                                break;
                            case "views":
                                noOfViews.setText(detailString);
                                break;
                            case "likes":
                                noOfLikes.setText(detailString);
                                break;
                            case "unlikes":
                                noOfUnlikes.setText(detailString);
                                break;
                            case "title":
                                title.setText(detailString);
                                break;
                            case "date":
                                ((TextView) findViewById(R.id.news_display_date)).
                                        setText(detailString);
                                break;
                            case "news_content":
                                // news_content passes its whole child list to setBody; keys not
                                // listed in this switch are ignored.
                                setBody((ArrayList) detail.get(detailNode));
                                break;
                        }
                    }
                } else {
                    Log.i(LOG_TAG, "Main Drawer:\n details is not a HashMap, it is =" + object);
                }
            }
        }
    }

    /**
     * Draws one fetched page of contributions, appending a contribute_layout row per contribution
     * map so pages accumulate in contributions, and updates paging state.
     */
    private void contributeDrawer() {
        ArrayList<Integer> indexes =
                ServerHandler.getNodeContent(contData.get("contribution"),
                        "child");
        ArrayList<Integer> indexesText =
                ServerHandler.getNodeContent(contData.get("contribution"),
                        "text");
        Log.i(LOG_TAG, "Number of contributions=" + indexes.size());
        // LOADED and loadEnd are updated before any row is drawn. Example: with LOAD_AMOUNT 5, a
        // page of 3 sets loadEnd and the next layout pass unregisters the listener, while a full
        // page of 5 keeps paging.
        LOADED += indexes.size();
        // A short page means there are no more contributions to load
        loadEnd = indexes.size() < LOAD_AMOUNT;
        if (!indexes.isEmpty()
                && contData.get("contribution").
                get(indexes.get(0)) instanceof HashMap) {
            Log.i(LOG_TAG, "entered contribution");
            ArrayList<Object> objects = contData.get("contribution");
            for (Object contribute : contData.get("contribution")) {
                if (contribute instanceof HashMap) {
                    Log.i(LOG_TAG, "entered a contribute");
                    // This local layout shadows the activity's container field; here it is the new
                    // row, inflated against contributions for its layout params but not attached
                    // until addView.
                    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.contribute_layout,
                            contributions, false);
                    // Non-map children of the "contribute" list are only logged, and a field with
                    // an empty list leaves the row's default text.
                    for (Object content_object :
                            (ArrayList<Object>) ((HashMap<String, Object>) contribute).get("contribute")) {
                        if (content_object instanceof HashMap) {
                            HashMap<String, Object> content =
                                    (HashMap<String, Object>) content_object;
                            {
                                if (content.get("author") != null &&
                                        !((ArrayList) content.get("author")).isEmpty()) {
                                    ((TextView) layout.findViewById(R.id.contributor)).
                                            setText((CharSequence) ((ArrayList) content.get("author")).get(0));
                                }
                                if (content.get("content") != null &&
                                        !((ArrayList) content.get("content")).isEmpty()) {
                                    ((EmojiconTextView) layout.findViewById(R.id.contribution)).
                                            setText((CharSequence) ((ArrayList) content.get("content")).get(0));
                                }
                                if (content.get("date") != null &&
                                        !((ArrayList) content.get("date")).isEmpty()) {
                                    ((TextView) layout.findViewById(R.id.date_cont)).
                                            setText((CharSequence) ((ArrayList) content.get("date")).get(0));
                                }
                                if (content.get("newsId") != null &&
                                        !((ArrayList) content.get("newsId")).isEmpty()) {
                                    // The newsId value is used as the contributor's member id,
                                    // both for the picture here and for the chat below.
                                    new Thread(new ImageRunnable(
                                            (ImageView) layout.findViewById(R.id.image_cont),
                                            (String) ((ArrayList) content.get("newsId")).get(0)
                                    )).start();
                                }
                                // Each child element is its own map, so the chat long-press takes
                                // the id from <newsId> and the name already shown from <author>.
                                if (content.get("newsId") != null &&
                                        !((ArrayList) content.get("newsId")).isEmpty()) {
                                    // The chat name is read from the contributor label at this
                                    // point, so it holds the author only if the author element
                                    // came earlier in the list.
                                    layout.findViewById(R.id.image_cont).setOnLongClickListener(
                                            new AddToChat(
                                                    (String) ((ArrayList) content.get("newsId")).get(0),
                                                    ((TextView) layout.findViewById(R.id.contributor)).getText().toString(),
                                                    this));
                                    layout.findViewById(R.id.contributor).setOnLongClickListener(
                                            new AddToChat(
                                                    (String) ((ArrayList) content.get("newsId")).get(0),
                                                    ((TextView) layout.findViewById(R.id.contributor)).getText().toString(),
                                                    this));
                                }
                            }
                        } else {
                            Log.i(LOG_TAG, "contribute produces text content="
                                    + content_object);
                        }
                    }
                    contributions.addView(layout);
                    // Runs for each row, so the progress or reload footer is gone as soon as the
                    // first row of the page is added.
                    footerLoader.removeAllViews();
                } else {
                    Log.i(LOG_TAG, "What ever was the value of MAP in Contribute:"
                            + contribute);
                }
            }
        } else if (!indexesText.isEmpty()
                && contData.get("contribution").
                get(indexesText.get(0)) instanceof String) {
            // A contribution node whose first text child is a string and that has no map children
            // draws nothing; its content is only logged.
            Log.i(LOG_TAG, "Contribution's own textValue="
                    + contData.get("contribution").get(0));
        }
    }

    /**
     * Clickable span holding a link address; opening goes through an ACTION_VIEW intent, so
     * whatever app handles the address opens it.
     */
    private class LinkOpener extends ClickableSpan {
        private String link;

        LinkOpener(String string) {
            link = string;
        }

        @Override
        public void onClick(@NonNull View widget) {
            try {
                // All whitespace is removed before parsing, including spaces inside the address,
                // and the stripped value replaces the stored one.
                link = link.replaceAll("\\s+", "");
                Log.i(LOG_TAG, "News Link=[" + link + "]");
                Intent openLink = new Intent(Intent.ACTION_VIEW);
                openLink.setData(Uri.parse(link));
                startActivity(openLink);
            } catch (ActivityNotFoundException e) {
                // With no app able to open the address, a toast asks for a browser and the
                // exception is stored.
                PublicClass.sendToast(DisplayNews.this,
                        "Could not detect a Web Browser,\nPlease install one to open this link");
                e.printStackTrace();
                new ReverbException(DisplayNews.this, e)
                        .storeException(DisplayNews.class.getCanonicalName());
            }
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // Drawn without an underline and in white, matching the cyan background span set in
            // setBody.
            ds.setUnderlineText(false);
            ds.setColor(Color.WHITE);
        }
    }

    /**
     * Long-press handler that asks whether to start a chat with the given id, shown under the
     * given name; returning true consumes the long press so no click follows.
     */
    private class AddToChat implements View.OnLongClickListener {
        private Context context;
        private String author, authorName;

        AddToChat(String id, String name, Context context) {
            this.context = context;
            author = id;
            authorName = name;
        }

        @Override
        public boolean onLongClick(View v) {
            // The dialog is built with the context passed in, which every caller here sets to this
            // activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(authorName).setMessage(
                    getString(R.string.add_active_user, authorName)).
                    setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Choosing yes on your own id only shows a toast; for anyone else a
                            // session with both names is created on a worker thread.
                            if (!author.equals(PublicClass.RegisteredName)) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Random random = new Random();
                                            // The session colour has alpha 50 to 199 and red,
                                            // green and blue each 0 to 254, since nextInt(n)
                                            // returns 0 to n−1. Example: draws 100, 10, 20, 30
                                            // give argb(150, 10, 20, 30).
                                            ChatSessions.PublicFragment.newSession(PublicClass.RegisteredName,
                                                    new String[]{author, PublicClass.RegisteredName}, null,
                                                    1, Color.argb(random.nextInt(150) + 50,
                                                            random.nextInt(255), random.nextInt(255),
                                                            random.nextInt(255)));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            new ReverbException(DisplayNews.this, e).storeException
                                                    (DisplayNews.class.getCanonicalName());
                                        }
                                    }
                                }).start();
                            } else {
                                PublicClass.sendToast(context, "This is you!");
                            }
                        }
                    }).setNegativeButton(R.string.no, null);
            // The builder is wrapped in a fragment dialog; a failure to show it is caught and
            // stored instead of being thrown.
            PublicClass.ReverbDialog dialog = PublicClass.ReverbDialog.instantiate
                    (builder);
            try {
                dialog.show(getSupportFragmentManager(), null);
            } catch (Exception e) {
                e.printStackTrace();
                new ReverbException(DisplayNews.this, e).storeException
                        (DisplayNews.class.getCanonicalName());
            }
            return true;
        }
    }

    /**
     * One instance per media row; loadedMedia is reset on every tap and ends the fetch loop once
     * the media has been handed off.
     */
    private class LoadMediaClick implements View.OnClickListener {
        boolean loadedMedia = false;

        public LoadMediaClick() {

        }

        @Override
        public void onClick(final View view) {
            loadedMedia = false;
            // Starts the menu spinner; each branch ends it on the UI thread on both success and
            // failure.
            progressMenu.startUp();
            // Only the "Image" and "Audio" values that setBody stores under DATA_TYPE are matched.
            switch ((String) view.getTag(DATA_TYPE)) {
                case "Image":
                    Log.i(LOG_TAG, "Loading image loadedMedia =" + loadedMedia + "!!!");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // Runs while the connection test passes, until an image arrives or
                            // the server gives none. The progress menu is ended on both the
                            // success path and the failure path.
                            while (ServerHandler.connectionTest() && !loadedMedia) {
                                Log.i(LOG_TAG, "Loading image in thread!!!");
                                // Requests the image with size argument 0, unlike the 50 used for
                                // the preview in setBody, and shows it in an ImageDisplay dialog
                                // fragment.
                                final Bitmap displayBitmap = ServerHandler.getResizedImage(owner,
                                        (String) view.getTag(FILE_NAME), 0);
                                if (displayBitmap != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                PublicClass.ImageDisplay.
                                                        instantiate(displayBitmap, DisplayNews.this).
                                                        show(getSupportFragmentManager(), null);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                new ReverbException(DisplayNews.this, e).storeException
                                                        (DisplayNews.class.getCanonicalName());
                                            }
                                            progressMenu.endUp();
                                        }
                                    });
                                    // Set right after posting so the loop stops; the posted
                                    // Runnable shows the image and ends the spinner.
                                    loadedMedia = true;
                                } else {
                                    break;
                                }
                            }
                            if (!loadedMedia) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(DisplayNews.this,
                                                getString(R.string.no_server_connect),
                                                Toast.LENGTH_LONG).show();
                                        progressMenu.endUp();
                                    }
                                });
                            }
                        }
                    }).start();
                    break;
                case "Audio":
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Playback needs both the file's metadata and its data uri from the
                            // caster; with either missing the loop breaks to the error toast.
                            while (ServerHandler.connectionTest() && !loadedMedia) {
                                Bundle bundle = new Bundle();
                                ArrayList<String> list = new ArrayList<>();
                                ArrayList<String> conts = ServerHandler.getMetaData(
                                        (String) view.getTag(FILE_NAME), owner);
                                String uri = ServerHandler.getClientDataUri(owner,
                                        (String) view.getTag(FILE_NAME));
                                // Since & binds tighter than &&, this reads conts != null &&
                                // (!conts.isEmpty() & uri != null), so a null conts never reaches
                                // isEmpty.
                                if (conts != null && !conts.isEmpty() & uri != null) {
                                    // PlayerActivity receives a one-song list under "Online": the
                                    // metadata joined into one string, a count of 1, the uri, the
                                    // caster as AuthorList and SongId 0.
                                    list.add(PublicClass.contentToString(conts));
                                    bundle.putStringArrayList("Content", list);
                                    bundle.putInt("Count", list.size());
                                    bundle.putString("Uri", uri);
                                    bundle.putString("AuthorList", owner);
                                    bundle.putInt("SongId", 0);
                                    Intent player = new Intent(DisplayNews.this, PlayerActivity.class);
                                    player.putExtra("Online", bundle);
                                    loadedMedia = true;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressMenu.endUp();
                                        }
                                    });
                                    // loadedMedia is already true, so the loop ends after this
                                    // single start.
                                    startActivity(player);
                                } else {
                                    break;
                                }
                            }
                            if (!loadedMedia) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(DisplayNews.this,
                                                getString(R.string.no_server_connect),
                                                Toast.LENGTH_LONG).show();
                                        progressMenu.endUp();
                                    }
                                });
                            }
                        }
                    }).start();
                    break;
            }
        }


    }

    /**
     * Loads a member picture on the thread it runs on and sets it on the UI thread, falling back
     * to ic_person when none is found.
     */
    private class ImageRunnable implements Runnable {
        private ImageView view;
        private String memberId;

        public ImageRunnable(ImageView imageView, String memberId) {
            view = imageView;
            this.memberId = memberId;
        }

        @Override
        public void run() {
            // loadAdapterImage may wait on the network, which is why every caller starts this
            // Runnable on its own Thread.
            final Bitmap image = loadAdapterImage(memberId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (image != null) {
                        view.setImageBitmap(image);
                    } else {
                        view.setImageResource(R.drawable.ic_person);
                    }
                }
            });
        }

        // Uses the cached image if present, otherwise downloads it and refreshes the cache
        private Bitmap loadAdapterImage(String name) {
            Bitmap imageBitmap;
            // The cache file is name.jpg inside tempFolder; a name that leads outside that folder
            // is never read or written, only downloaded. Example: "../x" resolves to the Temp
            // folder's parent, so that image is fetched without caching.
            File imageFile = new File(tempFolder, name + ".jpg");
            boolean inTempFolder = isInTempFolder(imageFile);
            // & binds tighter than &&, so the file is decoded only inside the folder and when it
            // exists as a regular file; a file that fails to decode gives null and is replaced by
            // a fresh download.
            imageBitmap = inTempFolder && imageFile.exists() & imageFile.isFile() ?
                    BitmapFactory.decodeFile(imageFile.getPath()) : null;
            if (imageBitmap == null) {
                imageBitmap = ServerHandler.getMemberImage(name, 30);
                if (!inTempFolder) {
                    return imageBitmap;
                }
                try {
                    // The old file is deleted before writing, so a null download also clears a
                    // stale entry and the next call asks the server again.
                    if (imageFile.exists()) {
                        imageFile.delete();
                    }
                    if (imageBitmap != null) {
                        BufferedOutputStream outputStream = new BufferedOutputStream(
                                new FileOutputStream(imageFile));
                        // Written as JPEG at quality 100, the highest; an IOException while
                        // writing is stored and the downloaded bitmap is still returned.
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                                outputStream);
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    new ReverbException(DisplayNews.this, e).storeException
                            (DisplayNews.class.getCanonicalName());
                }
            }
            return imageBitmap;
        }

        private boolean isInTempFolder(File file) {
            try {
                // The separator is appended so a sibling such as Temp2 cannot pass the prefix
                // check. Example: ".../Temp2/a.jpg" does not start with ".../Temp/". If either
                // path cannot be resolved, the file counts as outside and caching is skipped.
                String base = tempFolder.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }
    }
}
