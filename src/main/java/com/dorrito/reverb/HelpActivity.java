/*
 * Shows the help text from the all_about string resource, parsed as HTML, and scrolls to a named
 * section when the caller passes a "jump" extra. While parsing, JumpHandler turns each jump
 * element with a name attribute into a JumpToText span that carries that name but draws nothing.
 * After the first layout pass, the activity looks for the span whose name equals the extra and
 * scrolls the ScrollView to the top of that span's line.
 */
package com.dorrito.reverb;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.xml.sax.XMLReader;

public class HelpActivity extends ReverbActivities.ReverbActivity {
    private static final String LOG_TAG = HelpActivity.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        final String jump = getIntent().getStringExtra("jump");
        final Spanned spanned = Html.fromHtml(getString(R.string.all_about), null, new JumpHandler());
        final TextView textView = (TextView) findViewById(R.id.help_text);
        final ScrollView wrapper = (ScrollView) findViewById(R.id.wrapper);
        textView.setText(spanned);
        //need to wait for the text layout before scrolling to a JumpToText span
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {


                if(jump != null) {
                    Log.i(LOG_TAG, "Value of jump = " + jump);
                    // Each span whose name matches scrolls in turn, so if names repeat, the last
                    // match sets the final position.
                    for(JumpToText j : spanned.getSpans(0, spanned.length(), JumpToText.class)) {
                        if (j.getName().equals(jump)) {

                            int spanStart = spanned.getSpanStart(j);
                            // Converts the span's character offset to a line, then to that line's
                            // top in pixels, which becomes the scroll target.
                            int line = textView.getLayout().getLineForOffset(spanStart);
                            wrapper.scrollTo(0, textView.getLayout().getLineTop(line));
                        }
                    }

                }

                // Removed after its first call so that later layout passes do not scroll the user
                // back to the section.
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_very_blank, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Marker span whose updateDrawState does nothing, so it leaves the text's look unchanged and
     * only holds a name to search for.
     */
    private class JumpToText extends CharacterStyle {
        private String name;

        public JumpToText(String name) {
            this.name = name;
        }

        String getName() {
            return name;
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            ;
        }
    }

    /**
     * Keeps start, end and the attribute map between the open and close callbacks of a jump
     * element.
     */
    private class JumpHandler implements Html.TagHandler {
        private int start = -1;
        private int end = -1;
        private HashMap<String, String> map = null;

        @Override
        public void handleTag(boolean open, String tag, final Editable editable, XMLReader xmlReader) {

            if (tag.equalsIgnoreCase("jump")) {
                if (open) {

                    // On open, records where the element's text begins and reads its attributes;
                    // end still holds -1 or an earlier element's end, which is below start, so no
                    // span is set until the close tag.
                    start = editable.length();
                    map = this.processAttributes(xmlReader);


                } else {

                    end = editable.length();

                }

                // On close, the span covers the text between the tags; an element without a name
                // attribute gets no span.
                if (start > -1 & end >= start & map != null) {

                    String name = map.get("name");
                    if (name != null) {

                        editable.setSpan(new JumpToText(name), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }

                }
            }
        }

        /**
         * Html.TagHandler receives no attributes, so this method reads them by reflection from the
         * parser's current element. Its attribute store keeps five strings per attribute, the
         * second read as the name and the fifth as the value, so attribute 1 reads data[6] and
         * data[9]. On any failure the exception is stored and the map, possibly empty, is
         * returned.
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
                ReverbException re = new ReverbException(HelpActivity.this, e);
                re.storeException(HelpActivity.class.getCanonicalName());
            }

            return map;
        }
    }


}
