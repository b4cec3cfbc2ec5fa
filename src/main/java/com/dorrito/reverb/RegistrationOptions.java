/*
 * Offers three registration routes: account sign-in through Google Sign-In, manual registration,
 * or skipping to the opening menu. After an OK sign-in result, a worker thread reads the account,
 * asks the People API for gender, birthday and photos, has the server download a profile photo
 * into a temp file, and posts everything as a multipart form to the registration endpoint. If a
 * sign-in reply is not OK, the birthday scope is dropped and sign-in is retried once, guarded by
 * the resend flag. A successful server reply stores the profile in local strings and sets
 * finishedHere, so onDestroy opens RegisteredDisplay; onDestroy also deletes the temp photo.
 */
package com.dorrito.reverb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.people.v1.PeopleService;
import com.google.api.services.people.v1.model.Birthday;
import com.google.api.services.people.v1.model.Gender;
import com.google.api.services.people.v1.model.Person;
import com.google.api.services.people.v1.model.Photo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Extends ReverbActivity, so the base onCreate applies the language and resets the title before
 * this screen's layout is set.
 */
public class RegistrationOptions extends ReverbActivities.ReverbActivity {

    private static final String LOG_TAG = "RegistrationOptions";
    /**
     * Request code shared by signIn's startActivityForResult and the check in onActivityResult
     * that routes the sign-in reply.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Set just before finish() after a successful server registration; onDestroy reads it to
     * launch RegisteredDisplay.
     */
    private boolean finishedHere = false;
    /**
     * Becomes true after the single fallback sign-in without the birthday scope, so a second
     * non-OK result does not retry again.
     */
    private boolean resend = false;
    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInOptions gso;
    private Menu menu;
    /**
     * Created only when an options menu was already stored; both the success and failure paths of
     * registerOnServer check it for null before ending it.
     */
    private PublicClass.ProgressMenu progressMenu;

    /**
     * OAuth scope strings handed to GoogleAccountCredential in getPersonalDetails; they must match
     * the scopes requested in gso, which is why the fallback removes the birthday scope from both.
     */
    private ArrayList<String> scopes;
    /**
     * Downloaded profile photo: created in registerOnServer, sent as the file part, decoded by
     * makeImage, and deleted in onDestroy.
     */
    private File tempImage;

