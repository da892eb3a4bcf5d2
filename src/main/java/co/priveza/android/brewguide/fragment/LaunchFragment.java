/*
 * First screen of the sign-in flow: two controls move to sign-up or log-in through
 * navigation-graph actions, and any open soft keyboard is hidden once the view exists.
 */
package co.priveza.android.brewguide.fragment;

import android.app.Activity;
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

public class LaunchFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_launch, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // createNavigateOnClickListener looks up the NavController from the clicked view, so these
        // listeners work only while this fragment sits in a NavHost.
        view.findViewById(R.id.launch_sign_up_btn).setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_launchFragment_to_signUpFragment));
        view.findViewById(R.id.launch_log_in_textview).setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_launchFragment_to_logInFragment));
        // Runs on every view creation, including a return here by Back from log-in or sign-up, so
        // a keyboard left open there is closed.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
