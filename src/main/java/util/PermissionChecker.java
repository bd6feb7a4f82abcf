/*
 * Tests whether this app holds a given runtime permission.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * 权限检查工具类。
 */
public final class PermissionChecker {

    private PermissionChecker() {
    }

    /**
     * 判断应用是否已获得指定权限。
     */
    public static boolean hasPermission(Context context, String permission) {
        // Checking against this process's own pid and uid asks about this app rather than about
        // another caller.
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
