package co.priveza.android.brewguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.priveza.android.brewguide.activity.HomeActivity;
import co.priveza.android.brewguide.fragment.LaunchFragment;
import co.priveza.android.brewguide.fragment.LogInFragment;
import co.priveza.android.brewguide.fragment.SignUpFragment;
import co.priveza.android.brewguide.model.AccountPreference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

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
        System.out.println("First screen of " + activity.getString(R.string.app_name) + ":\n" + screen);
        assertTrue(activity.findViewById(R.id.launch_sign_up_btn).isShown());

        activity.findViewById(R.id.launch_sign_up_btn).performClick();
        assertTrue(shown(activity) instanceof SignUpFragment);
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof LaunchFragment);

        activity.findViewById(R.id.launch_log_in_textview).performClick();
        assertTrue(shown(activity) instanceof LogInFragment);
    }

    @Test
    public void brewLinkOpensHomeWithTheObjectId() throws Exception {
        new AccountPreference(RuntimeEnvironment.getApplication()).save(
                new JSONObject().put("userid", "u1").put("name", "Ann").put("email", "ann@example.com"),
                AccountPreference.TYPE_EMAIL);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://recipes.example/AbC123"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).create().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("AbC123", next.getStringExtra("ObjectIdFromDeepLink"));
        assertTrue(activity.isFinishing());
    }
}
