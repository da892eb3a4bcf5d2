/*
 * Stand-in for PermissionsDispatcher's OnShowRationale annotation (the served 4.9.2 is for
 * androidx fragments, not the support-library ones used here): marks the method that explains why
 * the named permissions are needed, given a PermissionRequest to go on or give up.
 */
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface OnShowRationale {
    String[] value();
}
