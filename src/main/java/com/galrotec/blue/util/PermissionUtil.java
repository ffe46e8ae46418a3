/*
 * Helpers for runtime permissions in activities. checkSelfPermissions filters an array down to the
 * permissions not yet granted, and requestPermissions asks for them. onRequestPermissionsResult
 * re-requests denied ones from the result callback. Below API level 23 every check reports
 * granted, since no runtime check runs there.
 */
package com.galrotec.blue.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    public boolean checkSelfPermission(Context context, String permission) {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkRet = context.checkSelfPermission(permission);
            if (checkRet != PackageManager.PERMISSION_GRANTED) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Keeps the input order, and an empty list means nothing is missing, so the result can go
     * straight to requestPermissions when it is not empty.
     */
    public List<String> checkSelfPermissions(Context context, String[] permissions) {
        List<String> result = new ArrayList<>();
        for (String permission : permissions) {
            if (!checkSelfPermission(context, permission)) result.add(permission);
        }
        return result;
    }

    public void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Assumes permissions and grantResults are parallel arrays. Denied entries are requested again
     * with the same requestCode while the system would still prompt for them, so a permanent
     * denial ends the requests.
     */
    public void onRequestPermissionsResult(Activity activity, String[] permissions, int[] grantResults, int requestCode) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && activity.shouldShowRequestPermissionRationale(permissions[i])) {
                result.add(permissions[i]);
            }
        }
        // An empty list is never requested, so the cycle stops once every permission is either
        // granted or no longer prompts.
        if (result.size() > 0) {
            requestPermissions(activity, result.toArray(new String[result.size()]), requestCode);
        }
    }


}
