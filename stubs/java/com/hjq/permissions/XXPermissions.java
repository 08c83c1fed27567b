// Stand-in for XXPermissions of the XXPermissions library (com.hjq.permissions), which is in no
// reachable registry. It asks through the platform: the settings page of each special permission
// (overlay, all-files access), then the runtime dialog for the others, from a headless fragment.
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public final class XXPermissions {
    /** The request code with which the app's permission page returns to the activity. */
    private static final int REQUEST_CODE = 1025;

    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String permission) {
        if (!permissions.contains(permission)) {
            permissions.add(permission);
        }
        return this;
    }

    public void request(OnPermissionCallback callback) {
        boolean allGranted = true;
        for (String permission : permissions) {
            allGranted &= isGranted(activity, permission);
        }
        if (allGranted) {
            callback.onGranted(new ArrayList<>(permissions), true);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = new ArrayList<>(permissions);
        fragment.callback = callback;
        activity.getFragmentManager().beginTransaction().add(fragment, RequestFragment.class.getName()).commitAllowingStateLoss();
    }

    public static boolean isGranted(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (Permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
            return Settings.canDrawOverlays(context);
        }
        if (Permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return Environment.isExternalStorageManager();
            }
            return context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Opens the app's own permission page; the activity gets the result with REQUEST_CODE. */
    public static void startPermissionActivity(Activity activity, List<String> permissions) {
        // This stub ignores the permissions argument and always opens the app's details page in
        // system settings, whereas the XXPermissions library picks the settings page that fits the
        // listed permissions, such as the overlay page for SYSTEM_ALERT_WINDOW.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private static boolean isSpecial(String permission) {
        return Permission.SYSTEM_ALERT_WINDOW.equals(permission)
                || (Permission.MANAGE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
    }

    /** Walks the special permissions' settings pages one by one, then asks for the rest at once. */
    public static class RequestFragment extends Fragment {
        List<String> permissions;
        OnPermissionCallback callback;
        private final List<String> opened = new ArrayList<>();
        private boolean asked;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) { // re-created by the system without its request
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            next();
        }

        private void next() {
            for (String permission : permissions) {
                if (isSpecial(permission) && !opened.contains(permission) && !isGranted(getActivity(), permission)) {
                    opened.add(permission);
                    String action = Permission.SYSTEM_ALERT_WINDOW.equals(permission)
                            ? Settings.ACTION_MANAGE_OVERLAY_PERMISSION : Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION;
                    startActivityForResult(new Intent(action, Uri.parse("package:" + getActivity().getPackageName())), 1);
                    return;
                }
            }
            List<String> runtime = new ArrayList<>();
            for (String permission : permissions) {
                if (!isSpecial(permission) && !isGranted(getActivity(), permission)) {
                    if (Permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
                        runtime.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                        runtime.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else {
                        runtime.add(permission);
                    }
                }
            }
            if (!asked && !runtime.isEmpty()) {
                asked = true;
                requestPermissions(runtime.toArray(new String[0]), 2);
                return;
            }
            finish();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            next();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
            finish();
        }

        private void finish() {
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            boolean doNotAskAgain = false;
            for (String permission : permissions) {
                if (isGranted(getActivity(), permission)) {
                    granted.add(permission);
                } else {
                    denied.add(permission);
                    doNotAskAgain |= !isSpecial(permission) && !Permission.MANAGE_EXTERNAL_STORAGE.equals(permission)
                            && !shouldShowRequestPermissionRationale(permission);
                }
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (denied.isEmpty()) {
                callback.onGranted(granted, true);
                return;
            }
            if (!granted.isEmpty()) {
                callback.onGranted(granted, false);
            }
            callback.onDenied(denied, doNotAskAgain);
        }
    }
}
