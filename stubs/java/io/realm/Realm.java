package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Realm Java's io.realm.Realm, which is not served here (and whose native library is
 * built for Android, not for a desktop JVM). Only the members the app calls are here.
 *
 * Objects are kept in memory, for the life of the process, in one store shared by every instance.
 * The store holds its own copies of the objects handed to copyToRealm / copyToRealmOrUpdate; those
 * stored objects are the "managed" ones that queries return, so setters called on them (inside a
 * transaction, as with Realm) change what is stored. copyFromRealm gives detached copies. Fields
 * are read and written by reflection; static, transient and @Ignore fields are not stored, so a copy
 * gets them from the model's no-argument constructor.
 *
 * As with Realm, getDefaultInstance hands out one reference-counted instance per thread, and it is
 * closed once close has been called as often as getDefaultInstance.
 */
public class Realm {

    /** The stored objects of each model class, in insertion order. Guarded by itself. */
    private static final Map<Class<?>, List<RealmObject>> store = new HashMap<>();
    private static final ThreadLocal<Realm> threadInstance = new ThreadLocal<>();
    private static volatile boolean initialized;

    private int openCount;
    private boolean inTransaction;

    /**
     * The work of executeTransaction.
     */
    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm() {
    }

    /**
     * Must be called once, as the Application starts, before getDefaultInstance. Nothing is kept on
     * disk, so the context is not used.
     */
    public static void init(Context context) {
        initialized = true;
    }

    public static Realm getDefaultInstance() {
        if (!initialized) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        Realm realm = threadInstance.get();
        if (realm == null) {
            realm = new Realm();
            threadInstance.set(realm);
        }
        realm.openCount++;
        return realm;
    }

    /**
     * Gives back one reference. Closing an instance that is already closed does nothing. An open
     * transaction ends with the last reference.
     */
    public void close() {
        if (openCount == 0) {
            return;
        }
        openCount--;
        if (openCount == 0) {
            inTransaction = false;
            if (threadInstance.get() == this) {
                threadInstance.remove();
            }
        }
    }

    public boolean isClosed() {
        return openCount == 0;
    }

    public void beginTransaction() {
        checkOpen();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkOpen();
        inTransaction = false;
    }

    /**
     * Runs the transaction between beginTransaction and commitTransaction. If it throws, the
     * transaction ends and the exception is passed on; changes already made are not rolled back.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException e) {
            inTransaction = false;
            throw e;
        }
        commitTransaction();
    }

    /**
     * Stores a copy of the object and returns the stored (managed) copy. An object that is already
     * stored is returned as it is. A @PrimaryKey value that is already stored is refused.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkWritable();
        synchronized (store) {
            List<RealmObject> rows = rows(object.getClass());
            if (containsSame(rows, object)) {
                return object;
            }
            Field primaryKey = primaryKeyField(object.getClass());
            if (primaryKey != null) {
                Object key = read(primaryKey, object);
                if (findByValue(rows, primaryKey, key) != null) {
                    throw new IllegalArgumentException("Primary key value already exists: " + key);
                }
            }
            E copy = copyOf(object);
            rows.add(copy);
            return copy;
        }
    }

    /**
     * Like copyToRealm, except that when an object with the same @PrimaryKey value is stored, its
     * fields are overwritten with the given object's, and that stored object is returned.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkWritable();
        Field primaryKey = primaryKeyField(object.getClass());
        if (primaryKey == null) {
            throw new IllegalArgumentException(
                    object.getClass().getName() + " has no @PrimaryKey field, so it cannot be updated.");
        }
        synchronized (store) {
            List<RealmObject> rows = rows(object.getClass());
            if (containsSame(rows, object)) {
                return object;
            }
            RealmObject existing = findByValue(rows, primaryKey, read(primaryKey, object));
            if (existing != null) {
                copyFields(object, existing);
                @SuppressWarnings("unchecked")
                E updated = (E) existing;
                return updated;
            }
            E copy = copyOf(object);
            rows.add(copy);
            return copy;
        }
    }

    /**
     * A detached copy: changing it does not touch the store. A null object (findFirst found
     * nothing) gives null, which the DAOs hand on as "not found".
     */
    public <E extends RealmObject> E copyFromRealm(E object) {
        checkOpen();
        if (object == null) {
            return null;
        }
        return copyOf(object);
    }

    /**
     * Detached copies of every object, in the same order.
     */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        checkOpen();
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copyOf(object));
        }
        return copies;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    void checkOpen() {
        if (isClosed()) {
            throw new IllegalStateException(
                    "This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkWritable() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException(
                    "Changing Realm data can only be done from inside a transaction.");
        }
    }

    /**
     * The stored objects of a class, as a list the caller may keep (the store itself is not
     * handed out).
     */
    static List<RealmObject> snapshot(Class<?> clazz) {
        synchronized (store) {
            return new ArrayList<>(rows(clazz));
        }
    }

    /**
     * Removes a stored object, for RealmObject.deleteFromRealm. Like Realm, it needs a write
     * transaction on this thread's instance, and the object must be a stored one.
     */
    static void delete(RealmObject object) {
        Realm realm = threadInstance.get();
        if (realm == null || !realm.inTransaction) {
            throw new IllegalStateException(
                    "Changing Realm data can only be done from inside a transaction.");
        }
        synchronized (store) {
            List<RealmObject> rows = rows(object.getClass());
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) == object) {
                    rows.remove(i);
                    return;
                }
            }
        }
        throw new IllegalStateException("The object is not stored in Realm, so it cannot be deleted.");
    }

    /**
     * The stored field of that name. Names that are not stored fields (missing, static, transient
     * or @Ignore) are refused, as Realm refuses names that are not in its schema.
     */
    static Field persistedField(Class<?> clazz, String fieldName) {
        for (Field field : persistedFields(clazz)) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        throw new IllegalArgumentException(
                "Invalid query: field '" + fieldName + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<RealmObject> rows(Class<?> clazz) {
        List<RealmObject> rows = store.get(clazz);
        if (rows == null) {
            rows = new ArrayList<>();
            store.put(clazz, rows);
        }
        return rows;
    }

    private static boolean containsSame(List<RealmObject> rows, RealmObject object) {
        for (RealmObject row : rows) {
            if (row == object) {
                return true;
            }
        }
        return false;
    }

    private static RealmObject findByValue(List<RealmObject> rows, Field field, Object value) {
        for (RealmObject row : rows) {
            Object rowValue = read(field, row);
            if (rowValue == null ? value == null : rowValue.equals(value)) {
                return row;
            }
        }
        return null;
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Field field : persistedFields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private static List<Field> persistedFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                        || field.isSynthetic() || field.isAnnotationPresent(Ignore.class)) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static <E extends RealmObject> E copyOf(E object) {
        @SuppressWarnings("unchecked")
        Class<E> clazz = (Class<E>) object.getClass();
        E copy;
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            copy = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName() + " needs a no-argument constructor.", e);
        }
        copyFields(object, copy);
        return copy;
    }

    /**
     * Copies every stored field. Arrays and dates are copied too, so the two objects share nothing
     * that can be changed in place.
     */
    private static void copyFields(RealmObject from, RealmObject to) {
        for (Field field : persistedFields(from.getClass())) {
            Object value = read(field, from);
            if (value instanceof byte[]) {
                value = ((byte[]) value).clone();
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            try {
                field.set(to, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
