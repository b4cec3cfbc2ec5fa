/*
 * Sends the text typed in the suggestion box to the server on a background thread, then shows the
 * result in the header text. The options menu saved in onCreateOptionsMenu is used for a progress
 * indicator while sending; if no menu exists yet, sending goes ahead without one. On success the
 * input and send button are hidden, a success animation plays and the local "Ask_Suggestion"
 * string is stored as -1; on failure the header turns red and the user can try again.
 */
package com.dorrito.reverb;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 Suggestions
 Allows the user to send suggestion messages to the server
 */
public class Suggestions extends ReverbActivities.ReverbActivity {

    /**
     * called upon activity creation
     * @param savedInstanceState saved instances from previous state of the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestions);
        textView = findViewById(R.id.header_text);
        // The header starts as the HTML explanation from resources and is later overwritten with
        // the send result.
        textView.setText(Html.fromHtml(getString(R.string.suggestion_explain)));
        findViewById(R.id.suggestion_send).setOnClickListener(click);
    }

    /** called when an options menu is being created
     * @param menu menu*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is kept so the click handler can attach a progress menu; it stays null until
        // the options menu has been created.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }
    // global instance variable of the progress menu
    private PublicClass.ProgressMenu progressMenu;
    private Menu menu;
    private TextView textView;

    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            final EditText text = findViewById(R.id.suggestion_text);
            // The button stays disabled for one attempt so repeated taps cannot start parallel
            // sends; it is enabled again at the end of the UI update.
            v.setEnabled(false);
            if (menu != null)
            {// If the menu is not null
               progressMenu = new PublicClass.ProgressMenu(Suggestions.this, menu);
               progressMenu.startUp();
            }
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    String message;
                    boolean success;
                    // The checks run in order: empty text, then connectivity, then the actual
                    // send, so the server is only contacted when there is text and a connection.
                    if (text.getText().toString().isEmpty())
                    {
                        success = false;
                        message = "No message to send";
                    }else if (!ServerHandler.connectionTest())
                    {
                        success = false;
                        message = "No internet connection";
                    }else
                    {
                        success = ServerHandler.sendSuggestion(text.getText().toString());
                        message = (success)? "Message sent successfully. Thanks for the support":
                                "An error occurred while sending. Please resend"; // create the message accordingly
                    }
                    // The outcome is copied into final locals that the UI-thread Runnable
                    // captures.
                    final String finalText = message;
                    final boolean finalSuccess = success;
                    // update the GUI on the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            // The views are only touched inside runOnUiThread, because Android
                            // allows view changes only on the UI thread.
                            textView.setText(finalText);
                            if (finalSuccess)
                            {
                                textView.setTextColor(Color.GREEN);
                                ImageView imageView= findViewById(R.id.success_anim);
                                imageView.setVisibility(View.VISIBLE);
                                text.setVisibility(View.GONE);
                                v.setVisibility(View.GONE);
                                ((AnimationDrawable)imageView.getDrawable()).start();
                                PublicClass.setLocalString(Suggestions.this, "Ask_Suggestion", String.valueOf(-1));
                            }else
                            {
                                textView.setTextColor(Color.RED);
                            }
                            // The progress menu may be null when no options menu existed at click
                            // time.
                            if (progressMenu != null)
                            {
                                progressMenu.endUp(); // close the progress menu
                            }
                            v.setEnabled(true);
                        }
                    });
                }
            }).start();
        }
    };

}
