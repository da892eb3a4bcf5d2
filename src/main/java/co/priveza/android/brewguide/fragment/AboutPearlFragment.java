/*
 * Fragment that shows the about layout and, when its start button is tapped, opens HomeActivity
 * and finishes the activity hosting the fragment.
 */
package co.priveza.android.brewguide.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.activity.HomeActivity;

public class AboutPearlFragment extends Fragment {

    public AboutPearlFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen );
        LayoutInflater localInflater = inflater.cloneInContext( ctw );

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; container only supplies layout parameters.
        View view = inflater.inflate(R.layout.fragment_about_pearl, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.start_using_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), HomeActivity.class));
                // Finishing the host activity takes this screen off the back stack, so Back from
                // HomeActivity does not return here.
                getActivity().finish();

            }
        });
    }
}
