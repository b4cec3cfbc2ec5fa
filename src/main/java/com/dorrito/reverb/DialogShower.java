/*
 * Shows a dialog telling the user the app is outdated: Update opens the store page and Cancel
 * dismisses. ShowerFragment holds a reference to this activity and finishes it when the dialog
 * fragment stops, so the activity closes with the dialog. Failures while building the dialog are
 * stored through ReverbException.
 */
package com.dorrito.reverb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class DialogShower extends ReverbActivities.ReverbActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_shower);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated leaves the options menu empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Built in onStart, so the dialog is shown each time the activity comes to the foreground.
        try{
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle(R.string.outdated).setMessage(R.string.outdated_text)
                    .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent=new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(R.string.google_play_url)));
                    startActivity(intent);
                }
            }).setNegativeButton(android.R.string.cancel,null);
            ShowerFragment showerFragment=ShowerFragment.instantiate(builder);
            // Without this link the fragment's onStop would have no activity to finish.
            showerFragment.setActivity(this);
            showerFragment.show(getSupportFragmentManager(),null);
        }catch (Exception e){
            e.printStackTrace();
            new ReverbException(this,e)
                    .storeException(DialogShower.class.getCanonicalName());
        }
    }

    public static class ShowerFragment extends PublicClass.ReverbDialog {
        /**
         * This field is not saved. A copy the FragmentManager recreates after a configuration
         * change starts with it null and will not finish the activity.
         */
        private Activity
                activity;
        public static ShowerFragment instantiate(AlertDialog.Builder builder)
        {
            if(builder==null)
                throw new IllegalArgumentException("This Reverb method does not accept null argument!");
            ShowerFragment fragment=new ShowerFragment();
            // The builder is stored in the field inherited from ReverbDialog.
            fragment.builder=builder;
            return fragment;
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onStop() {
            // This runs when the dialog is removed and also when the host stops, for example after
            // Update opens the store, so the activity finishes in either case.
            super.onStop();
            try{
                if(activity!=null)
                    activity.finish();
            }catch (Exception|Error e){e.printStackTrace();}
        }
    }
}
