// Stand-in for OnPermissionCallback of the XXPermissions library (com.hjq.permissions), which is in no
// reachable registry.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** Called with the granted permissions; allGranted tells whether every asked one is among them. */
    void onGranted(List<String> permissions, boolean allGranted);

    /** Called with the refused permissions; doNotAskAgain when the system no longer asks for one of them. */
    void onDenied(List<String> permissions, boolean doNotAskAgain);
}
