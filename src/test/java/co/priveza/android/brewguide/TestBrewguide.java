package co.priveza.android.brewguide;

import android.content.pm.ProviderInfo;

import com.squareup.picasso.PicassoProvider;

/**
 * The app under Robolectric (robolectric.properties): Robolectric does not create the manifest's
 * content providers, so this one attaches Picasso's, which hands Picasso the context.
 */
public class TestBrewguide extends Brewguide {

    @Override
    public void onCreate() {
        super.onCreate();
        ProviderInfo info = new ProviderInfo();
        info.authority = getPackageName() + ".com.squareup.picasso";
        new PicassoProvider().attachInfo(this, info);
    }
}
