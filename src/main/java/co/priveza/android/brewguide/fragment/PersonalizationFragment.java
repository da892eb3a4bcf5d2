/*
 * Inflates the personalization layout and wires its three buttons so that each click posts one
 * event on the default EventBus. The default button and the manual button post their
 * personalization events, and the back button posts a connect event. The fragment keeps no state
 * besides the button references and subscribes to nothing itself.
 */
package co.priveza.android.brewguide.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.flow.events.OnConnectEvent;
import co.priveza.android.brewguide.flow.events.OnDefaultPersonalizationEvent;
import co.priveza.android.brewguide.flow.events.OnManualPersonalizationEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * First personalization step after the scale is connected: keep the default settings, or set
 * each one by hand. PersonalizationActivity shows the next screen for the event posted here.
 */
public class PersonalizationFragment extends Fragment {

    /**
     * Set in onViewCreated, so these are null until the view exists.
     */
    private Button btn_default_personalization;
    private Button btn_manual_personalization;
    private ImageButton btn_back_personalization;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching it here would add it twice.
        return inflater.inflate(R.layout.fragment_personalization, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast expects the layout's id to name a Button; findViewById on another layout gives
        // null here.
        btn_default_personalization = (Button) view.findViewById(R.id.btn_default_personalization);
        btn_default_personalization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click posts a new event. Only subscribers registered at that moment receive
                // it, so with none registered the click changes nothing.
                EventBus.getDefault().post(new OnDefaultPersonalizationEvent());
            }
        });

        btn_manual_personalization = (Button) view.findViewById(R.id.btn_manual_personalization);
        btn_manual_personalization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OnManualPersonalizationEvent());
            }
        });

        // Same as the back key here: the flow starts again from the connect screen.
        btn_back_personalization = (ImageButton) view.findViewById(R.id.btn_back_personalization);
        btn_back_personalization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OnConnectEvent());
            }
        });
    }
}
