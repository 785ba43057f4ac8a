/*
 * Log-in screen: performLogin checks the email format and that a password was typed, then logs in
 * through Parse in the background with the email lowercased as the username. On success it records
 * the login in PrefManager and finishes with RESULT_OK; on failure the server's message is shown
 * and the screen stays open. The back arrow finishes with no result.
 */
package com.bellara.xstitchplus.activities;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.bellara.xstitchplus.R;

/**
 * Log-in screen, opened from sign-up. A successful login answers RESULT_OK, which closes sign-up
 * too.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText mEmailField;
    private EditText mPasswordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        pbar = findViewById(R.id.pbar);
        mEmailField = findViewById(R.id.emailField);
        mPasswordField = findViewById(R.id.passwordField);
        TextView tvTitle = findViewById(R.id.toolbar_text);
        tvTitle.setText(R.string.login);
        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(this);
        findViewById(R.id.buttonLogin).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonLogin) {
            performLogin();
        } else if (view.getId() == R.id.ivBack) {
            finish();
        }
    }

    /**
     * Validation stops at the first problem, email before password, so each tap shows at most one
     * dialog.
     */
    private void performLogin() {
        hideSoftKeyboard();
        // The text is not trimmed, so "not-an-email" fails here, and so does an address with a
        // trailing space.
        if (!Patterns.EMAIL_ADDRESS.matcher(mEmailField.getText().toString()).matches()) {
            errorDialog("Missing Info",
                    "Please enter a valid email address", "OK");
        } else if (mPasswordField.getText().toString().isEmpty()) {
            errorDialog("Missing Info",
                    "Please enter a password", "OK");
        } else {
            // The callback hides the bar again on success and on failure alike.
            pbar.setVisibility(View.VISIBLE);
            // Sign-up stores the email lowercased as the username.
            ParseUser.logInInBackground(mEmailField.getText().toString().toLowerCase(), mPasswordField.getText().toString(), new LogInCallback() {
                public void done(ParseUser user, ParseException e) {
                    pbar.setVisibility(View.GONE);
                    if (e == null) {
                        // Only a successful login sets the flag; a failed attempt leaves the
                        // stored value as it was.
                        mPrefs.setHasBeenLogged(true);
                        // RESULT_OK is what lets the sign-up screen finish as well when this
                        // result reaches it.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        errorDialog("Error",
                                e.getLocalizedMessage(), "Ok");
                    }
                }
            });
        }
    }
}
