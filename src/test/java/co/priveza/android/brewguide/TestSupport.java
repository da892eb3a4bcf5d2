/*
 * Static helpers the Robolectric tests share, keeping no state of their own. Server answers arrive
 * on other threads and are posted to the main looper, so tests poll with await instead of assuming
 * timing. The local Realm store and the signed-in AccountPreference outlive a test, so tests reset
 * or seed them here before driving screens. installCamera must run before the screen fires its
 * capture intent so that intent resolves; takePicture then plays the camera's part for the request
 * the activity just started. parse talks to the same Parse server the app uses, for seeding and
 * checking rows.
 */
package co.priveza.android.brewguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.model.BrewguideUser;
import co.priveza.android.brewguide.model.Video;

import io.realm.Realm;
import io.realm.RealmObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** Shared by the tests: waiting on the main looper, the signed-in user, the local store, the camera, Parse. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds (the servers answer on other threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 300 rounds with a 50 ms sleep bound the wait to about 15 seconds, plus the time each
        // idle and check take.
        for (int i = 0; i < 300; i++) {
            // Idling before each check lets posted server callbacks run first, so a condition that
            // is already true on entry still returns on the first round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The sleep gives the background threads time to produce the next answer.
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

    /**
     * Saves an email-type session with no server account behind it; for "u1" the name becomes
     * "Tester u1" and the token "t-u1".
     */
    public static void signIn(String userId) throws Exception {
        new AccountPreference(RuntimeEnvironment.getApplication()).save(new JSONObject()
                .put("userid", userId).put("name", "Tester " + userId)
                .put("email", userId + "@example.com").put("usrtoken", "t-" + userId),
                AccountPreference.TYPE_EMAIL);
    }

    /** Empties the in-process store, which outlives each test's Application. */
    public static void clearStore() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Only these three model types are cleared, so rows of any other type carry over into the
        // next test.
        for (Class<? extends RealmObject> type : new Class[]{Brew.class, BrewguideUser.class, Video.class}) {
            // Iterating over a copy means the deletions do not alter the list being walked.
            for (RealmObject object : new ArrayList<>(realm.where(type).findAll())) {
                object.deleteFromRealm();
            }
        }
        // The instance from getDefaultInstance is closed once the transaction commits.
        realm.commitTransaction();
        realm.close();
    }

    /** Puts a camera app on the device, which the capture intent resolves to. */
    public static void installCamera() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Guarded by "if not present", so a second call in the same test adds no duplicate.
        packages.addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit intents sent with startActivity carry the default category, so a filter without
        // it would not match the capture intent.
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, capture);
    }

    /** The camera app answers the capture the activity started: it writes the picture where asked. */
    public static void takePicture(Activity activity, Bitmap picture) throws Exception {
        // Only the most recent started-for-result intent is checked, so the capture must be the
        // last thing the activity launched.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        if (capture == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.intent.getAction())) {
            throw new AssertionError("the camera was not opened");
        }
        // The activity chose where the picture goes; that URI names the FileProvider authority
        // looked up next.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The provider as the manifest declares it, which Robolectric does not create by itself.
        Robolectric.buildContentProvider(FileProvider.class).create(activity.getPackageManager()
                .resolveContentProvider(output.getAuthority(), 0));
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, so the activity has to read the picture from the output URI
        // it supplied.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        // Idling runs the activity's result handling before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A Parse REST call with the master key, for seeding and checking the server's rows. */
    public static JSONObject parse(String method, String path, JSONObject body) throws Exception {
        // The server URL and application id come from the app's own resources, so tests and app
        // share one Parse server.
        String server = RuntimeEnvironment.getApplication().getString(R.string.parse_server_url);
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id",
                RuntimeEnvironment.getApplication().getString(R.string.parse_application_id));
        // The master-key header lets the request read and write rows regardless of the app's own
        // access rules.
        connection.setRequestProperty("X-Parse-Master-Key", "masterkey");
        connection.setRequestProperty("Content-Type", "application/json");
        // A null body sends no request body, as for a GET.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        // A status of 400 or above reads the error stream, so a refusal returns Parse's error JSON
        // instead of throwing.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The "\A" delimiter makes the whole stream one token; an empty body becomes "{}", an
        // empty object.
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
        }
    }
}
