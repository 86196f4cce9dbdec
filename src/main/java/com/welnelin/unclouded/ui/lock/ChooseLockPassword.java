package com.welnelin.unclouded.ui.lock;

import android.app.admin.DevicePolicyManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.settings.SettingsFragment;
import com.welnelin.unclouded.ui.ThemedActivity;

/**
 * Sets a PIN or password lock, in the manner of the platform's ChooseLockPassword. The entry is
 * checked against the rules from the extras, then typed again to confirm; errors show in the
 * line under the entry.
 * <p>
 * Without extras it sets a PIN: digits only, {@link #DEFAULT_MIN_LENGTH} to
 * {@link #DEFAULT_MAX_LENGTH} long. With {@link #EXTRA_PASSWORD_TYPE} set to an alphabetic
 * DevicePolicyManager quality (SettingsFragment passes PASSWORD_QUALITY_COMPLEX) it sets a
 * password, and the length and character class minimums come from the other extras.
 * <p>
 * On confirmation the lock is stored here with
 * {@code StorageDbManager.saveMeta(SettingsFragment.lockPin or lockPassword, hash)} and the
 * result is RESULT_OK without data; SettingsFragment only refreshes its summary. Cancelling
 * returns RESULT_CANCELED and leaves the stored lock unchanged.
 */
