/*
 * Runs a sign-up screen that collects a username, an email address, a password, an age, a genre, a
 * country and an optional profile picture, checks them, and posts them as a multipart form to the
 * server on a background thread. The email address comes back from EmailValidate through
 * onActivityResult. The picture comes either from an image chooser or from the camera, which first
 * needs write-storage permission; clickAction records which of the two asked, so that a later
 * grant resumes it. Register adds a spinning menu item with id 1001 before the upload, and the
 * UI-thread handlers of the server check and of the upload remove it by that id. A successful
 * upload writes the entered values and the returned id to local storage. onDestroy deletes the
 * temporary image files, and after Skip or a success it also opens OpeningMenu.
 */
package com.dorrito.reverb;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.RotateDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements the permission callback so that the write-storage answer requested by takePhoto
 * returns to onRequestPermissionsResult.
 */
public class RegisterActivity extends ReverbActivities.ReverbActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	private final static String LOGTAG = "RegisterActivity";
	/**
	 * These request codes are compared in onActivityResult and onRequestPermissionsResult to tell
	 * the email, gallery, camera and permission results apart.
	 */
	private final static int REQUEST_EMAIL = 11;
	private final static int REQUEST_IMAGE = 22;
	private final static int REQUEST_CAMERA = 33;
	private final static int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 44;
	private final static int MAX_FILE_SIZE = 100000;
	/**
	 * Keys are the buttons themselves and values are string resource ids; the map goes to the
	 * HelpTouch listener installed in onStart.
	 */
	private HashMap<View, Integer> helpText = new HashMap();
	/**
	 * finishedHere is set only by Skip and by a successful upload, and onDestroy reads it to
	 * decide whether to open OpeningMenu.
	 */
	private boolean pwShow = false, finishedHere = false;
	private Handler handler = new Handler();
	/**
	 * Counts write-storage denials in this activity instance: takePhoto shows the explanation
	 * dialog only after at least one denial, and onRequestPermissionsResult shows it again only
	 * while the count is below 3.
	 */
	private int writePermissionRejectCount = 0;
	/**
	 * Holds "takePhoto" or "browseImages", set at the start of each action before any permission
	 * check, so a grant that arrives later knows what to resume.
	 */
	private String clickAction;
	private EditText userName, pW, mAge, mGenre, mCountry;
	private TextView email, result;
	private ImageView uploadPath;
	/**
	 * Output Uri handed to the camera app; onActivityResult may replace it with a plain file Uri,
	 * and onDestroy deletes the file at its path.
	 */
	private Uri fileUri;
	/**
	 * tempFile is the compressed copy that Register uploads; cameraFile is the file the camera
	 * writes into. Both are deleted in onDestroy.
	 */
	private File tempFile, cameraFile;
	private RelativeLayout layout;
	/**
	 * progress is the spinner item; menu is captured in onCreateOptionsMenu and is needed both by
	 * the help listener thread and by the spinner code.
	 */
	private MenuItem progress;
	private Menu menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Stores the version code in a shared static field so that other code can read it without
		// a Context.
		PublicClass.versionCode = PublicClass.getVersionCode(this);
		layout = findViewById(R.id.main_layout);
		//retrieving edit texts...
		userName = findViewById(R.id.username);
		email = findViewById(R.id.email);
		pW = findViewById(R.id.pw);
		mAge = findViewById(R.id.age);
		mGenre = findViewById(R.id.fav_genre);
		mCountry = findViewById(R.id.country);
		result = findViewById(R.id.result);
		uploadPath = findViewById(R.id.upload_path);

		// Tapping the email field opens EmailValidate for a result and passes the current text as
		// the "Email" extra only when it is non-empty; the chosen address returns under
		// REQUEST_EMAIL.
		email.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent holdEmail = new Intent(RegisterActivity.this, EmailValidate.class);//for the email retrieval
				if (!email.getText().toString().isEmpty()) {
					holdEmail.putExtra("Email", email.getText().toString());
				}
				startActivityForResult(holdEmail, REQUEST_EMAIL);
			}
		});
		layout = findViewById(R.id.main_layout);
		// Without a camera the camera button is disabled, so takePhoto cannot be reached from it.
		if (!(getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA))) {
			//disable the camera button
			findViewById(R.id.pic_directory).setEnabled(false);
		}

		// Registers one help string per button; the help touch listener uses these entries while
		// help mode is on.
		helpText.put(findViewById(R.id.pw_toggle), R.string.help_reg_pw_toggle);
		helpText.put(findViewById(R.id.pic_directory), R.string.help_reg_pic_directory);
		helpText.put(findViewById(R.id.pic_provider), R.string.help_reg_pic_provider);
		helpText.put(findViewById(R.id.skip), R.string.help_reg_skip);
		helpText.put(findViewById(R.id.forgot_pw), R.string.help_reg_forgot_pw);
		helpText.put(findViewById(R.id.register), R.string.help_reg_register);
		(result).setMovementMethod(new ScrollingMovementMethod());
		// The field starts masked, which matches pwShow starting as false; setPwShow flips between
		// this and the visible variation.
		int disablePasswordRevealer = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		pW.setInputType(disablePasswordRevealer);
		// Prefills the form from values saved by an earlier successful registration.
		setValues();
		// A grant that arrives after the screen was recreated still resumes the action that asked.
		if (savedInstanceState != null) clickAction = savedInstanceState.getString("clickAction");
		// Forces the framework's cached permanent-menu-key flag to false through reflection, so
		// the action bar shows its overflow menu even on devices with a hardware menu key. Any
		// failure is only logged and stored, and onCreate still completes.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			Log.i(LOGTAG, ex.getLocalizedMessage());
			new ReverbException(this, ex).storeException(RegisterActivity.class.getCanonicalName());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Pairs with the restore in onCreate so that a pending permission answer can still resume
		// the right action after recreation.
		outState.putString("clickAction", clickAction);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept for later use: the thread started in onStart waits until this is set, and Register
		// adds the spinner to it.
		this.menu = menu;
		getMenuInflater().inflate(R.menu.menu_blank, menu);
		// The shared blank menu is reused here with its settings and home items stripped out.
		menu.removeItem(R.id.action_settings);
		menu.removeItem(android.R.id.home);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.

		if (item.getItemId() == R.id.action_helper) {
			// Help mode is a global flag, so toggling it here affects every screen that reads it;
			// the checked state and the icon follow the new value.
			PublicClass.helpActivated = !PublicClass.helpActivated;
			item.setChecked(PublicClass.helpActivated);
			if (item.isChecked()) {
				item.setIcon(R.drawable.selected_help_icon);
			} else {
				item.setIcon(R.drawable.unselected_help_icon);
			}
		}
		// Every item, including the help toggle, still goes on to the superclass handler.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Logs under the registered name when one exists and is non-empty, otherwise under the app
		// id.
		String name = PublicClass.RegisteredName != null && PublicClass.RegisteredName.length() > 0 ? PublicClass.RegisteredName : PublicClass.appId;
		AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this), name, "RegisterActivity", null, "Started", null);
		// The options menu can be created after onStart, so this thread polls every 100 ms until
		// both menu and layout exist, then posts the HelpTouch setup to the UI thread, because
		// views may only be changed there.
		Thread synch = new Thread(new Runnable() {
			@Override
			public void run() {
				while (menu == null || layout == null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
						new ReverbException(RegisterActivity.this, ex).storeException(RegisterActivity.class.getCanonicalName());
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						layout.setOnTouchListener(new PublicClass.HelpTouch(layout, RegisterActivity.this, helpText, menu.findItem(R.id.action_helper)));
						Log.i(LOGTAG, "Help Activating!!!");
					}
				});
			}
		});
		synch.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Mirrors onStart with a "Stopped" row under the same name rule.
		String name = PublicClass.RegisteredName != null && PublicClass.RegisteredName.length() > 0 ? PublicClass.RegisteredName : PublicClass.appId;
		AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this), name, "RegisterActivity", null, "Stopped", null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null test comes first, so an unset configComplete counts as complete instead of
		// failing on unboxing. CLEAR_TOP brings back an existing OpeningMenu rather than stacking
		// a second one.
		if (finishedHere & (PublicClass.configComplete == null || PublicClass.configComplete)) {
			Intent openingMenu = new Intent(this, OpeningMenu.class);
			openingMenu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(openingMenu);
		}

		// Each cleanup block catches its own exceptions, so a failure deleting the camera output
		// does not stop tempFile and cameraFile from being removed.
		try {
			if (fileUri != null) {
				//deleting temporary images from camera
				String filePath = fileUri.getPath();
				if (filePath != null) {
					File f = new File(filePath);
					if (f.exists()) {
						f.delete();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			new ReverbException(this, ex).storeException(RegisterActivity.class.getCanonicalName());
		}
		//deleting old temporary files if exists
		try {
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
			if (cameraFile != null && cameraFile.exists()) {
				cameraFile.delete();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			new ReverbException(this, ex).storeException(RegisterActivity.class.getCanonicalName());
		}
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// Only RESULT_OK counts; a cancelled chooser, camera or email screen leaves the form
		// unchanged.
		boolean success = (result == RESULT_OK);
		try {

			if ((request == REQUEST_EMAIL) & success) {
				// EmailValidate returns the address in the "Result" extra, which replaces the
				// field text.
				email.setText(data.getStringExtra("Result"));
			}
			// The chosen content Uri is turned into a file path. The image is decoded and scaled
			// to 300 by 300 pixels, without keeping the aspect ratio, for the preview. The path is
			// stored in the view's tag, which Register reads to find the file to upload.
			if ((request == REQUEST_IMAGE) & success) {
				if (data.getData() != null) {
					Log.i(LOGTAG, "data is:" + data.getData().toString());
					Log.i(LOGTAG, "data is:" + data.getData().getPath());
					String path =PublicClass.UriRetriever.getPath(this,data.getData());
					if (path == null) {
						Toast.makeText(this, getString(R.string.image_inaccessible), Toast.LENGTH_SHORT).show();
					}
					Bitmap chosenImageBitmap = BitmapFactory.decodeFile(path);
					Bitmap chosenImage = Bitmap.createScaledBitmap(chosenImageBitmap, 300, 300, false);
					uploadPath.setImageBitmap(chosenImage);
					uploadPath.setTag(path);
					Log.i(LOGTAG, "Final path:" + path);
				} else {
					Log.i(LOGTAG, "Data was null!!!");
				}
			}
			// When the camera returns a small bitmap in the "data" extra, that becomes the
			// preview; otherwise the full file written to cameraFile is decoded and scaled to 300
			// by 300.
			if ((request == REQUEST_CAMERA) & success & cameraFile != null) {
				Bitmap thumbnail = null;
				String path = cameraFile.getPath();
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						thumbnail = (Bitmap) extras.get("data");
						uploadPath.setImageBitmap(thumbnail);
						Log.i(LOGTAG, "thumbnail: " + thumbnail);
					}
				}
				if (thumbnail == null) {
					Bitmap preview = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path), 300, 300, false);
					uploadPath.setImageBitmap(preview);
				}
				// When the Uri's path does not name an existing file, as can happen with a
				// provider Uri, it is replaced by a plain file Uri of cameraFile, so the tag
				// always holds a real file path for the upload.
				if (fileUri.getPath() == null || !(new File(fileUri.getPath()).exists())) {
					//if FileProvider didn't work...
					fileUri = Uri.fromFile(cameraFile);
				}
				Log.i(LOGTAG, "file uri path: " + fileUri.getPath());
				Log.i(LOGTAG, "camera path: " + path);
				uploadPath.setTag(fileUri.getPath());
			}

		} catch (Exception e) {
			e.printStackTrace();
			new ReverbException(this, e).storeException(RegisterActivity.class.getCanonicalName());
		}
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults) {
		// An interrupted request comes back with empty arrays; it is no answer.
		if (grantResults.length == 0) return;

		// grantResults is parallel to permissions, so the write-storage result is found at that
		// permission's index in the request.
		ArrayList<String> permissionsList = new ArrayList<>(Arrays.asList(permissions));
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_WRITE_STORAGE:
				int result = grantResults[permissionsList.indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)];
				// Example of denials: after the first, the count is 1 and the dialog may appear;
				// after the third, the count is 3 and nothing more is shown, so the user must tap
				// the button again.
				if (result != PackageManager.PERMISSION_GRANTED) {
					//the user denied the permission request...therefore the function listening to this request should not be run.
					writePermissionRejectCount++;

					//shouldShowRequestPermissionRationale returns true when the user has previously rejected permission.
					if ((writePermissionRejectCount < 3) & (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
						//explain why the permission has been denied, request again and improve user chances of selecting OK
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						// Choosing OK repeats the request under the same code, so its answer comes
						// back to this method.
						builder.setMessage(R.string.picture_permission_rational)
								.setTitle(R.string.permission_topic)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										ActivityCompat.requestPermissions(RegisterActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
									}
								})
								.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
						// The dialog is wrapped in a ReverbDialog fragment and shown through the
						// fragment manager.
						PublicClass.ReverbDialog dialogFragment = PublicClass.ReverbDialog.instantiate(builder);
						dialogFragment.show(getSupportFragmentManager(), null);
					}
				} else {
					//permission was allowed, continue with the earlier function
					switch (clickAction) {
						case "takePhoto":
							takePhoto(findViewById(R.id.pic_directory));
							break;
						case "browseImages":
							browseImages(findViewById(R.id.pic_provider));
					}
				}
				break;
		}
	}

	/**
	 * Each call swaps the input type between the masked and the visible password variation and
	 * records the new state in pwShow.
	 */
	public void setPwShow(View view) {
		if (pwShow) {
			int disablePasswordRevealer = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			pW.setInputType(disablePasswordRevealer);
			pwShow = false;
		} else {
			int enablePasswordRevealer = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
			pW.setInputType(enablePasswordRevealer);
			pwShow = true;
		}
	}

	/**
	 * Each field is filled only when a stored value exists. The email field reads "real_email"
	 * because loadFileData saves the entered address there and uses the "email" key for the id
	 * returned by the server.
	 */
	private void setValues() {
		String storedVar;
		if ((storedVar = PublicClass.getLocalString(this, "username")) != null) {
			userName.setText(storedVar);
		}
		if ((storedVar = PublicClass.getLocalString(this, "real_email")) != null) {
			email.setText(storedVar);
		}
		if ((storedVar = PublicClass.getLocalString(this, "age")) != null) {
			mAge.setText(storedVar);
		}
		if ((storedVar = PublicClass.getLocalString(this, "genre")) != null) {
			mGenre.setText(storedVar);
		}
		if ((storedVar = PublicClass.getLocalString(this, "country")) != null) {
			mCountry.setText(storedVar);
		}
	}

	public void Skip(View view) {
		// Setting the flag before finish makes onDestroy open OpeningMenu.
		finishedHere = true;
		finish();
	}

	public void getPassword(View view) {
		final String emailText = email.getText().toString();
		// Both tests are evaluated; an empty or badly formed address only shows the error and
		// sends nothing.
		if (emailText.isEmpty() | (!Patterns.EMAIL_ADDRESS.matcher(emailText).matches())) {
			result.setTextColor(Color.RED);
			result.setText(getString(R.string.invalid_email));
		} else {
			// Posts the address as the "email" form field to Email_Pass.php; the response is only
			// logged.
			Thread passEmail = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String url = ServerHandler.server + "Email_Pass.php";
						String charset = ServerHandler.CHARSET;
						MultipartUtility multipart = new MultipartUtility(url, charset);
						multipart.addFormField("email", emailText);
						List<String> response = multipart.finish();
						String result = "";
						for (String s : response) {
							result = result + s + "\n";
						}
						Log.i(LOGTAG, "Password request:\n" + result);
					} catch (Exception ex) {
						ex.printStackTrace();
						new ReverbException(RegisterActivity.this, ex).storeException(RegisterActivity.class.getCanonicalName());
					}
				}
			});
			passEmail.start();
			// The success message is shown as soon as the thread starts, without waiting for the
			// server's reply.
			result.setTextColor(Color.GREEN);
			result.setText(getString(R.string.password_emailed));
		}
	}

	public void Register(View view) {
		final String username, emailText, password;
		username = userName.getText().toString();
		emailText = email.getText().toString();
		password = pW.getText().toString();
		String age, genre, country, path;
		age = mAge.getText().toString();
		genre = mGenre.getText().toString();
		country = mCountry.getText().toString();
		path = (String) uploadPath.getTag();
		// Every value in this map is sent as a form field, except "file", which loadFileData sends
		// as a file part; signInStyle marks this as a manual sign-up.
		final HashMap<String, Object> data = new HashMap();
		data.put("signInStyle", "MANUAL");
		data.put("username", username);
		data.put("email", emailText);
		data.put("password", password);
		data.put("age", age);
		data.put("genre", genre);
		data.put("country", country);
		// The tag is set only after an image was chosen or taken, so without a picture the form is
		// sent without a file.
		if (path != null) {
			try {
				File file = new File(path);
				String nameHeader = "REVERB_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + "_" + "PIC";
				File storageDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getResources().getString(R.string.app_code_name) + "/images");
				// The previous compressed copy is deleted first, so repeated taps leave only one
				// temporary file.
				if (tempFile != null) {
					if (tempFile.exists()) {
						tempFile.delete();
					}
				}
				// createTempFile adds random characters between the timestamped prefix and ".jpg",
				// so two copies made in the same second still get different names.
				tempFile = File.createTempFile(nameHeader, ".jpg", storageDir);
				// The upload sends the file returned by compressImage; if compression throws, the
				// catch below logs it and registration goes on without a picture.
				file = PublicClass.compressImage(file, tempFile);
				data.put("file", file);
			} catch (Exception ex) {
				ex.printStackTrace();
				new ReverbException(this, ex).storeException(RegisterActivity.class.getCanonicalName());
			}
		}
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// Without an active connected network nothing is checked or sent, and only the no-network
		// message is shown.
		if (networkInfo != null && networkInfo.isConnected()) {
			if (checkValues(username, emailText, password, age)) {
				//show progress as a menu item
				progress = menu.add(Menu.FIRST, 1001, Menu.FIRST, "progress");
				final RotateDrawable drawable = (RotateDrawable) getResources().getDrawable(
						R.drawable.progress_rotate);
				// Drawable levels run from 0 to 10000, so animating the RotateDrawable over that
				// range turns it once every 700 ms, repeated without end.
				ObjectAnimator anim = ObjectAnimator.ofInt(drawable, "level", 0,
						10000);
				anim.setRepeatCount(ObjectAnimator.INFINITE);
				anim.setDuration(700);
				anim.start();
				progress.setIcon(drawable);
				progress.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				// Only input that passed checkValues reaches the upload, which loadFileData relies
				// on when it parses the age.
				overLoadData(data);
			}
		} else {
			result.setText(getString(R.string.no_network));
			result.setTextColor(Color.RED);
		}
	}

	/**
	 * Rules are checked in order and the first failure writes its message to result and returns
	 * false. The username must be non-empty and free of < > [ ] and commas, the email must match
	 * the address pattern, and the password must have at least 6 characters. Genre and country are
	 * not checked.
	 */
	private boolean checkValues(String username, String email, String password, String age) {
		if ((username.isEmpty() | username.contains("<") | username.contains(">") | username.contains("[") | username.contains("]"))
				| username.contains(",")) {
			result.setText(getString(R.string.bad_username_char));
			result.setTextColor(Color.RED);
			return false;
		} else if ((email.isEmpty() | (!Patterns.EMAIL_ADDRESS.matcher(email).matches()))) {
			result.setText(getString(R.string.bad_email_char));
			result.setTextColor(Color.RED);
			return false;
		} else if ((password.isEmpty() | password.length() < 6)) {
			result.setText(getString(R.string.bad_password_char));
			result.setTextColor(Color.RED);
			return false;
		} else {
			// The age must parse as an integer from 0 to 250 inclusive. Example: "abc" or an empty
			// field gives bad_number_char, "251" gives bad_age_char, and "30" passes.
			try {
				int enteredAge = Integer.valueOf(age);
				if (enteredAge > 250 | enteredAge < 0) {
					result.setText(R.string.bad_age_char);
					result.setTextColor(Color.RED);
					return false;
				}
			} catch (NumberFormatException nfe) {
				result.setText(R.string.bad_number_char);
				result.setTextColor(Color.RED);
				return false;
			}
			return true;
		}
	}

	public void takePhoto(View view) {
		//dispatch intent for camera, writing the picture to cameraFile
		clickAction = "takePhoto";
		// Writing the camera file to external storage needs this permission; without it the method
		// only asks, and onRequestPermissionsResult calls it again after a grant.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			Log.i(LOGTAG, "Does not have the permission!!!");
			// The explanation dialog appears only after an earlier denial in this instance and
			// when the system says a rationale should be shown; otherwise the system prompt is
			// requested directly.
			if ((writePermissionRejectCount > 0) & (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
				//explain why the permission has been denied, request again and improve user chances of selecting OK
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.picture_permission_rational)
						.setTitle(R.string.permission_topic)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								ActivityCompat.requestPermissions(RegisterActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				PublicClass.ReverbDialog dialogFragment = PublicClass.ReverbDialog.instantiate(builder);
				dialogFragment.show(getSupportFragmentManager(), null);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
			}
		} else {
			Intent picIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String nameHeader = "REVERB_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + "_" + "PIC";
			File storageDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getResources().getString(R.string.app_code_name) + "/images");
			// The images directory is created when absent, because createTempFile needs an
			// existing directory.
			if (!storageDir.isDirectory()) {
				PublicClass.initializeDirectories(this);
			}
			try {
				cameraFile = File.createTempFile(nameHeader, ".jpg", storageDir);
			} catch (IOException e) {
				e.printStackTrace();
				new ReverbException(this, e).storeException(RegisterActivity.class.getCanonicalName());
			}

			// The camera starts only when some app handles the capture intent and the output file
			// was created.
			boolean cameraActivityAvailable = (picIntent.resolveActivity(getPackageManager()) != null && cameraFile != null);
			if (cameraActivityAvailable) {
				// Below Nougat a plain file Uri is passed. From Nougat on, a file Uri sent to
				// another app throws FileUriExposedException, so a provider Uri with read and
				// write grants is used instead.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					fileUri = Uri.fromFile(cameraFile);
					picIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				} else {
					//prefer files with file provider over plain files for newer APIs to work around the FileUriExposedException
					picIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					picIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					fileUri = PublicClass.ReverbFileProvider.getUriForFile(this, getApplicationContext().getPackageName(), cameraFile);
					picIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
					Log.i(LOGTAG, "File Uri: " + fileUri);

					// The document-Uri check is only logged.
					boolean uriIsDoc = DocumentsContract.isDocumentUri(this, fileUri);
					Log.i(LOGTAG, "Uri is documentUri: " + uriIsDoc);
				}
				startActivityForResult(picIntent, REQUEST_CAMERA);
			}
		}
	}

	public void browseImages(View view) {
		// Picking from the gallery needs no permission here, but the action is still recorded in
		// case a later grant resumes it.
		clickAction = "browseImages";
		Intent pickImage = new Intent(Intent.ACTION_GET_CONTENT);
		pickImage.setType("image/*");
		// With no app able to supply images, nothing happens.
		if (pickImage.resolveActivity(getPackageManager()) != null) {
			Intent chooser = Intent.createChooser(pickImage, "Select Picture");
			chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(chooser, REQUEST_IMAGE);
		}
	}

	/**
	 * The server check and the upload run off the UI thread; if the server check or the upload
	 * fails, the message and the spinner removal are posted back to the UI thread.
	 */
	private void overLoadData(final HashMap<String, ?> data) {
		Thread upload = new Thread(new Runnable() {
			@Override
			public void run() {
				// loadFileData shows its own success and rejection messages; only an exception
				// thrown from it reaches the catch below.
				if (ServerHandler.connectionTest()) {
					try {
						loadFileData(data);
					} catch (Exception ex) {
						Log.i(LOGTAG, "Problem at loadData()");
						Log.i(LOGTAG, String.valueOf(ex.getMessage()));
						new ReverbException(RegisterActivity.this, ex).storeException(RegisterActivity.class.getCanonicalName());
						ex.getStackTrace();
						RegisterActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								result.setText(getString(R.string.reg_fail));
								result.setTextColor(Color.RED);
								progress = null;
								menu.removeItem(1001);
							}
						});
					}
				} else {
					RegisterActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							result.setText(getString(R.string.no_server_connect));
							result.setTextColor(Color.RED);
							progress = null;
							menu.removeItem(1001);
						}
					});
				}
			}
		});
		upload.start();
	}

	/**
	 * Runs on the upload thread. An age of 13 or less shows a dialog and returns without
	 * contacting the server, and cancelling that dialog closes the screen. Example: "13" stops
	 * here, "14" goes on to the upload.
	 */
	private void loadFileData(final HashMap<String, ?> data) throws Exception {
		String givenAge = (String) data.get("age");
		if (givenAge != null && Integer.valueOf(givenAge) <= 13) {
			final PublicClass.ReverbDialog tooYoung = PublicClass.ReverbDialog.instantiate();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(Html.fromHtml(getString(R.string.too_young))).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					tooYoung.dismiss();
					RegisterActivity.this.finish();
				}
			});
			tooYoung.setArgument(builder);
			tooYoung.show(getSupportFragmentManager(), null);
			return;
		}
		String charset = ServerHandler.CHARSET;

		String requestURL = ServerHandler.server + "databaseEntries.php";
		MultipartUtility multipart = new MultipartUtility(requestURL, charset);
		Log.i(LOGTAG, "MultipartUtility initialization seemed to have gone well!!!");
		// Every map entry is sent: "file" as a file part and all others as text fields.
		for (String s : data.keySet()) {
			if (s.equals("file")) {
				multipart.addFilePart(s, (File) data.get(s));
				Log.i(LOGTAG, "map value for file " + ((data.get(s) != null) ? (((File) data.get(s)).getPath()) : null));
			} else {
				multipart.addFormField(s, (String) data.get(s));
				//the password is kept out of the log
				Log.i(LOGTAG, "map value for others " + (s.equals("password") ? "***" : data.get(s)));
			}
		}
		String result = "";
		Log.i(LOGTAG, "finishing utility!!!");
		List<String> response = multipart.finish();
		for (String v : response) {
			result = result + v + "\n";
		}
		Log.i(LOGTAG, "response result: [" + result + "]");
		// response is a list of lines, so contains matches only a line that equals the phrase
		// exactly, such as "successful entry" or "successful update".
		if (response.contains("successful entry") | response.contains("successful update")) {
			String reverbID = null;
			for (String v : response) {
				if (v.contains("retrieved country: ")) {
					Log.i(LOGTAG, "Country form server query: " + v.replace("retrieved country: ", "").replace(" ", ""));
				}
				// The id is the text after the "Reverb id: " label with all spaces removed; a
				// later matching line overwrites an earlier one, and only a non-empty id becomes
				// RegisteredName.
				if (v.contains("Reverb id: ")) {
					reverbID = (v.replace("Reverb id: ", "").replace(" ", ""));
					if (!reverbID.isEmpty()) {
						PublicClass.RegisteredName = reverbID;
					}
				}
			}
			if (reverbID != null && reverbID.isEmpty()) {
				//an empty id is stored as none
				reverbID = null;
			}
			PublicClass.setLocalString(this, "username", (String) data.get("username"));
			// The "email" key stores the server id, null when none came back, while "real_email"
			// keeps the address that was entered.
			PublicClass.setLocalString(this, "email", reverbID);
			PublicClass.setLocalString(this, "real_email", (String) data.get("email"));
			PublicClass.setLocalString(this, "age", (String) data.get("age"));
			PublicClass.setLocalString(this, "signInStyle", (String) data.get("signInStyle"));
			PublicClass.setLocalString(this, "genre", (String) data.get("genre"));
			PublicClass.setLocalString(this, "country", (String) data.get("country"));
			// The compressed upload file is decoded and stored locally as the profile picture.
			if (data.get("file") != null) {
				//storing the profile picture locally
				PublicClass.makeImage(BitmapFactory.decodeFile(((File) data.get("file")).getPath()), this);
			}
			// Set before finish so that onDestroy opens OpeningMenu.
			finishedHere = true;
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RegisterActivity.this.result.setText(R.string.reg_success);
					RegisterActivity.this.result.setTextColor(Color.GREEN);
					progress = null;
					menu.removeItem(1001);
				}
			});
			try {
				// The pause runs on the upload thread and keeps the success message visible for 2
				// seconds before the screen closes.
				Thread.sleep(2000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
				new ReverbException(this, ex).storeException(RegisterActivity.class.getCanonicalName());
			}
			finish();
		} else if (response.contains("Password is incorrect for this Email address")) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RegisterActivity.this.result.setText(getString(R.string.reg_copy));
					RegisterActivity.this.result.setTextColor(Color.RED);
					progress = null;
					menu.removeItem(1001);
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RegisterActivity.this.result.setText(getString(R.string.reg_fail));
					RegisterActivity.this.result.setTextColor(Color.RED);
					progress = null;
					menu.removeItem(1001);
				}
			});
		}
	}
}
