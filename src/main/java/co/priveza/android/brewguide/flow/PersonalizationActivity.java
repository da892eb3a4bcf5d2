/*
 * Runs a multi-step setup wizard inside one frame layout, starting at ConnectFragment in message
 * upload mode. Each EventBus handler builds a new fragment, records it in mCurrentFragment, and
 * replaces whatever the frame held. onBackPressed maps the current fragment's class name to the
 * event for the previous step and posts it, so backing up reuses the same handlers as moving
 * forward. The back mapping implies the order Personalization, then Units (directly in default
 * mode, or after the mode fragment in manual mode), Timer, Sound, Message. The activity registers
 * with EventBus in onCreate and unregisters in onDestroy.
 */
package co.priveza.android.brewguide.flow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.flow.events.OnConnectEvent;
import co.priveza.android.brewguide.flow.events.OnCustomizeCompleteEvent;
import co.priveza.android.brewguide.flow.events.OnDefaultPersonalizationEvent;
import co.priveza.android.brewguide.flow.events.OnHelloMessageViewEvent;
import co.priveza.android.brewguide.flow.events.OnManualPersonalizationEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizationEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizationTimeout;
import co.priveza.android.brewguide.flow.events.OnPersonalizeBeepEvent;
import co.priveza.android.brewguide.flow.events.OnUnitPersonalizationEvent;
import co.priveza.android.brewguide.fragment.ConnectFragment;
import co.priveza.android.brewguide.fragment.PersonalizationCompleteFragment;
import co.priveza.android.brewguide.fragment.PersonalizationFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingMessageFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingModeFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingSoundFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingTimerFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingUnitsFragment;
import co.priveza.communications.scaleService.gatt.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PersonalizationActivity extends AppCompatActivity {

    /**
     * Tag passed to every Log call in this class.
     */
    private static final String TAG = PersonalizationActivity.class.getSimpleName();
    /**
     * Last fragment placed in the frame; onBackPressed reads its class name, so each handler must
     * set it when it swaps fragments. It is non-null once onCreate has run.
     */
    private Fragment mCurrentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personalization);

        // savedInstanceState is not consulted, so every onCreate, including one after recreation,
        // starts the wizard again at ConnectFragment.
        ConnectFragment connect_fragment = new ConnectFragment();
        mCurrentFragment = connect_fragment;
        // The upload mode is set on the instance before the transaction commits it to the frame.
        connect_fragment.set_upload_mode(ConnectFragment.UPLOAD_MODE.MODE_MESSAGE);
        FragmentTransaction fs = getSupportFragmentManager().beginTransaction();
        fs.replace(R.id.dynamic_fragment_frame_layout, connect_fragment);
        fs.commit();

        // The handlers below run only while registered; with EventBus's default thread mode each
        // runs on the posting thread, so posts from onBackPressed are handled at once on the main
        // thread.
        EventBus.getDefault().register(this);
    }

    /**
     * Shows the completion step; its class name matches no case in onBackPressed, so back from
     * here reaches the default branch.
     */
    @Subscribe
    public void onEvent(OnCustomizeCompleteEvent event){
        PersonalizationCompleteFragment personalization_complete_fragment = new PersonalizationCompleteFragment();
        mCurrentFragment = personalization_complete_fragment;
        FragmentTransaction fs = getSupportFragmentManager().beginTransaction();
        fs.replace(R.id.dynamic_fragment_frame_layout, personalization_complete_fragment);
        fs.commit();
        Log.v(TAG, "message fragment");
    }

    /**
     * Message step; back from it posts OnPersonalizeBeepEvent, which returns to the sound step.
     */
    @Subscribe
    public void onEvent(OnHelloMessageViewEvent event){
        PersonalizationSettingMessageFragment message_fragment = new PersonalizationSettingMessageFragment();
        mCurrentFragment = message_fragment;
        FragmentTransaction fs = getSupportFragmentManager().beginTransaction();
        fs.replace(R.id.dynamic_fragment_frame_layout, message_fragment);
        fs.commit();
        Log.v(TAG, "message fragment");
    }

    /**
     * Sound step, always in manual mode here; back from it posts OnPersonalizationTimeout, which
     * returns to the timer step.
     */
    @Subscribe
    public void onEvent(OnPersonalizeBeepEvent event){
        PersonalizationSettingSoundFragment sound_fragment = new PersonalizationSettingSoundFragment();
        mCurrentFragment = sound_fragment;
        sound_fragment.set_personalization_mode(PersonalizationSettingSoundFragment.PERSONALIZATION_MODE.PERSONAL_MODE_MANUAL);
        FragmentTransaction fs = getSupportFragmentManager().beginTransaction();
        fs.replace(R.id.dynamic_fragment_frame_layout, sound_fragment);
        fs.commit();
        Log.v(TAG, "sound fragment");
    }

    /**
     * Timer step; back from it posts OnUnitPersonalizationEvent, which shows the units step in
     * manual mode.
     */
    @Subscribe
    public void onEvent(OnPersonalizationTimeout event){
        PersonalizationSettingTimerFragment timeout_fragment = new PersonalizationSettingTimerFragment();
        mCurrentFragment = timeout_fragment;
        FragmentTransaction fs = getSupportFragmentManager().beginTransaction();
        fs.replace(R.id.dynamic_fragment_frame_layout, timeout_fragment);
        fs.commit();
        Log.v(TAG, "timeout fragment");
    }

    /**
     * Units step in manual mode, the mode onBackPressed treats as "came from the mode fragment".
     */
    @Subscribe
    public void onEvent(OnUnitPersonalizationEvent event){
        PersonalizationSettingUnitsFragment units_fragment = new PersonalizationSettingUnitsFragment();
        mCurrentFragment = units_fragment;
        units_fragment.set_personalization_mode(PersonalizationSettingUnitsFragment.PERSONALIZATION_MODE.PERSONAL_MODE_MANUAL);
        FragmentTransaction fs = getSupportFragmentManager().beginTransaction();
        fs.replace(R.id.dynamic_fragment_frame_layout, units_fragment);
        fs.commit();
        Log.v(TAG, "Unit fragment");
    }

    /**
     * Personalization step; back from it posts OnConnectEvent, which restarts the whole activity.
     */
    @Subscribe
    public void onEvent(OnPersonalizationEvent event){
        PersonalizationFragment per_fragment = new PersonalizationFragment();
        mCurrentFragment = per_fragment;
        FragmentTransaction fs = getSupportFragmentManager().beginTransaction();
        fs.replace(R.id.dynamic_fragment_frame_layout, per_fragment);
        fs.commit();
        Log.v(TAG, "Adding fragment");
    }

    /**
     * Same units fragment as the manual path but in default mode, so back from it skips the mode
     * fragment and returns to the personalization step.
     */
    @Subscribe
    public void onEvent(OnDefaultPersonalizationEvent event){
        PersonalizationSettingUnitsFragment units_fragment = new PersonalizationSettingUnitsFragment();
        mCurrentFragment = units_fragment;
        units_fragment.set_personalization_mode(PersonalizationSettingUnitsFragment.PERSONALIZATION_MODE.PERSONAL_MODE_DEFAULT);
        FragmentTransaction fs = getSupportFragmentManager().beginTransaction();
        fs.replace(R.id.dynamic_fragment_frame_layout, units_fragment);
        fs.commit();
    }

    /**
     * Mode step on the manual path; back from it posts OnPersonalizationEvent.
     */
    @Subscribe
    public void onEvent(OnManualPersonalizationEvent event){
        PersonalizationSettingModeFragment mode_fragment = new PersonalizationSettingModeFragment();
        mCurrentFragment = mode_fragment;
        FragmentTransaction fs = getSupportFragmentManager().beginTransaction();
        fs.replace(R.id.dynamic_fragment_frame_layout, mode_fragment);
        fs.commit();
    }

    @Subscribe
    public void onEvent(OnConnectEvent event){
        // Restarts this same activity, with the same "from" extra, and finishes the current one.
        // The flow then begins again at ConnectFragment.
        startActivity(new Intent(PersonalizationActivity.this, PersonalizationActivity.class).putExtras(getIntent()));
        // finish ends this instance, which stays subscribed until its own onDestroy unregisters
        // it.
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate; without it EventBus would keep a reference to
        // the destroyed activity and keep delivering events to it.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Dispatch is by simple class name string, so renaming a fragment class, or using a
        // subclass, silently sends it to the default case.
        String fragment = mCurrentFragment.getClass().getSimpleName();
        switch (fragment){
            case "PersonalizationFragment":
                // Example: back on PersonalizationFragment posts OnConnectEvent, whose handler
                // restarts the activity at ConnectFragment.
                EventBus.getDefault().post(new OnConnectEvent());
                break;
            case "PersonalizationSettingModeFragment":
                EventBus.getDefault().post(new OnPersonalizationEvent());
                break;
            case "PersonalizationSettingUnitsFragment":
                // The mode is read through the static getter on the class, not from the
                // mCurrentFragment instance.
                Log.e(TAG, ""+ PersonalizationSettingUnitsFragment.getPersonalizationMode());
                // The constant is on the left of equals, so a null mode does not throw and falls
                // to the else branch. Default mode goes back to PersonalizationFragment; any other
                // mode goes back to PersonalizationSettingModeFragment.
                if( PersonalizationSettingUnitsFragment.PERSONALIZATION_MODE.PERSONAL_MODE_DEFAULT.equals(PersonalizationSettingUnitsFragment.getPersonalizationMode()) ) EventBus.getDefault().post(new OnPersonalizationEvent());
                else EventBus.getDefault().post(new OnManualPersonalizationEvent());
                break;
            case "PersonalizationSettingTimerFragment":
                EventBus.getDefault().post(new OnUnitPersonalizationEvent());
                break;
            case "PersonalizationSettingSoundFragment":
                EventBus.getDefault().post(new OnPersonalizationTimeout());
                break;
            case "PersonalizationSettingMessageFragment":
                EventBus.getDefault().post(new OnPersonalizeBeepEvent());
                break;
            // ConnectFragment and PersonalizationCompleteFragment land here; since no transaction
            // calls addToBackStack, the normal back handling finishes the activity.
            default:
                super.onBackPressed();
                break;
        }

    }
}