    private static final String SCOPES_BIRTHDAY = "https://www.googleapis.com/auth/user.birthday.read";
    /**
     * Static transport and JSON factory reused by every PeopleService built in getPersonalDetails.
     */
    private static final HttpTransport HTTP_TRANSPORT = AndroidHttp.newCompatibleTransport();
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_options);

        //lock screen rotation on activity launch
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // SCREEN_ORIENTATION_LOCKED needs API 18; older levels pin the orientation measured
            // now instead, and an undefined orientation leaves rotation free.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { // only portrait
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { // only landscape
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        // The list starts with the profile and birthday scopes, matching the scopes requested in
        // gso just below.
        scopes = new ArrayList<>();
        scopes.add(Scopes.PROFILE);
        scopes.add(SCOPES_BIRTHDAY);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(Scopes.PROFILE), new Scope(SCOPES_BIRTHDAY))
                .requestEmail()
                .requestProfile()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // Starts the sign-in flow; its reply arrives in onActivityResult with RC_SIGN_IN.
        findViewById(R.id.google_signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
        // Manual registration and skip each open another screen and finish this one, so back does
        // not return here.
        findViewById(R.id.manual_reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RegistrationOptions.this, RegisterActivity.class));
                finish();
            }
        });
        findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RegistrationOptions.this, OpeningMenu.class));
                finish();
            }
        });
    }

    /**
     * Routes the sign-in reply: an OK result with data starts registration on a worker thread
     * because the People API call and server uploads block; any other reply to RC_SIGN_IN triggers
     * one retry without the birthday scope. The logging first dumps the intent and its nested
     * extras.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(LOG_TAG, "Register 1");
        Log.i(LOG_TAG, "requestCode=" + requestCode + "; resultCode=" + resultCode + "; data=" + data);
        Log.i(LOG_TAG, "data size=" + (data != null && data.getCategories() != null ? data.getCategories().size() : null));
        Log.i(LOG_TAG, "data is=>" + (data != null ? data.getData() : null));
        deBundle(data != null ? data.getExtras() : null);
        try {
            Log.i(LOG_TAG, "Last signed in account: " + (GoogleSignIn.getLastSignedInAccount(this) != null ? GoogleSignIn.getLastSignedInAccount(this).getEmail() : "null"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The Task returned from this call is always completed, no need to attach
        // a listener.
        if (resultCode == RESULT_OK & requestCode == RC_SIGN_IN & data != null) {
            // The progress indicator is shown only if onCreateOptionsMenu has already stored the
            // menu.
            if (menu != null) {
                progressMenu = new PublicClass.ProgressMenu(this, menu);
                progressMenu.startUp();
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // getSignedInAccountFromIntent parses the result intent; registerOnServer
                    // unwraps it with getResult, which throws ApiException when sign-in failed.
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    registerOnServer(task);
                }
            }).start();
        } else if (requestCode == RC_SIGN_IN & !resend) {
            // Fallback: drop the birthday scope from both the credential scope list and the
            // sign-in options, then ask again. E.g. a first RESULT_CANCELED with resend false
            // comes here once; the next non-OK reply finds resend true and nothing happens.
            scopes.remove(SCOPES_BIRTHDAY);
            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(new Scope(Scopes.PROFILE))
                    .requestEmail()
                    .requestProfile()
                    .build();

            // Build a GoogleSignInClient with the options specified by gso.
            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

            signIn();
            // Setting the flag after launching works because the reply is delivered later through
            // onActivityResult.
            resend = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so a later sign-in reply can attach the progress indicator to this menu.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back leads to OpeningMenu rather than the previous screen, and this activity finishes.
        startActivity(new Intent(this, OpeningMenu.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // On the success path the upload and makeImage have already read the photo before finish()
        // brings the activity here.
        if (tempImage != null && tempImage.exists()) {
            //noinspection ResultOfMethodCallIgnored
            tempImage.delete();
        }
        // The success path opens RegisteredDisplay from here, after loadRegistrationData has
        // called finish().
        if (finishedHere) {
            startActivity(new Intent(this, RegisteredDisplay.class));
        }
        super.onDestroy();
    }

    /**
     * Uses whichever client is current, so after the fallback the request leaves out the birthday
     * scope.
     */
    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Runs on the worker thread from onActivityResult. Builds a key/value map from the account,
     * adds People API details, downloads a photo to a temp file, then passes the map to
     * loadRegistrationData. Any exception, including ApiException from getResult, ends the
     * progress indicator on the UI thread and stores the error.
     */
    private void registerOnServer(Task<GoogleSignInAccount> completedTask) {
        GoogleSignInAccount account;
        try {
            Log.i(LOG_TAG, "Register 2");
            // Throws ApiException when the sign-in task failed; the outer catch handles it.
            account = completedTask.getResult(ApiException.class);
            HashMap<String, Object> logInMap = new HashMap<>();
            Log.i(LOG_TAG, "Register 3");
            if (account != null) {
                logInMap.put("username", account.getDisplayName());
                logInMap.put("email", account.getEmail());
                // image-1 holds the account photo Uri, not a String; the selection below converts
                // it with toString.
                logInMap.put("image-1", account.getPhotoUrl());
                logInMap.put("signInStyle", "GOOGLE");
                logInMap.put("UserId", account.getId());
                logInMap.put("TokenId", account.getIdToken());
                Log.i(LOG_TAG, "Register 4");
                logInMap.put("country", PublicClass.getDeviceCountry(this));
                Log.i(LOG_TAG, "Register 5");

                // getPersonalDetails may add gender, birth_year, birth_month, birth_day, age and
                // image-2; its network call throws IOException into the outer catch.
                logInMap.putAll(getPersonalDetails(account));
                Log.i(LOG_TAG, "Register 6");
                showLogInfo(logInMap);

                // Prefers the account photo and falls back to the People API image-2 URL; null
                // when neither exists, which skips the download.
                String image = (String) (logInMap.get("image-1") != null ? logInMap.get("image-1").toString() : logInMap.get("image-2"));

                if (image != null) {
                    try {
                        // The server fetches the external URL itself and returns the image bytes
                        // through dataFinish.
                        String url = ServerHandler.server + "Download_External.php";
                        MultipartUtility multipartUtility = new MultipartUtility(url, ServerHandler.CHARSET);
                        multipartUtility.addFormField("url", image);

                        byte[] photo = multipartUtility.dataFinish();

                        Log.i(LOG_TAG, "photo size " + photo.length);
                        // The yyyyMMdd_HHmmss pattern gives 15 characters (8 digits, underscore, 6
                        // digits) between REVERB_ and _PIC; createTempFile then adds its own
                        // unique part and .jpg.
                        String imageFileName = "REVERB_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + "_PIC";
                        File storageDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + this.getPackageName() + "/temps");
                        // Creates the app's folders through initializeDirectories when the temps
                        // directory is missing, so createTempFile has a target.
                        if (!storageDir.isDirectory()) {
                            PublicClass.initializeDirectories(this);
                        }
                        tempImage = File.createTempFile(imageFileName,  ".jpg", storageDir);

                        BufferedOutputStream photoStream = new BufferedOutputStream(new FileOutputStream(tempImage));
                        // finally closes the stream even if write throws; an empty download leaves
                        // a zero-byte file that is still added as the file entry.
                        try {
                            if (photo != null && photo.length > 0) {
                                photoStream.write(photo);
                            }
                        } finally {
                            photoStream.close();
                        }
                        logInMap.put("file", tempImage);
                    } catch (Exception e2) {
                        // A failed download is logged and stored but registration continues; the
                        // map then has no file entry.
                        e2.printStackTrace();
                        new ReverbException(this, e2).storeException(MainActivity.class.getCanonicalName());
                    }
                }

                showLogInfo(logInMap);

                // Uploads the map from this worker thread.
                loadRegistrationData(logInMap);

                // Ending the indicator touches the menu, so it is posted to the UI thread.
                if (progressMenu != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressMenu.endUp();
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (progressMenu != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressMenu.endUp();
                    }
                });
            }
            ReverbException re = new ReverbException(this, e);
            re.storeException(MainActivity.class.getCanonicalName());
        }
    }

    /**
     * Queries people/me with a credential built from the signed-in account and the current scopes
     * list. Gender takes the first source; each birthday that has a year overwrites the previous
     * values, so the last dated entry wins; each non-default photo overwrites image-2, so the last
     * one wins.
     */
    private Map<String, Object> getPersonalDetails(GoogleSignInAccount googleSignInAccount) throws IOException {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                this, scopes);
        credential.setSelectedAccount(googleSignInAccount.getAccount());
        PeopleService service = new PeopleService.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                .setApplicationName(this.getPackageName())
                .build();

        Person profileObject = service.people().get("people/me")
                .setPersonFields("genders,birthdays,photos")
                .execute();

        Map<String, Object> map = new HashMap<>();

        List<Gender> genders = profileObject.getGenders();
        if (genders != null && !genders.isEmpty()) {
            Log.i(LOG_TAG, "number of gender sources: " + genders.size());
            map.put("gender", genders.get(0).getValue());
        }
        List<Birthday> birthdays = profileObject.getBirthdays();
        if (birthdays != null && !birthdays.isEmpty()) {
            Log.i(LOG_TAG, "number of birthday sources: " + birthdays.size());
            for (Birthday birthday : birthdays) {
                // Entries without a year are skipped because age cannot be computed; a missing
                // month becomes 0 (January) and a missing day 1. E.g. year 1990, month 7, day 15
                // stores birth_month 7 and passes 6 to computeAge.
                if (birthday.getDate() != null && birthday.getDate().getYear() != null) {
                    int year = birthday.getDate().getYear();
                    map.put("birth_year", String.valueOf(year));
                    // The People API month runs 1-12; computeAge takes it 0-based.
                    int month = (birthday.getDate().getMonth() != null)
                            ? birthday.getDate().getMonth() - 1 : 0;
                    // month + 1 restores the 1-12 value for storage, so a missing month is stored
                    // as 1.
                    map.put("birth_month", String.valueOf(month + 1));
                    int day = (birthday.getDate().getDay() != null)
                            ? birthday.getDate().getDay() : 1;
                    map.put("birth_day", String.valueOf(day));
                    int age = PublicClass.computeAge(year, month, day);
                    map.put("age", String.valueOf(age));
                }
            }
        }
        List<Photo> photos = profileObject.getPhotos();
        if (photos != null && !photos.isEmpty()) {
            Log.i(LOG_TAG, "number of photo sources: " + photos.size());
            for (Photo photo : photos) {
                Log.i(LOG_TAG, "photo default value: " + photo.get("default"));
                // A photo with no default flag, or with default false, is taken; photos flagged
                // default true are ignored.
                if (photo.get("default") == null || !(Boolean)photo.get("default")) {
                    map.put("image-2", photo.getUrl());
                }
            }
        }
        return map;
    }

    /**
     * Shows an under-age dialog when age is 13 or less; otherwise posts each map entry as a form
     * field, the file entry as a file part, and reads the line-based reply.
     */
    private void loadRegistrationData(HashMap<String, ?> logInMap) throws Exception {
        // age is present only when a dated birthday was found, so accounts without one go straight
        // to the upload.
        if (logInMap.get("age") != null && Integer.valueOf((String) logInMap.get("age")) <= 13) {
            final PublicClass.ReverbDialog underAge = PublicClass.ReverbDialog.instantiate();
            AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationOptions.this);
            builder.setMessage(Html.fromHtml(getString(R.string.too_young)))
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancelling closes this screen without setting finishedHere, so
                            // RegisteredDisplay does not open.
                            underAge.dismiss();
                            finish();
                        }
                    });
            underAge.setArgument(builder);
            underAge.show(getSupportFragmentManager(), null);
        } else {
            String url = ServerHandler.server + "databaseEntries.php";
            MultipartUtility multipartUtility = new MultipartUtility(url, ServerHandler.CHARSET);
            Log.i(LOG_TAG, "MultipartUtility initialization seemed to have gone well!!!");
            for (String key : logInMap.keySet()) {
                // file holds a File; every other value is cast to String, and a non-String value
                // such as the image-1 Uri throws ClassCastException, which the catch logs before
                // the next key.
                if (key.equals("file")) {
                    multipartUtility.addFilePart(key, (File) logInMap.get(key));
                    Log.i(LOG_TAG, "map value for file " + (logInMap.get(key) != null ? ((File) logInMap.get(key)).getPath() : null));
                } else {
                    try {
                        multipartUtility.addFormField(key, (String) logInMap.get(key));
                        Log.i(LOG_TAG, "map value for others " + (key.equals("TokenId") ? "<hidden>" : logInMap.get(key)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            StringBuilder sb = new StringBuilder();
            Log.i(LOG_TAG, "finishing utility!!!");
            // finish sends the request and returns the reply as a list of lines.
            List<String> response = multipartUtility.finish();

            for (String eachLine : response) {
                sb.append(eachLine).append("\n");
            }
            Log.i(LOG_TAG, "Registration response result: [" + sb + "]");

            // List.contains needs a line equal to the whole phrase, not a line containing it.
            if (response.contains("successful entry") | response.contains("successful update")) {
                String id_name = null, country = null;
                for (String eachResponse : response) {
                    // The country line minus its prefix becomes country; the id line minus its
                    // prefix and all spaces becomes id_name, and a non-empty id is also stored in
                    // PublicClass.RegisteredName.
                    if (eachResponse.contains("retrieved country: ")) {
                        country = eachResponse.replace("retrieved country: ", "");
                    }
                    if (eachResponse.contains("Reverb id: ")) {
                        id_name = eachResponse.replace("Reverb id: ", "").replace(" ", "");
                        Log.i(LOG_TAG, "registration Id_Name=>" + id_name);
                        if (!id_name.isEmpty()) {
                            PublicClass.RegisteredName = id_name;
                        }
                    }
                }

                // An id line that was present but empty is treated as absent, so null is stored
                // under email.
                if (id_name != null && id_name.isEmpty()) {
                    id_name = null;
                }

                Log.i(LOG_TAG, "confirmation Id_Name=>" + id_name);

                PublicClass.setLocalString(this, "username", (String) logInMap.get("username"));
                // The local email slot receives the server id; the account email goes to
                // real_email.
                PublicClass.setLocalString(this, "email", id_name);
                PublicClass.setLocalString(this, "real_email", (String) logInMap.get("email"));
                PublicClass.setLocalString(this, "age", (String) logInMap.get("age"));
                PublicClass.setLocalString(this, "gender", (String) logInMap.get("gender"));
                PublicClass.setLocalString(this, "signInStyle", (String) logInMap.get("signInStyle"));
                PublicClass.setLocalString(this, "genre", (String) logInMap.get("genre"));
                PublicClass.setLocalString(this, "country", country);
                PublicClass.setLocalString(this, "birth_day", (String) logInMap.get("birth_day"));
                PublicClass.setLocalString(this, "birth_month", (String) logInMap.get("birth_month"));
                PublicClass.setLocalString(this, "birth_year", (String) logInMap.get("birth_year"));
                // Decodes the temp photo into the app's stored image before finish leads to
                // onDestroy, which deletes that file.
                if (logInMap.get("file") != null) {
                    PublicClass.makeImage(BitmapFactory.decodeFile(((File)logInMap.get("file")).getPath()), this);
                }

                finishedHere = true;
                finish();
            } else if (response.contains("Password is incorrect for this Email address")) {
                PublicClass.ReverbDialog.instantiate(new AlertDialog.Builder(this).setMessage(R.string.reg_copy)
                        .setCancelable(true))
                        .show(getSupportFragmentManager(), null);
            } else {
                PublicClass.ReverbDialog.instantiate(new AlertDialog.Builder(this).setMessage(R.string.reg_fail)
                        .setCancelable(true))
                        .show(getSupportFragmentManager(), null);
            }
        }
    }

    /**
     * Dumps the map to the log with the TokenId value masked.
     */
    private void showLogInfo(Map<String, Object> logInMap) {
        Log.i(LOG_TAG, "***************  Google signIn information   ***************");
        for (String key : logInMap.keySet()) {
            Log.i(LOG_TAG, "key = " + key + "; value = " + (key.equals("TokenId") ? "<hidden>" : logInMap.get(key)) + ";");
        }
        Log.i(LOG_TAG, "**************************************");
    }

    /**
     * Logs String extras and recurses into nested Bundles, wrapping each in braces; other value
     * types are skipped.
     */
    private void deBundle(Bundle extras) {
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (extras.get(key) instanceof String) {
                    Log.i(LOG_TAG, "String key=>" + key + "; value=>" + extras.get(key) + ";");
                } else if (extras.get(key) instanceof Bundle) {
                    Log.i(LOG_TAG, "Bundle key=>" + key + "{\n");
                    deBundle((Bundle) extras.get(key));
                    Log.i(LOG_TAG, "\n}");
                }
            }
        }
    }
}
