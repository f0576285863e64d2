package com.elbefen.imstarrtc.helper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/** Runtime permission requests. */
public class AndroidPermission {
    public static final int REQUEST_LOCATION = 0x2A1;

    /**
     * Asks for the location permissions that are not granted yet.
     *
     * @return true when both were already granted (nothing asked)
     */
    public static boolean getLocationPermissions(Activity activity) {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_LOCATION);
                return false;
            }
        }
        return true;
    }
}
