package co.priveza.android.brewguide;

import android.content.pm.ProviderInfo;

import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;

/**
 * The app under Robolectric (robolectric.properties), made anew for each test. Robolectric does
 * not create the manifest's content providers, so this one attaches Picasso's, which hands Picasso
 * the context. Robolectric never destroys the screens of earlier tests and drops the main-thread
 * messages left at a test's end, one of which may be the event bus's delivery of main-thread
 * events; so each test gets a new process-wide event bus first.
 */
public class TestBrewguide extends Brewguide {

    @Override
    public void onCreate() {
        try {
            Field field = EventBus.class.getDeclaredField("defaultInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        ProviderInfo info = new ProviderInfo();
        info.authority = getPackageName() + ".com.squareup.picasso";
        new PicassoProvider().attachInfo(this, info);
    }
}
