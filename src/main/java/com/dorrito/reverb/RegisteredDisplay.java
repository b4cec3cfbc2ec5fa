/*
 * Shows the user's registration profile, or an invitation to register when no email is stored
 * locally. The register button always opens RegistrationOptions, and its label switches between
 * registering and editing. The view is rebuilt in onStart, so returning from registration shows
 * current values. Back and the home button both lead to OpeningMenu and close this screen.
 */
package com.dorrito.reverb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class RegisteredDisplay extends ReverbActivities.ReverbActivity {
    private boolean savingState = false;

    private static final String LOG_TAG = "RegisteredDisplay";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registered_display);
        // Context.getDir creates the private "image" directory if needed; its path is only logged
        // here.
        File imageDir = getDir("image", Context.MODE_PRIVATE);
        Log.i(LOG_TAG, "getDir() result: " + imageDir.getPath());
        findViewById(R.id.reg_now).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                startActivity(new Intent(RegisteredDisplay.this, RegistrationOptions.class));
            }
        });
    }
    @Override
    protected void onStart() {
        super.onStart();
        // A missing stored email is treated as an unregistered user: the picture and profile
        // sections are hidden.
        if(PublicClass.getLocalString(this, "email") == null) {
            findViewById(R.id.picture_layout).setVisibility(View.GONE);
            findViewById(R.id.profile_layout).setVisibility(View.GONE);
            findViewById(R.id.unregistered_user).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.reg_now)).setText(R.string.reg_now);
        }
        else {
            findViewById(R.id.picture_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.profile_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.unregistered_user).setVisibility(View.GONE);
            ((Button) findViewById(R.id.reg_now)).setText(R.string.edit_reg);
            try {
                // The picture is read from the external "images" directory under the registered
                // name with a .jpg suffix.
                File imageFile = new File(PublicClass.getExternalDir(this, "images"), PublicClass.RegisteredName + ".jpg");
                String imagePath = imageFile.getPath();
                Log.i(LOG_TAG, "Image Path=>" + imagePath);
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                // decodeFile returns null for a missing or unreadable file, and in that case the
                // image view keeps its current content.
                if(bitmap != null) {
                    ((ImageView) findViewById(R.id.image)).setImageBitmap(bitmap);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            ((TextView) findViewById(R.id.username)).setText(PublicClass.getLocalString(this, "username"));
            ((TextView) findViewById(R.id.email)).setText(PublicClass.getLocalString(this, "real_email"));
            ((TextView) findViewById(R.id.age)).setText(PublicClass.getLocalString(this, "age"));
            ((TextView) findViewById(R.id.country)).setText(PublicClass.getLocalString(this, "country"));
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // Back always opens OpeningMenu and finishes this activity instead of returning to the
        // previous screen.
        Intent openingMenu = new Intent(this, OpeningMenu.class);
        startActivity(openingMenu);
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
