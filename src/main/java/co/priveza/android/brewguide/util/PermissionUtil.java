/*
 * Checks runtime permission state through the support library: whether every listed permission is
 * granted, whether every result from a permission request callback is a grant, and whether any
 * permission is denied with no rationale to show.
 */
package co.priveza.android.brewguide.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {
    public static boolean allPermissionsGranted(Context context, String[] permissions){
        // An empty permissions array returns true, and the loop stops at the first permission not
        // granted.
        boolean success=true;
        for(String permission:permissions){
            success= ContextCompat.checkSelfPermission(context,permission)== PackageManager.PERMISSION_GRANTED;
            if(!success)
                break;
        }
        return success;
    }

    public static boolean allPermissionsGranted(int[] grantResults){
        // Unlike the overload above, an empty results array gives false.
        boolean success=false;
        if(grantResults.length>0){
            success=true;
            for(int r:grantResults){
                if(r!=PackageManager.PERMISSION_GRANTED)
                {
                    success=false;
                    break;
                }
            }
        }
        return success;
    }

    public static boolean somePermissionForeverDenied(Activity activity,String[] permissions){
        boolean foreverDenied=false;
        // The loop does not stop early; one match is enough to return true.
        for(String permission:permissions){
            if(isPermissionForeverDenied(activity,permission))
                foreverDenied=true;
        }
        return foreverDenied;
    }

    public static boolean isPermissionForeverDenied(Activity activity,String permission){
            // A permission counts as forever denied when no rationale should be shown and it is
            // still not granted.
            return (ActivityCompat.shouldShowRequestPermissionRationale(activity,permission)
                    ==false)&&(ActivityCompat.checkSelfPermission(activity,permission)
                    != PackageManager.PERMISSION_GRANTED);
    }
}
