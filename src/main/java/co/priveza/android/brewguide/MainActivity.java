package co.priveza.android.brewguide;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import co.priveza.android.brewguide.activity.HomeActivity;
import co.priveza.android.brewguide.event.ShowBrewGuideEvent;
import co.priveza.android.brewguide.model.AccountPreference;

import org.greenrobot.eventbus.EventBus;

/**
 * The launcher: hosts the log-in flow of res/xml/nav_graph, or sends a signed-in user (and a brew
 * link they open) straight to the home screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (new AccountPreference(this).isLoggedIn()) {
            Uri link = getIntent().getData();
            if (link != null && EventBus.getDefault().hasSubscriberForEvent(ShowBrewGuideEvent.class)) {
                // The home screen is already open: it shows the brew itself.
                EventBus.getDefault().post(new ShowBrewGuideEvent(link.getLastPathSegment()));
            } else {
                Intent intent = new Intent(this, HomeActivity.class);
                if (link != null) {
                    intent.putExtra("ObjectIdFromDeepLink", link.getLastPathSegment());
                }
                startActivity(intent);
            }
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
    }
}
