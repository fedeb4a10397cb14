package jp.pelleria.cache;

import android.os.Environment;
import android.os.StatFs;

/** Checks the free space of the data partition. */
public class StorageChecker {

    /** Minimum free space: 100 MB. */
    private static final long MIN_FREE_BYTES = 100L * 1024 * 1024;

    public static boolean hasEnoughSpace() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return statFs.getAvailableBytes() >= MIN_FREE_BYTES;
    }
}
