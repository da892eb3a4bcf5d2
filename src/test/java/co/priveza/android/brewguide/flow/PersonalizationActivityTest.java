/*
 * Robolectric tests that drive the scale personalization flow screen by screen against a simulated
 * scale, entering from the home settings tab, from the get-started screen after log-in, and by
 * launching PersonalizationActivity directly. Every activity is built through start, which records
 * its controller so tearDown can destroy whatever a test left alive. The helpers idle the main
 * looper after each click and read the fragment in dynamic_fragment_frame_layout, so each
 * assertion sees committed transactions. Scale-side state is checked by posting a status request
 * on the default EventBus and waiting for the answer, and uploads are read back from
 * SimulatedScale.
 */
package co.priveza.android.brewguide.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.navigation.Navigation;

import co.priveza.android.brewguide.MainActivity;
import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.TestSupport;
import co.priveza.android.brewguide.activity.HomeActivity;
import co.priveza.android.brewguide.fragment.ConnectFragment;
import co.priveza.android.brewguide.fragment.PersonalizationCompleteFragment;
import co.priveza.android.brewguide.fragment.PersonalizationFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingMessageFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingModeFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingSoundFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingTimerFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingUnitsFragment;
import co.priveza.brewguide.events.PearlSModeEvent;
import co.priveza.brewguide.events.PearlSStatusEvent;
import co.priveza.brewguide.events.RequestPearlSStatueEvent;
import co.priveza.communications.protocol.ver20.ScaleProtocol;
import co.priveza.communications.scaleService.SimulatedScale;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalizationActivityTest {

    /** Catches the scale's status answers. */
    public static class StatusListener {
        /**
         * Keeps only the latest status; scaleStatus polls it until it is non-null, so an earlier
         * answer is simply overwritten.
         */
        final AtomicReference<PearlSStatusEvent> last = new AtomicReference<>();

        @Subscribe
        public void onEvent(PearlSStatusEvent event) {
            last.set(event);
        }
    }

    /**
     * Filled in start order by start and by the test that builds its own controller;
     * getStartedKeepsTheDefaults relies on this order when it picks started.size() - 2.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.clearStore();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Destroys what the tests started, as the system does, so nothing stays on the bus. */
    @After
    public void tearDown() {
        for (ActivityController<?> controller : started) {
            // Skips activities a test already destroyed itself, such as the first
            // PersonalizationActivity in the get-started test, so no controller is driven through
            // destroy twice.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start, post-create, resume and makes the window visible, so callers
        // get a resumed activity whose views can be found and clicked.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private PersonalizationActivity follow(Activity from) {
        // Takes the intent the shadow recorded for the given activity and launches
        // PersonalizationActivity from that same intent, so any extras the caller set reach the
        // new screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(PersonalizationActivity.class.getName(), next.getComponent().getClassName());
        return start(PersonalizationActivity.class, next);
    }

    private static Fragment shown(PersonalizationActivity activity) {
        // Pending fragment transactions are committed asynchronously; idling first keeps
        // findFragmentById from returning the previous screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.dynamic_fragment_frame_layout);
    }

    private static void click(Activity activity, int id) {
        // Asserting visibility first makes a click on a hidden view, or one from a screen no
        // longer shown, fail the test instead of silently firing its listener.
        assertTrue(activity.findViewById(id).isShown());
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    /** Connects on the connect screen and goes on to the choice of default or manual settings. */
    private static void connect(PersonalizationActivity activity) throws Exception {
        assertTrue(shown(activity) instanceof ConnectFragment);
        click(activity, R.id.connect_button);
        // The choice button becomes visible only once the connection completes, not right after
        // the click, so it is polled for.
        TestSupport.await(() -> activity.findViewById(R.id.personalization_button).isShown());
        click(activity, R.id.personalization_button);
        assertTrue(shown(activity) instanceof PersonalizationFragment);
    }

    /** The scale's own settings, as it answers a status request. */
    private static PearlSStatusEvent scaleStatus() throws Exception {
        StatusListener listener = new StatusListener();
        // Registered only for this call and unregistered in finally, so even a timed-out await
        // leaves no listener on the shared bus for later tests.
        EventBus.getDefault().register(listener);
        try {
            EventBus.getDefault().post(new RequestPearlSStatueEvent());
            TestSupport.await(() -> listener.last.get() != null);
            return listener.last.get();
        } finally {
            EventBus.getDefault().unregister(listener);
        }
    }

    @Test
    public void settingsRowSetsEachSettingByHandAndReturnsHome() throws Exception {
        // The user name differs on each run because of nanoTime.
        TestSupport.signIn("p" + System.nanoTime());
        HomeActivity home = start(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The personalization row is reached by selecting tab index 3 and idling first, so click's
        // visibility assertion can pass.
        click(home, R.id.layout_personalization);
        PersonalizationActivity activity = follow(home);
        connect(activity);

        click(activity, R.id.btn_manual_personalization);
        assertTrue(shown(activity) instanceof PersonalizationSettingModeFragment);
        // Waits for the mode screen to reflect the scale's answer: checkBox on and checkBox3 off
        // at first, so the click below changes state.
        TestSupport.await(() -> checked(activity, R.id.checkBox) && !checked(activity, R.id.checkBox3));
        click(activity, R.id.checkBox3);
        click(activity, R.id.btn_next_settingmode);
        assertTrue(shown(activity) instanceof PersonalizationSettingUnitsFragment);
        click(activity, R.id.radioButton2);

        // Back to the modes: the new screen shows what the scale now holds.
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof PersonalizationSettingModeFragment);
        // The recreated mode screen reads the scale again; checkBox3 being checked shows the
        // earlier click reached the scale.
        TestSupport.await(() -> checked(activity, R.id.checkBox3));
        click(activity, R.id.btn_next_settingmode);
        TestSupport.await(() -> checked(activity, R.id.radioButton2) && !checked(activity, R.id.radioButton));
        click(activity, R.id.btn_next_unit);
        assertTrue(shown(activity) instanceof PersonalizationSettingTimerFragment);
        TestSupport.await(() -> checked(activity, R.id.radioButton13));
        click(activity, R.id.radioButton17);
        click(activity, R.id.btn_next_timeout);
        assertTrue(shown(activity) instanceof PersonalizationSettingSoundFragment);
        click(activity, R.id.radioButton4);
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof PersonalizationSettingTimerFragment);
        TestSupport.await(() -> checked(activity, R.id.radioButton17) && !checked(activity, R.id.radioButton13));
        click(activity, R.id.btn_next_timeout);
        TestSupport.await(() -> checked(activity, R.id.radioButton4) && !checked(activity, R.id.radioButton3));
        click(activity, R.id.btn_next_sound);
        assertTrue(shown(activity) instanceof PersonalizationSettingMessageFragment);

        PearlSStatusEvent status = scaleStatus();
        // Read from the scale rather than the screens, so the values prove each click was sent:
        // dual display 1 after checkBox3, unit 0x05 after radioButton2 (also asserted in the
        // get-started test), and the timer and sound picks giving 0.
        assertEquals(1, status.dualDispMode);
        assertEquals(0x05, status.unit);
        assertEquals(0x00, status.autoOff);
        assertEquals(0, status.beep);
        assertEquals(0, status.helloMsgMode);

        ((EditText) activity.findViewById(R.id.field_hello_message)).setText("Hi :)");
        click(activity, R.id.btn_next_hello);
        TestSupport.await(() -> shown(activity) instanceof PersonalizationCompleteFragment);
        // The uploaded bytes decode to exactly the typed text, so the smiley after the colon
        // survives the field's filter.
        assertEquals("Hi :)", new String(SimulatedScale.getLastUpload(), StandardCharsets.UTF_8));

        click(activity, R.id.complete_start_button);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getStartedKeepsTheDefaultsAndClearsTheTaskForHome() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        click(main, R.id.launch_log_in_textview);
        // Signing in is another job: go straight on to the screen that follows it.
        Navigation.findNavController(main.findViewById(R.id.email_text))
                .navigate(R.id.action_logInFragment_to_getStartedFragment);
        shadowOf(Looper.getMainLooper()).idle();
        click(main, R.id.customization_button);
        PersonalizationActivity first = follow(main);
        connect(first);

        // Back from the choice starts the flow again at the connect screen, which finds the
        // scale still connected.
        first.onBackPressed();
        assertTrue(first.isFinishing());
        // follow consumes the intent the finishing activity started to restart the flow.
        PersonalizationActivity activity = follow(first);
        // started.size() - 2 is the first activity, since follow just appended the new one;
        // destroying it as the system would after finish leaves only the new screen running.
        started.get(started.size() - 2).pause().stop().destroy();
        assertTrue(shown(activity) instanceof ConnectFragment);
        TestSupport.await(() -> activity.findViewById(R.id.personalization_button).isShown());
        click(activity, R.id.personalization_button);

        // The default choice skips the mode screen and goes straight to units, where radioButton
        // is checked at first.
        click(activity, R.id.btn_default_personalization);
        assertTrue(shown(activity) instanceof PersonalizationSettingUnitsFragment);
        TestSupport.await(() -> checked(activity, R.id.radioButton));
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof PersonalizationFragment);
        click(activity, R.id.btn_default_personalization);
        click(activity, R.id.radioButton2);
        // The unit reaches the scale on the radio click itself, before Next is pressed.
        assertEquals(0x05, scaleStatus().unit);
        click(activity, R.id.btn_next_unit);
        // On the default path the flow ends after units; there are no timer, sound or message
        // screens.
        assertTrue(shown(activity) instanceof PersonalizationCompleteFragment);

        click(activity, R.id.complete_start_button);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helloMessageKeepsOnlySmileysAfterAColonAndAnEmptyOneSkipsTheUpload() throws Exception {
        PersonalizationActivity activity = start(PersonalizationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonalizationActivity.class));
        connect(activity);
        click(activity, R.id.btn_manual_personalization);
        click(activity, R.id.btn_next_settingmode);
        click(activity, R.id.btn_next_unit);
        click(activity, R.id.btn_next_timeout);
        click(activity, R.id.btn_next_sound);
        assertTrue(shown(activity) instanceof PersonalizationSettingMessageFragment);

        EditText field = activity.findViewById(R.id.field_hello_message);
        // A lone ")" is removed because no colon comes before it.
        field.setText(")");
        assertEquals("", field.getText().toString());
        field.setText("Hi)");
        assertEquals("Hi", field.getText().toString());
        field.setText("Hi:)");
        assertEquals("Hi:)", field.getText().toString());
        // Null here also shows that the silent removals above raised no toast.
        assertNull(ShadowToast.getLatestToast());
        field.setText("Hi:x");
        // An x after a colon is dropped with the validation toast, and the cursor is put back at
        // 3, the end of "Hi:".
        assertEquals("Hi:", field.getText().toString());
        assertEquals(activity.getString(R.string.hello_message_validation), ShadowToast.getTextOfLatestToast());
        assertEquals(3, field.getSelectionStart());

        field.setText("");
        click(activity, R.id.btn_next_hello);
        assertTrue(shown(activity) instanceof PersonalizationCompleteFragment);
        assertNull(SimulatedScale.getLastUpload());
    }

    @Test
    public void stepsFollowTheScaleAndFinishTheUploadAfterATripToTheBackground() throws Exception {
        // Built by hand to keep the controller, so the test can send the activity to the
        // background and back.
        ActivityController<PersonalizationActivity> controller = Robolectric.buildActivity(PersonalizationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonalizationActivity.class)).setup();
        started.add(controller);
        PersonalizationActivity activity = controller.get();
        connect(activity);
        click(activity, R.id.btn_manual_personalization);
        assertTrue(shown(activity) instanceof PersonalizationSettingModeFragment);
        // Waits for checkBox3 to start unchecked, so its later check can only come from the posted
        // mode event.
        TestSupport.await(() -> !checked(activity, R.id.checkBox3));

        // Pause, stop, start and resume mimic a trip to the background and back.
        controller.pause().stop().start().resume();
        // Posted as if the scale reported dual display on; the screen ticking checkBox3 shows it
        // still listens after coming back.
        EventBus.getDefault().post(new PearlSModeEvent(ScaleProtocol.ESETTING_ITEM.e_setting_dual_displaymode, 1));
        TestSupport.await(() -> checked(activity, R.id.checkBox3));

        click(activity, R.id.btn_next_settingmode);
        click(activity, R.id.btn_next_unit);
        click(activity, R.id.btn_next_timeout);
        click(activity, R.id.btn_next_sound);
        assertTrue(shown(activity) instanceof PersonalizationSettingMessageFragment);
        // A second trip just before the upload; the await below shows the upload still finishes
        // and the complete screen appears.
        controller.pause().stop().start().resume();
        ((EditText) activity.findViewById(R.id.field_hello_message)).setText("Hi :)");
        click(activity, R.id.btn_next_hello);
        TestSupport.await(() -> shown(activity) instanceof PersonalizationCompleteFragment);
    }
}
