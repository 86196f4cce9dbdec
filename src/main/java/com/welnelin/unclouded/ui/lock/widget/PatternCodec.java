package com.welnelin.unclouded.ui.lock.widget;

import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to convert pattern to and from encoded format.
 */
public final class PatternCodec {

    /** Device policy manager, looked up lazily */
    private DevicePolicyManager mDevicePolicyManager;
    /** Hold on to the context for later use */
    private Context mContext;
    /** Content resolver */
    private ContentResolver mContentResolver;
    private boolean mReady;

    /**
     * Basic constructor.
     *
     * @param context Context object.
     */
    public PatternCodec(Context context) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        mReady = false;
    }

    /**
     * Looks up the device policy service on first call and caches it; later calls return the
     * cached value.
     */
    public final DevicePolicyManager getDevicePolicyManager() {
        if (mDevicePolicyManager == null) {
            mDevicePolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (mDevicePolicyManager == null) {
                new IllegalStateException("Stack trace:");
            }
        }
        return mDevicePolicyManager;
    }

    /**
     * Converts an encoded pattern string to a list of pattern cells.
     *
     * @param patternCells Encoded pattern
     * @return List of pattern cells.
     */
    public static List<LockPatternView.PatternCell> stringToPattern(String patternCells) {
        List<LockPatternView.PatternCell> result = new ArrayList<LockPatternView.PatternCell>();

        // The bytes come from the platform default charset, so decoding only mirrors
        // patternToString when that charset maps each char to one byte.
        byte[] bytes = patternCells.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            result.add(LockPatternView.PatternCell.of(b / 3, b % 3));
        }
        return result;
    }


    /**
     * Converts a list of cells into an encoded pattern string.
     *
     * @param pattern List of pattern cells already "entered" by the user
     * @return string encoded pattern where each cell is an individual position
     * on a matrix. This method does not check if the size of the passed pattern
     * equals to the one that encoded pattern needs to be.
     */
    public static String patternToString(List<LockPatternView.PatternCell> pattern) {
        if (pattern == null) {
            return "";
        }
        final int patternSize = pattern.size();

        byte[] res = new byte[patternSize];
        for (int i = 0; i < patternSize; i++) {
            LockPatternView.PatternCell cell = pattern.get(i);
            res[i] = (byte) (cell.row * 3 + cell.column);
        }
        return new String(res);
    }
}
