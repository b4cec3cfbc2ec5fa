package com.dorrito.reverb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

/**
 * The user settings the app reads and nothing else writes: the app's language (local "Language",
 * a language tag, absent for the device's language, read by PublicClass.languageSetter), the
 * system emoji choice ("Emoji System Default", read by getEmojiSysDefault) and the sync
 * permission first asked at first run ("Sync Permission State", read by ConnectionReceiver and
 * OpeningMenu). It is also the way to PrivacyActivity. Opened with no extras.
 */
public class Settings extends ReverbActivities.ReverbActivity {
    private static final String LOG_TAG = "Settings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        final String[] languages = getResources().getStringArray(R.array.settings_language_values);
        final String current = PublicClass.getLocalString(this, "Language");
        Spinner language = (Spinner) findViewById(R.id.settings_language);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.settings_language_entries, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        language.setAdapter(adapter);
        for (int i = 0; i < languages.length; i++) {
            if (languages[i].equals(current == null ? "" : current)) language.setSelection(i);
        }
        // The first layout reports the current selection, which changes nothing. A new choice is
        // stored and the screen recreated, so it shows in that language at once.
        language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String chosen = languages[position].isEmpty() ? null : languages[position];
                if (chosen == null ? current != null : !chosen.equals(current)) {
                    PublicClass.setLocalString(Settings.this, "Language", chosen);
                    recreate();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        CompoundButton emoji = (CompoundButton) findViewById(R.id.settings_emoji);
        emoji.setChecked(PublicClass.getEmojiSysDefault(this));
        emoji.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                PublicClass.setLocalBoolean(Settings.this, "Emoji System Default", checked);
            }
        });

        CompoundButton sync = (CompoundButton) findViewById(R.id.settings_sync);
        sync.setChecked(PublicClass.getLocalBoolean(this, "Sync Permission State"));
        sync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                PublicClass.setLocalBoolean(Settings.this, "Sync Permission State", checked);
            }
        });

        findViewById(R.id.settings_privacy).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Settings.this, PrivacyActivity.class));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this), PublicClass.RegisteredName != null && (PublicClass.RegisteredName.length() > 0) ? PublicClass.RegisteredName : PublicClass.appId, LOG_TAG, null, "Started", null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this), PublicClass.RegisteredName != null && (PublicClass.RegisteredName.length() > 0) ? PublicClass.RegisteredName : PublicClass.appId, LOG_TAG, null, "Stopped", null);
    }
}
