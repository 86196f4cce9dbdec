package com.welnelin.unclouded.ui.lock;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.accounts.StorageDbManager;
import com.welnelin.unclouded.settings.SettingsFragment;
import com.welnelin.unclouded.ui.ThemedActivity;

/**
 * Asks for the PIN or password lock, by the stored lock type. The stored one finishes with
 * RESULT_OK; another one is refused and the screen stays. Back returns RESULT_CANCELED.
 * ChooseLockPassword takes the same screen and entry handling to set a new one.
 */
public class ConfirmLockPassword extends ThemedActivity implements View.OnClickListener,
        TextView.OnEditorActionListener {

    protected TextView header;
    private EditText entry;
    private TextView error;
    /** A password rather than a PIN. */
    protected boolean password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_password);
        // The keyboard is shown when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        setTitle(R.string.lock_confirm_title);
        // password must be set before the header and input type use it. ChooseLockPassword
        // overrides isPassword, so there it comes from the intent.
        password = isPassword();
        header = (TextView) findViewById(R.id.lockHeader);
        header.setText(password ? R.string.lock_password_confirm_header : R.string.lock_pin_confirm_header);
        entry = (EditText) findViewById(R.id.lockPasswordEntry);
        // A PIN gets a masked number keyboard; a password keeps the layout's input type.
        if (!password) {
            entry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }
        entry.setOnEditorActionListener(this);
        error = (TextView) findViewById(R.id.lockError);
        findViewById(R.id.lockNextButton).setOnClickListener(this);
    }

    protected boolean isPassword() {
        return StorageDbManager.getInstance().getLockType() == SettingsFragment.lockPassword;
    }

    @Override
    public void onClick(View v) {
        // This takes the same path as Done and Enter; onEditorAction ignores the action id and the
        // event.
        onEditorAction(entry, 0, null);
    }

    /** The OK button, the keyboard's Done and the Enter key hand the entry to {@link #check}. */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        String text = entry.getText().toString();
        // Enter calls this on key down and again on key up, when the entry is already empty.
        if (!text.isEmpty()) {
            // The entry is cleared before check, so a refused entry or a second entry starts
            // empty.
            entry.setText(null);
            error.setText(check(text));
        }
        // Always true, so the action counts as handled and the default editor action does not run.
        return true;
    }

    /** Takes the entry and returns null, or returns why it is refused. */
    protected String check(String text) {
        // The hash of the lock is kept in the meta row's isPremium column.
        if (!StorageDbManager.getInstance().matchesLockHash(text.hashCode())) {
            // On a wrong entry the screen stays and this message shows in the error line.
            return getString(R.string.lock_wrong);
        }
        setResult(RESULT_OK);
        finish();
        return null;
    }
}
