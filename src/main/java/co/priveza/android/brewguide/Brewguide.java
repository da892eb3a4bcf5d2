package co.priveza.android.brewguide;

import android.app.Application;

import co.priveza.android.brewguide.util.Util;
import co.priveza.brewguide.BrewguideUploader;
import co.priveza.brewguide.events.PearlSStatusEvent;
import co.priveza.communications.scaleService.SimulatedScale;

import com.parse.Parse;

import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The Application: sets up the local store, Parse and the scale for the whole app, and keeps the
 * scale's last status for the screens that read it on resume.
 */
public class Brewguide extends Application {

    public static BrewguideUploader brewguideUploader;
    public static PearlSStatusEvent pearlSStatusEvent;

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        brewguideUploader = new BrewguideUploader();
        SimulatedScale.start(brewguideUploader);
        Util.saveLaunchDate(this);
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onPearlSStatusEvent(PearlSStatusEvent event) {
        pearlSStatusEvent = event;
    }
}
