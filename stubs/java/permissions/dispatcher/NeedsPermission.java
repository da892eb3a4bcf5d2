/*
 * Stand-in for PermissionsDispatcher's NeedsPermission annotation (the served 4.9.2 is for
 * androidx fragments, not the support-library ones used here): marks a method that may only run
 * once the named permissions are granted.
 */
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface NeedsPermission {
    String[] value();
}
