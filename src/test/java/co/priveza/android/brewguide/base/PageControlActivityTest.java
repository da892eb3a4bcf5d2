/*
 * Steps through PageControlActivity's personalization pages with the next and back buttons. After
 * each tap it checks which fragment fills frameLayout, the page-number tag on that fragment, and
 * which of the five slider dots is lit. The mode extra sets the first page: default_setting opens
 * on the units page (1), and manual opens on the modes page (0). Each test builds its own
 * controller and tears it down at its end.
 */
package co.priveza.android.brewguide.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.fragment.PersonalizationCompleteFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingMessageFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingModeFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingSoundFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingTimerFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingUnitsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PageControlActivityTest {

    private static ActivityController<PageControlActivity> start(String mode) {
        // setup runs the activity through create, start and resume with the mode extra already on
        // its intent.
        return Robolectric.buildActivity(PageControlActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PageControlActivity.class).putExtra("mode", mode)).setup();
    }

    private static void tap(PageControlActivity activity, int id) {
        // Fails if the button is hidden, so a test can never tap a button the user could not see.
        assertTrue(activity.findViewById(id).isShown());
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the page shown and that its dot alone is lit. */
    private static void onPage(PageControlActivity activity, int index, Class<? extends Fragment> page) {
        // Idles first, so the page change from the last tap has been committed.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertEquals(page, shown.getClass());
        // Pages are tagged with their index as text, so page 2 carries the tag "2".
        assertEquals(String.valueOf(index), shown.getTag());
        LinearLayout dots = activity.findViewById(R.id.sliderDots);
        assertTrue(dots.isShown() && activity.findViewById(R.id.btn_next).isShown());
        // Five dots, one for each page 0 to 4.
        assertEquals(5, dots.getChildCount());
        for (int i = 0; i < dots.getChildCount(); i++) {
            // The drawable's source resource id shows which dot is lit; on page 2, for example,
            // dot 2 must be active_dot and every other dot nonactive_dot.
            int drawn = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
            assertEquals("dot " + i, i == index ? R.drawable.active_dot : R.drawable.nonactive_dot, drawn);
        }
    }

    @Test
    public void defaultSettingPagesThroughToCompletionAndBack() {
        ActivityController<PageControlActivity> controller = start("default_setting");
        PageControlActivity activity = controller.get();
        onPage(activity, 1, PersonalizationSettingUnitsFragment.class);
        tap(activity, R.id.btn_next);
        onPage(activity, 2, PersonalizationSettingTimerFragment.class);
        tap(activity, R.id.btn_next);
        onPage(activity, 3, PersonalizationSettingSoundFragment.class);
        tap(activity, R.id.btn_next);
        onPage(activity, 4, PersonalizationSettingMessageFragment.class);
        tap(activity, R.id.btn_next);

        Fragment last = activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertTrue(last instanceof PersonalizationCompleteFragment);
        assertEquals("5", last.getTag());
        // The completion page, tag 5, has no dot of its own, so the next button is hidden and the
        // dot row is GONE.
        assertFalse(activity.findViewById(R.id.btn_next).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.sliderDots).getVisibility());

        // Back from the completion page shows the last setting page with its dots again.
        tap(activity, R.id.btn_back);
        onPage(activity, 4, PersonalizationSettingMessageFragment.class);
        tap(activity, R.id.btn_back);
        onPage(activity, 3, PersonalizationSettingSoundFragment.class);
        // Torn down by hand, because the controller is local to this test.
        controller.pause().stop().destroy();
    }

    @Test
    public void otherModesStartOnTheModesPageAndBackFromItCloses() {
        ActivityController<PageControlActivity> controller = start("manual");
        PageControlActivity activity = controller.get();
        onPage(activity, 0, PersonalizationSettingModeFragment.class);
        tap(activity, R.id.btn_next);
        onPage(activity, 1, PersonalizationSettingUnitsFragment.class);
        tap(activity, R.id.btn_back);
        onPage(activity, 0, PersonalizationSettingModeFragment.class);
        // Back from page 1 only changes the page; the activity is still running.
        assertFalse(activity.isFinishing());
        tap(activity, R.id.btn_back);
        // Back on page 0 finishes the activity instead of moving to another page.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }
}
