/*
 * Robolectric tests drive the registration screens (sign-in choice, the manual form, e-mail code
 * validation and the profile) against the server that StandIn.start returns. setUp must run first:
 * it resets the static registration and database state so that each test starts with no registered
 * user. Each test clicks views and feeds activity results back through the shadows. It uses
 * waitFor to let background requests finish, then checks the views, local storage and the users
 * and mails the server recorded. tearDown stops that server and, if a test called serverFails, the
 * failing one as well.
 */
package com.dorrito.reverb;

import static com.dorrito.reverb.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import javax.imageio.ImageIO;

import reverbserver.StandInServer;

/** Registration with a Google account or by hand, e-mail validation and the profile screen. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * A new instance is started for each test. Tests read the registered users through user(email)
     * and the sent mails through outbox().
     */
    private StandInServer server;
    /**
     * This stays null unless a test calls serverFails, so tearDown stops it only when it is set.
     */
    private HttpServer failing;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // As Launcher leaves them on the way to registration.
        ServerHandler.context = app;
        // These static fields are set back so that no registration from an earlier test is seen.
        // For example, unregisteredProfileOffersRegistration depends on RegisteredName being
        // cleared.
        PublicClass.RegisteredName = null;
        PublicClass.configComplete = null;
        // This runs again for the fresh application, because later checks look for files under
        // getExternalDir(app, "images").
        PublicClass.initializeDirectories(app);
        // Both static database helpers are cleared along with the other static state, so no helper
        // built in an earlier test is reused.
        AppUsageDatabase.dbHelper = null;
        ReverbException.dbHelper = null;
    }

    @After
    public void tearDown() {
        server.stop();
        // stop(0) shuts the server down without waiting for open exchanges to end.
        if (failing != null) failing.stop(0);
    }

    // Points the app at a server that answers the connection test and fails every other request.
    private void serverFails() throws Exception {
        // The returned server is kept in failing so that tearDown can stop it. Tests may call this
        // partway through, after earlier requests have already succeeded.
        failing = StandIn.failing(0, new ArrayList<>());
    }

    /**
     * A new BufferedImage has all pixels zero, so this gives the bytes of a black 40 by 30 PNG.
     * Being non-empty, they let the length() > 0 checks pass wherever they are written.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * This throws ClassCastException if the id does not name a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // Answers the sign-in intent RegistrationOptions started, as the sign-in screen would.
    private Intent account(String birthday, String photoUrl) {
        // The birthday is given as year-month-day text. photoUrl may be null, as in the too-young
        // test, where no photo is offered.
        return new Intent().putExtra("name", "Ann Lee").putExtra("email", "ann@x.org").putExtra("id", "g-7")
                .putExtra("gender", "female").putExtra("birthday", birthday).putExtra("photoUrl", photoUrl);
    }

    @Test
    public void googleAccountRegistersAndTheProfileShowsIt() throws Exception {
        final byte[] photo = png();
        // Binding to port 0 on the loopback address lets the system choose a free port, which is
        // read back below to build the photo URL.
        HttpServer photos = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers with the PNG, and its length is declared up front to match the bytes
        // that are written.
        photos.createContext("/", ex -> {
            ex.sendResponseHeaders(200, photo.length);
            ex.getResponseBody().write(photo);
            ex.close();
        });
        photos.start();
        try {
            ActivityController<RegistrationOptions> controller = Robolectric.buildActivity(RegistrationOptions.class).setup();
            RegistrationOptions options = controller.get();
            options.findViewById(R.id.google_signin).performClick();
            // This is the sign-in request the click started. receiveResult delivers the fake
            // account back under the same request code.
            ShadowActivity.IntentForResult signIn = shadowOf(options).getNextStartedActivityForResult();
            shadowOf(options).receiveResult(signIn.intent, Activity.RESULT_OK, account("1990-12-05",
                    "http://127.0.0.1:" + photos.getAddress().getPort() + "/ann.png"));
            // Registration goes through the server off the main thread, so the test polls until
            // the activity calls finish.
            waitFor(options::isFinishing);
            controller.destroy();
            Intent next = shadowOf(options).getNextStartedActivity();
            assertEquals(RegisteredDisplay.class.getName(), next.getComponent().getClassName());
        } finally {
            // The photo server is stopped even when an assertion above fails.
            photos.stop(0);
        }
        // The account and its People API details reached databaseEntries.php; the month as given.
        Map<String, String> user = server.user("ann@x.org");
        assertEquals("GOOGLE", user.get("signInStyle"));
        assertEquals("g-7", user.get("UserId"));
        assertEquals("female", user.get("gender"));
        // "1990-12-05" arrives split into year 1990, month 12 and day 5, with the day's leading
        // zero dropped.
        assertEquals("1990/12/5", user.get("birth_year") + "/" + user.get("birth_month") + "/" + user.get("birth_day"));
        assertEquals("12", PublicClass.getLocalString(app, "birth_month"));
        assertEquals("ann@x.org", PublicClass.RegisteredName);

        // A newly built profile screen has to find the registration that the sign-in left in local
        // storage.
        RegisteredDisplay display = Robolectric.buildActivity(RegisteredDisplay.class).setup().get();
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so 11 is December. One year is taken off until the 5th
        // of December is reached. For example, in March MONTH is 2, which is below 11, so the age
        // is the current year minus 1990 minus 1.
        int age = now.get(Calendar.YEAR) - 1990 - (now.get(Calendar.MONTH) < 11 || now.get(Calendar.MONTH) == 11
                && now.get(Calendar.DAY_OF_MONTH) < 5 ? 1 : 0);
        assertEquals("Ann Lee", text(display, R.id.username));
        assertEquals("ann@x.org", text(display, R.id.email));
        assertEquals(String.valueOf(age), text(display, R.id.age));
        // The country shown is the device's country, since the account extras carry none.
        assertEquals(PublicClass.getDeviceCountry(app), text(display, R.id.country));
        // A drawable is present only if the photo was fetched from the loopback server.
        assertNotNull(((ImageView) display.findViewById(R.id.image)).getDrawable());
        assertEquals(View.GONE, display.findViewById(R.id.unregistered_user).getVisibility());
    }

    // A refused sign-in is asked once more without the birthday scope; 13 or less is refused.
    @Test
    public void googleSignInRetriesOnceAndRefusesTheTooYoung() throws Exception {
        RegistrationOptions options = Robolectric.buildActivity(RegistrationOptions.class).setup().get();
        options.findViewById(R.id.google_signin).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(options).getNextStartedActivityForResult();
        // A cancelled first answer has to start a second sign-in request, which assertNotNull
        // confirms.
        shadowOf(options).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        signIn = shadowOf(options).getNextStartedActivityForResult();
        assertNotNull(signIn);
        Calendar young = Calendar.getInstance();
        // With a birthday on the first of January thirteen years back, the user is 13 on any day
        // of the current year.
        young.add(Calendar.YEAR, -13);
        shadowOf(options).receiveResult(signIn.intent, Activity.RESULT_OK,
                account(young.get(Calendar.YEAR) + "-01-01", null));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Both sides are compared as plain text, because the dialog shows the resource after HTML
        // rendering.
        assertEquals(Html.fromHtml(app.getString(R.string.too_young)).toString(),
                shadowOf(dialog).getMessage().toString());
        // Neither the server nor local storage may hold the refused account.
        assertNull(server.user("ann@x.org"));
        assertNull(PublicClass.getLocalString(app, "email"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work that the button click posted, after which the
        // activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(options.isFinishing());
    }

    /**
     * Every field is typed as text, including the age, so that empty or out-of-range ages can be
     * tried. The country is always Ghana. The controller is returned so that callers can destroy
     * the activity.
     */
    private ActivityController<RegisterActivity> fill(String name, String email, String pw, String age) {
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        RegisterActivity a = controller.get();
        ((TextView) a.findViewById(R.id.username)).setText(name);
        ((TextView) a.findViewById(R.id.email)).setText(email);
        ((TextView) a.findViewById(R.id.pw)).setText(pw);
        ((TextView) a.findViewById(R.id.age)).setText(age);
        ((TextView) a.findViewById(R.id.country)).setText("Ghana");
        return controller;
    }

    @Test
    public void manualRegistrationWithAGalleryPictureOpensTheMenu() throws Exception {
        File picture = new File(Environment.getExternalStorageDirectory(), "Pictures/me.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(png());
        }
        // Registering this ResolveInfo makes the package manager report an activity for the image
        // GET_CONTENT intent that the picture button sends.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        ActivityController<RegisterActivity> controller = fill("Bob", "bob@x.org", "secret1", "30");
        RegisterActivity a = controller.get();
        a.findViewById(R.id.pic_provider).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The chosen file's path is kept as the tag of the upload_path view, and it must equal the
        // picture's own path.
        assertEquals(picture.getPath(), a.findViewById(R.id.upload_path).getTag());

        a.findViewById(R.id.register).performClick();
        waitFor(a::isFinishing);
        assertEquals(app.getString(R.string.reg_success), text(a, R.id.result));
        controller.destroy();
        assertEquals(OpeningMenu.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ghana", server.user("bob@x.org").get("country"));
        assertEquals("bob@x.org", PublicClass.getLocalString(app, "email"));
        assertTrue(new File(PublicClass.getExternalDir(app, "images"), "bob@x.org.jpg").length() > 0);
    }

    // The camera waits for the storage permission, then writes where the app asked it to; an
    // interrupted request is no answer, and a grant after the screen turned still opens the camera.
    @Test
    public void cameraPictureIsAttachedOnceStorageIsAllowed() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // This registration, together with the camera feature flag below, makes a capture intent
        // resolvable.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        controller.get().findViewById(R.id.pic_directory).performClick();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        // Only the permission request has started, not the camera.
        assertEquals(44, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);
        // Request code 44 with empty arrays is how Android reports an interrupted request. It must
        // not start the camera.
        controller.get().onRequestPermissionsResult(44, new String[0], new int[0]);
        // recreate replaces the activity as a rotation would, so the grant is delivered to a new
        // instance.
        RegisterActivity a = controller.recreate().get();
        // The grant is also made in the shadow application, so later permission checks pass.
        shadowOf(app).grantPermissions(storage);
        a.onRequestPermissionsResult(44, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        // The file the provider's uri names, written as a camera app would.
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri's last segment is taken as the file name inside the images directory.
        try (OutputStream out = new FileOutputStream(new File(PublicClass.getExternalDir(app, "images"),
                output.getLastPathSegment()))) {
            out.write(png());
        }
        // The camera result carries no data intent, so the activity has to know from its own state
        // which file was written.
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
        File taken = new File((String) a.findViewById(R.id.upload_path).getTag());
        assertTrue(taken.length() > 0);
        assertNotNull(((ImageView) a.findViewById(R.id.upload_path)).getDrawable());
    }

    // Each field rule stops the registration with its message; 13 is refused, with a dialog.
    @Test
    public void fieldChecksRefuseBadValues() throws Exception {
        // Each row holds name, e-mail, password, age and the expected message. The rows try a
        // comma in the name, a domain without a dot, a five-character password, age 251 and an
        // empty age.
        String[][] cases = {
                {"Bo,b", "bob@x.org", "secret1", "30", app.getString(R.string.bad_username_char)},
                {"Bob", "bob@x", "secret1", "30", app.getString(R.string.bad_email_char)},
                {"Bob", "bob@x.org", "12345", "30", app.getString(R.string.bad_password_char)},
                {"Bob", "bob@x.org", "secret1", "251", app.getString(R.string.bad_age_char)},
                {"Bob", "bob@x.org", "secret1", "", app.getString(R.string.bad_number_char)}};
        for (String[] c : cases) {
            RegisterActivity a = fill(c[0], c[1], c[2], c[3]).get();
            a.findViewById(R.id.register).performClick();
            // c[1], the e-mail, is passed as the assertion message to label a failing row.
            assertEquals(c[1], c[4], text(a, R.id.result));
        }
        // Age 13 passes the field checks but is refused afterwards with the too_young dialog.
        RegisterActivity a = fill("Bob", "bob@x.org", "secret1", "13").get();
        a.findViewById(R.id.register).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(Html.fromHtml(app.getString(R.string.too_young)).toString(),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertNull(server.user("bob@x.org"));
    }

    // Age 14 passes; a known e-mail with another password is refused, with its own it updates;
    // forgot password mails the password.
    @Test
    public void serverRepliesAndForgotPassword() throws Exception {
        RegisterActivity a = fill("Bob", "bob@x.org", "secret1", "14").get();
        a.findViewById(R.id.register).performClick();
        waitFor(a::isFinishing);

        RegisterActivity wrong = fill("Bob", "bob@x.org", "secret2", "14").get();
        wrong.findViewById(R.id.register).performClick();
        // The same e-mail with another password gets reg_copy, and the form stays open.
        waitFor(() -> text(wrong, R.id.result).equals(app.getString(R.string.reg_copy)));
        assertTrue(!wrong.isFinishing());

        RegisterActivity update = fill("Bobby", "bob@x.org", "secret1", "14").get();
        update.findViewById(R.id.register).performClick();
        waitFor(update::isFinishing);
        assertEquals(app.getString(R.string.reg_success), text(update, R.id.result));
        // With the first password, the server record is updated to the new username instead of
        // being refused.
        assertEquals("Bobby", server.user("bob@x.org").get("username"));

        ((TextView) update.findViewById(R.id.email)).setText("bob");
        update.findViewById(R.id.forgot_pw).performClick();
        // "bob" has no @, so the result is invalid_email and nothing is mailed.
        assertEquals(app.getString(R.string.invalid_email), text(update, R.id.result));
        ((TextView) update.findViewById(R.id.email)).setText("bob@x.org");
        update.findViewById(R.id.forgot_pw).performClick();
        assertEquals(app.getString(R.string.password_emailed), text(update, R.id.result));
        // The mail is sent in the background, so the test polls for exactly one message, whose
        // body holds the first password.
        waitFor(() -> server.outbox().size() == 1);
        assertTrue(server.outbox().get(0).body().contains("secret1"));
    }

    // A registration whose upload fails says so and stops the spinner.
    @Test
    public void failedUploadIsReported() throws Exception {
        // The failing server is set up before the form is filled, so the registration request
        // itself fails.
        serverFails();
        RegisterActivity a = fill("Bob", "bob@x.org", "secret1", "30").get();
        a.findViewById(R.id.register).performClick();
        waitFor(() -> text(a, R.id.result).equals(app.getString(R.string.reg_fail)));
        // The menu is read from the activity's private field by reflection. The spinner counts as
        // stopped when item 1001 is absent.
        assertNull(((Menu) ReflectionHelpers.getField(a, "menu")).findItem(1001));
    }

    /**
     * The address is passed as the "Email" extra, as RegisterActivity does. The method returns
     * once the em2 message shows and the code-entry layout is visible.
     */
    private EmailValidate sendCode(String email) throws Exception {
        EmailValidate v = Robolectric.buildActivity(EmailValidate.class,
                new Intent(app, EmailValidate.class).putExtra("Email", email)).setup().get();
        v.findViewById(R.id.send_email).performClick();
        waitFor(() -> text(v, R.id.text).equals(app.getString(R.string.em2)));
        assertEquals(View.VISIBLE, v.findViewById(R.id.validation_l).getVisibility());
        return v;
    }

    @Test
    public void emailValidatedByCodeReturnsToRegistration() throws Exception {
        RegisterActivity register = fill("Bob", "bob@x.org", "secret1", "30").get();
        // Clicking the e-mail field must open EmailValidate for a result and pass it the typed
        // address.
        register.findViewById(R.id.email).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(EmailValidate.class.getName(), asked.intent.getComponent().getClassName());
        EmailValidate v = sendCode(asked.intent.getStringExtra("Email"));
        String mail = server.outbox().get(0).body();
        ((TextView) v.findViewById(R.id.v_code)).setText(mail.substring(mail.lastIndexOf(' ') + 1));
        v.findViewById(R.id.validate).performClick();
        waitFor(v::isFinishing);
        assertEquals(app.getString(R.string.em4), text(v, R.id.text));
        assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
        assertEquals("bob@x.org", shadowOf(v).getResultIntent().getStringExtra("Result"));
        ((TextView) register.findViewById(R.id.email)).setText("");
        shadowOf(register).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(v).getResultIntent());
        assertEquals("bob@x.org", text(register, R.id.email));
    }

    @Test
    public void emailValidationRefusals() throws Exception {
        // Built without an "Email" extra, the screen takes its address from its own email_text
        // field.
        EmailValidate bad = Robolectric.buildActivity(EmailValidate.class).setup().get();
        ((TextView) bad.findViewById(R.id.email_text)).setText("bob@");
        bad.findViewById(R.id.send_email).performClick();
        assertEquals(app.getString(R.string.invalid_email), text(bad, R.id.text));

        EmailValidate v = sendCode("bob@x.org");
        // An empty code is refused with em7 at once, without waiting for the server.
        v.findViewById(R.id.validate).performClick();
        assertEquals(app.getString(R.string.em7), text(v, R.id.text));
        ((TextView) v.findViewById(R.id.v_code)).setText("wrong");
        v.findViewById(R.id.validate).performClick();
        // A wrong code gives em5 in red, hides the code layout and re-enables sending, while the
        // screen stays open.
        waitFor(() -> text(v, R.id.text).equals(app.getString(R.string.em5)));
        TextView message = v.findViewById(R.id.text);
        assertEquals(Color.RED, message.getCurrentTextColor());
        assertEquals(View.GONE, v.findViewById(R.id.validation_l).getVisibility());
        assertTrue(!v.isFinishing());
        assertEquals(View.GONE, v.findViewById(R.id.revalidate).getVisibility());
        assertTrue(v.findViewById(R.id.send_email).isEnabled());
        // A new code's message is no longer in the refusal's red.
        v.findViewById(R.id.send_email).performClick();
        waitFor(() -> text(v, R.id.text).equals(app.getString(R.string.em2)));
        assertNotEquals(Color.RED, message.getCurrentTextColor());
        // A check that fails on the way shows the server's error and returns to the email step.
        serverFails();
        ((TextView) v.findViewById(R.id.v_code)).setText("1234");
        v.findViewById(R.id.validate).performClick();
        waitFor(() -> text(v, R.id.text).equals(app.getString(R.string.em6)));
        assertEquals(View.GONE, v.findViewById(R.id.validation_l).getVisibility());
    }

    @Test
    public void unregisteredProfileOffersRegistration() {
        // setUp left no registered name, so the screen shows the unregistered panel instead of the
        // profile.
        RegisteredDisplay d = Robolectric.buildActivity(RegisteredDisplay.class).setup().get();
        assertEquals(View.VISIBLE, d.findViewById(R.id.unregistered_user).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.profile_layout).getVisibility());
        assertEquals(app.getString(R.string.reg_now), text(d, R.id.reg_now));
        d.findViewById(R.id.reg_now).performClick();
        assertEquals(RegistrationOptions.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        // Back must start OpeningMenu and also finish the profile screen.
        d.onBackPressed();
        assertEquals(OpeningMenu.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        assertTrue(d.isFinishing());
    }
}
