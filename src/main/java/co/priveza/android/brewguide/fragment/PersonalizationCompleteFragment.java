/*
 * Last personalization step: it posts a ManualDisconnectEvent as soon as its view exists and again
 * when the start button is tapped, after which it opens HomeActivity and finishes the host
 * activity. How HomeActivity is launched depends on the host intent's "from" extra.
 */
package co.priveza.android.brewguide.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.activity.HomeActivity;
import co.priveza.android.brewguide.util.StringUtil;
import co.priveza.communications.events.ManualDisconnectEvent;

import org.greenrobot.eventbus.EventBus;

public class PersonalizationCompleteFragment extends Fragment {

    private Button completeStartBtn;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personalization_complete, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        completeStartBtn = (Button) view.findViewById(R.id.complete_start_button);
        completeStartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String from = getActivity().getIntent().getStringExtra("from");
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                // GetStartedFragment sets "MainActivity"; then the task is cleared and
                // HomeActivity starts as its new root. Any other value, or none, uses CLEAR_TOP,
                // which removes activities above an existing HomeActivity in the task.
                if (!StringUtil.isNullOrEmpty(from) && from.equals("MainActivity")) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                startActivity(intent);
                EventBus.getDefault().post(new ManualDisconnectEvent());
                // Finished after startActivity so the host is not left on the back stack.
                getActivity().finish();
            }
        });

        EventBus.getDefault().post(new ManualDisconnectEvent());
    }
}
