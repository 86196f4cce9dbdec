package com.welnelin.unclouded.ui.lock;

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
 * Asks for the stored PIN or password. An entry whose hash matches the stored one
 * ({@code StorageDbManager.isPremium(hash)}) finishes with RESULT_OK; a wrong one shows an error
 * and the screen stays. Cancel or Back returns RESULT_CANCELED. Takes no extras: the stored lock
 * type picks the PIN or password keyboard, so it serves both the settings screen and the lock on
 * return from the background. With no lock stored it returns RESULT_OK at once.
 */
public class ConfirmLockPassword extends ThemedActivity implements View.OnClickListener,
        TextView.OnEditorActionListener, TextWatcher {

    private EditText mPasswordEntry;
    private TextView mError;
    private Button mOkButton;
    /** A password with letters rather than a PIN. */
    private boolean mIsAlphaMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!LockCredentials.isLockSet()) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        setContentView(R.layout.activity_lock_password);
        setTitle(R.string.lock_confirm_title);
        setResult(RESULT_CANCELED);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        mIsAlphaMode = LockCredentials.getLockType() != SettingsFragment.lockPin;
        TextView header = (TextView) findViewById(R.id.lockHeader);
        mPasswordEntry = (EditText) findViewById(R.id.lockPasswordEntry);
        mError = (TextView) findViewById(R.id.lockError);
        mOkButton = (Button) findViewById(R.id.lockNextButton);

        header.setText(mIsAlphaMode ? R.string.lock_password_confirm_header : R.string.lock_pin_confirm_header);
        mPasswordEntry.setInputType(mIsAlphaMode
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        mPasswordEntry.setOnEditorActionListener(this);
        mPasswordEntry.addTextChangedListener(this);
        mOkButton.setText(R.string.ok);
        mOkButton.setEnabled(false);
        mOkButton.setOnClickListener(this);
        findViewById(R.id.lockCancelButton).setOnClickListener(this);
        mPasswordEntry.requestFocus();
    }

    @Override
    public void onClick(View v) {
        if (v == mOkButton) {
            handleNext();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done, Next or the Enter key check the entry, like the button.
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
        mOkButton.setEnabled(s.length() > 0);
    }

    /** Finishes with RESULT_OK on a match; otherwise clears the entry and shows the error. */
    private void handleNext() {
        String entry = mPasswordEntry.getText().toString();
        if (entry.isEmpty()) {
            return;
        }
        if (LockCredentials.matches(LockCredentials.hash(entry))) {
            setResult(RESULT_OK);
            finish();
        } else {
            mPasswordEntry.setText(null);
            mError.setText(mIsAlphaMode ? R.string.lock_password_confirm_wrong_entry : R.string.lock_pin_confirm_wrong_entry);
        }
    }
}
