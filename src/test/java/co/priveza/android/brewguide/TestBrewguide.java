package co.priveza.android.brewguide;

import android.content.pm.ProviderInfo;

import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * The app under Robolectric (robolectric.properties), made anew for each test. Robolectric does
 * not create the manifest's content providers, so this one attaches Picasso's, which hands Picasso
 * the context; and as Robolectric never destroys the screens of earlier tests, it takes them off
 * the process-wide event bus first.
 */
public class TestBrewguide extends Brewguide {

    @Override
    public void onCreate() {
        try {
            Field field = EventBus.class.getDeclaredField("typesBySubscriber");
            field.setAccessible(true);
            for (Object subscriber : new ArrayList<>(((Map<?, ?>) field.get(EventBus.getDefault())).keySet())) {
                EventBus.getDefault().unregister(subscriber);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        ProviderInfo info = new ProviderInfo();
        info.authority = getPackageName() + ".com.squareup.picasso";
        new PicassoProvider().attachInfo(this, info);
    }
}
