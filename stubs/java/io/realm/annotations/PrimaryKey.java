package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for Realm Java's io.realm.annotations.PrimaryKey (Realm is not served here, and its
 * native library does not run on a desktop JVM). Marks the field that Realm.copyToRealmOrUpdate
 * matches on; kept at run time so the in-memory store can find it by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
