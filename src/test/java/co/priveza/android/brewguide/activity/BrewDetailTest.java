/*
 * Robolectric tests that open the brew detail screen from the home list and from a scanned link,
 * and that open a tutorial video from its list. Each test empties the store, signs in a random
 * user and posts its brews or tutorials to the server through TestSupport.parse. Screens are
 * opened with open(), which records their controllers so tearDown can destroy them. home() waits
 * for the seeded brew to be downloaded, then advances the main looper long enough for the lists to
 * fill. started(), names() and laidOut() read what the screens started or showed.
 */
package co.priveza.android.brewguide.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.TestSupport;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.dialog.QrCodeDialog;
import co.priveza.android.brewguide.fragment.MyBrewsFragment;
import co.priveza.android.brewguide.fragment.SavedBrewFragment;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.util.SPHelper;

import com.google.zxing.integration.android.IntentIntegrator;
import io.realm.Realm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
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

@RunWith(RobolectricTestRunner.class)
public class BrewDetailTest {

    /**
     * Random per test, so brews seeded for this user cannot be confused with those of earlier
     * tests in the same process.
     */
    private String user;
    /**
     * Controllers in the order their screens were opened; tearDown walks this list backwards.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The store is emptied before signing in, so home() finds exactly the brews seeded in this
        // test; its await expects a count of one.
        TestSupport.clearStore();
        user = "bd-" + UUID.randomUUID();
        TestSupport.signIn(user);
    }

    /** Destroyed screens leave the process-wide event bus, so later tests do not reach them. */
    @After
    public void tearDown() {
        // Reverse order takes down screens opened later, such as a detail screen, before the
        // screen that started them.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).destroy();
        }
    }

    /**
     * setup() runs the activity through create, start and resume. The short idle then lets work
     * the screen posted to the main looper run before the test asserts anything.
     */
    private <T extends Activity> T open(Intent intent, Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        idle();
        return controller.get();
    }

    /**
     * Takes the next started intent off the shadow's queue, so a second call sees the intent after
     * it. The assertion fails if nothing was started or if a different screen was started.
     */
    private static Intent started(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Moves the paused main looper's clock 50 ms ahead and runs only the tasks due in that window;
     * longer timers need a longer idle, as in home().
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Without a real window the list binds no rows; an exact 1080 by 8000 measure and layout binds
     * them, so findViewHolderForAdapterPosition returns a holder for every row of these short
     * lists.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    /**
     * Each name is followed by '|': one brew "X" gives "X|" and an empty list gives "", which the
     * tests compare exactly.
     */
    private static String names(Fragment fragment) {
        RecyclerView list = laidOut((RecyclerView) fragment.getView().findViewById(R.id.recyclerView));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.append(((TextView) list.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.tv_coffee_name)).getText()).append('|');
        }
        return out.toString();
    }

    /**
     * Returns the first fragment of the requested type held by home's fragment manager and fails
     * the test if there is none.
     */
    private static <T extends Fragment> T fragment(HomeActivity home, Class<T> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** A brew on the server with two photos and two steps; returns its objectId. */
    private String seed(String name, String owner) throws Exception {
        // One uploaded file backs both photos; the server's returned name is what each photo field
        // refers to.
        JSONObject photo = TestSupport.parse("POST", "/files/bd.jpg", new JSONObject().put("x", 1));
        // Two steps, index 0 and 1, which the detail list shows as two rows with "Rest" second.
        JSONArray steps = new JSONArray()
                .put(new JSONObject().put("index", 0).put("type", "AMOUNT").put("subType", "WATER")
                        .put("title", "Bloom").put("amount", 40))
                .put(new JSONObject().put("index", 1).put("type", "DURATION").put("subType", "WAIT")
                        .put("title", "Rest").put("duration", 30));
        // Metric values chosen to convert to round imperial numbers: 28.35 g is 1 oz, 283.5 g is
        // 10 oz, 340.2 g is 12 oz and 100 °C is 212 °F. The objectId the server returns is used
        // later to build the link and the expected "#id".
        return TestSupport.parse("POST", "/classes/Brewguide", new JSONObject()
                .put("uuid", UUID.randomUUID().toString()).put("userID", owner).put("coffeeName", name)
                .put("roastery", "Roastery BD").put("origin", "Huila").put("roastLevel", "3.Medium")
                .put("roastWebsite", "https://roaster.example").put("brewer", "V60")
                .put("coffeeWeightGram", 28.35).put("waterWeightGram", 283.5).put("temperature", 100)
                .put("servingsPeople", 2).put("servingsWeightGram", 340.2)
                .put("grinder1", "Baratza Sette").put("grinder2", "5,C").put("brewStepsJson", steps.toString())
                .put("photo1", new JSONObject().put("__type", "File").put("name", photo.getString("name")))
                .put("photo2", new JSONObject().put("__type", "File").put("name", photo.getString("name")))
                .put("isPublic", false).put("isDeleted", false)).getString("objectId");
    }

    /** Home on an empty store downloads the user's brews; its timer then fills the lists. */
    private HomeActivity home() throws Exception {
        HomeActivity home = open(new Intent(), HomeActivity.class);
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        tabs.getTabAt(2).select();
        // Blocks until the download has put exactly one of this user's brews in the store.
        TestSupport.await(() -> new BrewDao(Realm.getDefaultInstance()).getMyBrews(user).size() == 1);
        // Seven seconds of looper time let home's timer fire and refill its lists from the store.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        return home;
    }

    @Test
    public void detailShowsTheBrewAndItsActions() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Ounces and Fahrenheit make the detail screen convert the seeded metric values, for
        // example 28.35 g to 1.0 oz.
        SPHelper.saveString(app, SPHelper.KEY_WEIGHING, SPHelper.UNIT_OUNCE);
        SPHelper.saveString(app, SPHelper.KEY_TEMPERATURE, SPHelper.UNIT_FAHRENHEIT);
        // 51 of 255 is 0.2, the window brightness expected again once the QR code is closed.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        String name = "Huila " + UUID.randomUUID();
        String objectId = seed(name, user);
        HomeActivity home = home();

        MyBrewsFragment mine = fragment(home, MyBrewsFragment.class);
        // Exactly one row, the seeded brew.
        assertEquals(name + "|", names(mine));
        laidOut((RecyclerView) mine.getView().findViewById(R.id.recyclerView))
                .findViewHolderForAdapterPosition(0).itemView.performClick();
        BrewDetailActivity detail = open(started(home, BrewDetailActivity.class), BrewDetailActivity.class);

        assertEquals(name, text(detail, R.id.tv_coffee_name));
        assertEquals("Roastery BD", text(detail, R.id.tv_roastery));
        assertEquals("#" + objectId, text(detail, R.id.tv_id));
        assertEquals("Huila", text(detail, R.id.tv_origin));
        // The stored roast level "3.Medium" is shown without its "3." prefix.
        assertEquals("Medium", text(detail, R.id.tv_roast_level));
        assertEquals("V60", text(detail, R.id.tv_brewer));
        assertEquals("oz", text(detail, R.id.tv_unit_coffee));
        assertEquals("°F", text(detail, R.id.tv_unit_temp));
        assertEquals(1.0, Double.parseDouble(text(detail, R.id.tv_coffee_amount)), 0.01);
        assertEquals(10.0, Double.parseDouble(text(detail, R.id.tv_water_amount)), 0.01);
        assertEquals(212.0, Double.parseDouble(text(detail, R.id.tv_temperature)), 0.01);
        // 340.2 g is about 12.0 oz; the pattern allows extra digits because the conversion need
        // not give exactly 12.0.
        assertTrue(text(detail, R.id.tv_serving), text(detail, R.id.tv_serving).matches("2 Persons - 12\\.0\\d* oz"));
        // grinder1 and grinder2 joined by a space, with the comma in "5,C" shown as a slash.
        assertEquals("Baratza Sette 5/C", text(detail, R.id.tv_grind_setting));
        RecyclerView steps = laidOut((RecyclerView) detail.findViewById(R.id.recyclerView));
        assertEquals(2, steps.getAdapter().getItemCount());
        assertEquals("Rest", ((TextView) steps.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.tv_title)).getText().toString());
        // The two photo fields give two pager pages and two indicator views.
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(2, ((android.view.ViewGroup) detail.findViewById(R.id.layout_indicator)).getChildCount());

        // Bookmark on and off reaches the Saved tab and the store.
        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        SavedBrewFragment saved = fragment(home, SavedBrewFragment.class);
        // Nothing is bookmarked yet, so the Saved list is empty.
        assertEquals("", names(saved));
        // The same menu item toggles the bookmark; the idle lets the Saved list refresh before it
        // is read.
        toolbar.getMenu().performIdentifierAction(R.id.action_mark_brew, 0);
        idle();
        assertEquals(name + "|", names(saved));
        Brew stored = new BrewDao(Realm.getDefaultInstance()).getBrewByObjectId(objectId);
        assertTrue(stored.isBookMark());
        toolbar.getMenu().performIdentifierAction(R.id.action_mark_brew, 0);
        idle();
        assertEquals("", names(saved));
        assertFalse(new BrewDao(Realm.getDefaultInstance()).getBrewByObjectId(objectId).isBookMark());

        // The link every sharing action below is expected to produce.
        String link = "https://recipes.example/" + objectId;
        // Opens the action sheet; edit is visible because this brew is stored and belongs to the
        // signed-in user.
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.tv_edit).getVisibility());
        sheet.findViewById(R.id.tv_copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        sheet.findViewById(R.id.tv_share).performClick();
        // Share goes through a chooser whose wrapped intent is ACTION_SEND with the link as its
        // text.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

        sheet.findViewById(R.id.tv_qr_code).performClick();
        idle();
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr instanceof QrCodeDialog);
        assertTrue(qr.isShowing());
        assertEquals(name, ((TextView) qr.findViewById(R.id.tv_coffee_name)).getText().toString());
        assertEquals("Roastery BD", ((TextView) qr.findViewById(R.id.tv_roast)).getText().toString());
        // While the QR code shows, the window is at full brightness.
        assertEquals(1f, detail.getWindow().getAttributes().screenBrightness, 0.001f);
        // Back first closes the code and gives the screen its brightness back.
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(qr.isShowing());
        assertFalse(detail.isFinishing());
        assertEquals(0.2f, detail.getWindow().getAttributes().screenBrightness, 0.001f);
        // With no dialog left, back finishes the screen.
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void aScannedBrewLinkOpensThatBrew() throws Exception {
        String name = "Scanned " + UUID.randomUUID();
        // Owned by another user, so home()'s download does not store it and it can only be reached
        // through the scan.
        String objectId = seed(name, "bd-other-" + UUID.randomUUID());
        // A brew of the user's own, so home()'s wait for one stored brew can complete.
        seed("Mine " + name, user);
        HomeActivity home = home();

        home.findViewById(R.id.btn_scan).performClick();
        // The scan is started for a result with the integrator's request code; started() then
        // checks the same start's target screen.
        ShadowActivity.IntentForResult forResult = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, forResult.requestCode);
        Intent scan = started(home, ScanQRCodeActivity.class);
        // Delivers the scanned text under the "SCAN_RESULT" extra, as the scanner result would
        // carry it.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://recipes.example/" + objectId));
        // The brew is not in the store, so it is looked up on the server; the test waits until the
        // detail screen is started.
        TestSupport.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent opened = started(home, BrewDetailActivity.class);
        BrewDetailActivity detail = open(opened, BrewDetailActivity.class);
        assertEquals(name, text(detail, R.id.tv_coffee_name));
        assertEquals("#" + objectId, text(detail, R.id.tv_id));
        // Not in the store: it cannot be bookmarked, edited or deleted here.
        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        // A brew that is not in the store offers no bookmark item.
        assertFalse(toolbar.getMenu().findItem(R.id.action_mark_brew).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        idle();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.tv_edit).getVisibility());
        // Opening a scanned brew does not save it.
        assertFalse(new BrewDao(Realm.getDefaultInstance()).isExsistByObjectId(objectId));
    }

    @Test
    public void aScanOpensAStoredBrewLocallyAndOffersARetryForAnUnknownOne() throws Exception {
        String objectId = seed("Mine " + UUID.randomUUID(), user);
        HomeActivity home = home();
        // The stored brew's uuid, which the locally opened detail screen must receive.
        String uuid = new BrewDao(Realm.getDefaultInstance()).getBrewByObjectId(objectId).getUuid();

        home.findViewById(R.id.btn_scan).performClick();
        Intent scan = started(home, ScanQRCodeActivity.class);
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", " https://recipes.example/" + objectId + "/ "));
        assertEquals(uuid, started(home, BrewDetailActivity.class).getStringExtra("uuid"));

        // A cancelled scan starts nothing, which the final null check confirms.
        shadowOf(home).receiveResult(scan, Activity.RESULT_CANCELED, null);
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://recipes.example/bdMissing"));
        TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        assertEquals(home.getString(R.string.scan_qrcode_network_error_try_again_msg),
                ((TextView) retry.findViewById(android.R.id.message)).getText().toString());
        // Neither the cancelled scan nor the unknown link started a screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aTutorialVideoOpensItsPlayer() throws Exception {
        String title = "BD video " + UUID.randomUUID();
        // "bd" plus eight characters gives a ten-character id, expected back from the youtu.be
        // link.
        String videoId = "bd" + UUID.randomUUID().toString().substring(0, 8);
        TestSupport.parse("POST", "/classes/Tutorial", new JSONObject().put("order", 1).put("title", title)
                .put("subtitle", "How to").put("category", "BD " + UUID.randomUUID())
                .put("contentType", "video_youtube").put("url", "https://youtu.be/" + videoId));
        TutorialVideoActivity videos = open(new Intent(), TutorialVideoActivity.class);
        RecyclerView list = videos.findViewById(R.id.recyclerView);
        // Tutorials load asynchronously; the list may also hold tutorials from other tests, hence
        // the search by title below.
        TestSupport.await(() -> list.getAdapter().getItemCount() > 0);
        laidOut(list);
        View row = null;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            TextView shown = item.findViewById(R.id.tv_title);
            if (title.equals(shown.getText().toString())) {
                row = item;
            }
        }
        assertNotNull(row);
        row.performClick();

        Intent play = started(videos, PlayVideoActivity.class);
        // The player receives only the part of the link after youtu.be/.
        assertEquals(videoId, play.getStringExtra("video_id"));
        PlayVideoActivity player = open(play, PlayVideoActivity.class);
        WebView web = player.findViewById(R.id.webView_video);
        // The player loads the embed page for that id with JavaScript enabled.
        assertEquals("https://www.youtube.com/embed/" + videoId, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        player.findViewById(R.id.btn_back).performClick();
        assertTrue(player.isFinishing());
    }
}
