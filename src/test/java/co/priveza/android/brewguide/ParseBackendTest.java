/*
 * End-to-end Robolectric tests that drive the app's screens, its push receiver and its log-in
 * against a running Parse Server and account server. TestSupport.parse calls the backend directly
 * to set up rows and to check them. Each test begins with a cleared local store and the signed-in
 * user me. Server rows a test creates are collected in rows and deleted afterwards, and activities
 * in started are destroyed. Names carry the random tag so that assertions match only this test's
 * rows, whatever else the server holds. Background work is waited for with await and by idling the
 * looper.
 */
package co.priveza.android.brewguide;

import static co.priveza.android.brewguide.TestSupport.await;
import static co.priveza.android.brewguide.TestSupport.parse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import co.priveza.android.brewguide.activity.BrewDetailActivity;
import co.priveza.android.brewguide.activity.HomeActivity;
import co.priveza.android.brewguide.activity.TutorialVideoActivity;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.fragment.BrewsFragment;
import co.priveza.android.brewguide.fragment.GetStartedFragment;
import co.priveza.android.brewguide.fragment.MyBrewsFragment;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.model.Brew;

import io.realm.Realm;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The Parse backend's jobs, end to end against the running Parse Server. */
@RunWith(RobolectricTestRunner.class)
public class ParseBackendTest {

