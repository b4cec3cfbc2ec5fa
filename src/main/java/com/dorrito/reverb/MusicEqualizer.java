package com.dorrito.reverb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A fragment that allows a user to mess with the music equalized
 * to his/her preference.
 */
public class MusicEqualizer extends DialogFragment {
    
    private static final String LOG_TAG = "MusicEqualizer";
    private FragmentActivity context;
    private EqualValues equalValues;
    private Equalizer equalizer;
    private Spinner spinner;
    private LinearLayout tunerLayout;
    private SeekBar[] seekBars;
    private TextView[] textViews;
    // The equalizer setEqualization keeps on the player's session until the next call replaces it.
    private static Equalizer sessionEqualizer;
    
    public MusicEqualizer() {
        // Required empty public constructor
    }
    
    
    public static MusicEqualizer newInstance() {
        
        MusicEqualizer fragment = new MusicEqualizer();
        Bundle args = new Bundle();
        
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Codes for fragment removal
        onDestroy();
    }
    
    /**
     * context is set only in showDialog. If the framework recreates this fragment without that
     * call, null is returned and no dialog is built.
     */
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        if (context != null) {
            
            
            // The theme wrapper applies MyDialogTheme to the dialog only, not to the hosting
            // activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MyDialogTheme));
            
            // Inflates the dialog layout; null parent because it goes into the dialog
            View view = View.inflate(context, R.layout.fragment_equalizer, null);
            
            // Instantiates the views
            viewInstantiate(view);
            
            // Sets the layout for the dialog
            builder.setView(view)
                   .setTitle("Music Equalizer")
                   // Add action buttons
                   .setPositiveButton("Ok", null);
            
            // A null listener leaves the Ok button with only its default dismiss.
            return builder.create();
        }
        
