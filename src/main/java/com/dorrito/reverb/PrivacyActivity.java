/*
 * Shows the privacy text, held as an HTML string resource, rendered with its markup in a TextView.
 */
package com.dorrito.reverb;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class PrivacyActivity extends ReverbActivities.ReverbActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        TextView privacyText = (TextView) findViewById(R.id.privacy_text);
        privacyText.setText(Html.fromHtml(getString(R.string.privacy)));
    }
}
