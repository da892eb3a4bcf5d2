/*
 * Shows a two-choice screen for the scale's sound setting and keeps it in step with
 * PearlSStatusEvent updates from the EventBus. Clicking either radio posts a PearlSModeEvent for
 * the sound item and starts a 500 ms lock, and during that lock incoming status events are ignored
 * so the clicked choice stays shown. Status events are moved onto the UI thread, and the last
 * status cached in Brewguide is applied once the views are bound. The next and back buttons post
 * different navigation events depending on the mode given to set_personalization_mode. Bus
 * registration starts in onCreateView, ends in onStop and is renewed in onStart.
 */
package co.priveza.android.brewguide.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;

import co.priveza.android.brewguide.Brewguide;
import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.flow.events.OnCustomizeCompleteEvent;
import co.priveza.android.brewguide.flow.events.OnHelloMessageViewEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizationEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizationTimeout;
import co.priveza.brewguide.events.PearlSModeEvent;
import co.priveza.brewguide.events.PearlSStatusEvent;
import co.priveza.communications.protocol.ver20.ScaleProtocol;
import co.priveza.communications.scaleService.gatt.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PersonalizationSettingSoundFragment extends Fragment {
    private RadioButton radioOn;
    private RadioButton radioOff;

    private Button btn_next_sound;
    private ImageButton btn_back_sound;
    /**
     * Set to true by lock_list for 500 ms after a radio click. While it is true,
     * updateCheckListWithMode leaves the radios untouched.
     */
    private boolean update_lock = false;

    private void set_default_values() {
    }

    /**
     * Null until set_personalization_mode runs. The next and back handlers call equals on it, so
     * it must be set before either button is clicked.
     */
    PERSONALIZATION_MODE personal_mode;

    public void set_personalization_mode(PERSONALIZATION_MODE personal_mode) {
        this.personal_mode = personal_mode;
    }

    /**
     * This is a different type from the enum of the same name in
     * PersonalizationSettingUnitsFragment, so a value of one cannot be passed to the other's
     * setter.
     */
    public enum PERSONALIZATION_MODE {
        PERSONAL_MODE_DEFAULT,
        PERSONAL_MODE_MANUAL
    }

    public PersonalizationSettingSoundFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle saveInstance) {
        // Paired with unregister in onStop. Once stopped, the fragment gets no status events until
        // onStart registers it again.
        EventBus.getDefault().register(this);
        View v = inflater.inflate(R.layout.fragment_personalization_setting_sound,
                container,
                false);

        return v;
    }

    /**
     * EventBus delivers on the posting thread by default, so the radio update is handed to the UI
     * thread before any view is touched.
     */
    @Subscribe
    public void onEvent(final PearlSStatusEvent pearlSStatusEvent) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                updateCheckListWithMode(pearlSStatusEvent);
            }
        });
    }

    /**
     * Maps beep onto the radio pair. A value of 0x01 checks radioOn and 0x00 checks radioOff. Any
     * other value, a null event, or an event that arrives during the lock leaves both radios as
     * they are. Both buttons are set explicitly, so exactly one of them shows as checked.
     */
    private void updateCheckListWithMode(PearlSStatusEvent pearlSStatusEvent) {
        if (pearlSStatusEvent != null && !update_lock) {
            Log.v("pearlSStatusEvent beep", "pearlSStatusEvent beep=" + pearlSStatusEvent.beep);
            if (pearlSStatusEvent.beep == 0x01) {
                radioOn.setChecked(true);
                radioOff.setChecked(false);
            } else if (pearlSStatusEvent.beep == 0x00) {
                radioOn.setChecked(false);
                radioOff.setChecked(true);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View v,
                              @Nullable Bundle saveInstance) {
        super.onViewCreated(v, saveInstance);
        radioOn = (RadioButton) v.findViewById(R.id.radioButton3);
        radioOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = radioOn.isChecked();
                // Every click posts 0x01 whatever the radio showed before. The lock then stops a
                // status event that still carries the old beep value from unchecking it within 500
                // ms.
                final PearlSModeEvent event = new PearlSModeEvent(ScaleProtocol.ESETTING_ITEM.e_setting_sound, 0x01);
                EventBus.getDefault().post(event);
                lock_list();
            }
        });

        radioOff = (RadioButton) v.findViewById(R.id.radioButton4);
        radioOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = radioOff.isChecked();
                // Same as radioOn, but posts 0x00, which updateCheckListWithMode maps back to
                // radioOff.
                final PearlSModeEvent event = new PearlSModeEvent(ScaleProtocol.ESETTING_ITEM.e_setting_sound, 0x00);
                EventBus.getDefault().post(event);
                lock_list();
            }
        });

        btn_next_sound = (Button) v.findViewById(R.id.btn_next_sound);
        btn_next_sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In manual mode, next leads to the hello message view. In default mode it ends
                // customizing with OnCustomizeCompleteEvent.
                if (personal_mode.equals(PERSONALIZATION_MODE.PERSONAL_MODE_MANUAL)) {
                    EventBus.getDefault().post(new OnHelloMessageViewEvent());
                } else {
                    set_default_values();
                    EventBus.getDefault().post(new OnCustomizeCompleteEvent());
                }
            }
        });

        btn_back_sound = (ImageButton) v.findViewById(R.id.btn_back_sound);
        btn_back_sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back sends manual mode to OnPersonalizationTimeout and default mode to
                // OnPersonalizationEvent.
                if (personal_mode.equals(PERSONALIZATION_MODE.PERSONAL_MODE_MANUAL)) {
                    EventBus.getDefault().post(new OnPersonalizationTimeout());
                } else {
                    EventBus.getDefault().post(new OnPersonalizationEvent());
                }
            }
        });


        // Shows the last status cached in Brewguide as soon as the screen opens. If that status is
        // null, the radios keep their initial layout state until the first event arrives.
        updateCheckListWithMode(Brewguide.pearlSStatusEvent);
    }

    /**
     * new Handler() binds to the calling thread's looper. Clicks run on the UI thread, so the flag
     * is cleared on the same thread that reads it. Each click posts its own clear, so clicks at 0
     * ms and 300 ms unlock at 500 ms, only 200 ms after the second click.
     */
    private void lock_list() {
        update_lock = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                update_lock = false;
            }
        }, 500);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onCreateView registered already, unless onStop came since.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v("Peraonal Fragment", "Unregister event bus");
        // While stopped, status changes are missed. onStart only re-registers and does not re-read
        // Brewguide's cached status, so the radios catch up at the next event.
        EventBus.getDefault().unregister(this);
    }
}
