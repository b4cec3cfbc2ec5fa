/*
 * Adapts a list of string-keyed maps to list rows, filling each view id in the "to" array from the
 * map value under the matching "from" key. It extends SimpleAdapter but overrides getView, so
 * binding happens here: album art and duration ids get custom handling, a check-box id is left
 * alone, and any other TextView gets a String value. The constructor keeps its own copies of the
 * arguments because getView reads them directly.
 */
package com.dorrito.reverb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class NowPlayingAdapter extends SimpleAdapter {
    private List<? extends Map<String, ?>> data;
    private int resource;
    private String[] from;
    private int[] to;
    private Context context;

    public NowPlayingAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        this.data = data;
        this.resource = resource;
        this.from = from;
        this.to = to;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String, ?> map;
        // Recycled rows are reused as they are; a new row is inflated only when none is passed in.
        // If the inflater service is missing, convertView stays null, binding is skipped and null
        // is returned.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null)
                convertView = inflater.inflate(resource, null);
        }
        map = data.get(position);

        for (int i = 0; i < to.length; i++) {
            Object value = map.get(from[i]);
            if (convertView != null) {
                View view = convertView.findViewById(to[i]);
                switch (to[i]) {
                    // This case reads the keys at from[4] and from[5], so "from" must hold at
                    // least six keys whenever the album art id is among the targets.
                    case R.id.list_album_art:
                        ((ImageView)view).setImageBitmap(PublicClass.getMainAlbumArt((String)map.get(from[4]), (Integer)map.get(from[5]), context.getResources()));
                        break;
                    case R.id.list_duration:
                        // The value is taken as milliseconds and formatted in UTC so the local
                        // offset cannot shift it: 185000 prints 03:05. The pattern has no hour
                        // field, so 3725000 prints 02:05.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        ((TextView)view).setText(simpleDateFormat.format(new Date((Integer)value)));
                        break;
                    case R.id.pl_adder_check:
                        break;
                    default:
                        // Rows whose value is not a String, such as a number, keep whatever text
                        // the recycled view already had.
                        if (view instanceof TextView & value instanceof String)
                            ((TextView)view).setText((String)value);
                }
            }
        }
        return convertView;
    }
}
