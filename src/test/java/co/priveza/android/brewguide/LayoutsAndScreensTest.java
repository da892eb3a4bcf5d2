/*
 * Robolectric tests that inflate every layout file with the application's theme, open several
 * screens with the intent extras each expects and check what they show, and bind single rows
 * through three adapters. Each controller built here is added to started, and destroy winds all of
 * them down after every test. theAddedScreensOpen clears the store and signs in a generated user
 * before opening anything, because the account screen's expected texts are built from that user's
 * id.
 */
package co.priveza.android.brewguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.priveza.android.brewguide.activity.AboutActivity;
import co.priveza.android.brewguide.activity.AccountActivity;
import co.priveza.android.brewguide.activity.BrewguideUploadActivity;
import co.priveza.android.brewguide.activity.PlayVideoActivity;
import co.priveza.android.brewguide.activity.RoastingLevelActivity;
import co.priveza.android.brewguide.activity.ScanQRCodeActivity;
import co.priveza.android.brewguide.activity.SelectGrinderActivity;
import co.priveza.android.brewguide.adapter.ImageAdapter;
import co.priveza.android.brewguide.adapter.StepAdapter;
import co.priveza.android.brewguide.adapter.VideoAdapter;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.fragment.ConnectFragment;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.model.Step;
import co.priveza.android.brewguide.model.Video;
import co.priveza.android.brewguide.util.RealmUtil;