    /**
     * Eight characters of a random UUID, put in front of coffee names, roasteries, tutorial titles
     * and emails.
     */
    private final String tag = "pb" + UUID.randomUUID().toString().substring(0, 8);
    private final String me = "pb-user-" + UUID.randomUUID();
    /**
     * REST paths such as "classes/Brewguide/<objectId>", deleted in tearDown.
     */
    private final List<String> rows = new ArrayList<>();
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The store is cleared before signing in, so no brew from an earlier test is already
        // stored.
        TestSupport.clearStore();
        TestSupport.signIn(me);
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        // Runs even when the test failed, and only after the activities are destroyed.
        for (String row : rows) {
            parse("DELETE", row, null);
        }
    }

    /**
     * Creates a Brewguide row with a fixed recipe and one water step, records the row for deletion
     * and returns its objectId. recommended is the number of recorded rows plus one, so successive
     * brews get 1, 2, 3 and so on.
     */
    private String brew(String uuid, String owner, String name, boolean isPublic) throws Exception {
        JSONObject saved = parse("POST", "classes/Brewguide", new JSONObject()
                .put("uuid", uuid).put("userID", owner).put("coffeeName", name)
                .put("roastery", "Roastery " + tag).put("roastWebsite", "").put("origin", "Kenya").put("roastLevel", "3.Medium")
                .put("brewer", "V60").put("coffeeWeightGram", 15).put("waterWeightGram", 250)
                .put("temperature", 93).put("isPublic", isPublic).put("recommended", rows.size() + 1)
                .put("brewStepsJson", "[{\"index\":0,\"type\":\"AMOUNT\",\"subType\":\"WATER\",\"amount\":250.0}]"));
        rows.add("classes/Brewguide/" + saved.getString("objectId"));
        return saved.getString("objectId");
    }

    private void change(String objectId, JSONObject columns) throws Exception {
        // The server answers an accepted PUT with the row's new updatedAt.
        assertTrue(parse("PUT", "classes/Brewguide/" + objectId, columns).has("updatedAt"));
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // Unlike open in the layout tests, this does not idle the looper; callers idle or await as
        // each step needs.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private static Brew stored(String uuid) {
        // Opens and closes its own Realm on every call, so await can poll it. Returns null when no
        // brew with that uuid is stored.
        Realm realm = Realm.getDefaultInstance();
        try {
            return new BrewDao(realm).isExsist(uuid) ? new BrewDao(realm).getBrew(uuid) : null;
        } finally {
            realm.close();
        }
    }

    /** HomeActivity after its first download has stored the given brews and its timer ran out. */
    private HomeActivity home(final String... uuids) throws Exception {
        HomeActivity home = start(HomeActivity.class, null);
        // With no uuids, the wait ends at once.
        await(() -> {
            for (String uuid : uuids) {
                if (stored(uuid) == null) {
                    return false;
                }
            }
            return true;
        });
        // idleFor advances the looper's clock by seven seconds and runs every task scheduled
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        return home;
    }

    /** Types into the search box and submits it from the keyboard. */
    private static void search(HomeActivity home, String text) {
        // The SearchView's own text field. Sending the search action through onEditorAction
        // submits the query the way the keyboard's search key does.
        EditText box = home.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static Fragment tab(HomeActivity home, Class<? extends Fragment> type) {
        // Looks only at the activity's top-level fragments and returns the first one of the type.
        // A missing fragment fails with an AssertionError that names the type.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The texts of the given view in each row of the list, scrolling each row into view. */
    private static List<String> listed(RecyclerView list, int textId) {
        // The short idles let pending layout run. Each row is scrolled into view first because
        // findViewHolderForAdapterPosition only returns holders that are laid out. Rows without
        // the given view, such as header rows, are skipped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            TextView text = list.findViewHolderForAdapterPosition(i).itemView.findViewById(textId);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /**
     * The tab's list is read by coffee name; the one-argument form reads the BrewsFragment tab.
     */
    private static List<String> listed(HomeActivity home, Class<? extends Fragment> type) {
        return listed((RecyclerView) tab(home, type).getView().findViewById(R.id.recyclerView), R.id.tv_coffee_name);
    }

    private static List<String> listed(HomeActivity home) {
        return listed(home, BrewsFragment.class);
    }

    @Test
    public void firstDownloadStoresOwnAndPublicBrewsAndListsThem() throws Exception {
        // Four brews: mine and private, another user's and public, another user's and private, and
        // mine flagged isDeleted. Only the first two may be stored and listed.
        String own = UUID.randomUUID().toString();
        String open = UUID.randomUUID().toString();
        String othersPrivate = UUID.randomUUID().toString();
        String ownDeleted = UUID.randomUUID().toString();
        brew(own, me, tag + " Own", false);
        brew(open, "pb-other", tag + " Public", true);
        brew(othersPrivate, "pb-other", tag + " Hidden", false);
        change(brew(ownDeleted, me, tag + " Gone", true), new JSONObject().put("isDeleted", true));

        HomeActivity home = home(own, open);
        assertNull(stored(othersPrivate));
        assertNull(stored(ownDeleted));

        List<String> names = listed(home);
        assertTrue(names.contains(tag + " Own"));
        assertTrue(names.contains(tag + " Public"));
        assertFalse(names.contains(tag + " Gone"));
    }

    @Test
    public void pullToRefreshTakesNewAndChangedBrewsAndDropsHiddenOrDeletedOnes() throws Exception {
        // After the first download, one stored brew gets a local bookmark. Then, on the server,
        // one brew is renamed, one made private and one flagged deleted, and a new one is added.
        String changed = UUID.randomUUID().toString();
        String hidden = UUID.randomUUID().toString();
        String deleted = UUID.randomUUID().toString();
        String fresh = UUID.randomUUID().toString();
        String changedId = brew(changed, "pb-other", tag + " Old name", true);
        String hiddenId = brew(hidden, "pb-other", tag + " Hidden", true);
        String deletedId = brew(deleted, "pb-other", tag + " Deleted", true);
        HomeActivity home = home(changed, hidden, deleted);

        Brew marked = stored(changed);
        marked.setBookMark(true);
        Realm realm = Realm.getDefaultInstance();
        new BrewDao(realm).updateBrew(marked);
        realm.close();
        change(changedId, new JSONObject().put("coffeeName", tag + " New name"));
        change(hiddenId, new JSONObject().put("isPublic", false));
        change(deletedId, new JSONObject().put("isDeleted", true));
        brew(fresh, "pb-other", tag + " Fresh", true);

        SwipeRefreshLayout swipe = tab(home, BrewsFragment.class).getView().findViewById(R.id.swipeRefreshLayout);
        // The refresh listener is read from SwipeRefreshLayout's internal field by reflection and
        // called directly, as a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Waiting for both the new brew's arrival and the hidden one's removal shows the refresh
        // has finished. The renamed brew must keep its local bookmark.
        await(() -> stored(fresh) != null && stored(hidden) == null);

        assertNull(stored(deleted));
        assertEquals(tag + " New name", stored(changed).getCoffeeName());
        assertTrue("local bookmark kept", stored(changed).isBookMark());
        List<String> names = listed(home);
        assertTrue(names.contains(tag + " New name"));
        assertTrue(names.contains(tag + " Fresh"));
        assertFalse(names.contains(tag + " Hidden"));
    }

    @Test
    public void hashObjectIdOpensABrewThatIsOnlyOnTheServer() throws Exception {
        String uuid = UUID.randomUUID().toString();
        // Another user's private brew is not stored by the first download. Searching "#" plus its
        // objectId must still open its detail screen, without storing it, and that screen shows
        // "#" plus the objectId in its id field.
        String objectId = brew(uuid, "pb-other", tag + " Remote", false);
        HomeActivity home = home();

        search(home, "#" + objectId);
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(BrewDetailActivity.class.getName(), next.getComponent().getClassName());
        assertNull(stored(uuid));

        BrewDetailActivity detail = start(BrewDetailActivity.class, next);
        assertEquals(tag + " Remote", ((TextView) detail.findViewById(R.id.tv_coffee_name)).getText().toString());
        assertEquals("#" + objectId, ((TextView) detail.findViewById(R.id.tv_id)).getText().toString());
    }

    @Test
    public void deletingOwnBrewFlagsItOnTheServerAndRemovesItEverywhere() throws Exception {
        // My own public brew shows in the first tab and in the third, MyBrewsFragment. Deleting it
        // through the settings sheet and the confirm dialog must set isDeleted on the server and
        // remove it from the store and from both lists.
        String uuid = UUID.randomUUID().toString();
        String objectId = brew(uuid, me, tag + " Mine", true);
        HomeActivity home = home(uuid);
        assertTrue(listed(home).contains(tag + " Mine"));
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listed(home, MyBrewsFragment.class).contains(tag + " Mine"));
        tabs.getTabAt(0).select();

        search(home, "#" + objectId);
        // Read without waiting, unlike the search for a brew that is only on the server. The
        // intent carries the stored brew's uuid.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(uuid, next.getStringExtra("uuid"));
        BrewDetailActivity detail = start(BrewDetailActivity.class, next);
        shadowOf(Looper.getMainLooper()).idle();
        detail.findViewById(R.id.action_settings).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        await(detail::isFinishing);
        assertTrue(parse("GET", "classes/Brewguide/" + objectId, null).getBoolean("isDeleted"));
        assertNull(stored(uuid));
        assertFalse(listed(home).contains(tag + " Mine"));
        tabs.getTabAt(2).select();
        assertFalse(listed(home, MyBrewsFragment.class).contains(tag + " Mine"));
    }

    @Test
    public void logInSetsTheCreatorFlagForABrewguideUser() throws Exception {
        // Registers a new account through the account server's register endpoint and reads userid
        // from its JSON answer. A BrewguideUser row with that userId then marks the account as a
        // creator. The preferences are cleared so the app starts logged out.
        String email = tag + "@example.com";
        HttpURLConnection connection = (HttpURLConnection) new URL(
                RuntimeEnvironment.getApplication().getString(R.string.account_server_url) + "register").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("email", email).put("password", "secret-pass").put("name", "Creator")
                    .toString().getBytes("UTF-8"));
        }
        // With the "\\A" delimiter the Scanner returns the whole response as one token.
        String userId = new JSONObject(new java.util.Scanner(connection.getInputStream(), "UTF-8")
                .useDelimiter("\\A").next()).getString("userid");
        JSONObject creator = parse("POST", "classes/BrewguideUser", new JSONObject().put("userId", userId));
        rows.add("classes/BrewguideUser/" + creator.getString("objectId"));
        new AccountPreference(RuntimeEnvironment.getApplication()).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.launch_log_in_textview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.email_text)).setText(email);
        ((EditText) main.findViewById(R.id.password_text)).setText("secret-pass");
        main.findViewById(R.id.log_in_button).performClick();

        // Log-in has finished when the navigation host shows GetStartedFragment. The stored
        // account must then have the new user id and the creator flag.
        await(() -> shown(main) instanceof GetStartedFragment);
        AccountPreference account = new AccountPreference(main);
        assertEquals(userId, account.getUserId());
        assertTrue(account.isBrewGuideCreator());
    }

    @Test
    public void logInFindsTheCreatorRowPastTheServersFirstPageOfRows() throws Exception {
        // A Parse Server query with no limit returns 100 rows. The 100 extra BrewguideUser rows
        // let the creator row fall past that first page before the log-in test runs.
        for (int i = 0; i < 100; i++) {
            JSONObject other = parse("POST", "classes/BrewguideUser", new JSONObject().put("userId", tag + "-other-" + i));
            rows.add("classes/BrewguideUser/" + other.getString("objectId"));
        }
        logInSetsTheCreatorFlagForABrewguideUser();
    }

    /**
     * Unlike MainActivityTest.shown, this does not idle the looper.
     */
    private static Fragment shown(MainActivity activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    @Test
    public void tutorialListShowsTheServersTutorialsAndSyncsChanges() throws Exception {
        // An article tutorial whose category is the tag. The list must show its title and also a
        // header row carrying the category.
        JSONObject first = parse("POST", "classes/Tutorial", new JSONObject().put("order", 1)
                .put("title", tag + " First").put("category", tag).put("contentType", "article"));
        rows.add("classes/Tutorial/" + first.getString("objectId"));

        TutorialVideoActivity tutorials = start(TutorialVideoActivity.class, null);
        final RecyclerView list = tutorials.findViewById(R.id.recyclerView);
        await(() -> listed(list, R.id.tv_title).contains(tag + " First"));
        assertTrue("category header", listed(list, R.id.tv_title).contains(tag));

        // The first opening stored a tutorial. The second opening must bring in the row added on
        // the server and drop the row deleted there.
        JSONObject second = parse("POST", "classes/Tutorial", new JSONObject().put("order", 2)
                .put("title", tag + " Second").put("category", tag).put("contentType", "article"));
        rows.add("classes/Tutorial/" + second.getString("objectId"));
        parse("DELETE", "classes/Tutorial/" + first.getString("objectId"), null);
        TutorialVideoActivity again = start(TutorialVideoActivity.class, null);
        final RecyclerView synced = again.findViewById(R.id.recyclerView);
        await(() -> listed(synced, R.id.tv_title).contains(tag + " Second"));
        assertFalse("removed on the server", listed(synced, R.id.tv_title).contains(tag + " First"));
    }

    @Test
    public void pushWithABrewsUuidInsertsThenUpdatesItKeepingItsLocalMarks() throws Exception {
        String uuid = UUID.randomUUID().toString();
        String objectId = brew(uuid, "pb-other", tag + " Pushed", true);
        // The push carries only a uuid. The app has to fetch that brew from the server and store
        // it.
        push(new JSONObject().put("uuid", uuid));

        await(() -> stored(uuid) != null);
        assertEquals(tag + " Pushed", stored(uuid).getCoffeeName());

        // The local bookmark and history marks must survive the update that a second push brings.
        Brew marked = stored(uuid);
        marked.setBookMark(true);
        marked.setHistory(true);
        Realm realm = Realm.getDefaultInstance();
        new BrewDao(realm).updateBrew(marked);
        realm.close();
        change(objectId, new JSONObject().put("coffeeName", tag + " Renamed"));
        push(new JSONObject().put("uuid", uuid));
        await(() -> stored(uuid).getCoffeeName().equals(tag + " Renamed"));
        assertTrue("still saved", stored(uuid).isBookMark());
        assertTrue("still in history", stored(uuid).isHistory());
    }

    /**
     * Sends the broadcast that the Parse push receiver listens for, limited to this app's package,
     * with the payload as JSON under com.parse.Data.
     */
    private static void push(JSONObject data) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("com.parse.Data", data.toString()));
    }

    @Test
    public void pushKeepsOwnPrivateBrewsAndDropsOthersMadePrivateOrDeletedOnes() throws Exception {
        // Both brews are first stored through pushes. My own brew is private and is still stored.
        String own = UUID.randomUUID().toString();
        String others = UUID.randomUUID().toString();
        String ownId = brew(own, me, tag + " Own", false);
        String othersId = brew(others, "pb-other", tag + " Others", true);
        push(new JSONObject().put("uuid", own));
        push(new JSONObject().put("uuid", others));
        await(() -> stored(own) != null && stored(others) != null);

        // Once the other user's brew is made private and mine is flagged deleted, a push for each
        // uuid must remove both. The push without a uuid in between must not stop the pushes that
        // follow.
        change(othersId, new JSONObject().put("isPublic", false));
        change(ownId, new JSONObject().put("isDeleted", true));
        push(new JSONObject().put("title", "no uuid"));
        push(new JSONObject().put("uuid", others));
        push(new JSONObject().put("uuid", own));
        await(() -> stored(own) == null && stored(others) == null);
    }

    @Test
    public void unknownObjectIdOffersARetryAndOthersBrewsOfferNoDelete() throws Exception {
        String uuid = UUID.randomUUID().toString();
        String objectId = brew(uuid, "pb-other", tag + " Theirs", true);
        HomeActivity home = home(uuid);

        // Dropping "pb" from the tag gives an id that no row has. The home screen must show its
        // retry message in an alert and start nothing.
        search(home, "#nosuch" + tag.substring(2));
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(home.getString(R.string.scan_qrcode_network_error_try_again_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(home).getNextStartedActivity());
        ShadowDialog.getLatestDialog().dismiss();

        // Another user's public brew is stored locally. Its settings sheet must offer share but
        // hide delete and edit.
        search(home, "#" + objectId);
        BrewDetailActivity detail = start(BrewDetailActivity.class, shadowOf(home).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        detail.findViewById(R.id.action_settings).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.tv_share).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.tv_delete).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.tv_edit).getVisibility());
    }
}
