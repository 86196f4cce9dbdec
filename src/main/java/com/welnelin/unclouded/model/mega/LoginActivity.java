/*
 * Login screen that checks the typed email and password, derives credentials off the main thread,
 * and then drives the Mega SDK through login followed by a node fetch. onClick validates the form,
 * hides it and starts PasswordHashTask. The task's onPostExecute calls fastLogin with this
 * activity as listener, so onRequestStart, onRequestUpdate and onRequestFinish update the title
 * and progress bar for both requests. A successful login starts fetchNodes, and only a successful
 * fetch sets RESULT_OK and finishes; a failure of either request shows the form again.
 * FieldFocusWatcher fades each field's header in or out as the field fills or empties.
 */
package com.welnelin.unclouded.model.mega;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.model.MegaCloud;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

import nz.mega.sdk.MegaApiAndroid;
import nz.mega.sdk.MegaApiJava;
import nz.mega.sdk.MegaError;
import nz.mega.sdk.MegaRequest;
import nz.mega.sdk.MegaRequestListenerInterface;

public class LoginActivity extends android.app.Activity implements View.OnClickListener,
        MegaRequestListenerInterface {

    /**
     * Set by PasswordHashTask.onPostExecute to the derived key and hash; they stay empty until
     * then.
     */
    private String stringHash = "";
    private String base64PwKey = "";
    /**
     * Captured in onClick once validation passes; email is read again by
     * PasswordHashTask.onPostExecute for fastLogin.
     */
    private String email = "";
    private String password = "";
    private AutoCompleteTextView emailField;
    private EditText passwordField;
    private View loginButton;
    private TextView titleView;
    /**
     * Shared SDK instance from MegaCloud; this activity passes itself as listener on each request
     * it starts.
     */
    private MegaApiAndroid megaApi;
    private ProgressBar progressBar;
    private View emailHeader;
    private View passwordHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        megaApi = MegaCloud.getMegaApi();
        setContentView(R.layout.activity_mega_login);

        titleView = (TextView) findViewById(R.id.title_text_view);

        emailField = (AutoCompleteTextView) findViewById(R.id.email_text);
        emailHeader = findViewById(R.id.headerTextEmail);
        passwordField = (EditText) findViewById(R.id.password_text);
        passwordHeader = findViewById(R.id.headerTextPassword);
        loginButton = findViewById(R.id.button_login);
        loginButton.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.fetching_nodes_bar);

        titleView.setText(getResources().getString(R.string.login_text));
        emailField.setVisibility(View.VISIBLE);
        passwordField.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // The result defaults to cancellation, so leaving early reports it; only a successful node
        // fetch replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        Set<String> fetchedEmailAddresses = new HashSet<>();
        final ArrayAdapter<String> autoCompleteAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, new LinkedList<>(fetchedEmailAddresses));
        emailField.setAdapter(autoCompleteAdapter);
        // A threshold of 0 asks for suggestions with nothing typed; AutoCompleteTextView applies 1
        // for values of 0 or less.
        emailField.setThreshold(0);

        // Each watcher's constructor sets its header's starting alpha and offset from the field's
        // current text.
        FieldFocusWatcher emailFieldHeaderWatcher = new FieldFocusWatcher(
                emailHeader, emailField);
        emailField.addTextChangedListener(emailFieldHeaderWatcher);

        FieldFocusWatcher passwordFieldHeaderWatcher = new FieldFocusWatcher(
                passwordHeader, passwordField);
        passwordField.addTextChangedListener(passwordFieldHeaderWatcher);
    }

    @Override
    public void onClick(View v) {
        // Only the login button id is handled; any other id leaves the switch without effect.
        switch (v.getId()) {
            case R.id.button_login: {
                boolean cancel = false;
                String emailErrorText = null;
                String passwordErrorText = null;
                final String emailAddress = emailField.getText().toString();
                // The email is checked for emptiness first, then against Patterns.EMAIL_ADDRESS;
                // for example "a@b" has no dotted domain, fails the pattern and gets the
                // invalid-email message.
                if (emailAddress.length() == 0) {
                    emailErrorText = getString(R.string.error_enter_email);
                } else if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                    emailErrorText = getString(R.string.error_invalid_email);
                }
                final String password = passwordField.getText().toString();
                if (password.length() == 0) {
                    passwordErrorText = getString(R.string.error_enter_password);
                }
                // Passing null clears an earlier error, so each click resets both fields before
                // showing new messages.
                emailField.setError(emailErrorText);
                passwordField.setError(passwordErrorText);
                View focusView = null;
                // An email error takes focus before a password error; cancel is set only when a
                // message exists, so focusView is non-null whenever it is used.
                if (emailErrorText != null) {
                    focusView = emailField;
                    cancel = true;
                } else if (passwordErrorText != null) {
                    focusView = passwordField;
                    cancel = true;
                }
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // Hide soft keyboard
                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                    email = emailField.getText().toString().toLowerCase(Locale.ENGLISH).trim();
                    // this.password is the field; the local password declared above shadows it
                    // inside this block.
                    this.password = passwordField.getText().toString();
                    // The form stays hidden while hashing and both requests run; onRequestFinish
                    // shows it again on failure.
                    emailField.setVisibility(View.GONE);
                    emailHeader.setVisibility(View.GONE);
                    passwordField.setVisibility(View.GONE);
                    passwordHeader.setVisibility(View.GONE);
                    loginButton.setVisibility(View.GONE);
                    titleView.setText(getResources().getString(R.string.generating_hash));
                    // Key derivation runs on a background thread; the arguments go in as email
                    // then password, matching args[0] and args[1] in doInBackground.
                    new PasswordHashTask().execute(email, this.password);
                }
                break;
            }
        }
    }

    @Override
    public void onRequestStart(MegaApiJava api, MegaRequest request) {
        // The SDK calls this for both fastLogin and fetchNodes because this activity is the
        // listener for each, so the title tells which stage is running.
        if (request.getType() == MegaRequest.TYPE_LOGIN)
            titleView.setText(getResources().getString(R.string.logging_in));
        else if (request.getType() == MegaRequest.TYPE_FETCH_NODES) {
            titleView.setText(getResources().getString(R.string.fetching_nodes));
            progressBar.setVisibility(View.VISIBLE);
            // LayoutParams width is in pixels, so this is a fixed 350 px regardless of screen
            // density.
            progressBar.getLayoutParams().width = 350;
            progressBar.setProgress(0);
        }
    }

    @Override
    public void onRequestUpdate(MegaApiJava api, MegaRequest request) {
        if (request.getType() == MegaRequest.TYPE_FETCH_NODES) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.getLayoutParams().width = 350;

            // Checking the total first keeps the division meaningful before the size is known.
            // Transferred bytes are cast to double before multiplying, so large counts cannot
            // overflow; for example 512 of 2048 bytes gives 25.0. Anything above 99 or below 0 is
            // pinned to 100 and the title moves to the preparing stage.
            if (request.getTotalBytes() > 0) {
                double progressPercent = (double) request.getTransferredBytes() * 100 / request.getTotalBytes();
                if ((progressPercent > 99) || progressPercent < 0) {
                    progressPercent = 100;
                    titleView.setText(getResources().getString(R.string.preparing_nodes));
                }

                // The int cast truncates, so 42.9 percent shows as 42.
                progressBar.setProgress((int) progressPercent);
            }
        }


    }

    @Override
    public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e) {
        // A successful login goes straight on to fetchNodes with the same listener; the activity
        // finishes only after that second request succeeds.
        if (request.getType() == MegaRequest.TYPE_LOGIN) {
            if (e.getErrorCode() == MegaError.API_OK) {
                megaApi.fetchNodes(this);
            } else {
                String errorText = e.getErrorString();
                // API_ENOENT is shown as the app's wrong-credentials message; any other code shows
                // the SDK's own error string.
                if (e.getErrorCode() == MegaError.API_ENOENT) {
                    errorText = getString(R.string.error_incorrect_email_or_password);
                }
                Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                titleView.setText(getResources().getString(R.string.login_text));
                // The fields, their headers and the button hidden in onClick are restored.
                emailField.setVisibility(View.VISIBLE);
                emailHeader.setVisibility(View.VISIBLE);
                passwordField.setVisibility(View.VISIBLE);
                passwordHeader.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.VISIBLE);
            }
        } else if (request.getType() == MegaRequest.TYPE_FETCH_NODES) {
            if (e.getErrorCode() == MegaError.API_OK) {
                setResult(RESULT_OK);
                finish();
            } else {
                // A fetch failure restores the form the same way a login failure does, and also
                // resets and hides the progress bar.
                Toast.makeText(this, e.getErrorString(), Toast.LENGTH_LONG).show();
                titleView.setText(getResources().getString(R.string.login_text));
                emailField.setVisibility(View.VISIBLE);
                emailHeader.setVisibility(View.VISIBLE);
                passwordField.setVisibility(View.VISIBLE);
                passwordHeader.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Temporary errors cause no change to the screen.
     */
    @Override
    public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {
    }

    /**
     * Derives the password key and login hash in doInBackground, then logs in from onPostExecute,
     * which AsyncTask runs on the UI thread.
     */
    private final class PasswordHashTask extends AsyncTask<String, Void, String[]> {
        @Override
        protected final String[] doInBackground(String... args) {
            // The key comes from the password alone, and the hash from that key combined with the
            // email, so the hash depends on both inputs.
            String pwkey = megaApi.getBase64PwKey(args[1]);
            String hash = megaApi.getStringHash(pwkey, args[0]);
            // Returns {key, hash}; onPostExecute reads them by that position.
            return new String[]{new String(pwkey), new String(hash)};
        }

        @Override
        protected final void onPostExecute(String[] result) {
            base64PwKey = result[0];
            stringHash = result[1];
            // fastLogin takes the email, then the hash, then the key, which is the reverse of the
            // array order.
            megaApi.fastLogin(email, result[1], result[0], LoginActivity.this);
        }
    }

    /**
     * Slides a field's header from the field's position up to its own place while fading it in
     * when the first character is typed, and plays the reverse when the text becomes empty.
     * lastLength tells a first character apart from later edits.
     */
    private static final class FieldFocusWatcher implements TextWatcher {
        private int lastLength;
        private View header, input;

        public FieldFocusWatcher(View header, EditText input) {
            this.header = header;
            this.input = input;
            // The starting state is set without animation. With text, the header is opaque and in
            // place; without text, it is transparent and shifted by input.getTop() -
            // header.getTop() onto the field, for example 120 - 60 = 60.
            lastLength = input.length();
            if (input.getText().length() > 0) {
                header.setAlpha(1.0F);
                header.setTranslationY(0.0F);
            } else {
                header.setAlpha(0.0F);
                header.setTranslationY(input.getTop() - header.getTop());
            }
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Nothing to do here
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            // Nothing to do here
        }

        @Override
        public final void afterTextChanged(Editable s) {
            // With empty text, the header is snapped visible at rest and then animated down onto
            // the field while it fades out.
            if (s.length() == 0) {
                header.setTranslationY(0.0F);
                header.setAlpha(1.0F);
                header.animate()
                        .translationY(input.getTop() - header.getTop())
                        .alpha(0.0F)
                        .start();
            } else if (s.length() == 1 && lastLength == 0) {
                header.setTranslationY(input.getTop() - header.getTop());
                header.setAlpha(0.0F);
                header.animate()
                        .translationY(0.0F)
                        .alpha(1.0F)
                        .start();
            }
            // Stored after every change so the next call can tell whether the field was empty
            // before.
            lastLength = s.length();
        }
    }
}
