/*
 * Shows the scale's mode switches and keeps them in step with the scale over the default EventBus.
 * On view creation it requests a fresh status, fills the boxes from the cached
 * Brewguide.pearlSStatusEvent, and wires each of the seven clickable boxes to post a
 * PearlSModeEvent for its own setting. Later PearlSStatusEvent messages are moved to the UI thread
 * and redraw the boxes, except during the 500 ms lock that a box click starts. The next and back
 * buttons only post flow events, and each info view opens a SacleModeDialog with its own index.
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
import android.widget.CheckBox;
import android.widget.ImageButton;

import co.priveza.android.brewguide.Brewguide;
import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.dialog.SacleModeDialog;
import co.priveza.android.brewguide.flow.events.OnPersonalizationEvent;
import co.priveza.android.brewguide.flow.events.OnUnitPersonalizationEvent;
import co.priveza.brewguide.events.PearlSModeEvent;
import co.priveza.brewguide.events.PearlSStatusEvent;
import co.priveza.brewguide.events.RequestPearlSStatueEvent;
import co.priveza.communications.protocol.ver20.ScaleProtocol;
import co.priveza.communications.scaleService.gatt.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Screen of scale mode switches. Each box click sends its own setting as 1 or 0, and status events
 * from the scale redraw all boxes. It listens on the default EventBus from view creation or onStart
 * until onStop.
 */
public class PersonalizationSettingModeFragment extends Fragment {

    /**
     * Holds the most recently opened info dialog; each info click builds a new one and replaces
     * this reference.
     */
    private SacleModeDialog sacleModeDialog = null;

    /**
     * True for 500 ms after any box click. While it is set, status events are dropped, so a status
     * arriving just after a click cannot overwrite the state the user just picked.
     */
    private boolean update_lock = false;

    private ImageButton btn_back_settingmode;
    private CheckBox brewguideMode;
    private CheckBox checkBoxProtaFilterMode;
    private CheckBox checkBoxPracticeMode;
    private CheckBox checkBoxPouroverMode;
    private CheckBox checkBoxEspressoMode;
    private CheckBox checkBoxAutoStartMode;
    private CheckBox checkBoxWeighingMode;
    private CheckBox checkBoxDisplayMode;

