/*
 * Entry screen shown after log-in that offers three ways on: a link to the about screen through
 * the navigation graph, a customization button that opens PersonalizationActivity, and a skip
 * button that goes straight to HomeActivity. It also hides the soft keyboard once its view exists.
 */
package co.priveza.android.brewguide.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.navigation.Navigation;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.activity.HomeActivity;
import co.priveza.android.brewguide.flow.PersonalizationActivity;

public class GetStartedFragment extends Fragment {


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_get_started, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.don_t_have_pearl_textview).setOnClickListener(
                Navigation.createNavigateOnClickListener(R.id.action_getStartedFragment_to_aboutPearlFragment)
        );
        view.findViewById(R.id.customization_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PersonalizationActivity.class);
                // PersonalizationCompleteFragment reads this extra and, when it equals
                // "MainActivity", starts HomeActivity in a cleared new task instead of using
                // CLEAR_TOP.
                intent.putExtra("from", "MainActivity");
                startActivity(intent);
            }
        });
        view.findViewById(R.id.skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                startActivity(intent);
                // Finishing the host activity keeps Back from returning to this screen once
                // HomeActivity is open.
                getActivity().finish();
            }
        });

        // Uses this view's window token, so the keyboard is hidden for the window this fragment is
        // shown in; flag 0 hides it without the implicit-only restriction.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