        return null;
    }
    
    @Override public void onDestroy() {
        super.onDestroy();
        // The dialog's own equalizer goes with it.
        if (equalizer != null) equalizer.release();
    }
    
    /**
     * Exceptions from the superclass call are printed and then swallowed.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Removing the old "dialog" fragment in the same transaction keeps only one equalizer dialog
     * shown. The back-stack entry lets Back dismiss it.
     */
    public void showDialog(FragmentActivity activity) {
        
        context = activity;
        FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
        
        // Removes any previously shown dialog
        Fragment previous = context.getSupportFragmentManager().findFragmentByTag("dialog");
        if (previous != null) {
            ft.remove(previous);
        }
        ft.addToBackStack(null);
        show(ft, "dialog");
    }
    
    /**
     * Builds one tuner row per equalizer band. If the equalizer fails, equalValues stays null and
     * the tuner and spinner are left empty.
     */
    private void viewInstantiate(View view) {
        
        LayoutInflater tunersInflater = LayoutInflater.from(view.getContext());
        
        // Initiates the Views
        spinner = (Spinner) view.findViewById(R.id.equalizer_spinner);
        tunerLayout = (LinearLayout) view.findViewById(R.id.equalizer_tuner);
        
        equalValues = equalization(PublicClass.audioSession);
        
        if (equalValues != null) {
            
            seekBars = new SeekBar[equalValues.refFreq.length];
            textViews = new TextView[equalValues.refFreq.length];
            
            for (int i = 0; i < equalValues.refFreq.length; i++) {
                
                // attachToRoot is false so the row gets tunerLayout's layout params; it is then
                // inserted at index i. The row layout must hold the SeekBar as child 0 and the
                // TextView as child 1.
                LinearLayout tunerRow = (LinearLayout) tunersInflater.inflate(R.layout.equalizer_tuners, tunerLayout, false);
                
                // Add tunerRow Linear layout as a child to tunerLayout
                tunerLayout.addView(tunerRow, i, tunerRow.getLayoutParams());
                
                // Initiates the views of each tunerRow Linear layout
                seekBars[i] = (SeekBar) ((ViewGroup) tunerLayout.getChildAt(i)).getChildAt(0);
                textViews[i] = (TextView) ((ViewGroup) tunerLayout.getChildAt(i)).getChildAt(1);
                
                // Center frequencies are in milliHertz and are cut down with integer division:
                // 60000 shows as "60Hz", 14000000 as "14kHz", and 3600000 as "3kHz".
                textViews[i].setText(equalValues.refFreq[i] < 1000000 ?
                                             equalValues.refFreq[i] / 1000 + "Hz" :
                                             equalValues.refFreq[i] / 1000000 + "kHz");
                seekBars[i].setOnSeekBarChangeListener(seekListener);
                // The bar runs from 0 to (max - min); the listener adds minBandValue to progress.
                // For a range of -1500..1500 mB, the bar is 0..3000 and progress 0 means -1500 mB.
                seekBars[i].setMax(equalValues.maxBandValue - equalValues.minBandValue);
                // The listener subtracts 100 from this id to get the band index, so the offset
                // here and there must stay the same.
                seekBars[i].setId(i + 100);
            }
            
            Log.i(LOG_TAG, "onInflate called and working!!!");
            
            // Creates an ArrayAdapter using the List of presets and a default spinner layout
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(view.getContext(),
                                                                           android.R.layout.simple_spinner_item,
                                                                           new ArrayList<>(Arrays.asList(equalValues.presets)));

            // "Custom" sits at position presets.length, which is the value customPreset stores
            // under "Preset" and the id itemSelect treats as custom.
            spinnerAdapter.add("Custom");
            // Specifies the layout to use when the list of choices appears
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Applies the adapter to the spinner
            spinner.setAdapter(spinnerAdapter);
            
            // Sets the onItemSelectedListener as well
            spinner.setOnItemSelectedListener(itemSelect);
            
            // Codes that sets the spinner selection to previously selected preset
            if (PublicClass.getIntFromLocal(view.getContext(), "Preset") >= equalValues.presets.length) {
                // A stored "Preset" at or past the preset count means the Custom entry, because
                // customPreset stores exactly the preset count.
                customPreset();
            } else {
                selectionSetter((short) PublicClass.getIntFromLocal(view.getContext(), "Preset"));
            }
        }
        
    }
    
    /**
     * Each setProgress below fires seekListener with fromUser false, which writes the bar's level
     * back to the equalizer without saving a custom preset.
     */
    private void selectionSetter(short position) {
        
        // Sets the equalizer presets and custom equalization
        equalizer.usePreset(position);
        
        for (short h = 0; h < equalValues.refFreq.length; h++) {
            seekBars[h].setProgress(equalizer.getBandLevel(h) - equalValues.minBandValue);
        }
        
        spinner.setSelection(position);
        
        // Stores the current preset to local storage
        PublicClass.addIntToLocal(getActivity(), "Preset", position);
    }
    
    /**
     * Replays the stored "Custom0".."CustomN-1" band levels onto the equalizer and the bars, then
     * selects the Custom entry.
     */
    private void customPreset() {
        
        for (short h = 0; h < equalValues.refFreq.length; h++) {
            
            short bandLevel = (short) PublicClass.getIntFromLocal(getActivity(), "Custom" + h);
            equalizer.setBandLevel(h, bandLevel);
            
            seekBars[h].setProgress(bandLevel - equalValues.minBandValue);
            
            Log.i(LOG_TAG, "bandLevel of Custom" + h + " = " + bandLevel);
        }
        spinner.setSelection(equalValues.presets.length);
        
        // Stores the current preset to local storage
        PublicClass.addIntToLocal(getActivity(), "Preset", equalizer.getNumberOfPresets());
    }
    
    /**
     * Priority 0 attaches an equalizer to the given session. If it cannot be created or queried,
     * the RuntimeException is logged and stored, and null is returned, so no tuner rows or spinner
     * items are built.
     */
    private EqualValues equalization(int sessionId) {
        
        try {
            // Initiates the equalizer with an audiosessionId
            equalizer = new Equalizer(0, sessionId);
            
            // Enables the equalizer
            equalizer.setEnabled(true);
            
            // Get the number of frequency bands supported by the Equalizer engine
            short numBands = equalizer.getNumberOfBands();
            Log.i(LOG_TAG, "Number of bands Equalizer requires = " + numBands);
            
            // Get the center frequency of each band
            int[] centerFreq = new int[numBands];
            Log.i(LOG_TAG, "Band centerFrequencies are:");
            
            for (short h = 0; h < numBands; h++) {
                // getCenterFreq returns milliHertz; the log line below divides by 1000 to show Hz.
                centerFreq[h] = equalizer.getCenterFreq(h);
                Log.i(LOG_TAG, ((float) centerFreq[h] / 1000) + "Hz,");
            }
            
            // Get the number of presets the equalizer support
            short numPresets = equalizer.getNumberOfPresets();
            Log.i(LOG_TAG, "Number of presets Equalizer has = " + numPresets);
            
            // Get the presets of the equalizer and store in an array
            String[] presetNames = new String[numPresets];
            Log.i(LOG_TAG, "Presets are:");
            for (short h = 0; h < numPresets; h++) {
                presetNames[h] = equalizer.getPresetName(h);
                Log.i(LOG_TAG, presetNames[h] + ",");
            }
            
            // Get the current preset of the Equalizer
            Log.i(LOG_TAG, "Current preset is: " + equalizer.getCurrentPreset());
            
            //Get the maximum and minimum band level (gain) for equalizer in milliBels
            short[] bandLevel = equalizer.getBandLevelRange();
            Log.i(LOG_TAG, "Band min value = " + bandLevel[0] + "; and max value = " + bandLevel[1]);
            
            // Returns an instance of EqualValue that carries all these data
            return new EqualValues(centerFreq, presetNames, bandLevel[0], bandLevel[1]);
            
            // Handles exceptions and instantiates the ReverbException dialog to store exception to db
        } catch (RuntimeException e) {
            e.printStackTrace();
            
            // getActivity is null once the fragment is detached, so the exception is then only
            // printed.
            FragmentActivity mActivity = getActivity();
            if (mActivity != null) { new ReverbException(mActivity, e).storeException(mActivity.getClass().getCanonicalName()); }
            
        }
        
        Log.i(LOG_TAG, "Equalizer un-instantiated");
        
        return null;
    }
    
    // The onItemSelectedListener for the spinner
    private AdapterView.OnItemSelectedListener itemSelect = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            // Codes that allows user to select pre-determined equalization settings
            try {
                // ArrayAdapter item ids equal positions, so ids below presets.length are engine
                // preset numbers and the next id is the Custom entry.
                if (id < equalValues.presets.length) {
                    
                    // Calls the preset setter method and literally sets preset
                    selectionSetter((short) id);
                } else {
                    
                    // Calls the CustomPreset setter method and literally sets preset
                    customPreset();
                }
                // Handles exceptions and instantiates the ReverbException dialog to store exception to db
            } catch (Exception e) {
                e.printStackTrace();
    
                FragmentActivity mActivity = getActivity();
                if (mActivity != null) { new ReverbException(mActivity, e).storeException(mActivity.getClass().getCanonicalName()); }
            }
        }
        
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing
        }
    };
    
    // The OnSeekBarChangeListener for music equalizer
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        // The method called when saving progress change
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int position = seekBar.getId();
            
            // Gets the seekBar progress and applies it to the equalizer
            try {
                // Applies the dragged band at once, whether the change came from the user or from
                // setProgress.
                equalizer.setBandLevel((short) (position - 100), (short) (progress + equalValues.minBandValue));
                
                // Gets the seekBar progress and stores in a custom preset
                for (short h = 0; h < equalValues.refFreq.length; h++) {
                    // Only user drags are saved. Programmatic setProgress calls have fromUser
                    // false, so loading a preset never overwrites the stored custom curve. Every
                    // band is saved from its current bar, so the whole curve is kept after each
                    // drag.
                    if (seekBars[h] != null && fromUser) {
                        short level = (short) (seekBars[h].getProgress() + equalValues.minBandValue);
                        PublicClass.addIntToLocal(getActivity(), "Custom" + h, level);
                        
                        // When this changes the selection, itemSelect fires and customPreset
                        // reloads the bands from the values just stored.
                        spinner.setSelection(equalizer.getNumberOfPresets());
                        
                        // Stores the current preset to local storage
                        PublicClass.addIntToLocal(context, "Preset", equalizer.getNumberOfPresets());
                    }
                }
                // Handles exceptions and instantiates the ReverbException dialog to store exception to db
            } catch (Exception e) {
                e.printStackTrace();
                
                FragmentActivity mActivity = getActivity();
                if (mActivity != null) { new ReverbException(mActivity, e).storeException(mActivity.getClass().getCanonicalName()); }
            }
        }
        
        // The method called when tracking starts
        @Override public void onStartTrackingTouch(SeekBar seekBar) {
            // Do Nothing
        }
        
        // The method called when tracking stops
        @Override public void onStopTrackingTouch(SeekBar seekBar) {
            // Do Nothing
        }
    };
    
    // A class to store and pass values to the equalizer that doesn't need to be re-initialized.
    private class EqualValues {
        
        /**
         * refFreq holds one milliHertz center per band. Band levels are millibels. Preset indices
         * match the engine's preset numbers.
         */
        public int[] refFreq;
        public short maxBandValue, minBandValue;
        public String[] presets;
        
        public EqualValues(int[] refFreq, String[] presets, short minBandValue, short maxBandValue) {
            this.maxBandValue = maxBandValue;
            this.minBandValue = minBandValue;
            this.presets = presets;
            this.refFreq = refFreq;
        }
    }
    
    // A method to set the sessionId for the equalizer per mediaPlayer instance
    static void setEqualization(Context context, int audioSessionId) {
        
        short preset, h;
        
        try {
            // Initiates the equalizer with an audiosessionId, in place of the last one
            Equalizer equalizer = new Equalizer(0, audioSessionId);
            if (sessionEqualizer != null) sessionEqualizer.release();
            sessionEqualizer = equalizer;
            
            // Enables the equalizer
            equalizer.setEnabled(true);
            
            // Applies the user set equalization to each new mediaPlayer
            preset = (short) PublicClass.getIntFromLocal(context, "Preset");
            
            Log.i(LOG_TAG, "preset=" + preset + "; no. of presets=" + equalizer.getNumberOfPresets());
            
            if (preset < equalizer.getNumberOfPresets()) {
                equalizer.usePreset(preset);
                Log.i(LOG_TAG, "using preset!!!");
            } else {
                
                // The loop follows this engine's band count and reads "Custom0", "Custom1" and so
                // on, as saved by the seek listener.
                for (h = 0; h < equalizer.getNumberOfBands(); h++) {
                    equalizer.setBandLevel(h, (short) PublicClass.getIntFromLocal(context, "Custom" + h));
                }
                
                Log.i(LOG_TAG, "going custom!!!");
            }
        } catch (Exception e) {
            
            e.printStackTrace();
        }
        
    }
}
