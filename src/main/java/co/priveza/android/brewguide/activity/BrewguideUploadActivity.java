package co.priveza.android.brewguide.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.fragment.ConnectFragment;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.util.RealmUtil;
import co.priveza.android.brewguide.util.StringUtil;
import co.priveza.communications.events.ManualDisconnectEvent;

import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;

/**
 * Uploads one brew guide to the scale. The brew is a stored one given by its "uuid", or else the
 * Serializable "scaned_brew". ConnectFragment connects the scale and uploads it in brew guide mode.
 */
public class BrewguideUploadActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brewguide_upload);

        Brew brew;
        String uuid = getIntent().getStringExtra("uuid");
        if (!StringUtil.isNullOrEmpty(uuid)) {
            // getBrew returns a detached copy, so the Realm can be closed right away.
            Realm realm = RealmUtil.getRealm();
            brew = new BrewDao(realm).getBrew(uuid);
            RealmUtil.closeRealm(realm);
        } else {
            brew = (Brew) getIntent().getSerializableExtra("scaned_brew");
        }

        ConnectFragment connect_fragment = new ConnectFragment();
        connect_fragment.set_upload_mode(ConnectFragment.UPLOAD_MODE.MODE_BREWGUIDE);
        connect_fragment.brew = brew;
        FragmentTransaction fs = getSupportFragmentManager().beginTransaction();
        fs.replace(R.id.upload_fragment_frame_layout, connect_fragment);
        fs.commit();
    }

    /**
     * Disconnects first, as the fragment's close button does, so the scale link is not left open.
     */
    @Override
    public void onBackPressed() {
        EventBus.getDefault().post(new ManualDisconnectEvent());
        super.onBackPressed();
    }
}
