/*
 * Runtime-permission gate for LogInFragment.loadingUserPhoto over the two external-storage
 * permissions. loadingUserPhotoWithPermissionCheck runs the method at once when both are held,
 * offers a rationale when the system asks for one, and otherwise requests them with code 0;
 * onRequestPermissionsResult then runs it only when every result is granted. The request object
 * handed to the rationale dialog holds the fragment weakly.
 */
package co.priveza.android.brewguide.fragment;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LogInFragmentPermissionsDispatcher {
    private LogInFragmentPermissionsDispatcher() {
    }

    /**
     * Matched in onRequestPermissionsResult; results with any other code are ignored.
     */
    private static final int REQUEST_LOADINGUSERPHOTO = 0;

    private static final String[] PERMISSION_LOADINGUSERPHOTO = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    static void loadingUserPhotoWithPermissionCheck(LogInFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_LOADINGUSERPHOTO)) {
            target.loadingUserPhoto();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LOADINGUSERPHOTO)) {
            target.onShowRationale(new LogInFragmentLoadingUserPhotoPermissionRequest(target));
        } else {
            target.requestPermissions(PERMISSION_LOADINGUSERPHOTO, REQUEST_LOADINGUSERPHOTO);
        }
    }

    static void onRequestPermissionsResult(LogInFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOADINGUSERPHOTO:
                // A denial leaves loadingUserPhoto uncalled, so no log-in starts and nothing is
                // shown.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.loadingUserPhoto();
                }
                break;
            default:
                break;
        }
    }

    private static final class LogInFragmentLoadingUserPhotoPermissionRequest implements PermissionRequest {
        /**
         * Weak, so a rationale dialog left open does not keep a destroyed fragment alive; proceed
         * then does nothing.
         */
        private final WeakReference<LogInFragment> weakTarget;

        private LogInFragmentLoadingUserPhotoPermissionRequest(LogInFragment target) {
            this.weakTarget = new WeakReference<LogInFragment>(target);
        }

        @Override
        public void proceed() {
            LogInFragment target = weakTarget.get();
            if (target == null) return;
            target.requestPermissions(PERMISSION_LOADINGUSERPHOTO, REQUEST_LOADINGUSERPHOTO);
        }

        @Override
        public void cancel() {
        }
    }
}
