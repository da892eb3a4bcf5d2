/*
 * Robolectric tests for sending a brew to a simulated scale from the upload screen. setUp empties
 * the store, signs in a fresh user, grants coarse location and turns Bluetooth on so connecting
 * can go ahead, and tearDown takes down every started screen not yet destroyed. openUpload() goes
 * through the detail screen's connect confirmation to the upload screen, and connect() presses
 * connect and waits until the upload button is offered. The tests then press it and read the
 * progress and result texts, and SimulatedScale shows what the scale received.
 */
package co.priveza.android.brewguide.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import co.priveza.android.brewguide.Brewguide;
import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.TestSupport;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.model.Step;
import co.priveza.android.brewguide.util.RealmUtil;
import co.priveza.brewguide.events.PearlSUploadProgressEvent;
import co.priveza.communications.scaleService.SimulatedScale;

import io.realm.Realm;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrewguideUploadActivityTest {

    /**
     * Controllers of every screen opened with start(), for tearDown.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.clearStore();
        // nanoTime gives each test its own user.
        TestSupport.signIn("u" + System.nanoTime());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        // Only screens whose activity is not yet destroyed are paused, stopped and destroyed.
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /**
     * Unlike openUpload, this does not idle the main looper; callers idle when they need posted
     * work done.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * The owner id is derived from the uuid, not the signed-in user. Steps are set only for a
     * non-empty list, so an empty list leaves the brew's steps untouched.
     */
    private static Brew brew(String name, List<Step> steps) {
        Brew brew = new Brew();
        brew.setUuid(UUID.randomUUID().toString());
        brew.setCoffeeName(name);
        brew.setUserID("u-" + brew.getUuid());
        brew.setWebsite("");
        brew.setRoastery("Test Roasters");
        brew.setOrigin("Kenya");
        brew.setRoastLevel("3.Medium");
        brew.setBrewer("V60");
        brew.setCoffeeAmount(15);
        brew.setWaterAmount(250);
        if (!steps.isEmpty()) {
            brew.setStepItems(steps);
        }
        return brew;
    }

    /**
     * One water pour of 50 titled "Bloom pour", stored through BrewDao on a realm that is closed
     * right after the insert.
     */
    private static Brew storeBrewWithAStep(String name) {
        Step pour = new Step();
        pour.setStepType(Step.Type.AMOUNT);
        pour.setStepSubType(Step.SubType.WATER);
        pour.setStepTitle("Bloom pour");
        pour.setAmount(50);
        Brew stored = brew(name, Collections.singletonList(pour));
        Realm realm = RealmUtil.getRealm();
        new BrewDao(realm).insert(stored);
        RealmUtil.closeRealm(realm);
        return stored;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps connect on the detail screen, confirms, and opens the upload screen it starts. */
    private BrewguideUploadActivity openUpload(Intent detailIntent) {
        BrewDetailActivity detail = start(BrewDetailActivity.class, detailIntent);
        detail.findViewById(R.id.tv_connect).performClick();
        // Idles so the confirmation dialog shows before its positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the upload screen's start is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(BrewguideUploadActivity.class.getName(), next.getComponent().getClassName());
        return start(BrewguideUploadActivity.class, next);
    }

    /** Connects the scale on the upload screen until it offers the upload. */
    private static void connect(BrewguideUploadActivity activity) throws Exception {
        activity.findViewById(R.id.connect_button).performClick();
        // Connecting finishes when the personalization button is shown with the upload label.
        TestSupport.await(() -> activity.findViewById(R.id.personalization_button).isShown()
                && text(activity, R.id.personalization_button).equals(activity.getString(R.string.upload_brewguide)));
    }

    @Test
    public void uploadsAStoredBrewWithStepsToTheScale() throws Exception {
        Brew stored = storeBrewWithAStep("Upload " + UUID.randomUUID());

        BrewguideUploadActivity activity = openUpload(new Intent(RuntimeEnvironment.getApplication(), BrewDetailActivity.class)
                .putExtra("uuid", stored.getUuid()));
        // The detail screen passes the brew's uuid on to the upload screen.
        assertEquals(stored.getUuid(), activity.getIntent().getStringExtra("uuid"));
        connect(activity);

        activity.findViewById(R.id.personalization_button).performClick();
        // Right after the press the screen shows the uploading title at 0%, before any progress
        // arrives.
        assertEquals(activity.getString(R.string.upload) + "...", text(activity, R.id.connect_tittle_textview));
        assertEquals("0%", text(activity, R.id.connect_message_textview));
        // The button reappears when the upload ends, here at 100% with the done label.
        TestSupport.await(() -> activity.findViewById(R.id.personalization_button).isShown());
        assertEquals("100%", text(activity, R.id.connect_message_textview));
        assertEquals(activity.getString(R.string.upload_complete), text(activity, R.id.connect_tittle_textview));
        assertEquals(activity.getString(R.string.done), text(activity, R.id.personalization_button));
        // The scale's last received bytes, read as UTF-8, must contain the brew's uuid, name and
        // step title.
        String received = new String(SimulatedScale.getLastUpload(), StandardCharsets.UTF_8);
        assertTrue(received.contains(stored.getUuid()) && received.contains(stored.getCoffeeName())
                && received.contains("Bloom pour"));

        activity.findViewById(R.id.personalization_button).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Switches the scale off at the first progress of an upload, as if it went away. */
    public static class ScaleOff {
        @Subscribe
        public void onEvent(PearlSUploadProgressEvent event) {
            SimulatedScale.stop();
        }
    }

    @Test
    public void showsUploadFailedWhenTheScaleGoesAwayMidUpload() throws Exception {
        Brew stored = storeBrewWithAStep("Lost " + UUID.randomUUID());
        BrewguideUploadActivity activity = openUpload(new Intent(RuntimeEnvironment.getApplication(), BrewDetailActivity.class)
                .putExtra("uuid", stored.getUuid()));
        connect(activity);
        EventBus.getDefault().register(new ScaleOff());
        try {
            activity.findViewById(R.id.personalization_button).performClick();
            TestSupport.await(() -> activity.findViewById(R.id.personalization_button).isShown());
            // The failure shows the error title and a back button, and progress never reaches
            // 100%.
            assertEquals(activity.getString(R.string.upload_brewguide_error), text(activity, R.id.connect_tittle_textview));
            assertEquals(activity.getString(R.string.back), text(activity, R.id.personalization_button));
            assertNotEquals("100%", text(activity, R.id.connect_message_textview));
            activity.findViewById(R.id.personalization_button).performClick();
            assertTrue(activity.isFinishing());
        } finally {
            // Runs even if an assertion fails, so later tests find the scale running again.
            SimulatedScale.start(Brewguide.brewguideUploader);
        }
    }

    @Test
    public void refusesAScannedBrewWithoutSteps() throws Exception {
        // Passed as a whole object under "scaned_brew" instead of a uuid, and it has no steps.
        Brew scanned = brew("Scanned " + UUID.randomUUID(), Collections.<Step>emptyList());
        BrewguideUploadActivity activity = openUpload(new Intent(RuntimeEnvironment.getApplication(), BrewDetailActivity.class)
                .putExtra("scaned_brew", scanned));
        connect(activity);

        activity.findViewById(R.id.personalization_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A brew without steps is refused with a toast; the upload button stays with its label and
        // the uploading title never appears.
        assertEquals(activity.getString(R.string.upload_brewguide_no_step_err), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.personalization_button).isShown());
        assertEquals(activity.getString(R.string.upload_brewguide), text(activity, R.id.personalization_button));
        assertNotEquals(activity.getString(R.string.upload) + "...", text(activity, R.id.connect_tittle_textview));
    }

    @Test
    public void connectWaitsForPermissionAndBluetoothAndCanBeUndone() throws Exception {
        Brew stored = brew("Connect " + UUID.randomUUID(), Collections.<Step>emptyList());
        Realm realm = RealmUtil.getRealm();
        new BrewDao(realm).insert(stored);
        RealmUtil.closeRealm(realm);
        // Denying location makes the first connect tap ask for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BrewguideUploadActivity activity = start(BrewguideUploadActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BrewguideUploadActivity.class).putExtra("uuid", stored.getUuid()));
        String connect = activity.getString(R.string.connect);

        // Without the location permission the tap only asks for it.
        activity.findViewById(R.id.connect_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(connect, text(activity, R.id.connect_button));
        assertTrue(activity.findViewById(R.id.connect_button).isClickable());
        // Drops starts recorded so far, so the next read sees only the Bluetooth settings intent.
        shadowOf(activity).clearNextStartedActivities();

        // With Bluetooth off it points to the Bluetooth settings instead of connecting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity.findViewById(R.id.connect_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With Bluetooth off the tap shows a dialog; its negative button opens the Bluetooth
        // settings and the button keeps its connect label.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(connect, text(activity, R.id.connect_button));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        connect(activity);
        // Disconnecting brings back the connect title and button and hides the upload button.
        activity.findViewById(R.id.disconnect_textview).performClick();
        TestSupport.await(() -> activity.findViewById(R.id.connect_button).isShown());
        assertEquals(activity.getString(R.string.connect_to_pearl_s), text(activity, R.id.connect_tittle_textview));
        assertTrue(!activity.findViewById(R.id.personalization_button).isShown());

        activity.findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectScreenWorksAgainAfterItsViewIsMadeAgain() throws Exception {
        Brew stored = storeBrewWithAStep("Again " + UUID.randomUUID());
        BrewguideUploadActivity activity = start(BrewguideUploadActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BrewguideUploadActivity.class).putExtra("uuid", stored.getUuid()));
        shadowOf(Looper.getMainLooper()).idle();
        // Detaching and attaching the connect fragment makes its view again.
        Fragment connect = activity.getSupportFragmentManager().findFragmentById(R.id.upload_fragment_frame_layout);
        activity.getSupportFragmentManager().beginTransaction().detach(connect).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(connect).commitNow();

        // Connecting and uploading must still reach 100% with the newly made view.
        connect(activity);
        activity.findViewById(R.id.personalization_button).performClick();
        TestSupport.await(() -> "100%".equals(text(activity, R.id.connect_message_textview)));
    }
}
