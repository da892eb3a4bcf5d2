/*
 * Robolectric tests that drive the add-brew form and the screens it opens, then check the result
 * in both the local Realm store and the server rows read through TestSupport.parse. Screens are
 * opened through open(), which records each controller so tearDown can destroy it. Child screens
 * never return on their own: the test pops the intent a screen started and feeds the child's
 * result back with answer() or receiveResult. setUp runs before each test and gives it an empty
 * store and a freshly signed-in user, and the assertions on both stores rely on that.
 */
package co.priveza.android.brewguide.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.TestSupport;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.fragment.BrewsFragment;
import co.priveza.android.brewguide.fragment.MyBrewsFragment;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.model.Step;
import co.priveza.android.brewguide.util.SPHelper;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddBrewTest {

    /**
     * A per-test user id of "ab-" plus a random UUID, so server rows left by other runs do not
     * match this test's userID queries.
     */
    private String user;
    /**
     * Every controller opened through open(), in opening order, kept so tearDown can destroy them
     * all.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The store is cleared before signing in, so each test starts with no local brews; the
        // first test depends on home opening on an empty store.
        TestSupport.clearStore();
        user = "ab-" + UUID.randomUUID();
        TestSupport.signIn(user);
        new AccountPreference(RuntimeEnvironment.getApplication()).setBrewGuideCreator("1");
        // Storage and camera permissions are granted up front, so the photo steps in the first
        // test run without a runtime prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
    }

    /** Destroyed screens leave the process-wide event bus, so later tests do not reach them. */
    @After
    public void tearDown() {
        // Walks the list backwards, so a child screen is destroyed before the screen that started
        // it.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).destroy();
        }
    }

    /** The intent the activity started last, checked to open the given screen. */
    private static Intent started(Activity from, Class<?> screen) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call for the
        // same start finds nothing.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private <T extends Activity> T open(Intent intent, Class<T> screen) {
        // setup() takes the activity through create, start, resume and visible before the
        // controller is recorded.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        // Runs the work the new screen posted on the main looper, so its views are filled before
        // the test reads them.
        idle();
        return controller.get();
    }

    /** Hands the finished screen's result back to its caller, as the system does. */
    private static void answer(Activity caller, Intent started, Activity finished) {
        // The child must already have called finish, or there is no result to hand back.
        assertTrue(finished.isFinishing());
        // The started intent must be the one the caller launched, because the shadow finds the
        // request code from it before delivering onActivityResult with the child's result code and
        // data.
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    private static void idle() {
        // With a paused main looper, this moves its clock forward 50 ms and runs every task due by
        // then, such as posted clicks and short delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // A RecyclerView binds no view holders until it is measured and laid out; the fixed 1080
        // by 8000 size makes the short lists in these tests lay out all their rows, not only a
        // first screenful.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    private static void clickRow(Activity activity, int recyclerId, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so a
        // position beyond the bound rows fails with a NullPointerException here.
        laidOut((RecyclerView) activity.findViewById(recyclerId)).findViewHolderForAdapterPosition(position)
                .itemView.performClick();
    }

    /** The coffee names a brew list shows, top to bottom, "#" for a section header. */
    private static String names(Fragment fragment) {
        RecyclerView list = laidOut((RecyclerView) fragment.getView().findViewById(R.id.recyclerView));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A row with no coffee-name view counts as a section header; for a header followed by
            // two brews A and B the result is "#|A|B|".
            TextView name = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_coffee_name);
            out.append(name != null ? name.getText() : "#").append('|');
        }
        return out.toString();
    }

    private static <T extends Fragment> T fragment(HomeActivity home, Class<T> type) {
        // Returns the first fragment of the requested class that the activity's fragment manager
        // holds.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // Fails the test rather than returning null when home holds no such fragment.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static JSONObject row(String where) throws Exception {
        // The where clause is JSON, URL-encoded into the query string of a GET on the Brewguide
        // class.
        JSONArray rows = TestSupport.parse("GET", "/classes/Brewguide?where="
                + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
        // Exactly one row must match; zero or duplicate rows fail the test.
        assertEquals(1, rows.length());
        return rows.getJSONObject(0);
    }

    private void addStep(AddBrewActivity add, int option, Class<? extends Activity> screen, String title,
                         String amount) {
        add.findViewById(R.id.tv_add_step).performClick();
        // The add-step click shows a dialog of step kinds; idling lets it appear before it is
        // looked up.
        idle();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        // Clicking an option must start the matching step screen, which is then opened with that
        // same intent so its result can be answered.
        Intent intent = started(add, screen);
        Activity step = open(intent, screen);
        type(step, R.id.editText_title, title);
        // Only the amount-bearing step kinds get an amount; callers pass null for the others.
        if (amount != null) {
            type(step, R.id.editText_amount, amount);
        }
        // The right toolbar button saves the step and finishes the screen, which answer requires.
        step.findViewById(R.id.tv_right).performClick();
        answer(add, intent, step);
    }

    @Test
    public void addsABrewFromHomeThenEditsIt() throws Exception {
        // A random suffix keeps the coffee name unique, so the server row can be found by name
        // alone.
        String name = "Kenya " + UUID.randomUUID();
        // An older brew of this user on the server, downloaded when home opens on an empty store.
        TestSupport.parse("POST", "/classes/Brewguide", new JSONObject().put("uuid", UUID.randomUUID().toString())
                .put("userID", user).put("coffeeName", "Older " + name).put("roastery", "R").put("origin", "O")
                .put("roastLevel", "1.Light").put("brewer", "V60").put("coffeeWeightGram", 15)
                .put("waterWeightGram", 250).put("temperature", 90).put("isPublic", false).put("isDeleted", false));
        HomeActivity home = open(new Intent(), HomeActivity.class);
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        // Selects the third tab and then the first again before the brew lists are read.
        tabs.getTabAt(2).select();
        tabs.getTabAt(0).select();
        // Waits for the single brew posted above to land in the local store for this user.
        TestSupport.await(() -> new BrewDao(Realm.getDefaultInstance()).getMyBrews(user).size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7)); // the first download's timer
        // My Brews shows only the downloaded brew, with no header row.
        assertEquals("Older " + name + "|", names(fragment(home, MyBrewsFragment.class)));

        // The floating button on the browse list starts the add form.
        fragment(home, BrewsFragment.class).getView().findViewById(R.id.fab).performClick();
        AddBrewActivity add = open(started(home, AddBrewActivity.class), AddBrewActivity.class);
        type(add, R.id.editText_coffee, name);
        type(add, R.id.editText_roastery, "Roastery AB");
        type(add, R.id.editText_origin, "Nyeri");
        type(add, R.id.editText_coffee_amount, "18");
        type(add, R.id.editText_water_amount, "300");
        type(add, R.id.editText_temperature, "92");

        add.findViewById(R.id.layout_roast_lvl).performClick();
        Intent intent = started(add, RoastingLevelActivity.class);
        RoastingLevelActivity levels = open(intent, RoastingLevelActivity.class);
        clickRow(levels, R.id.recyclerView_roasting_level, 4); // "Medium" under the Medium header
        levels.findViewById(R.id.tv_left).performClick();
        answer(add, intent, levels);
        // The roast level is shown by its plain name; the stored value is "3.Medium", checked
        // further down.
        assertEquals("Medium", text(add, R.id.tv_roast_level));

        add.findViewById(R.id.layout_serving).performClick();
        intent = started(add, ServingActivity.class);
        ServingActivity serving = open(intent, ServingActivity.class);
        type(serving, R.id.editText_amount, "340");
        serving.findViewById(R.id.tv_left).performClick();
        answer(add, intent, serving);
        // 340 g entered with the default of one person produces "1 Person - 340 g", later stored
        // as servingsPeople 1 and servingsWeightGram 340.
        assertEquals("1 Person - 340 g", text(add, R.id.tv_serving));

        add.findViewById(R.id.layout_grind_setting).performClick();
        intent = started(add, GrinderSettingActivity.class);
        GrinderSettingActivity setting = open(intent, GrinderSettingActivity.class);
        setting.findViewById(R.id.layout_grinder).performClick();
        Intent pick = started(setting, SelectGrinderActivity.class);
        // With no grinder picked yet, the setting screen hands "Common" to the grinder list.
        assertEquals("Common", pick.getStringExtra("grinder"));
        SelectGrinderActivity grinders = open(pick, SelectGrinderActivity.class);
        clickRow(grinders, R.id.recyclerView_grinder, 3); // Baratza Sette
        grinders.findViewById(R.id.tv_left).performClick();
        answer(setting, pick, grinders);
        assertEquals("Baratza Sette", text(setting, R.id.tv_grinder));
        setting.findViewById(R.id.tv_left).performClick();
        answer(add, intent, setting);
        // The form shows the grinder, a setting and the letter A joined by "/"; the stored
        // grinder2 ends in ",A" instead. The setting itself is matched only as a non-blank token.
        assertTrue(text(add, R.id.tv_grind_setting), text(add, R.id.tv_grind_setting).matches("Baratza Sette \\S+/A"));

        // A real 40 by 30 PNG is written to the cache, so the picked Uri points at a readable
        // file.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ab-photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        add.findViewById(R.id.layout_pic1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        intent = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, intent.getAction());
        shadowOf(add).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        idle();
        // The camera is installed before the second photo, whose negative dialog button takes the
        // camera path.
        TestSupport.installCamera();
        add.findViewById(R.id.layout_pic2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        TestSupport.takePicture(add, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));

        // Adds one step of each of the five kinds in this order; the saved steps are checked in
        // the same order.
        addStep(add, R.id.tv_amount, StepAmountActivity.class, "Bloom", "40");
        addStep(add, R.id.tv_duration, StepDurationActivity.class, "Wait", null);
        addStep(add, R.id.tv_text, StepTextActivity.class, "Swirl", null);
        addStep(add, R.id.tv_amount_duration, StepAmountDurationActivity.class, "Pour", "260");
        addStep(add, R.id.tv_flowrate_indicator, StepFlowrateActivity.class, "Steady", "300");
        assertEquals(5, ((RecyclerView) add.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // The test waits for the form to finish before reading the server row.
        add.findViewById(R.id.tv_right).performClick();
        TestSupport.await(add::isFinishing);

        JSONObject saved = row(new JSONObject().put("coffeeName", name).toString());
        assertEquals(user, saved.getString("userID"));
        assertEquals("Roastery AB", saved.getString("roastery"));
        assertEquals("Nyeri", saved.getString("origin"));
        // The roast level is stored with its numeric prefix.
        assertEquals("3.Medium", saved.getString("roastLevel"));
        assertEquals(1, saved.getInt("servingsPeople"));
        assertEquals(340, saved.getDouble("servingsWeightGram"), 0.001);
        assertEquals("Baratza Sette", saved.getString("grinder1"));
        assertTrue(saved.getString("grinder2").endsWith(",A"));
        assertEquals(18, saved.getDouble("coffeeWeightGram"), 0.001);
        assertEquals(92, saved.getDouble("temperature"), 0.001);
        // Both uploaded photos are stored as file objects, one from the gallery and one from the
        // camera.
        assertEquals("File", saved.getJSONObject("photo1").getString("__type"));
        assertEquals("File", saved.getJSONObject("photo2").getString("__type")); // from the camera
        // The third photo slot is either absent or null, since only two photos were picked.
        assertFalse(saved.has("photo3") && !saved.isNull("photo3"));
        JSONArray steps = new JSONArray(saved.getString("brewStepsJson"));
        assertEquals(5, steps.length());
        Step.Type[] kinds = {Step.Type.AMOUNT, Step.Type.DURATION, Step.Type.TEXT, Step.Type.AMOUNT_DURATION,
                Step.Type.FLOWRATE_INDICATOR};
        // The steps keep the order they were added in, with index running from 0 to 4.
        for (int i = 0; i < 5; i++) {
            assertEquals(kinds[i].name(), steps.getJSONObject(i).getString("type"));
            assertEquals(i, steps.getJSONObject(i).getInt("index"));
        }
        // The first step carries the 40 typed into the amount field, and the fourth keeps the
        // title "Pour".
        assertEquals(40, steps.getJSONObject(0).getDouble("amount"), 0.001);
        assertEquals("Pour", steps.getJSONObject(3).getString("title"));

        Brew local = null;
        // Finds the local copy of the new brew among this user's brews by its coffee name.
        for (Brew brew : new BrewDao(Realm.getDefaultInstance()).getMyBrews(user)) {
            if (name.equals(brew.getCoffeeName())) {
                local = brew;
            }
        }
        assertNotNull(local);
        // The local brew holds the server's objectId, so later saves can reach the same server
        // row.
        assertEquals(saved.getString("objectId"), local.getObjectId());
        assertEquals(5, local.getStepItems().size());
        // The new brew is listed above the older downloaded one.
        assertEquals(name + "|Older " + name + "|", names(fragment(home, MyBrewsFragment.class)));
        String browsed = names(fragment(home, BrewsFragment.class)); // headers: recommended, then history
        // Cuts the list at the last header; for "#|X|#|N|Older N|" that leaves "#|N|Older N|", so
        // the new brew must come first under the last header.
        assertTrue(browsed, browsed.substring(browsed.lastIndexOf("#|")).startsWith("#|" + name + "|"));

        // Edit: the detail screen's settings sheet opens the form on the saved brew.
        BrewDetailActivity detail = open(new Intent(home, BrewDetailActivity.class).putExtra("uuid", local.getUuid()),
                BrewDetailActivity.class);
        android.support.v7.widget.Toolbar toolbar = detail.findViewById(R.id.toolbar);
        // The toolbar's settings action opens a dialog whose edit entry starts the form on this
        // brew.
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_edit).performClick();
        AddBrewActivity edit = open(started(detail, AddBrewActivity.class), AddBrewActivity.class);
        // The edit form opens filled from the saved brew, steps included.
        assertEquals(name, text(edit, R.id.editText_coffee));
        assertEquals("Medium", text(edit, R.id.tv_roast_level));
        assertEquals(5, ((RecyclerView) edit.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        type(edit, R.id.editText_coffee, "Edited " + name);
        type(edit, R.id.editText_temperature, "88");
        edit.findViewById(R.id.tv_right).performClick();
        TestSupport.await(edit::isFinishing);

        // The row is looked up by uuid because the coffee name has just changed.
        JSONObject changed = row(new JSONObject().put("uuid", local.getUuid()).toString());
        // The same objectId means the edit updated the existing server row rather than adding one.
        assertEquals(saved.getString("objectId"), changed.getString("objectId"));
        assertEquals("Edited " + name, changed.getString("coffeeName"));
        assertEquals(88, changed.getDouble("temperature"), 0.001);
        assertEquals(5, new JSONArray(changed.getString("brewStepsJson")).length());
        assertEquals("File", changed.getJSONObject("photo1").getString("__type"));
        // The detail screen, still open, shows the edited values; the temperature reads "88.0".
        assertEquals(5, ((RecyclerView) detail.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals("Edited " + name, text(detail, R.id.tv_coffee_name));
        assertEquals("88.0", text(detail, R.id.tv_temperature));
        assertEquals("Edited " + name, new BrewDao(Realm.getDefaultInstance()).getBrew(local.getUuid()).getCoffeeName());
    }

    @Test
    public void theFormAndTheStepScreensRefuseWhatTheyLack() throws Exception {
        String name = "Refused " + UUID.randomUUID();
        // mode ADD opens an empty form; each save below stops at the first missing field.
        AddBrewActivity add = open(new Intent().putExtra("mode", "ADD"), AddBrewActivity.class);
        add.findViewById(R.id.tv_right).performClick();
        // The coffee name is the first field checked.
        assertEquals("Coffee is required.", ShadowToast.getTextOfLatestToast());

        type(add, R.id.editText_coffee, name);
        type(add, R.id.editText_roastery, "R");
        type(add, R.id.editText_origin, "O");
        type(add, R.id.editText_coffee_amount, "2500");
        assertEquals("2000", text(add, R.id.editText_coffee_amount)); // clamped to the scale's range
        type(add, R.id.editText_water_amount, "300");
        type(add, R.id.editText_temperature, "150");
        // The temperature is clamped to 100, as the coffee amount is clamped to 2000.
        assertEquals("100", text(add, R.id.editText_temperature));
        add.findViewById(R.id.tv_right).performClick();
        assertEquals("Roast level is required.", ShadowToast.getTextOfLatestToast());

        add.findViewById(R.id.layout_roast_lvl).performClick();
        // The roast level screen is never opened: its result is handed back directly, with the
        // level in the "lvl" extra.
        shadowOf(add).receiveResult(started(add, RoastingLevelActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("lvl", "5.Dark"));
        add.findViewById(R.id.layout_serving).performClick();
        // A cancelled serving screen leaves the serving empty, so the next save still refuses.
        shadowOf(add).receiveResult(started(add, ServingActivity.class), Activity.RESULT_CANCELED, null);
        add.findViewById(R.id.tv_right).performClick();
        assertEquals("Serving is required.", ShadowToast.getTextOfLatestToast());

        add.findViewById(R.id.layout_serving).performClick();
        shadowOf(add).receiveResult(started(add, ServingActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("serving", "2 People - 300 g"));
        add.findViewById(R.id.tv_right).performClick();
        assertEquals("Grind setting is required.", ShadowToast.getTextOfLatestToast());

        add.findViewById(R.id.layout_grind_setting).performClick();
        shadowOf(add).receiveResult(started(add, GrinderSettingActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("grinder1", "Common").putExtra("grinder2", "5"));
        ConnectivityManager network = (ConnectivityManager) add.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        // With every field filled but no network, the save is refused with the network toast and
        // the form stays open.
        add.findViewById(R.id.tv_right).performClick();
        assertEquals(add.getString(R.string.network_state_err), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // Neither the local store nor the server received the refused brew.
        assertEquals(0, new BrewDao(Realm.getDefaultInstance()).getAllBrews().size());
        assertEquals(0, TestSupport.parse("GET", "/classes/Brewguide?where=" + URLEncoder.encode(
                new JSONObject().put("coffeeName", name).toString(), "UTF-8"), null).getJSONArray("results").length());

        // A step needs its title.
        StepTextActivity step = open(new Intent(), StepTextActivity.class);
        // A description alone is not enough: the step screen refuses a step with no title and
        // stays open.
        type(step, R.id.editText_description, "no title");
        step.findViewById(R.id.tv_right).performClick();
        assertEquals(step.getString(R.string.step_title_necessary_err), ShadowToast.getTextOfLatestToast());
        assertFalse(step.isFinishing());
    }

    /** The step a step screen returns after Save, opened in edit mode on the given step. */
    private Step savedUnchanged(Class<? extends Activity> screen, Step step) {
        // A title is set because step screens refuse a step without one.
        step.setStepTitle("Edit");
        step.setDuration(60);
        // The step travels as a serializable extra, and mode EDIT opens the screen on it.
        Activity activity = open(new Intent().putExtra("mode", "EDIT").putExtra("step", step), screen);
        activity.findViewById(R.id.tv_right).performClick();
        assertTrue(activity.isFinishing());
        // Returns the step the screen put in its result after Save, with no field touched in
        // between.
        return (Step) shadowOf(activity).getResultIntent().getSerializableExtra("step");
    }

    @Test
    public void anEditedStepSavedUnchangedKeepsItsAmountPauseAndSound() {
        // With ounces as the weighing unit, each step screen must return the amount it was given,
        // within 0.5.
        SPHelper.saveString(RuntimeEnvironment.getApplication(), SPHelper.KEY_WEIGHING, SPHelper.UNIT_OUNCE);
        Step water = new Step();
        water.setStepType(Step.Type.AMOUNT);
        water.setStepSubType(Step.SubType.WATER);
        water.setAmount(300);
        assertEquals(300, savedUnchanged(StepAmountActivity.class, water).getAmount(), 0.5);

        Step pour = new Step();
        pour.setStepType(Step.Type.AMOUNT_DURATION);
        pour.setAmount(300);
        pour.setAutoPause1(7);
        pour.setAlertSound1(R.string.high_voice);
        Step saved = savedUnchanged(StepAmountDurationActivity.class, pour);
        assertEquals(300, saved.getAmount(), 0.5);
        // Only the second pause and sound were set; the first ones must come back as zero and the
        // second ones unchanged.
        assertEquals(0, saved.getAutoPause0());
        assertEquals(7, saved.getAutoPause1());
        assertEquals(0, saved.getAlertSound0());
        assertEquals(pour.getAlertSound1(), saved.getAlertSound1());

        Step steady = new Step();
        steady.setStepType(Step.Type.FLOWRATE_INDICATOR);
        steady.setAmount(300);
        assertEquals(300, savedUnchanged(StepFlowrateActivity.class, steady).getAmount(), 0.5);
    }

    @Test
    public void theGrinderServingAndStepScreensTakeWhatTheyAreLeftWith() {
        // A two-part grinder left without scrolling returns its first setting and letter, which opens again.
        GrinderSettingActivity setting = open(new Intent().putExtra("grinder1", "Baratza Sette"),
                GrinderSettingActivity.class);
        // Leaving the setting screen without scrolling still returns a grinder2 value.
        setting.findViewById(R.id.tv_left).performClick();
        String grinder2 = shadowOf(setting).getResultIntent().getStringExtra("grinder2");
        // That value ends in the first letter, A.
        assertTrue(grinder2, grinder2.endsWith(",A"));
        setting = open(new Intent().putExtra("grinder1", "Baratza Sette").putExtra("grinder2", grinder2),
                GrinderSettingActivity.class);
        // Reopening the screen with that value shows the same grinder.
        assertEquals("Baratza Sette", text(setting, R.id.tv_grinder));

        // A serving written in grams opens after the weighing unit became ounces.
        SPHelper.saveString(RuntimeEnvironment.getApplication(), SPHelper.KEY_WEIGHING, SPHelper.UNIT_OUNCE);
        // The serving text is in grams, but the weighing unit is now ounces.
        ServingActivity serving = open(new Intent().putExtra("serving", "2 People - 12 g"), ServingActivity.class);
        // The amount shows as "12.0", the number from the text.
        assertEquals("12.0", text(serving, R.id.editText_amount));

        // A lone point in an amount reads as nothing.
        StepAmountActivity step = open(new Intent(), StepAmountActivity.class);
        type(step, R.id.editText_title, "Point");
        // A lone decimal point typed as the amount is saved as an amount of 0.
        type(step, R.id.editText_amount, ".");
        step.findViewById(R.id.tv_right).performClick();
        assertEquals(0, ((Step) shadowOf(step).getResultIntent().getSerializableExtra("step")).getAmount(), 0);
    }

    @Test
    public void aSaveRunningWhenTheFormCloses() throws Exception {
        String name = "Closed " + UUID.randomUUID();
        // Built directly rather than through open(), so tearDown never touches this controller;
        // the test destroys it itself.
        ActivityController<AddBrewActivity> form = Robolectric.buildActivity(AddBrewActivity.class,
                new Intent().putExtra("mode", "ADD")).setup();
        AddBrewActivity add = form.get();
        type(add, R.id.editText_coffee, name);
        type(add, R.id.editText_roastery, "R");
        type(add, R.id.editText_origin, "O");
        type(add, R.id.editText_coffee_amount, "15");
        type(add, R.id.editText_water_amount, "250");
        type(add, R.id.editText_temperature, "90");
        add.findViewById(R.id.layout_roast_lvl).performClick();
        shadowOf(add).receiveResult(started(add, RoastingLevelActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("lvl", "5.Dark"));
        add.findViewById(R.id.layout_serving).performClick();
        shadowOf(add).receiveResult(started(add, ServingActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("serving", "2 People - 300 g"));
        add.findViewById(R.id.layout_grind_setting).performClick();
        shadowOf(add).receiveResult(started(add, GrinderSettingActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("grinder1", "Common").putExtra("grinder2", "5"));
        add.findViewById(R.id.tv_right).performClick();
        // The form is destroyed right after the save click, before the main looper runs anything
        // further.
        form.pause().stop().destroy();

        // The server's copy still replaces the local one, with its objectId.
        TestSupport.await(() -> {
            // Each check opens its own Realm instance and closes it in the finally block.
            Realm realm = Realm.getDefaultInstance();
            try {
                List<Brew> mine = new BrewDao(realm).getMyBrews(user);
                // A single local brew with an objectId shows the server's copy replaced the local
                // one despite the destroyed form.
                return mine.size() == 1 && mine.get(0).getObjectId() != null;
            } finally {
                realm.close();
            }
        });
        // Exactly one server row exists for the name, so the save was neither lost nor repeated.
        assertEquals(1, TestSupport.parse("GET", "/classes/Brewguide?where=" + URLEncoder.encode(
                new JSONObject().put("coffeeName", name).toString(), "UTF-8"), null).getJSONArray("results").length());
    }
}
