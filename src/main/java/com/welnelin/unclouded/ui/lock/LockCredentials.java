package com.welnelin.unclouded.ui.lock;

import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.ui.lock.widget.LockPatternView;
import com.welnelin.unclouded.ui.lock.widget.PatternCodec;

import java.util.List;

/**
 * Keeps the screen lock in the storagemeta row through {@link StorageDbManager}: the lock type
 * (a SettingsFragment lock constant) in "firstOpen" and the hash of the credential in
 * "isPremium". Only the hash is stored, never the PIN, password or pattern itself.
 */
public final class LockCredentials {

    private LockCredentials() {
    }

    /** Hash stored for a PIN or password. */
    public static int hash(String credential) {
        return credential.hashCode();
    }

    /** Hash stored for a pattern: that of its PatternCodec string. */
    public static int hash(List<LockPatternView.PatternCell> pattern) {
        return hash(PatternCodec.patternToString(pattern));
    }

    /** Stores a new lock of the given type with the hash of its credential. */
    public static void save(int lockType, int credentialHash) {
        StorageDbManager.getInstance().saveMeta(lockType, credentialHash);
    }

    /** True if the given hash is the one of the stored credential. */
    public static boolean matches(int credentialHash) {
        return StorageDbManager.getInstance().isPremium(credentialHash);
    }

    /** True if a lock other than "off" is stored. */
    public static boolean isLockSet() {
        return StorageDbManager.getInstance().isFirstOpen();
    }

    /** The stored lock type; the "off" hash when nothing is stored. */
    public static int getLockType() {
        return StorageDbManager.getInstance().getFirstOpen();
    }
}
