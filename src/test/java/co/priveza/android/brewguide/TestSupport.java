package co.priveza.android.brewguide;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
import org.robolectric.RuntimeEnvironment;

/** Shared by the tests: waiting on the main looper, the signed-in user, the local store, Parse. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds (the servers answer on other threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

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
        for (Class<? extends RealmObject> type : new Class[]{Brew.class, BrewguideUser.class, Video.class}) {
            for (RealmObject object : new ArrayList<>(realm.where(type).findAll())) {
                object.deleteFromRealm();
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /** A Parse REST call with the master key, for seeding and checking the server's rows. */
    public static JSONObject parse(String method, String path, JSONObject body) throws Exception {
        String server = RuntimeEnvironment.getApplication().getString(R.string.parse_server_url);
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id",
                RuntimeEnvironment.getApplication().getString(R.string.parse_application_id));
        connection.setRequestProperty("X-Parse-Master-Key", "masterkey");
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
        }
    }
}
