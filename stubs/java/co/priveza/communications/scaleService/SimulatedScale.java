/*
 * Stand-in for the maker's Bluetooth scale library and the scale itself (co.priveza.communications,
 * co.priveza.brewguide and co.priveza.ble are not served here, nor is the device): a simulated
 * Pearl S that answers the app on the default EventBus.
 *
 * - DistanceConnectEvent connects it: ScaleConnectStateEvent(true), NewScaleConnectionStateEvent,
 *   FirmwareEvent and a PearlSStatusEvent, then a WeightEvent every WEIGHT_INTERVAL_MS while
 *   connected (the load on the pan, in the unit set on the scale).
 * - ManualDisconnectEvent disconnects it: ScaleConnectStateEvent(false), readings stop and an
 *   upload in progress is dropped.
 * - PearlSModeEvent(setting, value) sets that setting; the scale answers with a PearlSStatusEvent
 *   holding all its settings. RequestPearlSStatueEvent answers with the same status.
 * - BrewguideCommandEvent with a sync command sends the uploader's data (BrewguideUploader
 *   .getUploadData) in CHUNK_SIZE parts, one every CHUNK_INTERVAL_MS, each followed by a
 *   PearlSUploadProgressEvent with the share received so far; the last one is 100. With nothing
 *   to send the command is refused: no progress comes, as with a scale that does not answer.
 * - While disconnected, the scale answers nothing but a connect request.
 *
 * Events go out from the scale's own thread, as the library's Bluetooth callbacks do, except the
 * weight readings, which are posted on the main thread (their subscriber touches views).
 */
package co.priveza.communications.scaleService;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicIntegerArray;