    private Button btn_next_settingmode;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);

        return inflater.inflate(R.layout.fragment_personalization_setting_mode, container, false);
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
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called from the status subscriber and once from onViewCreated, both on the UI thread, so
     * update_lock is only read and written on one thread. Only a field equal to 1 checks its box;
     * 0, 2 or any other value unchecks it. brewguideMode is not touched here, and a null event
     * changes nothing.
     */
    private void updateCheckListWithMode(PearlSStatusEvent pearlSStatusEvent) {
        Log.v("PearlSStatusEvent", "updateCheckListWithMode");
        // A dropped event is not replayed when the lock clears, so the boxes stay as the user set
        // them until the next status event arrives.
        if(update_lock != false) {
            return;
        }

        if(pearlSStatusEvent != null) {
            Log.v("PearlSStatusEvent", "updateCheckListWithMode not null");

            if(pearlSStatusEvent.weighingMode == 1) {
                Log.v("PearlSStatusEvent", "weight " + pearlSStatusEvent.weighingMode );
                checkBoxWeighingMode.setChecked(true);
            }
            else {
                checkBoxWeighingMode.setChecked(false);
            }

            if(pearlSStatusEvent.dualDispMode == 1) {
                Log.v("PearlSStatusEvent", "dualDispMode " + pearlSStatusEvent.dualDispMode );
                checkBoxDisplayMode.setChecked(true);
            }
            else {
                checkBoxDisplayMode.setChecked(false);
            }

            if(pearlSStatusEvent.pourOverAutoStartMode == 1) {
                Log.v("PearlSStatusEvent", "purOverAutoStartMode " + pearlSStatusEvent.pourOverAutoStartMode );
                checkBoxAutoStartMode.setChecked(true);
            }
            else {
                checkBoxAutoStartMode.setChecked(false);
            }

            if(pearlSStatusEvent.protaMode == 1) {
                Log.v("PearlSStatusEvent", "protaMode " + pearlSStatusEvent.protaMode );
                checkBoxProtaFilterMode.setChecked(true);
            }
            else {
                checkBoxProtaFilterMode.setChecked(false);
            }

            if(pearlSStatusEvent.espressoMode == 1) {
                Log.v("PearlSStatusEvent", "espressoMode " + pearlSStatusEvent.espressoMode );
                checkBoxEspressoMode.setChecked(true);
            }
            else {
                checkBoxEspressoMode.setChecked(false);
            }

            if(pearlSStatusEvent.pourOverMode == 1) {
                Log.v("PearlSStatusEvent", "pourOverMode " + pearlSStatusEvent.pourOverMode );
                checkBoxPouroverMode.setChecked(true);
            }
            else {
                checkBoxPouroverMode.setChecked(false);
            }

            // The practice box follows flowRatemode, matching the flow rate setting that its click
            // sends.
            if(pearlSStatusEvent.flowRatemode == 1) {
                Log.v("PearlSStatusEvent", "flowRatemode " + pearlSStatusEvent.flowRatemode );
                checkBoxPracticeMode.setChecked(true);
            }
            else {
                checkBoxPracticeMode.setChecked(false);
            }
        }
    }

    @Subscribe
    public void onEvent(final PearlSStatusEvent pearlSStatusEvent) {

        // Subscribers use EventBus's default posting mode, so this can run on whichever thread
        // posted the status. The redraw is moved to the UI thread because it touches views and
        // update_lock.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateCheckListWithMode(pearlSStatusEvent);
            }
        });

    }

    /**
     * The Handler binds to the calling thread's looper, which is the UI thread because only click
     * listeners call this. Each click posts its own reset: with clicks at 0 ms and 300 ms, the
     * lock clears at 500 ms, only 200 ms after the second click.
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
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Asks for a fresh status before the boxes are set up. The cached status applied further
        // down covers the time until a reply arrives.
        EventBus.getDefault().post(new RequestPearlSStatueEvent());

        btn_next_settingmode = (Button) view.findViewById(R.id.btn_next_settingmode);
        btn_next_settingmode.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Next sends no settings, because each box change was already sent when it
                        // was clicked.
                        EventBus.getDefault().post(new OnUnitPersonalizationEvent());
                    }
                }
        );

        // The ids do not follow screen order: checkBox is weighing, checkBox3 is dual display,
        // checkBox6 is the fixed brewguide box, checkBox2 is auto start, checkBox4 is portafilter,
        // checkBox5 is espresso, checkBox7 is pour-over and checkBox8 is flow rate practice.
        checkBoxWeighingMode = (CheckBox) view.findViewById(R.id.checkBox);
        checkBoxWeighingMode.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // CheckBox toggles before calling its click listener, so isChecked already
                        // gives the new state: a box going from unchecked to checked sends 1. The
                        // lock starts after the post, so status events are ignored for the next
                        // 500 ms.
                        int sw = (checkBoxWeighingMode.isChecked())? 1: 0;
                        PearlSModeEvent event = new PearlSModeEvent(ScaleProtocol.ESETTING_ITEM.e_setting_weighingmode, sw);
                        EventBus.getDefault().post(event);
                        lock_list();
                    }
                }
        );

        checkBoxDisplayMode = (CheckBox) view.findViewById(R.id.checkBox3);
        checkBoxDisplayMode.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int sw = (checkBoxDisplayMode.isChecked())? 1: 0;
                        PearlSModeEvent event = new PearlSModeEvent(ScaleProtocol.ESETTING_ITEM.e_setting_dual_displaymode, sw);
                        EventBus.getDefault().post(event);
                        lock_list();

                    }
                }
        );

        brewguideMode = (CheckBox) view.findViewById(R.id.checkBox6);
        // Always checked and not clickable; status events never change it, because
        // updateCheckListWithMode skips this box.
        brewguideMode.setChecked(true);
        brewguideMode.setClickable(false);


        checkBoxAutoStartMode = (CheckBox) view.findViewById(R.id.checkBox2);
        checkBoxAutoStartMode.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int sw = (checkBoxAutoStartMode.isChecked())? 1: 0;
                        PearlSModeEvent event = new PearlSModeEvent(ScaleProtocol.ESETTING_ITEM.e_setting_pourover_autostart_mode, sw);
                        EventBus.getDefault().post(event);
                        lock_list();

                    }
                }
        );

        // The auto start box shows only when ConnectFragment.havePourOverAutoStartMode is true.
        // When hidden, it keeps its click listener, and its state still follows status events.
        if( ConnectFragment.havePourOverAutoStartMode == false) {
            checkBoxAutoStartMode.setVisibility(View.GONE);
        }
        else {
            checkBoxAutoStartMode.setVisibility(View.VISIBLE);
        }

        checkBoxProtaFilterMode = (CheckBox) view.findViewById(R.id.checkBox4);
        checkBoxProtaFilterMode.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int sw = (checkBoxProtaFilterMode.isChecked())? 1: 0;
                        PearlSModeEvent event = new PearlSModeEvent(ScaleProtocol.ESETTING_ITEM.e_setting_protafilter_mode, sw);
                        EventBus.getDefault().post(event);
                        lock_list();

                    }
                }
        );

        checkBoxEspressoMode = (CheckBox) view.findViewById(R.id.checkBox5);
        checkBoxEspressoMode.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int sw = (checkBoxEspressoMode.isChecked())? 1: 0;
                        PearlSModeEvent event = new PearlSModeEvent(ScaleProtocol.ESETTING_ITEM.e_setting_espresso_mode, sw);
                        EventBus.getDefault().post(event);
                        lock_list();

                    }
                }
        );

        checkBoxPouroverMode = (CheckBox) view.findViewById(R.id.checkBox7);
        checkBoxPouroverMode.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int sw = (checkBoxPouroverMode.isChecked())? 1: 0;
                        PearlSModeEvent event = new PearlSModeEvent(ScaleProtocol.ESETTING_ITEM.e_setting_pourover_mode, sw);
                        EventBus.getDefault().post(event);
                        lock_list();

                    }
                }
        );

        checkBoxPracticeMode = (CheckBox) view.findViewById(R.id.checkBox8);
        checkBoxPracticeMode.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int sw = (checkBoxPracticeMode.isChecked())? 1: 0;
                        PearlSModeEvent event = new PearlSModeEvent(ScaleProtocol.ESETTING_ITEM.e_setting_flowrate_mode, sw);
                        EventBus.getDefault().post(event);
                        lock_list();

                    }
                }
        );

        btn_back_settingmode = (ImageButton) view.findViewById(R.id.btn_back_settingmode);
        btn_back_settingmode.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Back posts only the flow event and sends no settings.
                        EventBus.getDefault().post(new OnPersonalizationEvent());

                    }
                }
        );

        // Runs after all boxes are looked up, since updateCheckListWithMode writes to each of
        // them. The cached status may be null, and then the boxes keep their layout state until a
        // status event arrives.
        updateCheckListWithMode( Brewguide.pearlSStatusEvent );

        View info_weighing_mode = view.findViewById(R.id.info_weighing_mode);
        info_weighing_mode.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The second argument follows the screen order of the info views, from 0
                        // for weighing to 7 for flow rate practice. The third argument is false
                        // for 0 to 4 and true for 5 to 7.
                        sacleModeDialog = new SacleModeDialog(getContext(), 0, false);
                        sacleModeDialog.show();
                    }
                }
        );

        View info_dual_display_mode = view.findViewById(R.id.info_dual_display_mode);
        info_dual_display_mode.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sacleModeDialog = new SacleModeDialog(getContext(), 1, false);
                        sacleModeDialog.show();
                    }
                }
        );

        View info_brewguide_mode = view.findViewById(R.id.info_brewguide_mode);
        info_brewguide_mode.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sacleModeDialog = new SacleModeDialog(getContext(), 2, false);
                        sacleModeDialog.show();
                    }
                }
        );

        View info_auto_start_mode = view.findViewById(R.id.info_auto_start_mode);
        info_auto_start_mode.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sacleModeDialog = new SacleModeDialog(getContext(), 3, false);
                        sacleModeDialog.show();
                    }
                }
        );

        View info_portafilter_mode = view.findViewById(R.id.info_portafilter_mode);
        info_portafilter_mode.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sacleModeDialog = new SacleModeDialog(getContext(), 4, false);
                        sacleModeDialog.show();
                    }
                }
        );

        View info_espresso_mode = view.findViewById(R.id.info_espresso_mode);
        info_espresso_mode.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sacleModeDialog = new SacleModeDialog(getContext(), 5, true);
                        sacleModeDialog.show();
                    }
                }
        );

        View info_pourover_mode = view.findViewById(R.id.info_pourover_mode);
        info_pourover_mode.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sacleModeDialog = new SacleModeDialog(getContext(), 6, true);
                        sacleModeDialog.show();
                    }
                }
        );

        View info_flowrate_practice_mode = view.findViewById(R.id.info_flowrate_practice_mode);
        info_flowrate_practice_mode.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Index 7 pairs with the practice box, which sends the flow rate setting.
                        sacleModeDialog = new SacleModeDialog(getContext(), 7, true);
                        sacleModeDialog.show();
                    }
                }
        );
    }
}
