/*
 * Lets a user confirm an email address in two steps. The send button checks the address format
 * and, on a worker thread, asks ServerHandler to mail a code. The validate button sends the typed
 * code together with the stored address and reads back a status string. While the worker threads
 * run, they post their widget updates to the UI thread with runOnUiThread, and startProgress and
 * stopProgress show a spinning menu item. A successful send locks the email field and reveals the
 * code section, and back() undoes that. A confirmed address is returned to the caller as the
 * "Result" extra with RESULT_OK, and selectAccount lets the address be picked from device
 * accounts.
 */
package com.dorrito.reverb;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RotateDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class EmailValidate extends ReverbActivities.ReverbActivity
{
    /**
     * Also used as the screen name in the usage rows written by onStart and onStop.
     */
    private static final String LOG_TAG = EmailValidate.class.getSimpleName();

    private EditText emailText;

    private Button emailButton;

    private EditText codeText;

    private Button codeButton;

    private Button backButton;

    private TextView textView;

    /**
     * The message colours the layout gives, restored at each send.
     */
    private ColorStateList textColors;

    private LinearLayout valid_layout;

    /**
     * Captured in onCreateOptionsMenu; startProgress and stopProgress add and remove the spinner
     * item on it, so they rely on it being set first.
     */
    private Menu menu;

    /**
     * Spinner item added by startProgress; stopProgress sets it back to null.
     */
    private MenuItem progress;

    /**
     * Address the code was mailed to. It is cleared at each send and set on the worker thread only
     * after the connection test passes, then sent along with the code and returned as the result.
     */
    private String emailStore;

    /**
     * Request code that onActivityResult checks to recognise the account chooser's reply.
     */
    private static final int ACCOUNT_REQUEST = 42347;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_validate);

        emailText = (EditText) findViewById(R.id.email_text);
        emailButton = (Button) findViewById(R.id.send_email);
        emailButton.setOnClickListener(sendEmail);

        codeText = (EditText) findViewById(R.id.v_code);
        codeButton = (Button) findViewById(R.id.validate);
        codeButton.setOnClickListener(validate);

        backButton = (Button) findViewById(R.id.revalidate);
        backButton.setOnClickListener(back);

        textView = (TextView) findViewById(R.id.text);
        textColors = textView.getTextColors();

        valid_layout = (LinearLayout) findViewById(R.id.validation_l);
        textView.setText(getString(R.string.em1));

        // A caller may prefill the address through the "Email" extra; without it the field keeps
        // whatever the layout gives it.
        if (getIntent().getStringExtra("Email") != null)
        {
            emailText.setText(getIntent().getStringExtra("Email"));
        }

    }

    private View.OnClickListener sendEmail = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            final String email = emailText.getText().toString();
            textView.setText("");
            // A refused code leaves its message red; the new send's messages take the layout's colour.
            textView.setTextColor(textColors);
            // Cleared before the checks, so a send that fails or never reaches the server leaves
            // no address for a later validate.
            emailStore = null;

            // Both an empty string and any text that fails the platform email pattern go to the
            // invalid_email message without starting a thread.
            if (!email.isEmpty() & Patterns.EMAIL_ADDRESS.matcher(email).matches()) //Simple email reverification
            {
                // The server calls block, so they run on a new thread, and every widget change
                // inside is posted back with runOnUiThread.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                            startProgress();
//need to check with server to if its ok
                            if (ServerHandler.connectionTest())
                            {
                                emailStore = email;
                                // The boolean decides between showing the code step and the em3
                                // message; the address stays stored even when sending fails.
                                final boolean sent = ServerHandler.sendEmail(email);

                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (sent)
                                        {
                                            textView.setText(getString(R.string.em2));
                                            // TYPE_NULL stops the keyboard from editing the
                                            // address while a code is pending; back() restores the
                                            // email input type.
                                            emailText.setInputType(InputType.TYPE_NULL);
                                            emailButton.setEnabled(false);
                                            valid_layout.setVisibility(View.VISIBLE);
                                            backButton.setVisibility(View.VISIBLE);

                                        } else
                                        {
                                            textView.setText(getString(R.string.em3));
                                        }

                                    }
                                });

                            } else
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        textView.setText(getString(R.string.no_server_connect));
                                    }
                                });
                            }

                        // Runs after either branch, so the spinner is removed whether or not the
                        // server was reached.
                        stopProgress();
                    }

                }).start();

            } else
            {
                textView.setText(getString(R.string.invalid_email));

            }


        }
    };

    private View.OnClickListener validate = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            final String code = codeText.getText().toString();
            textView.setText("");
            // An empty code shows em7 and contacts no server.
            if (!code.isEmpty())
            {
                new Thread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        startProgress();
//need to check with server to if its ok
                            if (ServerHandler.connectionTest())
                            {
                                // Sends the typed code with the address stored by the last send;
                                // the reply is one of the status strings compared below.
                                final String reply = ServerHandler.validateEmail(code, emailStore);
                                // A request that fails on the way brings no reply; it counts as the server's error.
                                final String result = (reply != null) ? reply : "Error";

                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (result.equals("Validated"))
                                        {
                                            textView.setTextColor(Color.GREEN);
                                            textView.setText(getString(R.string.em4));

                                        } else if (result.equals("Invalidated"))
                                        {
                                            // back() runs before the message is set because it
                                            // clears textView; in the other order the new message
                                            // would be wiped at once.
                                            back();
                                            textView.setTextColor(Color.RED);
                                            textView.setText(getString(R.string.em5));

                                        } else if (result.equals("Error"))
                                        {
                                            // Same order as above for the same reason; the text
                                            // colour is left as it was, unlike the other two
                                            // outcomes.
                                            back();
                                            textView.setText(getString(R.string.em6));

                                        } else
                                        {
                                            // Any other reply is only logged, and the screen stays
                                            // as it is.
                                            Log.i(LOG_TAG, "which one is this now!!!");
                                        }
                                    }
                                });
                                stopProgress();

                                // This check runs on the worker thread, so the 2000 ms sleep
                                // delays only the finish and leaves the green message visible for
                                // two seconds before the address goes back to the caller.
                                if (result.equals("Validated"))
                                {
                                    try
                                    {
                                        Thread.sleep(2000);
                                        Intent resultIntent = new Intent();
                                        resultIntent.putExtra("Result", emailStore);
                                        setResult(RESULT_OK, resultIntent);
                                        finish();
                                    } catch (InterruptedException ex)
                                    {
                                        ex.printStackTrace();
                                        ReverbException re = new ReverbException(EmailValidate.this, ex);
                                        re.storeException(EmailValidate.class.getCanonicalName());
                                    }
                                }

                            } else
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        textView.setText(getString(R.string.no_server_connect));
                                    }
                                });
                            }

                        // Reached on both the reachable and unreachable paths, so the spinner item
                        // is removed either way.
                        stopProgress();
                    }
                }).start();

            } else
            {
                textView.setText(getString(R.string.em7));
            }
        }
    };

    private View.OnClickListener back = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            back();
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_very_blank, menu);
        // Kept so the progress helpers can add and remove their item later.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Usage rows are keyed by the registered name, falling back to appId when that name is
        // null or empty.
        String name = (PublicClass.RegisteredName != null && PublicClass.RegisteredName.length() > 0)
                ? PublicClass.RegisteredName : PublicClass.appId;
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this), name, LOG_TAG, null, "Started", null);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        String name = (PublicClass.RegisteredName != null && PublicClass.RegisteredName.length() > 0)
                ? PublicClass.RegisteredName : PublicClass.appId;
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this), name, LOG_TAG, null, "Stopped", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        super.onActivityResult(requestCode, responseCode, intent);
        // Only a RESULT_OK reply to the chooser started by selectAccount fills the field; other
        // results are ignored.
        if (requestCode == ACCOUNT_REQUEST & responseCode == RESULT_OK)
        {

            emailText.setText(intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            Log.i(LOG_TAG, "new ish response: " + intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        }
    }

    /**
     * Returns the screen to the address step: clears the code and the message, hides the code
     * section and the back button, and makes the address editable again so a new send can be made.
     */
    private void back()
    {
        codeText.setText("");
        textView.setText("");
        valid_layout.setVisibility(View.GONE);

        emailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailButton.setEnabled(true);
        backButton.setVisibility(View.GONE);

    }

    /**
     * Posted to the UI thread because it is called from worker threads. It adds an item with id
     * 1001, the id stopProgress removes, and spins its RotateDrawable by animating the drawable
     * level across the full 0 to 10000 range every 700 ms, repeating without end.
     */
    private void startProgress()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                progress = menu.add(1, 1001, 1, "progress");

                RotateDrawable rd = (RotateDrawable) getResources().getDrawable(R.drawable.progress_rotate);
                ObjectAnimator oa = ObjectAnimator.ofInt(rd, "level", 0, 10000);
                oa.setRepeatCount(ObjectAnimator.INFINITE);
                oa.setDuration(700);
                oa.start();

                progress.setIcon(rd);
                progress.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        });

    }

    /**
     * Removes the item by its id 1001 rather than through progress, so the removal does not depend
     * on what progress holds.
     */
    private void stopProgress()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                progress = null;
                menu.removeItem(1001);
            }
        });

    }

     // System account chooser on API 23 and above, otherwise a dialog listing accounts that look like emails.
    @TargetApi(23)
    public void selectAccount(View view)
    {
        // The system chooser is limited to the "com.google" account type and answers through
        // onActivityResult with ACCOUNT_REQUEST.
        if(Build.VERSION.SDK_INT >= 23) startActivityForResult(AccountManager.newChooseAccountIntent(null,null,new String[]{"com.google"},null,null,null,null),ACCOUNT_REQUEST);

        else
        {
            AlertDialog.Builder chooser = new AlertDialog.Builder(this);
            Account[] accounts = AccountManager.get(this).getAccounts();
            final ArrayList<String> cAccounts = new ArrayList<>();
            // Only account names that match the email pattern are kept, and the dialog lists
            // cAccounts in the same order, so a tapped index i maps straight back into that list.
            for(Account a : accounts)
            {
                if(Patterns.EMAIL_ADDRESS.matcher(a.name).matches())
                {
                    cAccounts.add(a.name);
                }
            }
            chooser.setItems(cAccounts.toArray(new CharSequence[]{}), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    emailText.setText(cAccounts.get(i));
                }
            }).setTitle(R.string.choose_account)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            dialogInterface.dismiss();
                        }
                    });
            // The builder is shown inside ReverbDialog as a fragment rather than directly.
            PublicClass.ReverbDialog.instantiate(chooser).show(getSupportFragmentManager(),null);
        }
    }

}
