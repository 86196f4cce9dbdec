package com.welnelin.unclouded.ui.lock;

import android.os.Bundle;
import android.text.TextUtils;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.settings.SettingsFragment;

/**
 * Sets a PIN lock, or a password lock when the extras of SettingsFragment come with it. The entry
 * must keep the length bounds ("lockscreen.password_min" and "_max"), be digits only for a PIN,
 * hold "lockscreen.password_min_letters" letters for a password, and be typed twice the same.
 * It is stored with StorageDbManager.saveMeta(type, hash) and the result is RESULT_OK. Back
 * returns RESULT_CANCELED and leaves the stored lock as it was.
 */
public class ChooseLockPassword extends ConfirmLockPassword {

    private int min;
    private int max;
    private int minLetters;
    /** The first entry once it is taken; the second must be the same. */
    private String first;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the caller gives no bounds, the entry must be 4 to 16 characters with no letters
        // required.
        min = getIntent().getIntExtra("lockscreen.password_min", 4);
        max = getIntent().getIntExtra("lockscreen.password_max", 16);
        minLetters = getIntent().getIntExtra("lockscreen.password_min_letters", 0);
        // super.onCreate has already set password through isPassword, so these choose texts
        // replace its confirm texts.
        setTitle(password ? R.string.lock_password_choose_title : R.string.lock_pin_choose_title);
        header.setText(getString(password ? R.string.lock_password_intro : R.string.lock_pin_intro, min, max));
    }

    @Override
    protected boolean isPassword() {
        // Any password_type extra makes this a password, whatever its value. Without the extra a
        // PIN is set.
        return getIntent().hasExtra("lockscreen.password_type");
    }

    @Override
    protected String check(String text) {
        // Letters are counted up front but only matter for the first entry.
        int letters = 0;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetter(text.charAt(i))) {
                letters++;
            }
        }
        // Once the first entry is taken, the second is only compared with it; the rules below
        // applied to the first entry.
        if (first != null && !first.equals(text)) {
            return getString(R.string.lock_differ);
        } else if (first != null) {
            // This is the same hashCode of the text that ConfirmLockPassword.check matches
            // against.
            StorageDbManager.getInstance().saveMeta(password ? SettingsFragment.lockPassword : SettingsFragment.lockPin, text.hashCode());
            setResult(RESULT_OK);
            finish();
        } else if (text.length() < min || text.length() > max) {
            return getString(password ? R.string.lock_password_length : R.string.lock_pin_length, min, max);
        } else if (!password && !TextUtils.isDigitsOnly(text)) {
            return getString(R.string.lock_pin_digits);
        } else if (letters < minLetters) {
            // minLetters picks the plural form and also fills in the count.
            return getResources().getQuantityString(R.plurals.lock_password_letters, minLetters, minLetters);
        } else {
            // Returning null clears the error line while the header asks for the entry again.
            first = text;
            header.setText(R.string.lock_entry_again);
        }
        return null;
    }
}
