package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for Realm Java's io.realm.RealmQuery (Realm is not served here, and its native library
 * does not run on a desktop JVM). Filters the stored objects of one class by field values, read by
 * reflection, and sorts them by one field.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Condition> conditions = new ArrayList<>();
    private Field sortField;
    private Sort sortOrder;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.add(new Condition(Realm.persistedField(clazz, fieldName), value, true));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        conditions.add(new Condition(Realm.persistedField(clazz, fieldName), value, true));
        return this;
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        conditions.add(new Condition(Realm.persistedField(clazz, fieldName), value, false));
        return this;
    }

    /**
     * Orders the results by one field (String, number, boolean or Date). As in Realm, null values
     * come first in ascending order and last in descending order; equal values keep the order in
     * which they were stored.
     */
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = Realm.persistedField(clazz, fieldName);
        this.sortOrder = sortOrder;
        return this;
    }

    public RealmResults<E> findAll() {
        realm.checkOpen();
        List<E> found = new ArrayList<>();
        for (RealmObject object : Realm.snapshot(clazz)) {
            if (matches(object)) {
                found.add(clazz.cast(object));
            }
        }
        if (sortField != null) {
            Collections.sort(found, new Comparator<E>() {
                @Override
                public int compare(E a, E b) {
                    int result = compareValues(Realm.read(sortField, a), Realm.read(sortField, b));
                    return sortOrder == Sort.DESCENDING ? -result : result;
                }
            });
        }
        return new RealmResults<>(found);
    }

    /**
     * The first object findAll would give, or null when none matches.
     */
    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    private boolean matches(RealmObject object) {
        for (Condition condition : conditions) {
            boolean equal = valuesEqual(Realm.read(condition.field, object), condition.value);
            if (equal != condition.equal) {
                return false;
            }
        }
        return true;
    }

    /**
     * Numbers are compared by value, so an Integer matches an int, long or float field.
     */
    private static boolean valuesEqual(Object fieldValue, Object value) {
        if (fieldValue instanceof Number && value instanceof Number) {
            return Double.compare(((Number) fieldValue).doubleValue(), ((Number) value).doubleValue()) == 0;
        }
        return fieldValue == null ? value == null : fieldValue.equals(value);
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    private static class Condition {
        final Field field;
        final Object value;
        final boolean equal;

        Condition(Field field, Object value, boolean equal) {
            this.field = field;
            this.value = value;
            this.equal = equal;
        }
    }
}
