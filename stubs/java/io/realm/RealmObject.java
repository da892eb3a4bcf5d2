package io.realm;

/**
 * Stand-in for Realm Java's io.realm.RealmObject (Realm is not served here, and its native library
 * does not run on a desktop JVM). The base class of the stored models; it holds no state of its
 * own, so Gson and Java serialization of a model see only the model's fields.
 */
public abstract class RealmObject {

    /**
     * Removes this stored object from the in-memory store. Like Realm, it must be called inside a
     * write transaction, on an object a query returned.
     */
    public final void deleteFromRealm() {
        Realm.delete(this);
    }
}
