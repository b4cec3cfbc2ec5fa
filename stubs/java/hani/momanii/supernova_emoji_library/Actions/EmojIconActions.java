// Stand-in for the Supernova emoji library, which no reachable registry serves: emoji are shown as
// system emoji characters.
package hani.momanii.supernova_emoji_library.Actions;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

// The emoji button opens (or closes) a popup grid of a few emoji; a tapped emoji is put into the
// edit text in place of the selection, or at the cursor.
public class EmojIconActions {
    /**
     * Only these twelve emoji are offered, unlike the library's full emoji keyboard.
     */
    private static final String[] EMOJI = {
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0A", "\uD83D\uDE0D", "\uD83D\uDE0E", "\uD83D\uDE22",
            "\uD83D\uDE21", "\uD83D\uDC4D", "\uD83D\uDC4F", "\uD83C\uDFB5", "\uD83C\uDFB6", "\u2764\uFE0F"};

    private final Context context;
    private final View rootView;
    private final EmojiconEditText editText;
    private final ImageView emojiButton;
    private PopupWindow popup;
    private boolean useSystemEmoji;

    public EmojIconActions(Context context, View rootView, EmojiconEditText editText, ImageView emojiButton) {
        this.context = context;
        this.rootView = rootView;
        this.editText = editText;
        this.emojiButton = emojiButton;
    }

    public void ShowEmojIcon() {
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup != null && popup.isShowing()) popup.dismiss();
                else showPopup();
            }
        });
    }

    private void showPopup() {
        GridView grid = new GridView(context);
        grid.setNumColumns(6);
        grid.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, EMOJI));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int start = Math.max(editText.getSelectionStart(), 0);
                int end = Math.max(editText.getSelectionEnd(), 0);
                editText.getText().replace(Math.min(start, end), Math.max(start, end), EMOJI[position]);
            }
        });
        popup = new PopupWindow(grid, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setOutsideTouchable(true);
        popup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    public void setUseSystemEmoji(boolean useSystemEmoji) {
        // Only stored: the popup always inserts system emoji characters, whereas the library uses
        // this flag to choose system emoji over its own images.
        this.useSystemEmoji = useSystemEmoji;
    }

    public boolean getUseSystemEmoji() {
        return useSystemEmoji;
    }
}
