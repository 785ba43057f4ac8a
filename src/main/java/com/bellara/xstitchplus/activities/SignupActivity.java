/*
 * Registers a new account with a Parse backend from three fields: a name, an email and a password.
 * performSignup checks the fields in order, then builds a ParseUser whose username and email are
 * both the lower-cased email and whose counters start at zero. It then signs up, fetches the user
 * and logs in, each step started from the previous step's callback. After login it marks the user
 * as logged in through mPrefs, closes the screen and tags the current Parse installation with the
 * user and device details. The login link instead opens LoginActivity for result 1001, and a
 * successful result there closes this screen too.
 */
package com.bellara.xstitchplus.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.bellara.xstitchplus.R;

public class SignupActivity extends BaseActivity implements View.OnClickListener {

    private EditText mUserField;
    private EditText mEmailField;
    private EditText mPasswordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // pbar and mPrefs are inherited rather than declared here. The progress bar is shown while
        // the network chain runs and is hidden on each failure and in signUPDone.
        pbar = findViewById(R.id.pbar);
        mUserField = findViewById(R.id.nameField);
        mEmailField = findViewById(R.id.emailField);
        mPasswordField = findViewById(R.id.passwordField);
        TextView tvTitle = findViewById(R.id.toolbar_text);
        tvTitle.setText(R.string.SignUp);
        ImageView ivBack = findViewById(R.id.ivBack);
        // The back arrow is hidden, and onClick has no branch for its id, so it never reacts to
        // taps.
        ivBack.setVisibility(View.GONE);
        ivBack.setOnClickListener(this);
        findViewById(R.id.buttonSignup).setOnClickListener(this);
        findViewById(R.id.tvLogin).setOnClickListener(this);
    }

    /**
     * Dispatches on the view id. The signup button runs validation and sign-up. The login text
     * hides the keyboard and opens LoginActivity under request code 1001, the same code
     * onActivityResult checks.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonSignup) {
            performSignup();
        } else if (view.getId() == R.id.tvLogin) {
            hideSoftKeyboard();
            startActivityForResult(new Intent(getApplicationContext(),
                    LoginActivity.class), 1001);
        }
    }

    private void performSignup() {
        hideSoftKeyboard();
        if (mUserField.getText().toString().isEmpty()) {
            errorDialog("Missing Info",
                    "Please enter your name", "OK");
        } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmailField.getText().toString()).matches()) {
            errorDialog("Missing Info",
                    "Please enter a valid email address", "OK");
        } else if (mPasswordField.getText().toString().isEmpty()) {
            errorDialog("Missing Info",
                    "Please enter a password", "OK");
        } else {

            // Stays visible until one of the three network steps fails or signUPDone hides it.
            pbar.setVisibility(View.VISIBLE);

            ParseUser user = new ParseUser();
            user.setUsername(mEmailField.getText().toString().toLowerCase());
            user.setEmail(mEmailField.getText().toString().toLowerCase());
            user.setPassword(mPasswordField.getText().toString());
            user.put("displayName", mUserField.getText().toString());
            // Every count field on a new user starts at 0, and displayName keeps the name as
            // typed.
            user.put("wish_list", 0);
            user.put("kitted", 0);
            user.put("started", 0);
            user.put("finished", 0);
            user.put("chartCount", 0);
            user.put("threadCount", 0);
            user.put("linenCount", 0);
            user.put("embellishmentCount", 0);
            user.signUpInBackground(new SignUpCallback() {
                public void done(ParseException e) {
                    if (e == null) {

                        // Sign-up, fetch and login run strictly in sequence, each started from the
                        // previous step's success callback. A sign-up, fetch or login failure hides
                        // the progress bar and shows the server's message.
                        user.fetchInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject object, ParseException e) {
                                if (e == null) {
                                    // The fields are read again here, at callback time, so login
                                    // uses whatever the EditTexts hold once sign-up and fetch have
                                    // finished.
                                    ParseUser.logInInBackground(mEmailField.getText().toString().toLowerCase(), mPasswordField.getText().toString(), new LogInCallback() {
                                        public void done(ParseUser user, ParseException e) {
                                            if (e != null) {
                                                pbar.setVisibility(View.GONE);
                                                errorDialog("Error",
                                                        e.getLocalizedMessage(), "Ok");
                                                return;
                                            }
                                            // finish() only schedules the activity to close, so
                                            // the installation update below still runs inside this
                                            // callback.
                                            signUPDone();

                                            // Links this device's installation to the logged-in
                                            // user and records app, hardware and OS details. The
                                            // login has already completed by this point.
                                            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                                            if (installation != null) {
                                                installation.put("user", user);
                                                try {
                                                    PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                                                    // For versionName 1.2 and versionCode 12 this stores
                                                    // "<app name> 1.2 ( 12 )". If the package lookup
                                                    // throws, appVer is left unset and the remaining
                                                    // fields are still saved.
                                                    installation.put("appVer", getString(R.string.app_name) + " " + pInfo.versionName + " ( " + pInfo.versionCode + " )");
                                                } catch (PackageManager.NameNotFoundException e1) {
                                                    e1.printStackTrace();
                                                }

                                                installation.put("hardware", Build.BRAND + " " + Build.MODEL);
                                                installation.put("osVersion", System.getProperty("os.version"));
                                                // The device token is read from mPrefs.
                                                installation.setDeviceToken(mPrefs.getDeviceToken());

                                                // Saved without a callback, so a save error never
                                                // reaches the user.
                                                installation.saveInBackground();
                                            } else {
                                                Log.d("", "Error getting installation object");
                                            }

                                        }

                                    });
                                } else {
                                    pbar.setVisibility(View.GONE);
                                    errorDialog("Error",
                                            e.getLocalizedMessage(), "Ok");
                                }
                            }
                        });


                    } else {
                        pbar.setVisibility(View.GONE);
                        errorDialog("Error",
                                e.getLocalizedMessage(), "Ok");
                    }
                }
            });
        }
    }

    /**
     * Records in mPrefs that a user has logged in, hides the progress bar and closes this screen.
     */
    private void signUPDone() {
        mPrefs.setHasBeenLogged(true);
        pbar.setVisibility(View.GONE);
        finish();
    }

    /**
     * Only request 1001 from the login link is handled. A RESULT_OK from LoginActivity closes this
     * screen as well, and any other result leaves the user on the sign-up form.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }
}
