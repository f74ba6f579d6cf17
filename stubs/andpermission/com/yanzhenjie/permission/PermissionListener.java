/*
 * Stand-in for the AndPermission library's listener (1.0.x API), written for this app: no served
 * version has the calls it makes. See README.md.
 */
package com.yanzhenjie.permission;

import java.util.List;

public interface PermissionListener {
    void onSucceed(int requestCode, List<String> grantPermissions);

    void onFailed(int requestCode, List<String> deniedPermissions);
}