import com.parse.ParseObject;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The layouts inflate with the app's theme, and the screens added to the build open. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsAndScreensTest {

    /**
     * Controllers in the order the tests built them; destroy only ends the ones added here.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void destroy() {
        // Runs after each test, even a failed one, taking each activity back through pause, stop
        // and destroy in lifecycle order.
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * A null intent gives Robolectric's default intent. setup runs create, start and resume, and
     * the main looper is then idled so work the screen posted while starting has run before the
     * caller reads its views.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void everyLayoutInflatesWithTheAppTheme() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The theme is set on the activity before setup, so it is in place when the activity's
        // content is created. The id is the application theme from the manifest's application
        // info.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(app.getApplicationInfo().theme);
        AppCompatActivity activity = controller.setup().get();
        started.add(controller);

        // The folder is read relative to the process's working directory. The assertion keeps an
        // empty folder from letting the loop pass without checking anything.
        File[] files = new File("src/main/res/layout").listFiles();
        assertTrue(files.length > 0);
        for (File file : files) {
            // A file "x.xml" maps to the field R.layout.x. A file with no matching field throws
            // NoSuchFieldException, which the method declares, so the test fails.
            String name = file.getName().replace(".xml", "");
            int id = R.layout.class.getField(name).getInt(null);
            try {
                // A parent with attachToRoot false lets the root element's layout params be
                // resolved without adding the view. A RuntimeException is rewrapped with the
                // layout's name, so the failure names the file.
                View view = LayoutInflater.from(activity).inflate(id, new FrameLayout(activity), false);
                assertNotNull(name, view);
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + name + " does not inflate", e);
            }
        }
    }

    @Test
    public void theAddedScreensOpen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.clearStore();
        // A random id keeps this user apart from any rows left on the server. The name and email
        // assertions read what the sign-in stored for this id.
        String user = "ls-" + UUID.randomUUID();
        TestSupport.signIn(user);

        AccountActivity account = open(AccountActivity.class, null);
        assertEquals("Tester " + user, ((TextView) account.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(user + "@example.com", ((TextView) account.findViewById(R.id.tv_email)).getText().toString());

        AboutActivity about = open(AboutActivity.class, null);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

        // The "lvl" extra carries the current roast level. Eight levels are expected, and a child
        // count above zero shows that rows were actually laid out, not only counted.
        RoastingLevelActivity roasting = open(RoastingLevelActivity.class,
                new Intent(app, RoastingLevelActivity.class).putExtra("lvl", "3.Medium"));
        RecyclerView levels = roasting.findViewById(R.id.recyclerView_roasting_level);
        assertEquals(8, levels.getAdapter().getItemCount());
        assertTrue(levels.getChildCount() > 0);

        // The list must hold one row for each entry of the grinders string array. The extra passes
        // the current choice, here the common string.
        SelectGrinderActivity grinders = open(SelectGrinderActivity.class,
                new Intent(app, SelectGrinderActivity.class).putExtra("grinder", app.getString(R.string.common)));
        RecyclerView grinderList = grinders.findViewById(R.id.recyclerView_grinder);
        assertEquals(app.getResources().getStringArray(R.array.grinders).length, grinderList.getAdapter().getItemCount());
        assertTrue(grinderList.getChildCount() > 0);

        // The type extra is the enum constant's name. The screen is expected to load the embed
        // address built from video_id into its WebView.
        PlayVideoActivity video = open(PlayVideoActivity.class, new Intent(app, PlayVideoActivity.class)
                .putExtra("type", PlayVideoActivity.Type.YOUTUBE.name()).putExtra("video_id", "abc123"));
        WebView web = video.findViewById(R.id.webView_video);
        assertEquals("https://www.youtube.com/embed/abc123", shadowOf(web).getLastLoadedUrl());

        // The camera permission is granted before the scanner opens. A click on cancel must finish
        // the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanQRCodeActivity scan = open(ScanQRCodeActivity.class, null);
        assertNotNull(scan.findViewById(R.id.zxing_barcode_scanner));
        scan.findViewById(R.id.tv_cancel).performClick();
        assertTrue(scan.isFinishing());

        // The upload screen is given only the uuid, so the brew is stored in Realm before the
        // screen opens.
        Brew brew = new Brew();
        brew.setUuid(UUID.randomUUID().toString());
        brew.setCoffeeName("Upload me");
        Realm realm = RealmUtil.getRealm();
        new BrewDao(realm).insert(brew);
        RealmUtil.closeRealm(realm);
        BrewguideUploadActivity upload = open(BrewguideUploadActivity.class,
                new Intent(app, BrewguideUploadActivity.class).putExtra("uuid", brew.getUuid()));
        // The screen hosts a ConnectFragment in its frame. The fragment must hold a brew with the
        // same uuid and be attached to this activity.
        ConnectFragment connect = (ConnectFragment) upload.getSupportFragmentManager()
                .findFragmentById(R.id.upload_fragment_frame_layout);
        assertEquals(brew.getUuid(), connect.brew.getUuid());
        assertSame(upload, connect.getActivity());
    }

    @Test
    public void adaptersBindPlainRows() {
        Context app = RuntimeEnvironment.getApplication();
        // The same themed activity as in the layout test, used here as the context and as the
        // parent for view holders.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(app.getApplicationInfo().theme);
        AppCompatActivity activity = controller.setup().get();
        started.add(controller);
        FrameLayout parent = new FrameLayout(activity);

        // A brew without photos.
        assertEquals(0, new ImageAdapter(activity, new ArrayList<Bitmap>()).getCount());

        // A video of whole minutes.
        ParseObject row = new ParseObject("Tutorial");
        // "PT4M" is an ISO 8601 duration of four minutes and no seconds. The row shows it as
        // minutes and zero-padded seconds: "4:00".
        row.put("contentType", "video_youtube");
        row.put("duration", "PT4M");
        RecyclerView.Adapter videos = new VideoAdapter(Arrays.asList(new Video(row)));
        // createViewHolder and bindViewHolder are the adapter's public entry points, so calling
        // them binds one row without laying out a list.
        RecyclerView.ViewHolder video = videos.createViewHolder(parent, VideoAdapter.TYPE_ITEM);
        videos.bindViewHolder(video, 0);
        assertEquals("4:00", ((TextView) video.itemView.findViewById(R.id.tv_duration)).getText().toString());

        // A row that showed an amount step, bound again for a duration step.
        Step amount = new Step();
        // One holder is bound twice, first for an amount step and then for a duration step.
        amount.setStepType(Step.Type.AMOUNT);
        Step wait = new Step();
        wait.setStepType(Step.Type.DURATION);
        List<Step> steps = new ArrayList<>(Arrays.asList(amount));
        RecyclerView.Adapter stepAdapter = new StepAdapter(activity, steps, false, false);
        RecyclerView.ViewHolder step = stepAdapter.createViewHolder(parent, 0);
        stepAdapter.bindViewHolder(step, 0);
        // After the list entry is swapped and the holder bound again, the row must show the
        // duration layout and hide the weight layout, not keep the visibility from the first
        // binding.
        steps.set(0, wait);
        stepAdapter.bindViewHolder(step, 0);
        assertEquals(View.GONE, step.itemView.findViewById(R.id.layout_weight).getVisibility());
        assertEquals(View.VISIBLE, step.itemView.findViewById(R.id.layout_duration).getVisibility());
    }
}
