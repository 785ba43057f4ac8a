package com.bellara.xstitchplus;

import static com.bellara.xstitchplus.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.bellara.xstitchplus.activities.SignupActivity;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void signUpCreatesUserWithCounters() throws Exception {
        ParseUser.logOut();
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        String email = TestSupport.newEmail();
        ((EditText) activity.findViewById(R.id.nameField)).setText("Anna");
        ((EditText) activity.findViewById(R.id.emailField)).setText(email.toUpperCase());
        ((EditText) activity.findViewById(R.id.passwordField)).setText("secret");
        activity.findViewById(R.id.buttonSignup).performClick();
        waitFor(activity::isFinishing);
        ParseUser user = ParseUser.getCurrentUser();
        assertNotNull(user);
        assertEquals(email, user.getUsername());
        assertEquals("Anna", user.getString("displayName"));
        assertEquals(0, user.getInt("embellishmentCount"));
    }

    @Test
    public void signUpRejectsEmptyName() {
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        activity.findViewById(R.id.buttonSignup).performClick();
        assertNotNull(TestSupport.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Please enter your name"));
    }
}
