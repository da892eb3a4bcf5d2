/*
 * Shows six radio choices for the scale's auto-off setting and keeps them matched to the autoOff
 * field of PearlSStatusEvent updates from the EventBus. Each click posts a PearlSModeEvent for the
 * sleep item with a code from 0x00 to 0x05, then locks the list for 500 ms so status events cannot
 * override the new choice. updateCheckListWithMode maps the same codes back onto the radios. It
 * runs for every status event and once, when the views are bound, with the status cached in
 * Brewguide. Next and back always post the same navigation events, since this screen has no mode
 * switch. Bus registration runs from onCreateView to onStop and is renewed in onStart.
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
import co.priveza.android.brewguide.flow.events.OnPersonalizeBeepEvent;
import co.priveza.android.brewguide.flow.events.OnUnitPersonalizationEvent;
import co.priveza.brewguide.events.PearlSModeEvent;
import co.priveza.brewguide.events.PearlSStatusEvent;
import co.priveza.communications.protocol.ver20.ScaleProtocol;
import co.priveza.communications.scaleService.gatt.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PersonalizationSettingTimerFragment extends Fragment {
    private RadioButton radio5;
    private RadioButton radio10;
    private RadioButton radio20;
    private RadioButton radio30;
    private RadioButton radio60;
    private RadioButton radioOff;

    private Button btn_next_timeout;
    private ImageButton btn_back_timeout;
    /**
     * Set to true by lock_list for 500 ms after any radio click. While it is true, status events
     * do not change the radios.
     */
    private boolean update_lock = false;

    public PersonalizationSettingTimerFragment() {
        // Required empty public constructor
    }

    /**
     * Codes 0x00 to 0x05 check radioOff, radio5, radio10, radio20, radio30 and radio60 in that
     * order. For example, autoOff 0x03 checks only radio20. A code outside 0 to 5 matches no case
     * and leaves all six radios unchanged, as do a null event and any event that arrives during
     * the lock.
     */
    private void updateCheckListWithMode(PearlSStatusEvent event) {
        if (event != null && !update_lock) {
            Log.v("pearlSStatusEvent unit", "pearlSStatusEvent autooff=" + event.autoOff);
            // Every case writes all six buttons, so the earlier selection is cleared along with
            // setting the new one. Adding a choice means adding a case and a line to each existing
            // case.
            switch (event.autoOff) {
                case 0x00:
                    radio5.setChecked(false);
                    radio10.setChecked(false);
                    radio20.setChecked(false);
                    radio30.setChecked(false);
                    radio60.setChecked(false);
                    radioOff.setChecked(true);
                    break;
                case 0x01:
                    radio5.setChecked(true);
                    radio10.setChecked(false);
                    radio20.setChecked(false);
                    radio30.setChecked(false);
                    radio60.setChecked(false);
                    radioOff.setChecked(false);
                    break;
                case 0x02:
                    radio5.setChecked(false);
                    radio10.setChecked(true);
                    radio20.setChecked(false);
                    radio30.setChecked(false);
                    radio60.setChecked(false);
                    radioOff.setChecked(false);
                    break;
                case 0x03:
                    radio5.setChecked(false);
                    radio10.setChecked(false);
                    radio20.setChecked(true);
                    radio30.setChecked(false);
                    radio60.setChecked(false);
                    radioOff.setChecked(false);
                    break;
                case 0x04:
                    radio5.setChecked(false);
                    radio10.setChecked(false);
                    radio20.setChecked(false);
                    radio30.setChecked(true);
                    radio60.setChecked(false);
                    radioOff.setChecked(false);
                    break;
                case 0x05:
                    radio5.setChecked(false);
                    radio10.setChecked(false);
                    radio20.setChecked(false);
                    radio30.setChecked(false);
                    radio60.setChecked(true);
                    radioOff.setChecked(false);
                    break;
            }
        }
    }

    /**
     * Subscribers run on the posting thread by default, so the update is handed to the UI thread
     * before the radios are touched.
     */
    @Subscribe
    public void onEvent(final PearlSStatusEvent pearlSStatusEvent) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                updateCheckListWithMode(pearlSStatusEvent);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle saveInstance) {
        // Paired with unregister in onStop. After onStop no status events arrive until onStart
        // registers again.
        EventBus.getDefault().register(this);
        // The container only supplies layout parameters. The fragment manager attaches the
        // returned view.
        View v = inflater.inflate(R.layout.fragment_personalization_setting_timer,
                container,
                false);

        return v;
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
        Log.v("Peraonal auto off Fragment", "Unregister event bus");
        // Stops status delivery while the fragment is stopped. onStart re-registers, but it does
        // not re-apply Brewguide's cached status.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The handler is created on the UI thread from a click listener, so the clear runs there too.
     * Each click posts its own clear, so clicks at 0 ms and 400 ms unlock at 500 ms, just 100 ms
     * after the second click.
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
    public void onViewCreated(@NonNull View v,
                              @Nullable Bundle saveInstance) {
        super.onViewCreated(v, saveInstance);
        // Next always posts OnPersonalizeBeepEvent, whatever radio is checked. The selection has
        // already been posted by the radio's own click.
        btn_next_timeout = (Button) v.findViewById(R.id.btn_next_timeout);
        btn_next_timeout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OnPersonalizeBeepEvent());
            }
        });
        // Back always posts OnUnitPersonalizationEvent.
        btn_back_timeout = (ImageButton) v.findViewById(R.id.btn_back_timeout);
        btn_back_timeout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new OnUnitPersonalizationEvent());
            }
        });

        radio5 = (RadioButton) v.findViewById(R.id.radioButton7);
        radio5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = radio5.isChecked();
                // Posts code 0x01, which updateCheckListWithMode maps back to radio5. The code is
                // sent on every click, even if radio5 was already checked.
                final PearlSModeEvent event = new PearlSModeEvent(ScaleProtocol.ESETTING_ITEM.e_setting_sleep, 0x01);
                EventBus.getDefault().post(event);
                lock_list();
            }
        });
        radio10 = (RadioButton) v.findViewById(R.id.radioButton13);
        radio10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = radio10.isChecked();
                // Posts code 0x02, which maps back to radio10.
                final PearlSModeEvent event = new PearlSModeEvent(ScaleProtocol.ESETTING_ITEM.e_setting_sleep, 0x02);
                EventBus.getDefault().post(event);
                lock_list();
            }
        });
        radio20 = (RadioButton) v.findViewById(R.id.radioButton14);
        radio20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = radio20.isChecked();
                // Posts code 0x03, which maps back to radio20.
                final PearlSModeEvent event = new PearlSModeEvent(ScaleProtocol.ESETTING_ITEM.e_setting_sleep, 0x03);
                EventBus.getDefault().post(event);
                lock_list();
            }
        });
        radio30 = (RadioButton) v.findViewById(R.id.radioButton15);
        radio30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = radio30.isChecked();
                // Posts code 0x04, which maps back to radio30.
                final PearlSModeEvent event = new PearlSModeEvent(ScaleProtocol.ESETTING_ITEM.e_setting_sleep, 0x04);
                EventBus.getDefault().post(event);
                lock_list();
            }
        });
        radio60 = (RadioButton) v.findViewById(R.id.radioButton16);
        radio60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = radio60.isChecked();
                // Posts code 0x05, which maps back to radio60.
                final PearlSModeEvent event = new PearlSModeEvent(ScaleProtocol.ESETTING_ITEM.e_setting_sleep, 0x05);
                EventBus.getDefault().post(event);
                lock_list();
            }
        });
        radioOff = (RadioButton) v.findViewById(R.id.radioButton17);
        radioOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = radioOff.isChecked();
                // Posts code 0x00, the value that checks radioOff in updateCheckListWithMode.
                final PearlSModeEvent event = new PearlSModeEvent(ScaleProtocol.ESETTING_ITEM.e_setting_sleep, 0x00);
                EventBus.getDefault().post(event);
                lock_list();
            }
        });

        // Applies the last status cached in Brewguide so the screen opens with the scale's current
        // choice. If that status is null, nothing is changed.
        updateCheckListWithMode(Brewguide.pearlSStatusEvent);
    }
}
