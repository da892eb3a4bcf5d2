/*
 * Runs a paged personalization flow. Five settings fragments are shown one at a time in a single
 * frame, a row of dots marks the current page, and a completion fragment comes last. The index
 * field drives the whole flow: the next and back listeners move it, repaint the dots and swap the
 * fragment through changePage, or through changeFinalPage once index reaches the page count. Back
 * from the first page closes the activity, and a "default_setting" mode extra starts the flow on
 * the second page.
 */
package co.priveza.android.brewguide.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.fragment.PersonalizationCompleteFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingMessageFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingModeFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingSoundFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingTimerFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingUnitsFragment;

import java.util.ArrayList;

public class PageControlActivity extends BasicActivity {

    private LinearLayout sliderDotsPanel;
    /**
     * One dot per entry of fragments, built by layoutDots; the dot at index uses active_dot and
     * the rest use nonactive_dot.
     */
    private ImageView[] dots;
    /**
     * Current page: 0 to fragments.size() - 1 selects a settings fragment, fragments.size() means
     * the completion page, and -1 makes back finish the activity.
     */
    private int index = 0;
    private TextView next;
    private ImageButton back;
    private ArrayList<Fragment> fragments;
    /**
     * Pages outside the dotted sequence; only element 0, the completion fragment, is read, by
     * changeFinalPage.
     */
    private ArrayList<Fragment> otherFragments;

    private FragmentManager manager;
    private FragmentTransaction transaction;
    private final String DEFAULT_SETTING = "default_setting";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_page_control);

        otherFragments = new ArrayList<>();
        PersonalizationCompleteFragment personalizationCompleteFragment = new PersonalizationCompleteFragment();
        otherFragments.add(personalizationCompleteFragment);

        // Must run before changePage and layoutDots, which both read fragments.
        pageViewModel();

        sliderDotsPanel = (LinearLayout) findViewById(R.id.sliderDots);
        next = (TextView) findViewById(R.id.btn_next);
        back = (ImageButton) findViewById(R.id.btn_back);

        // changePage touches the next button and the dots, so the views must be looked up first.
        changePage(index);
        layoutDots();

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps index from climbing past fragments.size() + 1; next is hidden once the
                // completion page is shown, so taps stop at fragments.size().
                if (index <= fragments.size()) {
                    index++;
                }

                if (index < fragments.size()) {
                    for (int i = 0; i < fragments.size(); i++) {
                        dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.nonactive_dot));
                    }
                    dots[index].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));

                    changePage(index);
                }

                // After the fifth settings page index equals 5, which is not below the size, so
                // the completion fragment is shown and no dot is lit.
                if (index == fragments.size()) {
                    changeFinalPage();
                }

            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stepping back from the completion page (index 5) lands on 4 and redraws the last
                // settings page, which also shows next and the dots again.
                index--;
                if (index < fragments.size()) {
                    for (int i = 0; i < fragments.size(); i++) {
                        dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.nonactive_dot));
                    }

                    // On the first page index falls to -1, so the dots are left all dimmed and the
                    // activity closes.
                    if (index < 0) {
                        finish();
                    } else {
                        dots[index].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));
                        changePage(index);
                    }
                }

            }
        });

        // Needs the dots created by layoutDots; marks page 0 as current for the initial state.
        dots[0].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));

        //Default setting activity
        Bundle bundle = getIntent().getExtras();
        String mode = bundle.getString("mode");

        if (DEFAULT_SETTING.equals(mode)) {
            // Jumps to the second settings page, replacing the first page that changePage(0)
            // already committed.
            index = 1;
            for (int i = 0; i < fragments.size(); i++) {
                dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.nonactive_dot));
            }

            dots[index].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));
            changePage(index);
        }
    }

    private void layoutDots() {
        // Array length matches fragments, so this must run after pageViewModel; setMargins takes
        // pixels, giving 8 px on each side.
        dots = new ImageView[fragments.size()];
        for (int i = 0; i < fragments.size(); i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.nonactive_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(8, 0, 8, 0);

            sliderDotsPanel.addView(dots[i], params);
        }
    }

    private void pageViewModel() {
        // Insertion order is page order and fixes each page's index and dot position.
        fragments = new ArrayList<Fragment>();
        PersonalizationSettingModeFragment fragment1 = new PersonalizationSettingModeFragment();
        PersonalizationSettingUnitsFragment fragment2 = new PersonalizationSettingUnitsFragment();
        PersonalizationSettingTimerFragment fragment3 = new PersonalizationSettingTimerFragment();
        PersonalizationSettingSoundFragment fragment4 = new PersonalizationSettingSoundFragment();
        PersonalizationSettingMessageFragment fragment5 = new PersonalizationSettingMessageFragment();
        fragments.add(fragment1);
        fragments.add(fragment2);
        fragments.add(fragment3);
        fragments.add(fragment4);
        fragments.add(fragment5);
    }

    /**
     * commitNowAllowingStateLoss applies the replacement at once and does not throw if state was
     * already saved; the fragment is tagged with its index as a string.
     */
    private void changePage(int index) {
        manager = getSupportFragmentManager();
        transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.frameLayout, fragments.get(index), String.valueOf(index));
        transaction.commitNowAllowingStateLoss();
        // Shows the next button and the dots again, since changeFinalPage hides them.
        next.setVisibility(View.VISIBLE);
        sliderDotsPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Tags the completion fragment with the current index (the page count) and hides next and the
     * dots, leaving back as the only way off this page.
     */
    private void changeFinalPage() {
        manager = getSupportFragmentManager();
        transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.frameLayout, otherFragments.get(0), String.valueOf(index));
        transaction.commitNowAllowingStateLoss();
        next.setVisibility(View.GONE);
        sliderDotsPanel.setVisibility(View.GONE);
    }
}
