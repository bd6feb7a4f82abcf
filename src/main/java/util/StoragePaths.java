/*
 * Returns the absolute path of the primary shared external storage directory.
 */
package util;

import android.os.Environment;

/**
 * 存储路径工具类。
 */
public final class StoragePaths {

    private StoragePaths() {
    }

    /**
     * 获取外部存储根目录的绝对路径，末尾不带斜杠。
     */
    public static String getStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
