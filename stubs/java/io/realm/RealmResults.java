package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * Stand-in for Realm Java's io.realm.RealmResults (Realm is not served here, and its native library
 * does not run on a desktop JVM). The stored objects a query found, in the query's order. Unlike
 * Realm's live results it is a snapshot taken by findAll; the app reads it right away. It cannot be
 * added to or removed from.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final List<E> objects;

    RealmResults(List<E> objects) {
        this.objects = objects;
    }

    @Override
    public E get(int location) {
        return objects.get(location);
    }

    @Override
    public int size() {
        return objects.size();
    }
}