import co.priveza.ble.events.ScaleConnectStateEvent;
import co.priveza.brewguide.BrewguideUploader;
import co.priveza.brewguide.events.BrewguideCommandEvent;
import co.priveza.brewguide.events.PearlSModeEvent;
import co.priveza.brewguide.events.PearlSStatusEvent;
import co.priveza.brewguide.events.PearlSUploadProgressEvent;
import co.priveza.brewguide.events.RequestPearlSStatueEvent;
import co.priveza.communications.events.DistanceConnectEvent;
import co.priveza.communications.events.FirmwareEvent;
import co.priveza.communications.events.ManualDisconnectEvent;
import co.priveza.communications.events.WeightEvent;
import co.priveza.communications.model.ScaleWeight;
import co.priveza.communications.protocol.ver20.ScaleProtocol;
import co.priveza.communications.protocol.ver20.ScaleProtocol.ESETTING_ITEM;
import co.priveza.communications.scaleService.gatt.Log;
import co.priveza.communications.scaleevent.NewScaleConnectionStateEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SimulatedScale {

    private static final String TAG = "SimulatedScale";

    public static final long WEIGHT_INTERVAL_MS = 200;
    public static final int CHUNK_SIZE = 20;
    public static final long CHUNK_INTERVAL_MS = 20;

    private static final String FIRMWARE_VERSION = "1.0.0";
    private static final boolean HAS_POUROVER_AUTOSTART_MODE = true;

    private static final int UNIT_GRAM = 0x02;
    private static final int UNIT_OUNCE = 0x05;
    private static final double GRAMS_PER_OUNCE = 28.349523125;

    private static SimulatedScale instance;

    private final BrewguideUploader uploader;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    /** Settings by ESETTING_ITEM ordinal; written on the worker, read also by the main thread. */
    private final AtomicIntegerArray settings = new AtomicIntegerArray(ESETTING_ITEM.values().length);
    private volatile boolean connected = false;
    private volatile double loadGrams = 0;
    private final AtomicBoolean weightPending = new AtomicBoolean(false);

    // Only touched on the worker thread.
    private ScheduledFuture<?> weightTicker;
    private Object currentUpload;
    private volatile byte[] lastUpload;

    private SimulatedScale(BrewguideUploader uploader) {
        this.uploader = uploader;
        // Factory settings.
        set(ESETTING_ITEM.e_setting_unit, UNIT_GRAM);
        set(ESETTING_ITEM.e_setting_sleep, 0x02);
        set(ESETTING_ITEM.e_setting_sound, 1);
        set(ESETTING_ITEM.e_setting_weighingmode, 1);
        set(ESETTING_ITEM.e_setting_dual_displaymode, 0);
        set(ESETTING_ITEM.e_setting_pourover_mode, 1);
        set(ESETTING_ITEM.e_setting_pourover_autostart_mode, 0);
        set(ESETTING_ITEM.e_setting_espresso_mode, 1);
        set(ESETTING_ITEM.e_setting_protafilter_mode, 0);
        set(ESETTING_ITEM.e_setting_flowrate_mode, 0);
        set(ESETTING_ITEM.e_setting_hello_msg_mode, 0);
    }

    /**
     * Puts a new scale, disconnected and with factory settings, on the default EventBus; the
     * uploader is the one whose data sync commands send. A scale started before is stopped first.
     */
    public static synchronized void start(BrewguideUploader uploader) {
        stop();
        instance = new SimulatedScale(uploader);
        EventBus.getDefault().register(instance);
    }

    /** Takes the scale off the bus and ends its thread; nothing more is posted. */
    public static synchronized void stop() {
        if (instance != null) {
            EventBus.getDefault().unregister(instance);
            instance.connected = false;
            instance.worker.shutdownNow();
            instance = null;
        }
    }

    /** The data of the last upload the scale received whole, or null. */
    public static synchronized byte[] getLastUpload() {
        return instance == null || instance.lastUpload == null ? null : instance.lastUpload.clone();
    }

    private int get(ESETTING_ITEM item) {
        return settings.get(item.ordinal());
    }

    private void set(ESETTING_ITEM item, int value) {
        settings.set(item.ordinal(), value);
    }

    @Subscribe
    public void onEvent(DistanceConnectEvent event) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        });
    }

    @Subscribe
    public void onEvent(ManualDisconnectEvent event) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        });
    }

    @Subscribe
    public void onEvent(final PearlSModeEvent event) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    return;
                }
                Log.v(TAG, "Setting " + event.setting + " = " + event.value);
                set(event.setting, event.value);
                EventBus.getDefault().post(status());
            }
        });
    }

    @Subscribe
    public void onEvent(RequestPearlSStatueEvent event) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    EventBus.getDefault().post(status());
                }
            }
        });
    }

    @Subscribe
    public void onEvent(final BrewguideCommandEvent event) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                command(event.command, event.parameter);
            }
        });
    }

    private void connect() {
        if (!connected) {
            connected = true;
            weightTicker = worker.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    postWeight();
                }
            }, WEIGHT_INTERVAL_MS, WEIGHT_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
        // A connect request while connected reports the same connection again.
        EventBus.getDefault().post(new ScaleConnectStateEvent(true));
        EventBus.getDefault().post(new NewScaleConnectionStateEvent());
        EventBus.getDefault().post(new FirmwareEvent(FIRMWARE_VERSION, HAS_POUROVER_AUTOSTART_MODE));
        EventBus.getDefault().post(status());
    }

    private void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        weightTicker.cancel(false);
        weightTicker = null;
        currentUpload = null;
        EventBus.getDefault().post(new ScaleConnectStateEvent(false));
    }

    private PearlSStatusEvent status() {
        PearlSStatusEvent status = new PearlSStatusEvent();
        status.unit = get(ESETTING_ITEM.e_setting_unit);
        status.autoOff = get(ESETTING_ITEM.e_setting_sleep);
        status.beep = get(ESETTING_ITEM.e_setting_sound);
        status.weighingMode = get(ESETTING_ITEM.e_setting_weighingmode);
        status.dualDispMode = get(ESETTING_ITEM.e_setting_dual_displaymode);
        status.pourOverMode = get(ESETTING_ITEM.e_setting_pourover_mode);
        status.pourOverAutoStartMode = get(ESETTING_ITEM.e_setting_pourover_autostart_mode);
        status.espressoMode = get(ESETTING_ITEM.e_setting_espresso_mode);
        status.protaMode = get(ESETTING_ITEM.e_setting_protafilter_mode);
        status.flowRatemode = get(ESETTING_ITEM.e_setting_flowrate_mode);
        status.helloMsgMode = get(ESETTING_ITEM.e_setting_hello_msg_mode);
        return status;
    }

    /**
     * One reading waits on the main thread at a time, so readings do not pile up while the main
     * looper is held; the value is taken when it is delivered.
     */
    private void postWeight() {
        if (!weightPending.compareAndSet(false, true)) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                weightPending.set(false);
                if (!connected || !EventBus.getDefault().hasSubscriberForEvent(WeightEvent.class)) {
                    return;
                }
                ScaleWeight weight;
                if (get(ESETTING_ITEM.e_setting_unit) == UNIT_OUNCE) {
                    weight = new ScaleWeight(loadGrams / GRAMS_PER_OUNCE, "oz");
                } else {
                    weight = new ScaleWeight(loadGrams, "g");
                }
                EventBus.getDefault().post(new WeightEvent(weight));
            }
        });
    }

    private void command(short command, short parameter) {
        if (!connected) {
            return;
        }
        ScaleProtocol.ECMD[] commands = ScaleProtocol.ECMD.values();
        if (command < 0 || command >= commands.length) {
            Log.e(TAG, "Unknown command " + command);
            return;
        }
        Log.v(TAG, "Command " + commands[command] + " (" + parameter + "), " + uploader.upload_mode);
        final byte[] data = uploader.getUploadData();
        if (data == null) {
            Log.e(TAG, "Upload refused: nothing to send for " + uploader.upload_mode);
            return;
        }
        final BrewguideUploader.UPLOAD_MODE mode = uploader.upload_mode;
        final Object upload = new Object();
        currentUpload = upload;
        // The first part, like every later one, takes the link CHUNK_INTERVAL_MS to arrive.
        worker.schedule(new Runnable() {
            @Override
            public void run() {
                receiveChunk(upload, mode, data, new ByteArrayOutputStream(), 0);
            }
        }, CHUNK_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void receiveChunk(final Object upload, final BrewguideUploader.UPLOAD_MODE mode, final byte[] data,
                              final ByteArrayOutputStream received, int offset) {
        // A disconnect or a newer upload ends this one.
        if (upload != currentUpload) {
            return;
        }
        int length = Math.min(CHUNK_SIZE, data.length - offset);
        received.write(data, offset, length);
        final int next = offset + length;
        int progress = (int) ((long) next * 100 / data.length);
        if (next == data.length) {
            currentUpload = null;
            lastUpload = received.toByteArray();
            if (mode == BrewguideUploader.UPLOAD_MODE.upload_mode_hello) {
                // A received hello message is shown from then on.
                set(ESETTING_ITEM.e_setting_hello_msg_mode, 1);
            }
        } else {
            worker.schedule(new Runnable() {
                @Override
                public void run() {
                    receiveChunk(upload, mode, data, received, next);
                }
            }, CHUNK_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
        EventBus.getDefault().post(new PearlSUploadProgressEvent(progress));
    }
}
