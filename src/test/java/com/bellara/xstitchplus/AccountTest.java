/*
 * Robolectric tests of sign-up, login and the home screen that drive the real activities and poll
 * for background callbacks with TestSupport.waitFor. The server answers for real, as the tests
 * expect its own messages, such as the duplicate-account error. Tests pass 30, null and -1 to
 * TestSupport.signUp and expect, in turn, a working home screen, a trial granted on first launch
 * and an expired trial that locks the tiles and gated tabs.
 */
package com.bellara.xstitchplus;

import static com.bellara.xstitchplus.TestSupport.currentFragment;
import static com.bellara.xstitchplus.TestSupport.dialogShows;
import static com.bellara.xstitchplus.TestSupport.enterText;
import static com.bellara.xstitchplus.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bellara.xstitchplus.activities.LoginActivity;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.activities.SignupActivity;
import com.bellara.xstitchplus.fragments.home.FragHome;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void signUpCreatesUserWithCounters() {
        // Starts with no current user, so the user read after sign-up can only be the one this
        // sign-up created.
        ParseUser.logOut();
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        String email = TestSupport.newEmail();
        enterText(activity, R.id.nameField, "Anna");
        // Typed in upper case to check that the stored username and email come back lowercased.
        enterText(activity, R.id.emailField, email.toUpperCase());
        enterText(activity, R.id.passwordField, "secret");
        activity.findViewById(R.id.buttonSignup).performClick();
        waitFor(activity::isFinishing);
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(email, user.getUsername());
        assertEquals(email, user.getEmail());
        assertEquals("Anna", user.getString("displayName"));
        // A new user's counters both start at 0, so their sum is 0.
        assertEquals(0, user.getInt("wish_list") + user.getInt("embellishmentCount"));
    }

    @Test
    public void signUpShowsFirstMissingFieldThenServerError() throws Exception {
        // An already registered username, used to draw the server's duplicate-account error at the
        // end.
        String taken = TestSupport.signUp(30).getUsername();
        ParseUser.logOut();
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // Each tap should report only the first missing or invalid field, in the order name,
        // email, password.
        activity.findViewById(R.id.buttonSignup).performClick();
        assertTrue(dialogShows("Please enter your name"));
        enterText(activity, R.id.nameField, "Anna");
        enterText(activity, R.id.emailField, "not-an-email");
        activity.findViewById(R.id.buttonSignup).performClick();
        assertTrue(dialogShows("Please enter a valid email address"));
        enterText(activity, R.id.emailField, taken);
        activity.findViewById(R.id.buttonSignup).performClick();
        assertTrue(dialogShows("Please enter a password"));
        enterText(activity, R.id.passwordField, "secret");
        activity.findViewById(R.id.buttonSignup).performClick();
        // The server's error arrives asynchronously, so the test polls for it; the screen must
        // stay open after it.
        waitFor(() -> dialogShows("Account already exists for this username."));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void signUpShowsFailedLoginAndStaysOpen() {
        ParseUser.logOut();
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        enterText(activity, R.id.nameField, "Anna");
        enterText(activity, R.id.emailField, TestSupport.newEmail());
        enterText(activity, R.id.passwordField, "secret");
        activity.findViewById(R.id.buttonSignup).performClick();
        // The password is changed while the sign-up runs, so the login that follows it fails.
        ((TextView) activity.findViewById(R.id.passwordField)).setText("changed");
        waitFor(() -> dialogShows("Invalid username/password."));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void loginFromSignupWithRightAndWrongPassword() throws Exception {
        String email = TestSupport.signUp(30).getUsername();
        ParseUser.logOut();
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        signup.findViewById(R.id.tvLogin).performClick();
        // The login intent is taken from the sign-up screen so its result can later be handed back
        // to it.
        Intent loginIntent = shadowOf(signup).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        // Upper case again, since login lowercases the email before sending it.
        enterText(login, R.id.emailField, email.toUpperCase());
        enterText(login, R.id.passwordField, "wrong");
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor(() -> dialogShows("Invalid username/password."));
        enterText(login, R.id.passwordField, "secret");
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
        // The login result is fed back to sign-up by hand with the same intent; receiving
        // RESULT_OK must make sign-up finish.
        shadowOf(signup).receiveResult(loginIntent, Activity.RESULT_OK, null);
        assertTrue(signup.isFinishing());
    }

    @Test
    public void homeShowsNameAndCounts() throws Exception {
        ParseUser user = TestSupport.signUp(30);
        user.put("displayName", "Mia");
        user.put("wish_list", 1);
        user.put("kitted", 2);
        user.put("started", 3);
        user.put("finished", 4);
        user.put("chartCount", 5);
        user.put("threadCount", 6);
        user.put("linenCount", 7);
        user.put("embellishmentCount", 8);
        user.save();
        MainActivity activity = TestSupport.loggedInMain(user);
        assertEquals("Welcome Mia", ((TextView) activity.findViewById(R.id.userName)).getText().toString());
        // The journal tile shows wish_list + kitted + started + finished = 1 + 2 + 3 + 4 = 10,
        // while the kits tile shows chartCount.
        assertEquals("10", ((TextView) activity.findViewById(R.id.tvJournal)).getText().toString());
        assertEquals("5", ((TextView) activity.findViewById(R.id.tvKits)).getText().toString());
        assertEquals("6", ((TextView) activity.findViewById(R.id.tvThreads)).getText().toString());
        assertEquals("7", ((TextView) activity.findViewById(R.id.tvLienes)).getText().toString());
        assertEquals("8", ((TextView) activity.findViewById(R.id.tvBeads)).getText().toString());
    }

    @Test
    public void newUserGetsTrialFromConfig() throws Exception {
        ParseUser user = TestSupport.signUp(null);
        // Opening the main screen is what starts the trial check for the user just created.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> dialogShows("Thanks for trying X-Stitch Plus. Your free trial expires in 7 days. Would you like to subscribe now?"));
        waitFor(() -> user.getDate("trialExpirationDate") != null);
        user.fetch();
        // Integer division truncates: a 7-day trial set a moment earlier leaves slightly under 7
        // days, which divides to 6.
        long days = (user.getDate("trialExpirationDate").getTime() - new Date().getTime()) / 86400000L;
        assertEquals(6, days);
    }

    @Test
    public void expiredTrialLocksTilesAndTabs() throws Exception {
        TestSupport.signUp(-1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> dialogShows("Thanks for trying out X-Stitch Plus.  Your free trial has expired. Please subscribe to continue using the app."));
        // Dismissed so the expiry dialog does not stay open over the clicks that follow.
        ShadowDialog.getLatestDialog().dismiss();
        // The two home tiles and the three gated tabs; after each click FragHome must still fill
        // the frame.
        for (int id : new int[]{R.id.linearLayout1, R.id.linearLayout2, R.id.two, R.id.three, R.id.four}) {
            activity.findViewById(id).performClick();
            // The wait lets any transaction the click queued run before the fragment is checked.
            waitFor(() -> true);
            assertTrue(currentFragment(activity) instanceof FragHome);
        }
    }
}
