/*
 * Robolectric tests that drive the account screens through their views against a live account
 * server. Each test checks both the AccountPreference the app saved and what the server itself
 * answers. Every test instance gets a fresh random email, so registrations from earlier runs never
 * collide. setUp empties the local store and binds the preference wrapper the assertions read. The
 * first group walks whole user jobs; the second checks the rules under them: permission gates,
 * required fields, stale tokens, server error texts, and answers that arrive after the screen is
 * gone. The private helpers click, type, answer permission prompts, read dialog text and call the
 * server directly.
 */
package co.priveza.android.brewguide.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.priveza.android.brewguide.MainActivity;
import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.TestSupport;
import co.priveza.android.brewguide.activity.AccountActivity;
import co.priveza.android.brewguide.activity.EditProfileActivity;
import co.priveza.android.brewguide.activity.FeedbackActivity;
import co.priveza.android.brewguide.activity.HomeActivity;
import co.priveza.android.brewguide.fragment.ForgotPasswordFragment;
import co.priveza.android.brewguide.fragment.GetStartedFragment;
import co.priveza.android.brewguide.fragment.LaunchFragment;
import co.priveza.android.brewguide.fragment.LogInFragment;
import co.priveza.android.brewguide.fragment.SignUpFragment;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.util.PictureHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-up, log-in, password reset, feedback, profile edits and log-out against the account server. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowsTest {

    /**
     * Index 1, the write permission, is the one the rationale test marks as denied before.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * JUnit builds a new instance for each test, so this address is new in each one.
     */
    private final String email = "acc-" + UUID.randomUUID() + "@example.com";
    private AccountPreference account;

    @Before
    public void setUp() {
        // The store outlives each test's Application, so rows from earlier tests would otherwise
        // remain.
        TestSupport.clearStore();
        account = new AccountPreference(RuntimeEnvironment.getApplication());
    }

    // --- the jobs ---

    @Test
    public void signUpStopsAShortPasswordThenRegistersAndRefusesATakenEmail() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.launch_sign_up_btn).performClick();
        assertTrue(shown(main) instanceof SignUpFragment);
        // "short1" has six characters; the refusal below is checked without await, so it comes
        // from a local check made before any server call.
        fillSignUp(main, "Ann", "Lee", email, "short1");
        main.findViewById(R.id.sign_up_btn).performClick();
        assertTrue(dialogText().contains(main.getString(R.string.su_attempt_error_message)));
        assertEquals(main.getString(R.string.su_attempt_error),
                String.valueOf(((TextInputLayout) main.findViewById(R.id.password_textinput)).getError()));
        // A local refusal leaves the button usable for a second try.
        assertTrue(main.findViewById(R.id.sign_up_btn).isEnabled());

        // Only the password changes; the name and email typed before stay in their fields.
        type(((TextInputLayout) main.findViewById(R.id.password_textinput)).getEditText(), "longenough1");
        main.findViewById(R.id.sign_up_btn).performClick();
        // Registration answers on another thread, so the fragment switch is awaited.
        TestSupport.await(() -> shown(main) instanceof GetStartedFragment);
        assertEquals(email, account.getEmail());
        // The name is stored last name first: "Ann" and "Lee" become "Lee Ann", here and on the
        // server.
        assertEquals("Lee Ann", account.getName());
        assertFalse(account.getToken().isEmpty());
        assertEquals("Lee Ann", call("login", new JSONObject().put("email", email).put("password", "longenough1"))
                .getString("name"));

        // Clearing the local session makes the next launch start from the launch screen, while the
        // server account stays.
        account.clear();
        MainActivity again = launch();
        again.findViewById(R.id.launch_sign_up_btn).performClick();
        assertTrue(shown(again) instanceof SignUpFragment);
        // Same email, another name and password: the server refuses the email as taken.
        fillSignUp(again, "Bo", "Ng", email, "otherpass9");
        again.findViewById(R.id.sign_up_btn).performClick();
        TestSupport.await(() -> dialogText().contains(again.getString(R.string.su_error3_message)));
        assertTrue(shown(again) instanceof SignUpFragment);
        assertTrue(again.findViewById(R.id.sign_up_btn).isEnabled());
        // A refused sign-up saves no session.
        assertFalse(account.isLoggedIn());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real JPEG bytes for the server's check
    public void logInBehindStoragePermissionsShowsWrongPasswordThenReachesGetStartedWithThePicture() throws Exception {
        // The account exists on the server before any screen opens, and its answer supplies the
        // token for the photo upload.
        JSONObject registered = register("Cy Dee", "rightpass1");
        // The 40 x 30 JPEG from jpeg(), sent as one Base64 line with no wraps.
        String base64 = Base64.encodeToString(Files.readAllBytes(jpeg().toPath()), Base64.NO_WRAP);
        call("profile", new JSONObject().put("usrtoken", registered.getString("usrtoken")).put("name", "Cy Dee")
                .put("photo", base64));
        MainActivity main = launch();
        main.findViewById(R.id.launch_log_in_textview).performClick();
        assertTrue(shown(main) instanceof LogInFragment);
        // The click raises the storage permission prompt first; log-in only proceeds once
        // grantRequested answers it.
        logIn(main, email, "wrongpass1");
        grantRequested(main);
        TestSupport.await(() -> dialogText().contains("The password is incorrect."));
        assertFalse(account.isLoggedIn());
        assertTrue(main.findViewById(R.id.log_in_button).isEnabled());

        // No prompt this time: the grants from the first attempt stay on the application.
        logIn(main, email, "rightpass1");
        TestSupport.await(() -> shown(main) instanceof GetStartedFragment);
        assertEquals(registered.getString("userid"), account.getUserId());
        assertEquals(email, account.getEmail());
        assertEquals("Cy Dee", account.getName());
        assertEquals(AccountPreference.TYPE_EMAIL, account.getLoginType());
        assertFalse(account.getToken().isEmpty());

        // The account's picture is fetched and stored as its icon, which Settings shows.
        TestSupport.await(() -> { // Picasso delivers its results in batches, 200 ms apart
            // Each round moves the clock 200 ms, so a pending Picasso batch is delivered before
            // the icon is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return PictureHelper.getProfileIconImage(account.getUserId()) != null;
        });
        // Tab index 3 is Settings, which shows the stored icon in the user photo view.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap shown = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.imageView_user_photo)).getDrawable()).getBitmap();
        // 40 x 30 is the size of the uploaded picture, so the shown icon is that picture at its
        // own size.
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
    }

    @Test
    public void forgotPasswordRefusesAnUnknownEmailAndGoesBackToLogInForAKnownOne() throws Exception {
        // Only this test's email is registered, so "nobody-" plus it is unknown to the server.
        register("Di Eu", "rightpass1");
        MainActivity main = launch();
        main.findViewById(R.id.launch_log_in_textview).performClick();
        assertTrue(shown(main) instanceof LogInFragment);
        main.findViewById(R.id.forgot_password_textview).performClick();
        assertTrue(shown(main) instanceof ForgotPasswordFragment);
        EditText field = ((TextInputLayout) main.findViewById(R.id.forgot_password_email_textinput)).getEditText();

        type(field, "nobody-" + email);
        main.findViewById(R.id.forgot_password_send_button).performClick();
        TestSupport.await(() -> dialogText().contains(main.getString(R.string.fp_error2_message)));
        // Dismissing the refusal lets the next await succeed only when a new dialog is showing.
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(shown(main) instanceof ForgotPasswordFragment);

        type(field, email);
        main.findViewById(R.id.forgot_password_send_button).performClick();
        TestSupport.await(() -> dialogText().contains(main.getString(R.string.fp_send_message)));
        // The positive button of the "sent" dialog goes back to log-in.
        pressPositive();
        assertTrue(shown(main) instanceof LogInFragment);
    }

    @Test
    public void feedbackIsSentForTheSignedInToken() throws Exception {
        // The registration answer holds a live token, which the feedback request uses.
        signInAs(register("Ed Fu", "rightpass1"));
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        type(feedback.findViewById(R.id.editText_name), "Ed Fu");
        type(feedback.findViewById(R.id.editText_mail), email);
        type(feedback.findViewById(R.id.editText_feedback), "The bloom timer is great.");
        feedback.findViewById(R.id.tv_right).performClick();
        TestSupport.await(() -> dialogText().contains("Success!!!"));
        // Success is shown in a dialog; the activity stays open.
        assertFalse(feedback.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real JPEG bytes for the server's check
    public void editProfileFromAccountSavesTheNameAndPhotoToServerAndPreference() throws Exception {
        signInAs(register("Fay Go", "rightpass1"));
        ActivityController<AccountActivity> accountScreen = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity accountActivity = accountScreen.get();
        assertEquals("Fay Go", ((TextView) accountActivity.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(email, ((TextView) accountActivity.findViewById(R.id.tv_email)).getText().toString());
        // follow clicks Edit and builds the activity from the intent that click started.
        ActivityController<?> editScreen = follow(accountActivity, R.id.btn_edit_profile);
        EditProfileActivity edit = (EditProfileActivity) editScreen.get();
        assertEquals(email, ((TextView) edit.findViewById(R.id.tv_mail)).getText().toString());

        // The photo menu's positive button opens the album, its negative button the camera.
        edit.findViewById(R.id.tv_edit_photo).performClick();
        pressPositive();
        // The storage prompt must be answered before the album intent is started.
        grantRequested(edit);
        Intent album = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        // The album hands back the 40 x 30 JPEG file.
        shadowOf(edit).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg())));
        // Then a picture from the camera takes the album's place.
        TestSupport.installCamera();
        // Second pick: the camera, which raises its own permission prompt.
        edit.findViewById(R.id.tv_edit_photo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        grantRequested(edit);
        // A 64 x 48 picture written through the FileProvider URI.
        TestSupport.takePicture(edit, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // An album file that is no picture leaves the camera's in place.
        edit.findViewById(R.id.tv_edit_photo).performClick();
        // Third pick: the album again, with no prompt since the grants remain.
        pressPositive();
        album = shadowOf(edit).getNextStartedActivityForResult().intent;
        // An empty temp file cannot be decoded, so the pick is refused with a toast and the camera
        // picture stays.
        shadowOf(edit).receiveResult(album, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(File.createTempFile("album", ".jpg"))));
        assertEquals("failed to get image", ShadowToast.getTextOfLatestToast());

        type(edit.findViewById(R.id.editText_name), "Fay Renamed");
        edit.findViewById(R.id.tv_right).performClick();
        // The screen finishes only after a successful save.
        TestSupport.await(edit::isFinishing);
        assertEquals("Fay Renamed", account.getName());
        // The photo is saved as a host and path ending in ".jpg"; the server's log-in answer
        // returns the same value.
        String photo = account.get("photo");
        assertTrue(photo, photo.endsWith(".jpg"));
        JSONObject onServer = call("login", new JSONObject().put("email", email).put("password", "rightpass1"));
        assertEquals("Fay Renamed", onServer.getString("name"));
        assertEquals(photo, onServer.getString("photo"));
        HttpURLConnection image = (HttpURLConnection) new URL("http://" + photo).openConnection();
        // The server serves the saved picture as JPEG; the width check that follows tells the
        // camera picture apart from the album's.
        assertEquals("image/jpeg", image.getContentType());
        // The camera's, not the album's 40 x 30: Robolectric reads a MediaStore bitmap as 100 x 100.
        assertEquals(100, BitmapFactory.decodeStream(image.getInputStream()).getWidth());

        // Pausing and resuming makes the account screen show the edited name.
        accountScreen.pause().resume();
        assertEquals("Fay Renamed", ((TextView) accountActivity.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void logOutFromAccountClearsThePreferenceAndReturnsToTheLaunchScreen() throws Exception {
        signInAs(register("Gil Ho", "rightpass1"));
        AccountActivity accountActivity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        accountActivity.findViewById(R.id.btn_log_out).performClick();
        // Log-out empties the saved fields to "" rather than leaving them unset.
        assertFalse(account.isLoggedIn());
        assertEquals("", account.getToken());
        assertEquals("", account.getEmail());
        assertTrue(accountActivity.isFinishing());
        Intent next = shadowOf(accountActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK drops the back stack, so the launch screen is the only screen left.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Building MainActivity from that intent shows where log-out leads.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(shown(main) instanceof LaunchFragment);
    }

    // --- the rules the jobs rest on ---

    @Test
    public void logInGateDeniedOrRationaleDoesNotLogIn() throws Exception {
        register("Ida Jo", "rightpass1");
        MainActivity main = launch();
        main.findViewById(R.id.launch_log_in_textview).performClick();
        assertTrue(shown(main) instanceof LogInFragment);
        logIn(main, email, "rightpass1");
        // Storage granted, write denied: no log-in request starts, so no dialog appears and the
        // screen stays on log-in.
        answerPermissions(main, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertNull("log-in started", ShadowDialog.getLatestDialog());
        assertTrue(shown(main) instanceof LogInFragment);

        // Denied before: the rationale comes first, and "Reset permissions" asks the system again.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[1], true);
        // With the rationale flag now set for the write permission, this attempt shows the "Reset
        // permissions?" dialog instead of a system prompt.
        logIn(main, email, "rightpass1");
        assertTrue(dialogText().contains("Reset permissions?"));
        // The positive button asks the system again; granting both lets log-in reach Get Started.
        pressPositive();
        grantRequested(main);
        TestSupport.await(() -> shown(main) instanceof GetStartedFragment);
        assertEquals(email, account.getEmail());
    }

    @Test
    public void feedbackAndProfileNeedFilledFieldsAndALiveToken() throws Exception {
        // The registered profile with its token swapped for an unknown one, which the server
        // refuses.
        JSONObject stale = register("Kai Lo", "rightpass1");
        signInAs(stale.put("usrtoken", "expired-" + UUID.randomUUID()));

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        type(feedback.findViewById(R.id.editText_name), "Kai Lo");
        type(feedback.findViewById(R.id.editText_mail), email);
        feedback.findViewById(R.id.tv_right).performClick();
        // An empty feedback field is refused locally with a toast and no dialog, so no request is
        // made.
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        type(feedback.findViewById(R.id.editText_feedback), "Hello");
        feedback.findViewById(R.id.tv_right).performClick();
        // With all fields filled, the request goes out and the server's refusal of the token asks
        // for a new log-in.
        TestSupport.await(() -> dialogText().contains("Please log in again."));

        // The profile save meets the same refusal: the screen stays open and the name changes
        // neither locally nor on the server.
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        type(edit.findViewById(R.id.editText_name), "Kai Renamed");
        edit.findViewById(R.id.tv_right).performClick();
        TestSupport.await(() -> dialogText().contains("Please log in again."));
        assertFalse(edit.isFinishing());
        assertEquals("Kai Lo", account.getName());
        assertEquals("Kai Lo", call("login", new JSONObject().put("email", email).put("password", "rightpass1"))
                .getString("name"));
    }

    @Test
    public void errorsWithoutALocalMessageShowTheServersDescription() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.launch_sign_up_btn).performClick();
        assertTrue(shown(main) instanceof SignUpFragment);
        // The password is long enough, so the malformed email reaches the server, whose own
        // description is shown.
        fillSignUp(main, "Mo", "Ne", "not-an-email", "longenough1");
        main.findViewById(R.id.sign_up_btn).performClick();
        TestSupport.await(() -> dialogText().contains("Please enter a valid email address."));
        assertTrue(shown(main) instanceof SignUpFragment);

        assertTrue(main.findViewById(R.id.sign_up_btn).isEnabled());

        main.findViewById(R.id.btn_back).performClick();
        assertTrue(shown(main) instanceof LaunchFragment);
        main.findViewById(R.id.launch_log_in_textview).performClick();
        assertTrue(shown(main) instanceof LogInFragment);
        main.findViewById(R.id.forgot_password_textview).performClick();
        assertTrue(shown(main) instanceof ForgotPasswordFragment);
        // The reset is sent with an empty email field; the server's "Missing email." is shown and
        // the button stays usable.
        main.findViewById(R.id.forgot_password_send_button).performClick();
        TestSupport.await(() -> dialogText().contains("Missing email."));
        assertTrue(main.findViewById(R.id.forgot_password_send_button).isEnabled());
    }

    @Test
    public void answersThatComeAfterTheScreenIsGoneAreDropped() throws Exception {
        // With this email taken, the sign-up below is refused and the wrong-password log-in fails.
        register("Pat Qu", "rightpass1");
        ActivityController<MainActivity> signUp = Robolectric.buildActivity(MainActivity.class).setup();
        signUp.get().findViewById(R.id.launch_sign_up_btn).performClick();
        assertTrue(shown(signUp.get()) instanceof SignUpFragment);
        fillSignUp(signUp.get(), "Pat", "Qu", email, "otherpass9");
        signUp.get().findViewById(R.id.sign_up_btn).performClick();
        // The screen is destroyed while the request is out; its answer comes later.
        signUp.pause().stop().destroy();
        // Answers delivered after the screen is gone must not throw out of the looper.
        waitForAnswers();

        ActivityController<MainActivity> reset = Robolectric.buildActivity(MainActivity.class).setup();
        reset.get().findViewById(R.id.launch_log_in_textview).performClick();
        // The result is not needed; the call only idles so the log-in fragment is shown.
        shown(reset.get());
        reset.get().findViewById(R.id.forgot_password_textview).performClick();
        assertTrue(shown(reset.get()) instanceof ForgotPasswordFragment);
        type(((TextInputLayout) reset.get().findViewById(R.id.forgot_password_email_textinput)).getEditText(), "nobody-" + email);
        reset.get().findViewById(R.id.forgot_password_send_button).performClick();
        reset.pause().stop().destroy();
        waitForAnswers();

        ActivityController<MainActivity> logIn = Robolectric.buildActivity(MainActivity.class).setup();
        logIn.get().findViewById(R.id.launch_log_in_textview).performClick();
        assertTrue(shown(logIn.get()) instanceof LogInFragment);
        logIn(logIn.get(), email, "wrongpass1");
        grantRequested(logIn.get());
        logIn.pause().stop().destroy();
        waitForAnswers();
        // The late wrong-password answer leaves no session.
        assertFalse(account.isLoggedIn());
    }

    // --- helpers ---

    /** Gives the account server's answers time to come back and be delivered. */
    private static void waitForAnswers() throws InterruptedException {
        // 20 rounds of 100 ms, about 2 seconds; unlike await there is no condition to stop on, so
        // the full time always passes.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(main) instanceof LaunchFragment);
        return main;
    }

    /**
     * Idling first commits pending navigation; the nav host's child manager holds the current
     * destination under the same id.
     */
    private static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    /** Clicks the view and starts the activity it opens. */
    private static ActivityController<?> follow(Activity from, int viewId) {
        from.findViewById(viewId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The user allows all that the activity's pending permission prompt asks for. */
    private static void grantRequested(Activity activity) {
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
    }

    /** Answers the pending system permission prompt as the system delivers it, granting where asked. */
    private static void answerPermissions(Activity activity, int... results) {
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        // Only a started permission request counts, so the screen must have asked the system
        // before the caller answers.
        assertNotNull("no permission was requested", prompt);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.intent.getAction());
        String[] names = prompt.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // copyOf pads with 0, which is PERMISSION_GRANTED, and drops extras; for three names,
        // (GRANTED, DENIED) becomes (GRANTED, DENIED, GRANTED).
        int[] answer = java.util.Arrays.copyOf(results, names.length);
        for (int i = 0; i < names.length; i++) {
            if (answer[i] == PackageManager.PERMISSION_GRANTED) {
                // Only granted names are recorded on the application, so later permission checks
                // see them.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names[i]);
            }
        }
        // The result carries the names and answers in the same extras the system sends.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", answer));
    }

    /** Presses the latest dialog's positive button; its handler runs on the main looper. */
    private static void pressPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the button's handler before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fillSignUp(Activity a, String first, String last, String mail, String password) {
        type(((TextInputLayout) a.findViewById(R.id.first_name_textinput)).getEditText(), first);
        type(((TextInputLayout) a.findViewById(R.id.last_name_textinput)).getEditText(), last);
        type(((TextInputLayout) a.findViewById(R.id.email_textinput)).getEditText(), mail);
        type(((TextInputLayout) a.findViewById(R.id.password_textinput)).getEditText(), password);
    }

    private static void logIn(Activity a, String mail, String password) {
        type(a.findViewById(R.id.email_text), mail);
        type(a.findViewById(R.id.password_text), password);
        a.findViewById(R.id.log_in_button).performClick();
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    /** The texts of the latest dialog while it shows, else "". */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder out = new StringBuilder();
        // A dismissed or never-shown dialog gives "", so awaits on its text keep waiting.
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // Buttons are TextViews, so their labels are collected too.
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private void signInAs(JSONObject profile) {
        account.save(profile, AccountPreference.TYPE_EMAIL);
    }

    /**
     * Registers the test's own email on the server.
     */
    private JSONObject register(String name, String password) throws Exception {
        return call("register", new JSONObject().put("email", email).put("password", password).put("name", name));
    }

    private static File jpeg() throws Exception {
        // A solid 40 x 30 picture; the log-in test checks for this size.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(120, 80, 40));
        File file = File.createTempFile("album", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** POSTs to the account server; a refusal fails the test. */
    private static JSONObject call(String path, JSONObject body) throws Exception {
        // The path names the server action, such as "login" or "register".
        String server = RuntimeEnvironment.getApplication().getString(R.string.account_server_url);
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // Any status other than 200 fails the test, with the path as the message.
        assertEquals(path, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // An empty body makes next throw, failing the test.
            return new JSONObject(s.next());
        }
    }
}
