/*
 * Displays one help bubble on an empty layout. The caller's "param" bundle gives the bubble's HTML
 * text and the position and size of the view it should point at. onResume adds a HelpBubble once
 * and, after the bubble's first layout, calls setFeatures, which picks a pointer background by
 * screen region and moves the bubble next to that point. BubbleTagHandler styles each launch
 * element as coloured text and attaches a HelpOpener when the element names an activity; that span
 * starts the activity with a "jump" extra, which HelpActivity reads. A click on the layout
 * finishes the activity.
 */
package com.dorrito.reverb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.xml.sax.XMLReader;

public class Helper extends ReverbActivities.ReverbActivity {
    private static final String LOG_TAG = Helper.class.getSimpleName();
    /**
     * Launch intent kept from onCreate; its "param" bundle holds text, x, y, width, height and
     * offsetY for the bubble.
     */
    private Intent params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helper);

        //if params are empty, will never show bubble
        params = getIntent();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener registered here runs once and only logs the layout width.
        RelativeLayout helpMain = (RelativeLayout) findViewById(R.id.help_main);
        //got layout width just for debugging purposes
        helpMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.i(LOG_TAG, "Main width of layout: " + helpMain.getWidth());
                helpMain.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        //check to see if param exists and show
        //have to do this to get the listener on the bubble layout and move it when everything is in place
        //only the first resume adds the bubble; a later one finds it on the layout
        if (params != null && params.getBundleExtra("param") != null && helpMain.getChildCount() == 0) {
            final HelpBubble bubble = new HelpBubble(this, params.getBundleExtra("param"));
            helpMain.addView(bubble);
            // setFeatures needs the bubble's measured width and height, which exist only after
            // layout, so it runs from a listener that removes itself after one call.
            bubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    bubble.setFeatures();
                    bubble.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

        }

        helpMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Text view that draws the bubble. The two standard constructors leave the text, position and
     * size unset; only the Bundle constructor fills them and styles the view.
     */
    public class HelpBubble extends AppCompatTextView {
        private String text;
        /**
         * Left, top, size and extra vertical shift of the view being pointed at, all read from the
         * bundle; a missing key reads as 0.
         */
        private int x, y, width, height, offsetY;
        /**
         * Lets the nested listener in setFeatures refer to this view.
         */
        private final HelpBubble bubble = this;
        private static final int WIDTH = 1;
        private static final int HEIGHT = 2;

        public HelpBubble(Context context) {
            super(context);
        }

        public HelpBubble(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);

        }

        public HelpBubble(Context context, Bundle bundle) {
            super(context);
            // With a null bundle nothing is set, so the bubble has neither text nor background.
            if (bundle != null) {

                text = bundle.getString("text");
                x = bundle.getInt("x");
                y = bundle.getInt("y");
                width = bundle.getInt("width");
                height = bundle.getInt("height");
                offsetY = bundle.getInt("offsetY");
                setBackgroundResource(R.drawable.bubble_flat_4); //default
                setPadding(10, 10, 10, 20); //default
                RelativeLayout.LayoutParams bubbleLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                setLayoutParams(bubbleLayout);
                setGravity(Gravity.CENTER);
                // Integer arithmetic: a 1080 px display gives 1080 * 2 / 3 = 720 px.
                setMaxWidth(getWindowManager().getDefaultDisplay().getWidth() * 2 / 3);
                setMovementMethod(new LinkMovementMethod()); //enables clickable spans
                // BubbleTagHandler turns launch tags into spans while parsing; the movement method
                // set just above makes them respond to taps.
                setText(Html.fromHtml(text, null, new BubbleTagHandler()));

                Log.i(LOG_TAG, "Reconfigured html:\n" + Html.toHtml(Html.fromHtml(text)));
                Log.i(LOG_TAG, "Escaped html:\n" + Html.escapeHtml(text));


                // Returning false leaves each touch to the view's own handling, where
                // LinkMovementMethod dispatches taps on clickable spans.
                setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return false;
                    }
                });

            }
        }

        /**
         * Aims the bubble at the centre of the target view, shifted down by offsetY. The point's
         * third of the screen width and half of its height select one of six pointer backgrounds
         * and decide on which side of the point the bubble goes. Corners are checked before the
         * middle third.
         */
        public void setFeatures() {

            int pointX, pointY;
            //this is where the pointer should point to
            pointX = x + width / 2;
            pointY = y + height / 2 + offsetY;

            // Measured size after layout. For example, on a 1080 by 1920 root with x=100,
            // width=200, y=1500, height=100 and offsetY=0, the point is (200, 1550). That is below
            // half height 960 and left of the first third, 360, so the lower-left branch puts the
            // bubble's left edge at 200 and its bottom edge at 1550.
            int bubble_width = bubble.getWidth();
            int bubble_height = bubble.getHeight();
            int screenWidth = getRootView().getWidth();
            int screenHeight = getRootView().getHeight();

            Log.i(LOG_TAG, "x=" + x + "; y=" + y);
            Log.i(LOG_TAG, "width=" + width + "; height=" + height);
            Log.i(LOG_TAG, "pointX=" + pointX);
            Log.i(LOG_TAG, "pointY=" + pointY);
            Log.i(LOG_TAG, "bubble width=" + bubble_width + "; bubble height=" + bubble_height);
            Log.i(LOG_TAG, "screenWidth=" + screenWidth);
            Log.i(LOG_TAG, "screenHeight=" + screenHeight);

            //4 corners + 2 sides(SIDE UP = SU, etc)
            if (pointX < (screenWidth / 3) & pointY > (screenHeight / 2)) {
                //LL Corner
                bubble.setBackgroundResource(R.drawable.bubble_flat_6);
                // Branches that place the bubble above the point use 20 px bottom padding, and
                // those that place it below use 20 px top padding.
                bubble.setPadding(10, 10, 10, 20);
                bubble.setX(pointX);
                bubble.setY(pointY - bubble_height);
                bubble.invalidate();
            } else if (pointX > (screenWidth * 2 / 3) & pointY > screenHeight / 2) {
                //LR Corner
                bubble.setBackgroundResource(R.drawable.bubble_flat_5);
                bubble.setPadding(10, 10, 10, 20);
                // In the right third, subtracting the bubble width puts the bubble's right edge on
                // the point.
                bubble.setX(pointX - bubble_width);
                bubble.setY(pointY - bubble_height);
                bubble.invalidate();
            } else if (pointX < (screenWidth / 3) && pointY <= screenHeight / 2) {
                //UL Corner -- bubble to the right of the pointed view
                bubble.setBackgroundResource(R.drawable.bubble_flat_2);
                // In the upper half the bubble's top edge sits on the point, so it hangs below the
                // target.
                bubble.setPadding(10, 20, 10, 10);
                bubble.setX(pointX);
                bubble.setY(pointY);
                bubble.invalidate();
            } else if (pointX > (screenWidth * 2 / 3) & pointY <= screenHeight / 2) {
                //UR Corner -- bubble to the left of the pointed view
                bubble.setBackgroundResource(R.drawable.bubble_flat_3);
                bubble.setPadding(10, 20, 10, 10);
                bubble.setX(pointX - bubble_width);
                bubble.setY(pointY);
                bubble.invalidate();
            } else if (pointY > (screenHeight / 2)) {
                //SU (sides up)
                bubble.setBackgroundResource(R.drawable.bubble_flat_4);
                bubble.setPadding(10, 10, 10, 20);
                // In the middle third the bubble is centred on the point by subtracting half its
                // width, using integer division.
                bubble.setX(pointX - bubble_width / 2);
                bubble.setY(pointY - bubble_height);
                bubble.invalidate();
            } else if (pointY <= (screenHeight / 2)) {
                //SD (side down)
                bubble.setBackgroundResource(R.drawable.bubble_flat_1);
                bubble.setPadding(10, 20, 10, 10);
                // Remaining case: middle third, upper half, so the bubble is centred below the
                // point.
                bubble.setX(pointX - bubble_width / 2);
                bubble.setY(pointY);
                bubble.invalidate();
            }

            // The layout params are replaced after positioning; the listener that follows only
            // logs the final size and position once.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            bubble.setLayoutParams(lp);
            final ViewTreeObserver ot = bubble.getViewTreeObserver();
            //find final width and height
            ot.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Log.i(LOG_TAG, "**********************Final dimensions**********************");
                    Log.i(LOG_TAG, "width=" + bubble.getWidth() + "; height=" + bubble.getHeight());
                    Log.i(LOG_TAG, "X=" + bubble.getX() + "; Y=" + bubble.getY());
                    Log.i(LOG_TAG, "************************************************************");


                    bubble.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        @Override
        public boolean performClick() {
            // Reports that no click action ran; taps on links are handled through the movement
            // method instead.
            return false;
        }

    }

    /**
     * Clickable span for a launch element. The activity value must be a fully qualified class name
     * for Class.forName, and jump may be null when the element has no jump attribute.
     */
    private class HelpOpener extends ClickableSpan {
        private String activity, jump;

        HelpOpener(String activity, String jump) {
            this.activity = activity;
            this.jump = jump;

        }


        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // Only removes the underline; the white-on-cyan colours come from the spans that
            // BubbleTagHandler sets over the same range.
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(@NonNull View view) {
            try {
                Intent intent = new Intent(Helper.this, Class.forName(activity));
                intent.putExtra("jump", jump);
                Helper.this.startActivity(intent);
            } catch (Exception e) {
                Log.i(LOG_TAG, "Problem with class name because: " + e.getLocalizedMessage());
                ReverbException re = new ReverbException(Helper.this, e);
                re.storeException(Helper.class.getCanonicalName());
            }
        }
    }

    /**
     * Keeps the same open and close bookkeeping as a jump handler: start and end are offsets in
     * the text built so far, and the span range is the launch element's text.
     */
    public class BubbleTagHandler implements Html.TagHandler {
        private int start = -1;
        private int end = -1;
        private HashMap<String, String> map = null;

        @Override
        public void handleTag(boolean open, String tag, Editable editable, XMLReader xmlReader) {
            if (tag.equalsIgnoreCase("launch")) {
                if (open) {

                    start = editable.length();
                    map = this.processAttributes(xmlReader);

                } else {

                    end = editable.length();
                }
            }
            // After a launch close tag, end is at least start, so the range gets white text on
            // cyan. A HelpOpener is added only when the element has an activity attribute.
            if (start > -1 & end >= start) {

                editable.setSpan(new ForegroundColorSpan(Color.WHITE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                editable.setSpan(new BackgroundColorSpan(Color.CYAN), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (map != null && map.containsKey("activity")) {
                    String activity = map.get("activity");
                    String jump = map.get("jump");
                    editable.setSpan(new HelpOpener(activity, jump), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Log.i(LOG_TAG, "HelpOpener Spanned!!!");
                }
            }
        }

        /**
         * Reads the element's attributes by reflection, just as HelpActivity's handler does: five
         * strings per attribute, the name at offset 1 and the value at offset 4. On failure the
         * exception is stored and the map filled so far is returned.
         */
        private HashMap<String, String> processAttributes(XMLReader xmlReader) {
            HashMap<String, String> map = new HashMap<>();

            try {

                Field elementField = xmlReader.getClass().getDeclaredField("theNewElement");
                elementField.setAccessible(true);
                Object element = elementField.get(xmlReader);
                Field attsField = element.getClass().getDeclaredField("theAtts");
                attsField.setAccessible(true);
                Object atts = attsField.get(element);
                Field dataField = atts.getClass().getDeclaredField("data");
                dataField.setAccessible(true);
                String[] data = (String[]) dataField.get(atts);
                Field lengthField = atts.getClass().getDeclaredField("length");
                lengthField.setAccessible(true);
                int len = (Integer) lengthField.get(atts);

                for (int i = 0; i < len; i++) {
                    map.put(data[i * 5 + 1], data[i * 5 + 4]);
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "Exception: " + e);
                ReverbException re = new ReverbException(Helper.this, e);
                re.storeException(Helper.class.getCanonicalName());
            }

            return map;
        }
    }

}