public class ChooseLockPassword extends ThemedActivity implements View.OnClickListener,
        TextView.OnEditorActionListener, TextWatcher {

    public static final String EXTRA_PASSWORD_TYPE = "lockscreen.password_type";
    public static final String EXTRA_PASSWORD_MIN = "lockscreen.password_min";
    public static final String EXTRA_PASSWORD_MAX = "lockscreen.password_max";
    public static final String EXTRA_PASSWORD_MIN_LETTERS = "lockscreen.password_min_letters";
    public static final String EXTRA_PASSWORD_MIN_UPPERCASE = "lockscreen.password_min_uppercase";
    public static final String EXTRA_PASSWORD_MIN_LOWERCASE = "lockscreen.password_min_lowercase";
    public static final String EXTRA_PASSWORD_MIN_NUMERIC = "lockscreen.password_min_numeric";
    public static final String EXTRA_PASSWORD_MIN_SYMBOLS = "lockscreen.password_min_symbols";
    public static final String EXTRA_PASSWORD_MIN_NONLETTER = "lockscreen.password_min_nonletter";

    public static final int DEFAULT_MIN_LENGTH = 4;
    public static final int DEFAULT_MAX_LENGTH = 16;

    private static final String KEY_FIRST_ENTRY = "firstEntry";

    private int mRequestedQuality;
    private int mPasswordMinLength;
    private int mPasswordMaxLength;
    private int mPasswordMinLetters;
    private int mPasswordMinUpperCase;
    private int mPasswordMinLowerCase;
    private int mPasswordMinNumeric;
    private int mPasswordMinSymbols;
    private int mPasswordMinNonLetter;
    /** A password with letters rather than a PIN. */
    private boolean mIsAlphaMode;

    private TextView mHeader;
    private EditText mPasswordEntry;
    private TextView mError;
    private Button mNextButton;

    /** The valid first entry; null while it is still being typed. */
    private String mFirstEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_password);
        setResult(RESULT_CANCELED);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        mRequestedQuality = extras.getInt(EXTRA_PASSWORD_TYPE, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        mPasswordMinLength = Math.max(1, extras.getInt(EXTRA_PASSWORD_MIN, DEFAULT_MIN_LENGTH));
        mPasswordMaxLength = Math.max(mPasswordMinLength, extras.getInt(EXTRA_PASSWORD_MAX, DEFAULT_MAX_LENGTH));
        mPasswordMinLetters = extras.getInt(EXTRA_PASSWORD_MIN_LETTERS, 0);
        mPasswordMinUpperCase = extras.getInt(EXTRA_PASSWORD_MIN_UPPERCASE, 0);
        mPasswordMinLowerCase = extras.getInt(EXTRA_PASSWORD_MIN_LOWERCASE, 0);
        mPasswordMinNumeric = extras.getInt(EXTRA_PASSWORD_MIN_NUMERIC, 0);
        mPasswordMinSymbols = extras.getInt(EXTRA_PASSWORD_MIN_SYMBOLS, 0);
        mPasswordMinNonLetter = extras.getInt(EXTRA_PASSWORD_MIN_NONLETTER, 0);
        mIsAlphaMode = mRequestedQuality >= DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;

        setTitle(mIsAlphaMode ? R.string.lock_password_choose_title : R.string.lock_pin_choose_title);
        mHeader = (TextView) findViewById(R.id.lockHeader);
        mPasswordEntry = (EditText) findViewById(R.id.lockPasswordEntry);
        mError = (TextView) findViewById(R.id.lockError);
        mNextButton = (Button) findViewById(R.id.lockNextButton);

        mPasswordEntry.setInputType(mIsAlphaMode
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        mPasswordEntry.setOnEditorActionListener(this);
        mPasswordEntry.addTextChangedListener(this);
        findViewById(R.id.lockCancelButton).setOnClickListener(this);
        mNextButton.setOnClickListener(this);

        if (savedInstanceState != null) {
            mFirstEntry = savedInstanceState.getString(KEY_FIRST_ENTRY);
        }
        updateStage();
        mPasswordEntry.requestFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mFirstEntry != null) {
            outState.putString(KEY_FIRST_ENTRY, mFirstEntry);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mNextButton) {
            handleNext();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done, Next or the Enter key continue, like the button.
        if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NEXT) {
            handleNext();
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Typing again clears the last error.
        if (s.length() > 0) {
            mError.setText(null);
        }
        mNextButton.setEnabled(s.length() > 0);
    }

    /**
     * Checks the first entry against the rules, or the second against the first; a match stores
     * the lock and finishes.
     */
    private void handleNext() {
        String entry = mPasswordEntry.getText().toString();
        if (entry.isEmpty()) {
            return;
        }
        if (mFirstEntry == null) {
            String error = validatePassword(entry);
            if (error != null) {
                mError.setText(error);
                return;
            }
            mFirstEntry = entry;
            mPasswordEntry.setText(null);
            mError.setText(null);
            updateStage();
        } else if (mFirstEntry.equals(entry)) {
            int type = mIsAlphaMode ? SettingsFragment.lockPassword : SettingsFragment.lockPin;
            LockCredentials.save(type, LockCredentials.hash(entry));
            setResult(RESULT_OK);
            finish();
        } else {
            mPasswordEntry.setText(null);
            mError.setText(mIsAlphaMode ? R.string.lock_password_confirm_wrong : R.string.lock_pin_confirm_wrong);
        }
    }

    /** Shows the header and button of the first or the confirming entry. */
    private void updateStage() {
        if (mFirstEntry == null) {
            mHeader.setText(mIsAlphaMode
                    ? getString(R.string.lock_password_intro, mPasswordMinLength)
                    : getString(R.string.lock_pin_intro, mPasswordMinLength));
            mNextButton.setText(R.string.lock_continue);
        } else {
            mHeader.setText(mIsAlphaMode ? R.string.lock_password_need_to_confirm : R.string.lock_pin_need_to_confirm);
            mNextButton.setText(R.string.ok);
        }
        mNextButton.setEnabled(mPasswordEntry.length() > 0);
    }

    /**
     * Returns the message for the first rule the entry breaks, or null if it is acceptable.
     */
    private String validatePassword(String password) {
        if (password.length() < mPasswordMinLength) {
            return getString(mIsAlphaMode ? R.string.lock_password_too_short : R.string.lock_pin_too_short,
                    mPasswordMinLength);
        }
        if (password.length() > mPasswordMaxLength) {
            return getString(mIsAlphaMode ? R.string.lock_password_too_long : R.string.lock_pin_too_long,
                    mPasswordMaxLength);
        }
        int letters = 0;
        int numbers = 0;
        int lowercase = 0;
        int symbols = 0;
        int uppercase = 0;
        int nonletter = 0;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            // Only printable ASCII, so the same keys can type the password anywhere.
            if (c < 32 || c > 127) {
                return getString(R.string.lock_password_illegal_character);
            }
            if (c >= '0' && c <= '9') {
                numbers++;
                nonletter++;
            } else if (c >= 'A' && c <= 'Z') {
                letters++;
                uppercase++;
            } else if (c >= 'a' && c <= 'z') {
                letters++;
                lowercase++;
            } else {
                symbols++;
                nonletter++;
            }
        }
        if (!mIsAlphaMode) {
            if (letters > 0 || symbols > 0) {
                return getString(R.string.lock_pin_contains_non_digits);
            }
        } else if (mRequestedQuality == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
            if (letters == 0) {
                return getString(R.string.lock_password_requires_alpha);
            }
        } else if (mRequestedQuality == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) {
            if (letters == 0) {
                return getString(R.string.lock_password_requires_alpha);
            }
            if (numbers == 0) {
                return getString(R.string.lock_password_requires_digit);
            }
        } else {
            if (letters < mPasswordMinLetters) {
                return plural(R.plurals.lock_password_requires_letters, mPasswordMinLetters);
            }
            if (numbers < mPasswordMinNumeric) {
                return plural(R.plurals.lock_password_requires_numeric, mPasswordMinNumeric);
            }
            if (lowercase < mPasswordMinLowerCase) {
                return plural(R.plurals.lock_password_requires_lowercase, mPasswordMinLowerCase);
            }
            if (uppercase < mPasswordMinUpperCase) {
                return plural(R.plurals.lock_password_requires_uppercase, mPasswordMinUpperCase);
            }
            if (symbols < mPasswordMinSymbols) {
                return plural(R.plurals.lock_password_requires_symbols, mPasswordMinSymbols);
            }
            if (nonletter < mPasswordMinNonLetter) {
                return plural(R.plurals.lock_password_requires_nonletter, mPasswordMinNonLetter);
            }
        }
        return null;
    }

    private String plural(int id, int count) {
        return getResources().getQuantityString(id, count, count);
    }
}
