package io.realm;

/**
 * Stand-in for Realm Java's io.realm.Sort (Realm is not served here, and its native library does
 * not run on a desktop JVM). The order RealmQuery.sort puts the results in.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
