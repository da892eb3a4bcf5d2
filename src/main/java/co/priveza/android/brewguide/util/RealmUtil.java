package co.priveza.android.brewguide.util;

import io.realm.Realm;

/**
 * Opens and closes the app's Realm. Every getRealm must be paired with one closeRealm on the same
 * thread; Realm.init has to have run first (the Application does it).
 */
public class RealmUtil {

    public static Realm getRealm() {
        return Realm.getDefaultInstance();
    }

    /**
     * A null Realm (the screen never opened one) or one already closed is left alone.
     */
    public static void closeRealm(Realm realm) {
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }
}
