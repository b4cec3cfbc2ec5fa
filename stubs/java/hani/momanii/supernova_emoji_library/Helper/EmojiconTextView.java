// Stand-in for the Supernova emoji library, which no reachable registry serves: emoji are shown as
// system emoji characters.
package hani.momanii.supernova_emoji_library.Helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {
    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The stand-in has no emoji images, so system emoji show either way.
    public void setUseSystemDefault(boolean useSystemDefault) {}
}
