package com.welnelin.unclouded;

import android.os.Environment;
import android.os.Looper;

import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.data.StorageInfo;
import com.welnelin.unclouded.model.LocalStorageProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: files on the device storage, its account, and waiting for background
 * jobs while the main looper runs.
 */
public final class AppTests {

    private AppTests() {
    }

    /** Writes a file of the given size under the device storage root. */
    public static File write(String path, int size) throws Exception {
        // The path is relative to the storage root. A negative size throws only after the file has
        // been created empty.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // The result is ignored: an existing folder is fine, and any failure shows up when the
        // stream opens.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** Adds the device storage account as the service list does. */
    public static StorageInfo addDeviceAccount() throws Exception {
        StorageInfo account = new LocalStorageProvider(null).fetchAccount();
        StorageDbManager.getInstance().login(account);
        // Returns the account as the database reads it back, not the object that was fetched.
        return StorageDbManager.getInstance().getAccount();
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // idleFor moves the looper clock 100 ms so delayed posts fire, and the sleep gives
            // background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Checked once more, so a condition that turns true right at the deadline still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
