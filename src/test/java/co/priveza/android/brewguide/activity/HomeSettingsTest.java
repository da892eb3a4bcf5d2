/*
 * Drives HomeActivity under Robolectric and checks what its settings tab, rating prompt, search
 * field and list tabs show. Each test signs in a fresh random user and writes its own brews both
 * to the shared server and to the local store. It starts activities through start, so tearDown can
 * stop them in reverse order, and idles the main looper after each action so posted work has run
 * before anything is asserted. keepOnlyOwnBrews must come after Home has started: it waits for the
 * sticky SyncFinishEvent that setUp clears, then removes the brews the sync pulled in from other
 * users.
 */
package co.priveza.android.brewguide.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.TestSupport;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.event.SyncBrewEvent;
import co.priveza.android.brewguide.event.SyncFinishEvent;
import co.priveza.android.brewguide.fragment.BrewsFragment;
import co.priveza.android.brewguide.fragment.MyBrewsFragment;
import co.priveza.android.brewguide.fragment.SavedBrewFragment;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.model.Step;
import co.priveza.android.brewguide.util.RealmUtil;
import co.priveza.android.brewguide.util.SPHelper;

import io.realm.Realm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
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

/** The settings, the rating prompt and the search field, through HomeActivity and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingsTest {

    /**
     * Milliseconds in one day, 86,400,000, used to move install and launch times back by whole
     * days; the L makes the product a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Every controller that start has built, in start order, so tearDown can shut each one down.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private Context app;
    /**
     * Random for each test, so this test's server rows and the own-brews filter match only the
     * brews it made itself.
     */
    private String user;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Empties the local store, so brews from earlier tests cannot show up in the lists.
        TestSupport.clearStore();
        user = "hs-" + UUID.randomUUID();
        TestSupport.signIn(user);
        // A sticky SyncFinishEvent left by an earlier test would let keepOnlyOwnBrews stop waiting
        // before this test's own sync has finished.
        EventBus.getDefault().removeStickyEvent(SyncFinishEvent.class);
    }

    @After
    public void tearDown() {
        // Screens opened from Home come later in the list, so reversing it stops them before Home;
        // JUnit makes a new instance per test, so the reversed list is never reused.
        Collections.reverse(started);
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible; idling
        // afterwards runs what those steps posted to the main looper.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** A brew of the signed-in user, on the server (so the sync keeps it) and in the local store. */
    private Brew ownBrew(String name) throws Exception {
        Step dose = new Step();
        dose.setStepType(Step.Type.AMOUNT);
        dose.setStepSubType(Step.SubType.COFFEE);
        dose.setStepTitle("Dose");
        // 28.35 g is one ounce, which is why the step shows as 1.0 once ounces are chosen in
        // settings.
        dose.setAmount(28.35f);
        Brew brew = new Brew();
        brew.setUuid(UUID.randomUUID().toString());
        brew.setUserID(user);
        brew.setCoffeeName(name);
        brew.setBrewer("V60");
        brew.setRoastery("Test Roastery");
        brew.setRoastLevel("3.Medium");
        brew.setOrigin("Kenya");
        brew.setCoffeeAmount(15);
        brew.setWaterAmount(250);
        brew.setTemperature(93);
        brew.setStepItems(Collections.singletonList(dose));
        // Marked as history, so the first tab lists it under its history section.
        brew.setHistory(true);
        // The server row carries the same values under the server's own column names, with the
        // steps in their JSON form.
        TestSupport.parse("POST", "/classes/Brewguide", new JSONObject()
                .put("uuid", brew.getUuid()).put("userID", user).put("coffeeName", name)
                .put("brewer", "V60").put("roastery", "Test Roastery").put("roastLevel", "3.Medium")
                .put("origin", "Kenya").put("coffeeWeightGram", 15).put("waterWeightGram", 250)
                .put("temperature", 93).put("brewStepsJson", brew.getBrewStepsJson())
                .put("isPublic", false).put("isDeleted", false));
        Realm realm = RealmUtil.getRealm();
        // Each helper opens and closes its own Realm instance instead of sharing the activity's.
        new BrewDao(realm).insert(brew);
        RealmUtil.closeRealm(realm);
        return brew;
    }

    /** An own brew, bookmarked and recommended, so each list tab shows it. */
    private Brew ownBrewOnEachTab(String name) throws Exception {
        Brew brew = ownBrew(name);
        brew.setBookMark(true);
        // Bookmarked puts the brew on the saved tab, and a recommended value of 1 puts it in the
        // first tab's recommend section; updateBrew then writes both flags over the stored row
        // with the same uuid.
        brew.setRecommended(1);
        Realm realm = RealmUtil.getRealm();
        new BrewDao(realm).updateBrew(brew);
        RealmUtil.closeRealm(realm);
        return brew;
    }

    /**
     * Waits for HomeActivity's sync, then drops other tests' brews from the local store: the
     * shared server holds their public rows, which the sync brings in.
     */
    private void keepOnlyOwnBrews() throws Exception {
        // Polls until HomeActivity's sync has posted its sticky finish event; deleting earlier
        // would race the sync, which could add the rows back.
        TestSupport.await(() -> EventBus.getDefault().getStickyEvent(SyncFinishEvent.class) != null);
        Realm realm = RealmUtil.getRealm();
        BrewDao dao = new BrewDao(realm);
        for (Brew brew : dao.getAllBrews()) {
            // Any brew with another userID came in from the server; deleting these by uuid leaves
            // only this test's brews, which the expected lists in wholeLists rely on.
            if (!user.equals(brew.getUserID())) {
                dao.deleteBrew(brew.getUuid());
            }
        }
        RealmUtil.closeRealm(realm);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void openTab(HomeActivity home, int position) {
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        ((View) tabs.getTabAt(position).getCustomView().getParent()).performClick();
        // Idles so the fragment change that the tab switch starts has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out tall enough to hold every row. */
    private static RecyclerView layOut(RecyclerView list) {
        // A fixed 480 by 10000 pixel box with EXACTLY specs makes the RecyclerView create and
        // place a child for every item, because it only makes children for rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 10000);
        return list;
    }

    private static List<String> rowNames(RecyclerView list) {
        return shownRows(layOut(list));
    }

    /** The names of the rows the list shows as the screen last laid it out. */
    private static List<String> shownRows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Children are read in layout order, from the top down.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.tv_coffee_name);
            // Section header rows have no tv_coffee_name, so their tv_title is read instead; a
            // brew row and a heading both give their visible text.
            names.add(((TextView) (name != null ? name : row.findViewById(R.id.tv_title))).getText().toString());
        }
        return names;
    }

    private static Dialog showingDialog() {
        // Robolectric records the most recently created dialog; the assertion fails if none was
        // shown or if it has already been dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    @Test
    public void unitsChosenInSettingsShowOnTheBrewAndStepScreens() throws Exception {
        Brew brew = ownBrew("Units " + UUID.randomUUID());
        HomeActivity home = start(HomeActivity.class, null);
        // Tab 3 is the settings tab; before any change it shows Celsius and grams.
        openTab(home, 3);
        assertEquals("Celsius (\u00b0C)", text(home, R.id.tv_temp_unit));
        assertEquals("Gram (g)", text(home, R.id.tv_weight_unit));

        home.findViewById(R.id.layout_temp_unit).performClick();
        Dialog sheet = showingDialog();
        sheet.findViewById(R.id.tv_fahrenheit).performClick();
        // Picking an option in the sheet must also close it.
        assertFalse(sheet.isShowing());
        home.findViewById(R.id.layout_weight_unit).performClick();
        sheet = showingDialog();
        sheet.findViewById(R.id.tv_oz).performClick();
        assertFalse(sheet.isShowing());
        assertEquals("Fahrenheit (\u00b0F)", text(home, R.id.tv_temp_unit));
        assertEquals("Ounce (oz)", text(home, R.id.tv_weight_unit));

        // The brew is opened from its row on the first tab.
        openTab(home, 0);
        RecyclerView list = home.findViewById(R.id.recyclerView);
        // The row is clicked by its position among the laid-out children; layOut has bound every
        // row, so the brew is among them.
        int row = rowNames(list).indexOf(brew.getCoffeeName());
        list.getChildAt(row).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(brew.getUuid(), next.getStringExtra("uuid"));
        BrewDetailActivity detail = start(BrewDetailActivity.class, next);
        // Worked conversions: 93 °C is 93 × 9/5 + 32 = 199.4 °F, 15 g / 28.35 ≈ 0.53 oz, and 250 g
        // / 28.35 ≈ 8.82 oz.
        assertEquals("199.4", text(detail, R.id.tv_temperature));
        assertEquals("0.53", text(detail, R.id.tv_coffee_amount));
        assertEquals("8.82", text(detail, R.id.tv_water_amount));
        assertEquals(app.getString(R.string.unit_fahrenheit), text(detail, R.id.tv_unit_temp));
        assertEquals(app.getString(R.string.unit_oz), text(detail, R.id.tv_unit_coffee));
        RecyclerView steps = layOut(detail.findViewById(R.id.recyclerView));
        // The dose step's 28.35 g shows as 1.0 with the oz suffix.
        assertEquals("1.0oz", ((TextView) steps.getChildAt(0).findViewById(R.id.tv_weight)).getText().toString());

        // A step screen shows the step's grams in ounces and bounds typed weights in ounces.
        Intent edit = new Intent(app, StepAmountActivity.class).putExtra("mode", "EDIT")
                .putExtra("step", brew.getStepItems().get(0));
        // The step goes in as an extra in EDIT mode; it is the same step object the brew holds.
        StepAmountActivity step = start(StepAmountActivity.class, edit);
        EditText amount = step.findViewById(R.id.editText_amount);
        assertEquals("1.0", amount.getText().toString());
        // Typing 100 goes over the limit and is replaced by the weight_max_oz resource value, so
        // the bound is applied in ounces.
        amount.setText("100");
        assertEquals(String.valueOf(app.getResources().getInteger(R.integer.weight_max_oz)),
                amount.getText().toString());
    }

    @Test
    public void aRecreatedHomeKeepsOneFragmentPerTab() throws Exception {
        HomeActivity home = start(HomeActivity.class, null);
        // Opening tabs 1 to 3 creates their fragments, so all four exist before the activity is
        // recreated.
        for (int tab = 1; tab < 4; tab++) {
            openTab(home, tab);
        }
        // started.get(0) is Home's controller; recreate destroys the activity and builds a new one
        // whose fragment manager restores the saved fragments.
        started.get(0).recreate();
        shadowOf(Looper.getMainLooper()).idle();
        home = (HomeActivity) started.get(0).get();
        openTab(home, 3);
        openTab(home, 0);
        List<Fragment> fragments = home.getSupportFragmentManager().getFragments();
        // Switching tabs after the restore must reuse the restored fragments; making new ones
        // would give more than four, and the failure message then lists them all.
        assertEquals(fragments.toString(), 4, fragments.size());
        assertTrue(fragments.get(0).isVisible());
    }

    @Test
    public void serviceModeNeedsTheRightCode() throws Exception {
        ownBrew("Service " + UUID.randomUUID());
        HomeActivity home = start(HomeActivity.class, null);
        openTab(home, 3);
        View row = home.findViewById(R.id.layout_service_mode);
        // The label before any code is entered, used to show that a wrong code leaves it
        // unchanged.
        String before = text(home, R.id.tv_service_mode);

        row.performClick();
        AlertDialog dialog = (AlertDialog) showingDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("PEARLS-XX");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(SPHelper.getBoolean(app, "service_mode"));
        assertEquals(before, text(home, R.id.tv_service_mode));
        assertTrue(row.isClickable());

        row.performClick();
        // The same dialog object is shown again, with its field emptied.
        assertTrue(dialog.isShowing());
        EditText code = dialog.findViewById(R.id.editText);
        assertEquals("", code.getText().toString());
        code.setText("PEARLS-FM");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the right code the preference is set, the label shows the enabled text and the row
        // can no longer be clicked.
        assertTrue(SPHelper.getBoolean(app, "service_mode"));
        assertEquals(app.getString(R.string.service_mode_enabled), text(home, R.id.tv_service_mode));
        assertFalse(row.isClickable());
    }

    /** Launch dates as Util keeps them, the install time as HomeActivity reads it, then a new Home. */
    private boolean ratingShownAfter(int installedDaysAgo, int... launchedDaysAgo) {
        long now = System.currentTimeMillis();
        // Robolectric's package info lets the test move firstInstallTime back; the HomeActivity
        // started below reads it from there.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = now - installedDaysAgo * DAY;
        StringBuilder launches = new StringBuilder();
        for (int days : launchedDaysAgo) {
            // Launch times are stored as milliseconds joined by commas, in the order given; for
            // example, days 6, 3 and 0 give three times within the last six days.
            launches.append(launches.length() > 0 ? "," : "").append(now - days * DAY);
        }
        SPHelper.saveString(app, "launch_dates", launches.toString());
        // Each call starts another Home, which stays in started until tearDown.
        start(HomeActivity.class, null);
        return ratingDialog() != null;
    }

    private Dialog ratingDialog() {
        // Scans every dialog shown so far, because another dialog may be the latest one; only a
        // dialog that is still showing and whose message is the rating text counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null
                    && message.getText().toString().equals(app.getString(R.string.rating_message))) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void ratingPromptAfterFourDaysAndThreeLaunchesInAWeek() throws Exception {
        ownBrew("Rating " + UUID.randomUUID());
        // Three launches with an install 4 days ago is too early; with an install 5 days ago, two
        // launches, or three whose oldest is 8 days ago, are too few; 5 days with launches 6, 3
        // and 0 days ago shows the prompt.
        assertFalse(ratingShownAfter(4, 6, 3, 0));
        assertFalse(ratingShownAfter(5, 3, 0));
        assertFalse(ratingShownAfter(5, 8, 3, 0));
        assertTrue(ratingShownAfter(5, 6, 3, 0));

        ((AlertDialog) ratingDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button stores never_ask_for_rating_again; after that, the same dates that
        // prompted before no longer do.
        assertTrue(SPHelper.getBoolean(app, "never_ask_for_rating_again"));
        assertFalse(ratingShownAfter(5, 6, 3, 0));
    }

    @Test
    public void aCancelledSearchShowsEachTabsWholeListAgain() throws Exception {
        Brew brew = ownBrewOnEachTab("Searched " + UUID.randomUUID());
        HomeActivity home = start(HomeActivity.class, null);
        keepOnlyOwnBrews();
        // The text field inside the SearchView, found by its appcompat id; the test types into
        // this one field for every tab.
        EditText field = home.findViewById(R.id.searchView)
                .findViewById(android.support.v7.appcompat.R.id.search_src_text);
        String name = brew.getCoffeeName();
        List<List<String>> whole = wholeLists(name);

        for (int tab = 0; tab < 3; tab++) {
            openTab(home, tab);
            // Found by fragment class, because each tab's list uses the same recyclerView id.
            RecyclerView list = tab(home, LIST_TABS[tab]).getView().findViewById(R.id.recyclerView);
            // A match, a cancel, a search that matches nothing, a cancel.
            String[] queries = {name.substring(0, 20).toUpperCase(), "", "no such brew", ""};
            for (int i = 0; i < queries.length; i++) {
                field.setText(queries[i]);
                field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                // Submits the query as the keyboard's search key would; idleFor moves the main
                // looper clock on by a second so delayed work has run too.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                if (i == 0) {
                    // A match shows the brew alone, with no section headings; each empty query
                    // must bring back the tab's whole list, headings included. The no-match query
                    // is not checked on its own, only that the cancel after it restores
                    // everything.
                    assertEquals(Collections.singletonList(name), shownRows(list));
                } else if (queries[i].isEmpty()) {
                    assertEquals("tab " + tab + ", cancel " + i, whole.get(tab), shownRows(list));
                }
            }
        }
    }

    /** The list tabs, in tab order. */
    private static final Class<?>[] LIST_TABS = {BrewsFragment.class, SavedBrewFragment.class, MyBrewsFragment.class};

    /** What each list tab shows of one own brew that is bookmarked and recommended, in tab order. */
    private List<List<String>> wholeLists(String name) {
        // Tab 0 shows the brew twice, under the recommend heading and under history, because
        // ownBrewOnEachTab makes it both; the saved and own-brews tabs show it once.
        return Arrays.asList(Arrays.asList(app.getString(R.string.brew_section_recommend), name,
                app.getString(R.string.brew_section_history), name), Collections.singletonList(name),
                Collections.singletonList(name));
    }

    private static Fragment tab(HomeActivity home, Class<?> type) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            // Returns the first fragment of the given class; the AssertionError turns a missing
            // tab into a test failure instead of a null.
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void eachTabListsItsBrewsOnceAfterItsViewIsMadeAgainAndLeavesEventsAloneMeanwhile() throws Exception {
        Brew brew = ownBrewOnEachTab("Recreated " + UUID.randomUUID());
        HomeActivity home = start(HomeActivity.class, null);
        keepOnlyOwnBrews();
        String name = brew.getCoffeeName();
        List<List<String>> whole = wholeLists(name);

        for (int i = 0; i < 3; i++) {
            openTab(home, i);
            Fragment fragment = tab(home, LIST_TABS[i]);
            // The view goes (as on the back stack) while a sync comes in, then comes back.
            home.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
            // Recorded while the view is gone, and asserted only after the list check, so a
            // doubled list is reported first.
            boolean listening = EventBus.getDefault().isRegistered(fragment);
            // A sync event arriving while there is no view must not leave rows doubled once the
            // view comes back.
            EventBus.getDefault().post(new SyncBrewEvent());
            shadowOf(Looper.getMainLooper()).idle();
            home.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
            shadowOf(Looper.getMainLooper()).idle();
            // After reattaching, the rows must match wholeLists exactly, so each brew is listed
            // the expected number of times.
            assertEquals("tab " + i, whole.get(i), rowNames(fragment.getView().findViewById(R.id.recyclerView)));
            assertFalse("tab " + i + " took events without its view", listening);
        }
    }
}
