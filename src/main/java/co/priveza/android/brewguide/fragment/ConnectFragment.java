/*
 * Runs a screen that connects to a scale and can then upload a brew guide to it, with all messages
 * passing through the default EventBus. A connect tap checks location permission and Bluetooth,
 * posts a connect request and starts a watchdog timer. Connection-state and weight events then
 * swap the images, text and buttons. In brew-guide mode the second button gives the Brew to the
 * shared uploader and posts a sync command; progress events then show a percentage and restart a
 * stall watchdog. The flags is_uploading, has_uploaded and upload_error are shared by bus
 * handlers, timer threads and click listeners, and decide what each event shows.
 */
package co.priveza.android.brewguide.fragment;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.priveza.android.brewguide.Brewguide;
import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.anim.DotsLoading;
import co.priveza.android.brewguide.flow.events.OnPersonalizationEvent;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.util.DialogHelper;
import co.priveza.android.brewguide.util.PermissionUtil;
import co.priveza.android.brewguide.util.SPHelper;
import co.priveza.ble.events.ScaleConnectStateEvent;
import co.priveza.brewguide.BrewguideUploader;
import co.priveza.brewguide.events.BrewguideCommandEvent;
import co.priveza.brewguide.events.PearlSModeEvent;
import co.priveza.brewguide.events.PearlSUploadProgressEvent;
import co.priveza.communications.events.DistanceConnectEvent;
import co.priveza.communications.events.FirmwareEvent;
import co.priveza.communications.events.ManualDisconnectEvent;
import co.priveza.communications.events.WeightEvent;
import co.priveza.communications.protocol.ver20.ScaleProtocol;
import co.priveza.communications.scaleService.gatt.Log;
import co.priveza.communications.scaleevent.NewScaleConnectionStateEvent;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectFragment extends Fragment {
    /**
     * Time in ms of the latest upload progress event; 0 means none has arrived yet, which skips
     * the delta log and makes the first upload watchdog see a very large gap.
     */
    long last_data_time = 0;
    /**
     * Time in ms of the latest weight reading; the connect watchdog takes a recent reading as
     * proof that the connection is live.
     */
    long last_weight_time =0;


    private Button connectBtn, personalizationBtn;
    private TextView disconnectText;
    private ImageView scaleDeactivateImg, scaleActivateImg, uploadingImg;
    /**
     * The connecting and uploading dot animations; onViewCreated assigns them and every handler
     * that runs later uses them.
     */
    @Nullable
    private DotsLoading loading, upLoading;
    private BluetoothAdapter blueadapter;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not compare
     * against it.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private static final String TAG = "ConnectFragment";

    private ConstraintLayout layout_progress;
    /**
     * Set by the upload tap; from then on weight readings stop rewriting the title and message, so
     * the percentage stays on screen.
     */
    private boolean is_uploading = false;
    /**
     * Set at 100% progress. It keeps a later disconnected state from resetting the screen, and it
     * makes the second button finish the activity.
     */
    private boolean has_uploaded = false;
    /**
     * Set by an upload watchdog when progress stalls; the weight handler and the second button
     * test it before anything else.
     */
    private boolean upload_error = false;
    /**
     * Upload watchdog, replaced on every progress event so that only the newest check is pending.
     */
    private Timer dataCheckTimer;
    /**
     * Single check after a connect attempt, cancelled as soon as a connected state arrives.
     */
    private Timer connectCheckTimer;

    /**
     * Static, so the value written by the latest FirmwareEvent outlives this fragment and can be
     * read without an instance.
     */
    public static boolean havePourOverAutoStartMode = false;

    /**
     * Guide to upload; it must be set before the upload tap, which reads its step items and builds
     * the upload data from it.
     */
    public Brew brew;

    /**
     * Brew-guide mode leads to an upload once connected; message mode makes the second button post
     * OnPersonalizationEvent instead.
     */
    public enum UPLOAD_MODE
    {
        MODE_BREWGUIDE,
        MODE_MESSAGE
    }

    /**
     * Stays null until set_upload_mode is called; the connection, weight and button handlers all
     * branch on it.
     */
    private UPLOAD_MODE upload_mode;

    public void set_upload_mode(UPLOAD_MODE mode)
    {
        upload_mode = mode;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The result is ignored here; the call only asks for location permission early, and the
        // connect tap checks it again.
        isPermissionGranted();

        // Paired with the unregister in onDestroyView. Flags are reset so each new view starts on
        // the connect screen.
        EventBus.getDefault().register(this);
        is_uploading = false;
        has_uploaded =false;
        upload_error = false;

        return inflater.inflate(R.layout.fragment_connect, container, false);
    }

    @Subscribe
    public void onEvent(PearlSUploadProgressEvent event)
    {
        Log.v("PearlSUploadProgressEvent", "Progress " + event.progress);

        // Progress times are logged as the gap since the previous event, which helps show how
        // steadily data arrives.
        if (last_data_time != 0) {
            Log.v("PearlSUploadProgressEvent", "Data delta time=" + (System.currentTimeMillis() - last_data_time));
        }

        last_data_time = System.currentTimeMillis();

        // Each event cancels the pending watchdog and starts a new 2 s one, so an error fires only
        // after 2 s with no event. Example: events at 0 and 1500 ms, then silence; the second
        // timer runs at 3500 ms, sees 2000 ms since the last data and flags an error.
        if (dataCheckTimer != null)
        {
            dataCheckTimer.cancel();
        }

        dataCheckTimer = new Timer();
        dataCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The elapsed time is checked again because the task runs on the Timer thread;
                // process_upload_error moves the UI work to the main thread.
                if (System.currentTimeMillis() - last_data_time >= 2000) {
                    upload_error = true;
                    process_upload_error();
                }
            }
        }, 2000);

        // The handler runs on the posting thread by default, so view changes go through
        // runOnUiThread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // At 100% the watchdog is cancelled and a disconnect is posted. has_uploaded is
                // set first so that a disconnected state event leaves the completion screen
                // showing.
                if (event.progress == 100)
                {
                    has_uploaded = true;
                    if (dataCheckTimer != null)
                    {
                        dataCheckTimer.cancel();
                    }

                    EventBus.getDefault().post(new ManualDisconnectEvent());
                    upLoading.stopAnimator();
                    layout_progress.setVisibility(View.GONE);
                    personalizationBtn.setVisibility(View.VISIBLE);
                    personalizationBtn.setText(getResources().getString(R.string.done));
                    ((TextView) getView().findViewById(R.id.connect_tittle_textview)).setText(getResources().getString(R.string.upload_complete));
                }

                // For example, progress 42 gives "42%". Locale.US keeps the digits ASCII, and the
                // text is updated for every value including 100.
                String new_progress_str = String.format(Locale.US, "%d", event.progress) + "%";
                ((TextView) getView().findViewById(R.id.connect_message_textview)).setText(new_progress_str);
            }
        });
    }

    /**
     * Shows the error title and turns the second button into Back; a tap on it then sees
     * upload_error, disconnects and finishes. Nothing happens if the fragment is detached.
     */
    private void process_upload_error()
    {

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A watchdog that fires after a completed upload leaves the done screen
                    // unchanged.
                    if (has_uploaded == false) {
                        ((TextView) getView().findViewById(R.id.connect_tittle_textview)).setText(getResources().getString(R.string.upload_brewguide_error));
                        upLoading.stopAnimator();
                        personalizationBtn.setVisibility(View.VISIBLE);
                        personalizationBtn.setText(getResources().getString(R.string.back));
                    }
                }
            });
        }
    }

    /**
     * Called from the connect watchdog thread. It shows the try-again text, stops the dots and
     * makes the connect button clickable again so the user can retry.
     */
    private void process_connect_error() {

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    ((TextView) getView().findViewById(R.id.connect_message_textview)).setText(getResources().getString(R.string.try_again));
                    loading.stopAnimator();
                    connectBtn.setText(getResources().getString(R.string.connect));
                    connectBtn.setClickable(true);
                }
            });
        }
    }


    /**
     * Stores whether the connected scale's firmware supports auto-starting the pour-over timer, in
     * the static flag.
     */
    @Subscribe
    public void onEvent(FirmwareEvent event) {
        String tag = "Mike";
        Log.d(tag, "Firmware Version: " + event.getFirmwareVersion());

        // Check if there's the feature of "Auto start timer".
        havePourOverAutoStartMode = event.havePourOverAutoStartMode();
    }

    /**
     * Delivered on the main thread. A connected state cancels the connect watchdog so it cannot
     * show the retry message; a disconnected state restores the initial connect screen unless an
     * upload has completed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScaleConnectStateEvent event) {
        if (event.isConnected) {
            if (connectCheckTimer != null)
            {
                connectCheckTimer.cancel();
            }

            if (upload_mode == UPLOAD_MODE.MODE_BREWGUIDE) {
                scaleDeactivateImg.setVisibility(View.GONE);
                scaleActivateImg.setVisibility(View.GONE);
                uploadingImg.setVisibility(View.VISIBLE);
                personalizationBtn.setText(getResources().getString(R.string.upload_brewguide));
            }
            else
            {
                ((TextView) getView().findViewById(R.id.connect_message_textview)).setText(getResources().getString(R.string.successfully_connected_message));
            }

            loading.stopAnimator();
            connectBtn.setText(getResources().getString(R.string.connect));
            // The connect button is hidden and made unclickable so that no second connect can be
            // requested while connected.
            connectBtn.setClickable(false);
            connectBtn.setVisibility(View.GONE);

            personalizationBtn.setVisibility(View.VISIBLE);
            disconnectText.setVisibility(View.VISIBLE);
        } else {
            // After a completed upload the disconnect is expected, so the done screen stays.
            if (!has_uploaded) {
                //Disconnect
                scaleDeactivateImg.setVisibility(View.VISIBLE);
                scaleActivateImg.setVisibility(View.GONE);
                uploadingImg.setVisibility(View.GONE);

                disconnectText.setVisibility(View.GONE);
                connectBtn.setVisibility(View.VISIBLE);
                connectBtn.setClickable(true);
                personalizationBtn.setVisibility(View.GONE);

                TextView title = (TextView) getView().findViewById(R.id.connect_tittle_textview);
                TextView message = (TextView) getView().findViewById(R.id.connect_message_textview);

                title.setText(getResources().getString(R.string.connect_to_pearl_s));
                message.setTypeface(Typeface.DEFAULT);
                // Weight readings make the message bold; this resets the typeface and size (14 sp)
                // for the plain instruction text.
                message.setTextSize(14);
                message.setText(getResources().getString(R.string.connect_to_pearl_s_message));
            }
        }
    }

    /**
     * On a new connection, posts a unit setting that matches the stored weighing preference: the
     * exact string "Gram (g)" selects one value, and anything else selects the other.
     */
    @Subscribe
    public void onEvent(NewScaleConnectionStateEvent event) {
        if (SPHelper.getUnitsWeighing(getActivity()).equals("Gram (g)")) {
            PearlSModeEvent pearlSModeEvent = new PearlSModeEvent(ScaleProtocol.ESETTING_ITEM.e_setting_unit, 2);
            EventBus.getDefault().post(pearlSModeEvent);
        } else {
            PearlSModeEvent pearlSModeEvent = new PearlSModeEvent(ScaleProtocol.ESETTING_ITEM.e_setting_unit, 5);
            EventBus.getDefault().post(pearlSModeEvent);
        }
    }

    /**
     * The timestamp is recorded before any early return, so readings during an upload still count
     * as a live connection for the connect watchdog.
     */
    @Subscribe
    public void onEvent(WeightEvent event) {
        last_weight_time = System.currentTimeMillis();
        // A stalled upload takes priority: each reading shows the error screen again instead of
        // the weight.
        if (upload_error) {
            process_upload_error();
            return;
        }

        if (is_uploading)
        {
            return;
        }

        String unit = event.weight.getUnitText();
        double value = event.weight.getValue();

        TextView title = getView().findViewById(R.id.connect_tittle_textview);
        scaleDeactivateImg.setVisibility(View.GONE);
        scaleActivateImg.setVisibility(View.VISIBLE);
        title.setText(getResources().getString(R.string.connect_to_pearl_s_success_msg));

        TextView message = getView().findViewById(R.id.connect_message_textview);

        // Grams show one decimal and ounces three: 12.34 g gives "12.3 g" and 0.4567 oz gives
        // "0.457 oz". Any other unit leaves the previous text.
        switch (unit) {
            case "g":
                message.setText(String.format(Locale.US, "%.1f", value) + " " + unit);
                break;
            case "oz":
                message.setText(String.format(Locale.US, "%.3f", value) + " " + unit);
                break;
            default:
                break;
        }
        // Adds bold to the current typeface; the disconnected branch of the state handler sets it
        // back to the default.
        message.setTypeface(message.getTypeface(), Typeface.BOLD);
        loading.stopAnimator();
        disconnectText.setVisibility(View.VISIBLE);
        connectBtn.setVisibility(View.GONE);
        personalizationBtn.setVisibility(View.VISIBLE);

        // In brew-guide mode every reading swaps the active-scale image for the upload image and
        // offers the upload.
        if (upload_mode == UPLOAD_MODE.MODE_BREWGUIDE) {
            scaleActivateImg.setVisibility(View.GONE);
            uploadingImg.setVisibility(View.VISIBLE);
            personalizationBtn.setText(getResources().getString(R.string.upload_brewguide));
        }
    }


    /**
     * On API 23 and above, requests coarse location if it is missing and returns false; the answer
     * arrives later in onRequestPermissionsResult. Older versions grant permissions at install, so
     * the method returns true.
     */
    private boolean isPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        String deniedMsg = getResources().getString(R.string.permission_denied_msg);
        // An empty result, as when the request is cancelled, counts as denied. A permission
        // refused for good leads to a settings dialog; other refusals show a toast. If permission
        // is granted nothing happens here, and the user taps connect again.
        if (grantResults.length > 0) {
            if (!PermissionUtil.allPermissionsGranted(grantResults)) {
                if (PermissionUtil.somePermissionForeverDenied(getActivity(), permissions)) {
                    DialogHelper.showGoSettingDialog(getActivity(), getResources().getString(R.string.permission_request_title),
                            getResources().getString(R.string.permission_request_msg));
                } else {
                    Toast.makeText(getActivity(), deniedMsg, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(getActivity(), deniedMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unregisters from the bus and cancels both timers so that no handler or timer reaches the
     * destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.v("Connect Fragment", "Unregister event bus");
        EventBus.getDefault().unregister(this);
        if (dataCheckTimer != null) {
            dataCheckTimer.cancel();
        }
        if (connectCheckTimer != null) {
            connectCheckTimer.cancel();
        }
    }

    /**
     * If there is an adapter and it is off, only the Bluetooth settings dialog is shown.
     * Otherwise, including when the device has no adapter, a connect request is posted and the
     * connecting state is shown.
     */
    private void scanAndConnectDevice() {
        if (blueadapter != null && !blueadapter.isEnabled()) {
            showGoSettingsDialog();
        } else {
            TextView title = getView().findViewById(R.id.connect_tittle_textview);
            TextView message = getView().findViewById(R.id.connect_message_textview);
            EventBus.getDefault().post(new DistanceConnectEvent());
            title.setText(getResources().getString(R.string.connect_to_pearl_s));
            message.setText(getResources().getString(R.string.connecting) + "...");
            connectBtn.setText(getResources().getString(R.string.connecting));
            connectBtn.setClickable(false);
            loading.startAnimator();

            if (connectCheckTimer != null)
            {
                connectCheckTimer.cancel();
            }

            // Zeroing the time means only a reading from this attempt counts. The single check at
            // 10 s reports failure unless a reading came in the last 5 s: a last reading at 3 s
            // gives 7000 ms and fails, one at 6 s gives 4000 ms and passes.
            last_weight_time = 0;
            connectCheckTimer = new Timer();
            connectCheckTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (System.currentTimeMillis() - last_weight_time > 5000) {
                        process_connect_error();
                    }
                }
            }, 10000);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() already returns the view that onCreateView inflated, the same one passed in
        // here.
        scaleDeactivateImg = (ImageView) getView().findViewById(R.id.scale_deactivate_img);
        scaleActivateImg = (ImageView) getView().findViewById(R.id.scale_activate_img);
        uploadingImg = (ImageView) getView().findViewById(R.id.uploading_img);
        connectBtn = (Button) getView().findViewById(R.id.connect_button);
        personalizationBtn = (Button) getView().findViewById(R.id.personalization_button);
        disconnectText = (TextView) getView().findViewById(R.id.disconnect_textview);
        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.loading_anim);

        layout_progress = (ConstraintLayout) getView().findViewById(R.id.layout_progress);
        layout_progress.setVisibility(View.GONE);

        blueadapter = BluetoothAdapter.getDefaultAdapter();
        setTittleView(view);

        loading = (DotsLoading) view.findViewById(R.id.loading);
        upLoading = (DotsLoading) view.findViewById(R.id.uploading);

        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean permissionGranted = isPermissionGranted();
                if (permissionGranted) {
                    scanAndConnectDevice();
                }
            }
        });
        // One button with four roles, checked in this order: Back after an upload error, continue
        // in message mode, start the upload, and Done after the upload.
        personalizationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go personalization
                if (upload_error)
                {
                    EventBus.getDefault().post(new ManualDisconnectEvent());
                    getActivity().finish();
                }
                else if (upload_mode == UPLOAD_MODE.MODE_MESSAGE) {
                    EventBus.getDefault().post(new OnPersonalizationEvent());
                } else if (!has_uploaded) {

                    // With no steps the method shows a toast and returns before anything is
                    // posted, so the button stays visible for another try.
                    if (brew.getStepItems().size() <= 0) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.upload_brewguide_no_step_err), Toast.LENGTH_LONG).show();
                        return;
                    }

                    personalizationBtn.setVisibility(View.GONE);

                    // The shared uploader gets its mode and data before the sync command is posted
                    // on the bus.
                    Brewguide.brewguideUploader.upload_mode = BrewguideUploader.UPLOAD_MODE.upload_mode_brewguide;

                    Brewguide.brewguideUploader.setBrewguideData(new co.priveza.brewguide.model.Brewguide(brew.createParse(getActivity())));
                    // The command id is the ordinal of the sync constant in ScaleProtocol.ECMD,
                    // cast to short.
                    BrewguideCommandEvent event = new BrewguideCommandEvent(( short ) ScaleProtocol.ECMD.new_cmd_sync_brewguide_s.ordinal(), ( short ) 5);
                    EventBus.getDefault().post(event);

                    layout_progress.setVisibility(View.GONE);
                    disconnectText.setVisibility(View.GONE);

                    // From here on, weight readings stop touching the title and message.
                    is_uploading = true;
                    ((TextView) getView().findViewById(R.id.connect_tittle_textview)).setText(getResources().getString(R.string.upload) + "...");

                    String new_progress_str = String.format(Locale.US, "%d", 0) + "%";
                    ((TextView) getView().findViewById(R.id.connect_message_textview)).setText(new_progress_str);
                    upLoading.startAnimator();
                    has_uploaded = false;

                    // First upload watchdog: one check at 10 s that flags an error unless progress
                    // arrived in the last 5 s. The first progress event replaces it with the 2 s
                    // watchdog.
                    dataCheckTimer = new Timer();
                    dataCheckTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (System.currentTimeMillis() - last_data_time > 5000) {
                                upload_error = true;
                                process_upload_error();
                            }
                        }
                    }, 10000);
                } else if (has_uploaded) {
                    EventBus.getDefault().post(new ManualDisconnectEvent());
                    getActivity().finish();
                }
            }
        });

        // Only posts the request; the screen changes when a disconnected ScaleConnectStateEvent
        // arrives.
        disconnectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ManualDisconnectEvent());
            }
        });
    }

    /**
     * The close icon posts a disconnect and then finishes the activity, whatever state the
     * connection or upload is in.
     */
    private void setTittleView(@NonNull View view) {
        TextView tittleTv = (TextView) view.findViewById(R.id.tv_title);
        ImageView img_close = (ImageView) view.findViewById(R.id.btn_cancel);

        tittleTv.setText(getResources().getString(R.string.connect));
        img_close.setVisibility(View.VISIBLE);
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new ManualDisconnectEvent());
                getActivity().finish();
            }
        });
    }

    /**
     * Settings opens the system Bluetooth settings and OK only closes the dialog; the connection
     * is not retried, so the user taps connect again.
     */
    private void showGoSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.connect_to_pearl_s_message));
        builder.setNegativeButton(getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok), null);
        builder.show();
    }
}
