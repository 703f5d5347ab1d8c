/*
 * Makes sure the app holds a fixed set of runtime permissions before the flow continues. onCreate
 * picks the list by platform level, and onCreateView checks each one and asks only for those not
 * yet granted. onRequestPermissionsResult reads the answer. When nothing was missing, or every
 * requested permission is granted, event 4 goes to ActivityEventBus; any denial finishes the
 * activity. Back navigation posts event 1.
 */
package com.lantatra.ncccmpos;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionFragment extends BaseFragment<Void> {

    /**
     * Rebuilt on each check. It holds only the permissions still missing, in the same order as the
     * array passed to requestPermissions.
     */
    private ArrayList<String> pendingPermissions = new ArrayList<String>();
    private View rootView = null;
    
    /**
     * Compared in onRequestPermissionsResult, so answers to other requests from this fragment are
     * ignored.
     */
    private int permissionRequestCode = 100;
    
    private void requestMissingPermissions() {
        pendingPermissions.clear();
        // requiredPermissions must already be set; onCreate does this, and it runs before
        // onCreateView in the fragment lifecycle.
        for (String permission : requiredPermissions) {
            // Collect every permission that is not granted yet
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                Helper.log("permissions = " + permission);
                pendingPermissions.add(permission);
            }
        }
        
        Helper.log("listPermissions.size() = " + pendingPermissions.size());
        // With nothing missing, no system dialog is shown and the flow moves on at once with the
        // same event a full grant sends.
        if (pendingPermissions.size() == 0) {
            ActivityEventBus.getInstance().notifyListeners(screenId, PermissionFragment.class, 4, null);
        } else {
            // Ask for the missing permissions
            requestPermissions(pendingPermissions.toArray(new String[pendingPermissions.size()]), permissionRequestCode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.check_permission, container, false);
        
        requestMissingPermissions();
        
        return rootView;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode != permissionRequestCode) return;

        Helper.log("grantResults = " + grantResults.length);
        Helper.log("listPermissions = " + pendingPermissions.size());
        // An interrupted request gives empty results: that counts as a denial.
        boolean isAllGrented = grantResults.length > 0;
        // One denied entry is enough, and the loop stops at the first one. For example, results
        // GRANTED, DENIED, GRANTED give false after the second entry.
        for (int i = 0, len = grantResults.length; i < len; i++) {
            int result = grantResults[i];
            if (result == PackageManager.PERMISSION_GRANTED) continue;
            isAllGrented = false;
            break;
        }
        Helper.log("isAllGrented = " + isAllGrented);
        if (isAllGrented) {
            ActivityEventBus.getInstance().notifyListeners(screenId, PermissionFragment.class, 4, null);
        } else {
            // A denial ends the activity rather than asking again.
            getActivity().finish();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From Android 12 (API level 31, S), Bluetooth access uses the separate scan, advertise
        // and connect permissions; earlier levels list BLUETOOTH and BLUETOOTH_ADMIN instead.
        // Install-time permissions such as INTERNET normally report as granted, so they are not
        // requested.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                requiredPermissions = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.DISABLE_KEYGUARD,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADVERTISE,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.WAKE_LOCK
                };
        } else {
                requiredPermissions = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.DISABLE_KEYGUARD,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.WAKE_LOCK
                };
        }
    }
    
    @Override
    public void goBack() {
    	super.goBack();
    	ActivityEventBus.getInstance().notifyListeners(screenId, PermissionFragment.class, 1, null);
    }

    /**
     * Static, so it is shared by all instances and replaced each time onCreate runs.
     */
    private static String[] requiredPermissions;
}
