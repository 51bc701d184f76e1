/*
 * Requests storage, camera and accounts runtime permissions on Android 6.0 and above, and reacts
 * to the user's answer. requestPermission rebuilds listPermissionsNeeded through hasPermissions,
 * which appends each permission not yet granted, and asks only for those. The Activity's
 * onRequestPermissionsResult is expected to forward results to procPermissionResult. That method
 * offers a Snackbar retry while a denial can still be asked again, or a toast once the remaining
 * denials are permanent.
 */
package com.alvavel.utikiscanner.utils.sys;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.alvavel.utikiscanner.R;

import java.util.ArrayList;

public class PermissionUtil {
    private String TAG = "PermissionlUtil";
    /**
     * Request code passed to requestPermissions; the caller matches it in
     * onRequestPermissionsResult.
     */
    public static int REQUEST_PERMISSION = 1;
    public String[] aryAllPermissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA, android.Manifest.permission.GET_ACCOUNTS};
    public ArrayList<String> listPermissionsNeeded = new ArrayList<String>();

    private Activity activity;

    public PermissionUtil(Activity activity) {
        this.activity = activity;
    }

    public void requestPermission() {
        // The list is cleared first because hasPermissions only appends; without this, entries
        // from earlier runs would repeat.
        listPermissionsNeeded.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermissions(activity, aryAllPermissions)) {
            if (listPermissionsNeeded.size() == 0) return;
            ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_PERMISSION);
        }
    }

    public boolean hasPermissions(Activity activity, String... permissions) {
        boolean isPermissionGrant = true;
        // We only need to check this on SDK 23 and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    isPermissionGrant = false;
                    // Side effect: each missing permission is added to the shared
                    // listPermissionsNeeded.
                    listPermissionsNeeded.add(permission);
                }
            }
        }
        return isPermissionGrant;
    }

    public void procPermissionResult(String[] permissions, int grantResults[]) {
        // Arrays of unequal length cannot be paired up, so the result is ignored.
        if (permissions.length != grantResults.length) return;

        ArrayList<String> denied = new ArrayList();
        // A denial is collected only if the permission is one of aryAllPermissions and a rationale
        // may still be shown, meaning the user can be asked again.
        for (int j = 0; j < permissions.length; ++j) {
            for (int i = 0; i < aryAllPermissions.length; ++i) {
                if (permissions[j].equals(aryAllPermissions[i])) {
                    if (grantResults[j] != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, aryAllPermissions[i])) { // false only after user choice "Never ask again"
                            denied.add(aryAllPermissions[i]);
                        }
                    }
                }
            }
        }

        // For example, camera denied once gives rationale true, so a Snackbar whose OK re-requests
        // appears. Camera denied with "never ask again" leaves denied empty, so the else branch
        // shows the toast. The Snackbar needs a view with id main_content in the activity layout.
        if (denied.size() > 0) {
            Snackbar.make(activity.findViewById(R.id.main_content), R.string.required_permission, Snackbar.LENGTH_LONG).setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPermission();
                }
            }).show();
        } else {
            // This branch is also reached when everything was granted; then hasPermissions is true
            // and nothing is shown.
            if (!hasPermissions(activity, aryAllPermissions)) {
                Toast.makeText(activity, R.string.require_permission_never_ask, Toast.LENGTH_LONG).show();
            }
        }
    }
}
