/*
 * Stand-in for PermissionsDispatcher's PermissionRequest (the served 4.9.2 is for androidx
 * fragments, not the support-library ones used here): handed to a rationale, proceed asks for the
 * permissions, cancel gives up.
 */
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
