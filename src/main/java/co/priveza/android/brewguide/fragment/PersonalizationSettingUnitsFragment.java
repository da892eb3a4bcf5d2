/*
 * Shows a gram or ounce choice for the scale's unit setting and keeps it matched to the unit field
 * of PearlSStatusEvent updates from the EventBus. A click posts a PearlSModeEvent for the unit
 * item, 0x02 from radioGram or 0x05 from radioOz, then locks status updates for 500 ms. The
 * personalization mode is kept in a static field, so every instance shares it and other classes
 * can read it through getPersonalizationMode. Next and back choose their navigation events from
 * that mode. Registration runs from onCreateView to onStop and is renewed in onStart.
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
import co.priveza.android.brewguide.flow.events.OnManualPersonalizationEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizationEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizationTimeout;
import co.priveza.brewguide.events.PearlSModeEvent;
import co.priveza.brewguide.events.PearlSStatusEvent;
import co.priveza.communications.protocol.ver20.ScaleProtocol;
import co.priveza.communications.scaleService.gatt.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PersonalizationSettingUnitsFragment extends Fragment {
    private RadioButton radioGram;
    private RadioButton radioOz;

    private Button btn_next_unit;
    private ImageButton btn_back_unit;
    /**
     * Set to true for 500 ms by lock_list. While it is true, updateCheckListWithMode ignores
     * status events.
     */
    private boolean update_lock = false;

    /**
     * Because the field is static, a value written by set_personalization_mode on any instance is
     * what every instance and getPersonalizationMode see. It is null until first set, and the next
     * and back handlers call equals on it.
     */
    private static PERSONALIZATION_MODE personal_mode;

    /**
     * Writes the static field through this, so the last call on any instance wins.
     */
    public void set_personalization_mode(PERSONALIZATION_MODE personal_mode) {
        this.personal_mode = personal_mode;
    }

    /**
     * This type is separate from the enum of the same name in PersonalizationSettingSoundFragment,
     * so the two screens' modes are set independently.
     */
    public enum PERSONALIZATION_MODE {
        PERSONAL_MODE_DEFAULT,
        PERSONAL_MODE_MANUAL
    }

    public static PERSONALIZATION_MODE getPersonalizationMode() {
        return personal_mode;
    }

    public PersonalizationSettingUnitsFragment() {
        // Required empty public constructor
    }

    /**
     * Maps unit 0x02 to radioGram and 0x05 to radioOz. Any other unit value, a null event, or an
     * event during the lock leaves both radios unchanged.
     */
    private void updateCheckListWithMode(PearlSStatusEvent event) {
        if (event != null && !update_lock) {
            Log.v("pearlSStatusEvent unit", "pearlSStatusEvent unit=" + event.unit);
            if (event.unit == 0x02) {
                radioGram.setChecked(true);
                radioOz.setChecked(false);
            } else if (event.unit == 0x05) {
                radioGram.setChecked(false);
                radioOz.setChecked(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle saveInstance) {
        // Paired with unregister in onStop. No status events arrive after onStop until onStart
        // registers again.
        EventBus.getDefault().register(this);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View v = inflater.inflate(R.layout.fragment_personalization_setting_units,
                container,
                false);

        return v;
    }

    /**
     * Status events may arrive off the UI thread, so the radio update is posted to it.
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
     * The handler is created on the UI thread inside a click listener, so the flag is cleared
     * there too. A later click does not extend an earlier clear, so clicks at 0 ms and 250 ms
     * unlock at 500 ms.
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
        // Stops status delivery while stopped. onStart re-registers without re-reading the cached
        // status.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View v,
                              @Nullable Bundle saveInstance) {
        super.onViewCreated(v, saveInstance);
        radioGram = (RadioButton) v.findViewById(R.id.radioButton);
        radioGram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = radioGram.isChecked();
                // Posts 0x02 on every click, the value that updateCheckListWithMode maps back to
                // radioGram.
                final PearlSModeEvent event = new PearlSModeEvent(ScaleProtocol.ESETTING_ITEM.e_setting_unit, 0x02);
                EventBus.getDefault().post(event);
                lock_list();
            }
        });

        radioOz = (RadioButton) v.findViewById(R.id.radioButton2);
        radioOz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = radioOz.isChecked();
                // Posts 0x05, the value that maps back to radioOz.
                final PearlSModeEvent event = new PearlSModeEvent(ScaleProtocol.ESETTING_ITEM.e_setting_unit, 0x05);
                EventBus.getDefault().post(event);
                lock_list();
            }
        });

        btn_next_unit = (Button) v.findViewById(R.id.btn_next_unit);
        btn_next_unit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In manual mode, next goes on to OnPersonalizationTimeout. In default mode it
                // calls set_default_values and then ends customizing.
                if (personal_mode.equals(PERSONALIZATION_MODE.PERSONAL_MODE_MANUAL)) {
                    EventBus.getDefault().post(new OnPersonalizationTimeout());
                } else {
                    set_default_values();
                    EventBus.getDefault().post(new OnCustomizeCompleteEvent());
                }
            }
        });

        btn_back_unit = (ImageButton) v.findViewById(R.id.btn_back_unit);
        btn_back_unit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back returns to OnManualPersonalizationEvent in manual mode, or to
                // OnPersonalizationEvent otherwise.
                if (personal_mode.equals(PERSONALIZATION_MODE.PERSONAL_MODE_MANUAL)) {
                    EventBus.getDefault().post(new OnManualPersonalizationEvent());
                } else {
                    EventBus.getDefault().post(new OnPersonalizationEvent());
                }
            }
        });

        // Shows the unit from the last status cached in Brewguide. If that status is null, the
        // layout's initial state stays.
        updateCheckListWithMode(Brewguide.pearlSStatusEvent);
    }

    private void set_default_values() {
    }
}
