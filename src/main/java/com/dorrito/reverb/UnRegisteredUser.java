/*
 * Explains why a feature needs registration and offers a way to register. The "UNREGISTERED_USER"
 * extra names the feature, getMessage turns that name into a string resource, and the string is
 * rendered as HTML. onStart and onStop each log a usage row keyed by the registered name, or by
 * the app id when no name is set.
 */
package com.dorrito.reverb;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class UnRegisteredUser extends ReverbActivities.ReverbActivity {
    private static final String LOG_TAG = "UnRegisteredUser";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unregistered_user);

        TextView message = findViewById(R.id.message);
        message.setText(Html.fromHtml(getString(getMessage(
                getIntent().getStringExtra("UNREGISTERED_USER")))));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the options menu empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A null or empty registered name falls back to the app id, so every logged row has a key.
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this),(PublicClass.RegisteredName != null &&
                PublicClass.RegisteredName.length() > 0)?
                PublicClass.RegisteredName:
                PublicClass.appId,LOG_TAG,null,"Started",null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this),(PublicClass.RegisteredName != null &&
                        PublicClass.RegisteredName.length() > 0)?
                        PublicClass.RegisteredName:
                        PublicClass.appId,LOG_TAG,null,"Stopped",null);
    }

    /**
     * Opens the registration choices. This activity is not finished, so Back returns here.
     */
    public void RegNow(View view){
        Intent intent = new Intent(this,RegistrationOptions.class);
        startActivity(intent);
    }

    /** Method to determine the value for the UnRegistered message using the intentValue as the key
     * @param intentValue String denoting the key for the message value
     * @return int res of the string corresponding to the message value*/
    private int getMessage(String intentValue) {
        // Keys must match the caller's extra exactly; for example, "Media Works" selects the
        // create-playlist message.
        switch (intentValue) {
            case "Chat":
                return R.string.unregistered_chat;
            case "Create News":
                return R.string.unregistered_create_post;
            case "Media Works":
                return R.string.unregistered_create_playlist;
            case "Posts":
                return R.string.unregistered_post;
            case "Radio":
                return R.string.unregistered_playlist;
        }
        return 0;
    }
}
