/*
 * Binds cursor columns to list rows like a SimpleCursorAdapter, but treats any FrameLayout among
 * the target views as an ad slot. Every space-th row that lies near the visible range gets a
 * banner AdView, loaded once the slot has been laid out. Slots in the other rows are hidden and
 * emptied. getView lifts the slots out of the row before super.getView binds the cursor, because
 * SimpleCursorAdapter binds only TextView and ImageView targets and throws on other view types. A
 * map from row view to last bound position lets getViewPosition find a row's position from any
 * view nested inside it.
 */
package com.dorrito.reverb;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.SimpleCursorAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

public class MyAdCursorAdapter extends SimpleCursorAdapter {

    private static final String LOG_TAG = "MyAdCursorAdapter";
    private Context context;
    private int layout;
    private String[] from;
    private int[] to;
    private AdRequest adRequest;
    /**
     * Maps each row view to the position it was last bound to; when a view is recycled, its entry
     * is overwritten.
     */
    private HashMap<View, Integer> positionMap;
    /**
     * Ad interval in rows; 0 or less disables ads.
     */
    private int space;
    private AdapterView<?> parent;

    MyAdCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to,
                      AdRequest adRequest, int space) {
        super(context, layout, cursor, from, to, 0);
        this.context = context;
        this.layout = layout;
        this.from = from;
        this.to = to;
        this.adRequest = adRequest;
        this.space = space;
        positionMap = new HashMap<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AdapterView<?> adapterView = (AdapterView<?>) parent;
        this.parent = adapterView;
        // Ad slots taken out of the row for the duration of the cursor bind.
        ArrayList<View> discarded = new ArrayList<>(getCount());
        Log.i(LOG_TAG, "parent of getView is: " + parent.getClass().getSimpleName());
        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                convertView = inflater.inflate(layout, parent, false);
            }
        }

        if (convertView != null) {
            // Store position under current convert view at current position.
            positionMap.put(convertView, position);
            Log.i(LOG_TAG, "setting position: one=" + position + "; two=" +
                    positionMap.get(convertView));
            // For each view to bind...
            for (int i = 0; i < from.length; ++i) {
                if (i < to.length) {
                    final View child = convertView.findViewById(to[i]);
                    if ((child instanceof FrameLayout) & (adRequest != null) & (space > 0)) {
                        Log.i(LOG_TAG, "start visibility= " + (child.getVisibility() == View.VISIBLE));
                        Log.i(LOG_TAG, "start position= " + position + "; remainder= " +
                                position % space);
                        // For example, with space 5 only rows 0, 5, 10 and so on qualify, and with
                        // rows 10..20 visible, row 5 is skipped because it lies below 8.
                        if (((position % space) == 0) & PublicClass.netConn &
                                (position >= adapterView.getFirstVisiblePosition() - 2) &
                                (position <= adapterView.getLastVisiblePosition() + 2)) {
                            child.setVisibility(View.VISIBLE);
                            // The ad is sized from the container, so loading waits for a layout
                            // pass. The listener removes itself after that pass so each bind loads
                            // one ad.
                            ViewTreeObserver observer = child.getViewTreeObserver();
                            // Load the ad once the container has been laid out and has a size.
                            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                                @Override
                                public void onGlobalLayout() {
                                    setAdView((FrameLayout) child, (AdapterView<?>) parent);
                                    child.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            });
                        }
                        // Every slot is removed, ad row or not, so that the cursor bind cannot
                        // find it by id.
                        discarded.add(child);
                        ((ViewGroup) convertView).removeView(child);
                    }
                }
            }
        }
        // Done using super getView() to set original contents.
        View view = super.getView(position, convertView, parent);
        // Each slot goes back as a direct child of the returned row view.
        for (View v: discarded) {
            if (view instanceof ViewGroup) {
                ((ViewGroup) view).addView(v);
                if ((space > 0) && (position % space > 0)) {
                    v.setVisibility(View.GONE);
                    // A recycled row keeps no banner of the row it showed before.
                    removeAdViews((ViewGroup) v);
                }
                Log.i(LOG_TAG, "end visibility= " + (v.getVisibility() == View.VISIBLE));
            }
        }
        return view;
    }

    private void setAdView(FrameLayout adContainer, AdapterView<?> parent) {
        // Pixels are converted to dp, which AdSize expects: 1080 px at 480 dpi gives 1080/3 = 360
        // dp.
        int width = (int) (adContainer.getWidth() / (context.getResources().getDisplayMetrics().densityDpi / 160f));
        int height = (int) (adContainer.getHeight() / (context.getResources().getDisplayMetrics().densityDpi / 160f));
        // A slot shows one banner: one put there by an earlier bind or row goes first.
        removeAdViews(adContainer);
        AdView adView = new AdView(context);
        adContainer.addView(adView);
        adView.setAdSize(new AdSize(width, height));
        adView.loadAd(adRequest);
        // The new banner is put into the resumed state right after its load request.
        adView.resume();
    }

    // Destroys and removes the banners an ad slot holds.
    private static void removeAdViews(ViewGroup adContainer) {
        // Each banner is destroyed before removeAllViews detaches it.
        for (int i = 0; i < adContainer.getChildCount(); i++) {
            if (adContainer.getChildAt(i) instanceof AdView) ((AdView) adContainer.getChildAt(i)).destroy();
        }
        adContainer.removeAllViews();
    }

    /**
     * Last AdapterView passed to getView, null before the first call.
     */
    public AdapterView<?> getParent() {
        return parent;
    }


    // Method to obtain position of current view on parent adapter model.
    int getViewPosition(View container) {
        // Walks up the parent chain from the given view until it reaches a row view in the map; it
        // returns -1 when the walk ends at null without finding one.
        while ((container != null) & (!positionMap.containsKey(container))) {
            container = (View) container.getParent();
        }
        // if loop was able to obtain parent view and it was in map...
        if (positionMap.containsKey(container)) {return positionMap.get(container);}
        return -1;
    }
}
