/*
 * Stand-in for PermissionsDispatcher's RuntimePermissions annotation (the served 4.9.2 is for
 * androidx fragments, not the support-library ones used here): marks a class whose
 * <Class>PermissionsDispatcher gates its @NeedsPermission methods. Nothing generates that class
 * here; it is written by hand next to its target.
 */
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface RuntimePermissions {
}
