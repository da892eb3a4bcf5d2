/*
 * Robolectric tests of the entry activity. They cover its navigation between the launch, sign-up
 * and log-in screens, and its handling of a brew link. With no home screen open, a link starts
 * HomeActivity carrying the link's last path segment. With a home screen already open, the link is
 * handed to that screen, which opens the stored brew. shown finds the current screen inside the
 * navigation host, and texts gathers the visible text for printing.
 */
package co.priveza.android.brewguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.priveza.android.brewguide.activity.BrewDetailActivity;
import co.priveza.android.brewguide.activity.HomeActivity;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.fragment.LaunchFragment;
import co.priveza.android.brewguide.fragment.LogInFragment;
import co.priveza.android.brewguide.fragment.SignUpFragment;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.util.RealmUtil;

import io.realm.Realm;

import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The looper is idled first so pending fragment transactions are committed. The navigation
     * host is itself a fragment, and its child manager holds the current screen under the same id.
     */
    static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    /**
     * Walks the view tree depth first. A shown TextView with text adds one line, a group recurses
     * into its children, and anything else adds nothing.
     */
    static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void startsOnTheLaunchScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(activity) instanceof LaunchFragment);
        StringBuilder screen = new StringBuilder();
        texts(activity.getWindow().getDecorView(), screen);
        // Prints the texts of the first screen into the test output; no assertion reads them.
        System.out.println("First screen of " + activity.getString(R.string.app_name) + ":\n" + screen);
        assertTrue(activity.findViewById(R.id.launch_sign_up_btn).isShown());

        activity.findViewById(R.id.launch_sign_up_btn).performClick();
        assertTrue(shown(activity) instanceof SignUpFragment);
        // Back leads from sign-up to the launch screen again, so sign-up was added on top of
        // launch rather than replacing it.
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof LaunchFragment);

        activity.findViewById(R.id.launch_log_in_textview).performClick();
        assertTrue(shown(activity) instanceof LogInFragment);
    }

    @Test
    public void brewLinkOpensHomeWithTheObjectIdOrShowsItInTheOpenHome() throws Exception {
        String user = "link-" + UUID.randomUUID();
        TestSupport.signIn(user);
        TestSupport.clearStore();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://recipes.example/AbC123"));
        // Only create runs, so the link is handled while the activity is being created. The
        // activity starts HomeActivity with "AbC123", the link's last path segment, under
        // ObjectIdFromDeepLink, and then finishes.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).create().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("AbC123", next.getStringExtra("ObjectIdFromDeepLink"));
        assertTrue(activity.isFinishing());

        // With the home screen open, the link goes to it and it opens the stored brew.
        String uuid = UUID.randomUUID().toString();
        // The brew is created on the server and stored locally under that objectId, so the home
        // screen can find it by the id in the link.
        String objectId = TestSupport.parse("POST", "classes/Brewguide", new JSONObject()
                .put("uuid", uuid).put("coffeeName", "Linked").put("isPublic", false).put("userID", user)
                .put("coffeeWeightGram", 15).put("waterWeightGram", 250).put("temperature", 92)).getString("objectId");
        Brew brew = new Brew();
        brew.setUuid(uuid);
        brew.setObjectId(objectId);
        brew.setUpdatedAt(new Date());
        Realm realm = RealmUtil.getRealm();
        new BrewDao(realm).insert(brew);
        RealmUtil.closeRealm(realm);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Takes away whatever HomeActivity started while opening, so the later check sees only
        // what the link caused.
        shadowOf(home).getNextStartedActivity();
        link.setData(Uri.parse("https://recipes.example/" + objectId));
        activity = Robolectric.buildActivity(MainActivity.class, link).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the link has reached the open home screen, which starts BrewDetailActivity
        // with the stored brew's uuid. The entry activity starts nothing itself and finishes.
        next = shadowOf(home).getNextStartedActivity();
        assertEquals(BrewDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uuid, next.getStringExtra("uuid"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
