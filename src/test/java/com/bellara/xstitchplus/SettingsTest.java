/*
 * Robolectric tests that drive the settings tab of MainActivity against a running back end,
 * checking what each settings row opens or sends and what the server holds afterwards. Most tests
 * sign up a fresh user through TestSupport.loggedInMain, open the tab with openSettings, tap a
 * numbered row, then call waitFor. waitFor keeps running the main looper until Parse's answers,
 * which come from other threads, have landed. Results are read on screen through the dialog
 * helpers and findByText, on the server through serverUser, and, for the password reset, as a file
 * in the MAIL folder found by mailTo.
 */
package com.bellara.xstitchplus;

import static com.bellara.xstitchplus.TestSupport.clickDialogButton;
import static com.bellara.xstitchplus.TestSupport.contentFrame;
import static com.bellara.xstitchplus.TestSupport.currentFragment;
import static com.bellara.xstitchplus.TestSupport.dialogEditText;
import static com.bellara.xstitchplus.TestSupport.dialogShows;
import static com.bellara.xstitchplus.TestSupport.enterText;
import static com.bellara.xstitchplus.TestSupport.findByText;
import static com.bellara.xstitchplus.TestSupport.jpeg;
import static com.bellara.xstitchplus.TestSupport.serverUser;
import static com.bellara.xstitchplus.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bellara.xstitchplus.activities.LoginActivity;
import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.activities.SignupActivity;
import com.bellara.xstitchplus.fragments.home.FragHome;
import com.bellara.xstitchplus.fragments.settings.FragSetting;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The folder the back end's mail stand-in writes to (backend/config.js, emailAdapter). */
    private static final File MAIL = new File(System.getProperty("mail.folder", "backend/data/mail"));

    /**
     * Row line1 opens a dialog prefilled with the account email. Text that is not an address gets
     * a "Missing Info" dialog. A valid one sends the reset request, and the back end then writes a
     * mail whose file name ends in "-" plus that email.
     */
    @Test
    public void resetPasswordWritesMailWithLink() throws Exception {
        MainActivity main = openSettings(TestSupport.loggedInMain());
        String email = ParseUser.getCurrentUser().getEmail();
        main.findViewById(R.id.line1).performClick();
        assertEquals(email, dialogEditText().getText().toString());
        dialogEditText().setText("not-an-address");
        clickDialogButton("Submit");
        assertTrue(dialogShows("Missing Info"));
        assertTrue(dialogShows("Please enter a valid email address"));

        // Reopening the row fills the field with the account email again, so this Submit sends the
        // real address.
        main.findViewById(R.id.line1).performClick();
        clickDialogButton("Submit");
        waitFor(() -> dialogShows("Info"));
        assertTrue(dialogShows("If the email is a valid login, password reset instructions will be sent to " + email));
        // The mail is written after the answer dialog appears. waitFor polls every 20 ms for up to
        // 30 seconds before failing.
        waitFor(() -> mailTo(email) != null);
        String mail = new String(Files.readAllBytes(mailTo(email).toPath()));
        // The mail text is passed as the assertion message, so a failure prints the whole mail.
        assertTrue(mail, mail.contains("request_password_reset") && mail.contains("token="));
    }

    @Test
    public void changeDisplayNameSavesAndHomeShowsIt() throws Exception {
        MainActivity main = openSettings(TestSupport.loggedInMain());
        main.findViewById(R.id.line2).performClick();
        assertEquals("Tester", dialogEditText().getText().toString());
        // An empty name changes nothing: the server keeps "Tester", the name signUp gave, and no
        // success dialog opens.
        dialogEditText().setText("");
        clickDialogButton("Save");
        assertEquals("Tester", serverUser().getString("displayName"));
        assertFalse(dialogShows("Display name changed"));

        main.findViewById(R.id.line2).performClick();
        dialogEditText().setText("Maria");
        clickDialogButton("Save");
        waitFor(() -> dialogShows("Display name changed"));
        assertTrue(dialogShows("Success"));
        assertEquals("Maria", serverUser().getString("displayName"));

        // R.id.one is the home tab. Its greeting shows the saved name, so the new name must reach
        // Home.
        main.findViewById(R.id.one).performClick();
        waitFor(() -> findByText(contentFrame(main), "Welcome Maria") != null);
    }

    @Test
    public void changeEmailLowercasesAndLogsInWithIt() throws Exception {
        MainActivity main = openSettings(TestSupport.loggedInMain());
        main.findViewById(R.id.line3).performClick();
        // The field is prefilled with the username, which signUp sets to the same value as the
        // email.
        assertEquals(ParseUser.getCurrentUser().getUsername(), dialogEditText().getText().toString());
        String newEmail = TestSupport.newEmail();
        // Typed in upper case; the checks below expect the lower-case address as both username and
        // email on the server.
        dialogEditText().setText(newEmail.toUpperCase());
        clickDialogButton("Save");
        waitFor(() -> dialogShows("Email changed"));
        ParseUser saved = serverUser();
        assertEquals(newEmail, saved.getUsername());
        assertEquals(newEmail, saved.getEmail());

        // Logging in afresh with the lower-case address proves it now works as the login name.
        // LoginActivity finishing is the sign of success.
        ParseUser.logOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        enterText(login, R.id.emailField, newEmail);
        enterText(login, R.id.passwordField, "secret");
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor(login::isFinishing);
        assertEquals(newEmail, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void homeImageFromGalleryIsSavedAndShown() throws Exception {
        MainActivity main = openSettings(TestSupport.loggedInMain());
        main.findViewById(R.id.line4).performClick();
        // waitFor with a condition that is already true just runs the main looper once, so the
        // fragment switch takes effect.
        waitFor(() -> true);
        assertEquals(main.getString(R.string.home_screen_image), main.mHeadingText.getText().toString());

        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Registered before the pick so the activity's content resolver can read these 40 by 30
        // JPEG bytes at that uri.
        shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg(40, 30, 0xFF3366CC)));

        main.findViewById(R.id.imageView1).performClick();
        // Tapping the picture starts an ACTION_PICK for a result. The test answers it with the
        // registered uri, as a gallery would.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> true);
        ImageView photo = main.findViewById(R.id.imageView1);
        // A width of 40 shows that the picked picture, not some other image, is now in the view.
        assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        // The right button saves. An empty back stack means the image screen was closed after
        // saving.
        main.mRightButton.performClick();
        waitFor(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertNotNull(serverUser().getParseFile("home_image"));

        main.findViewById(R.id.one).performClick();
        // The name is unchanged in this test, so Home still greets "Tester".
        waitFor(() -> findByText(contentFrame(main), "Welcome Tester") != null);
        ImageView home = main.findViewById(R.id.userImage);
        // Glide puts the downloaded picture in place of its placeholder, a resource.
        waitFor(() -> home.getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) home.getDrawable()).getBitmap()).getCreatedFromResId() == -1);
    }

    @Test
    public void feedbackSendsMailWithVersionAndHardware() throws Exception {
        MainActivity main = openSettings(TestSupport.loggedInMain());
        main.findViewById(R.id.line5).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("X-Stitch Plus Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("App Version: 1.0 (Build 1)") && body.contains("Android Version: Android")
                && body.contains("Hardware: "));
    }

    @Test
    public void webPagesLoadAndSubscribeOpensSubscriptionPage() throws Exception {
        TestSupport.signUp(30);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        clickDialogButton("Subscribe");
        waitFor(() -> true);
        assertWebPage(main, R.string.subscription_info, "https://app-help.example/?page_id=66");
        WebView web = main.findViewById(R.id.webView1);
        main.mReloadButton.performClick();
        // The reload button calls reload on the web view exactly once.
        assertEquals(1, shadowOf(web).getReloadInvocations());

        main.mLeftButton.performClick();
        waitFor(() -> true);
        assertTrue(currentFragment(main) instanceof FragSetting);
        // The three arrays line up by index as row, heading and page id. For example, i = 0 taps
        // line6 and expects the help_faq heading with page_id=45.
        int[] lines = {R.id.line6, R.id.line7, R.id.line9, R.id.line10};
        int[] titles = {R.string.help_faq, R.string.subscription_info, R.string.terms_of_use, R.string.privacy_info};
        String[] pages = {"45", "66", "69", "10"};
        for (int i = 0; i < lines.length; i++) {
            main.findViewById(lines[i]).performClick();
            waitFor(() -> true);
            assertWebPage(main, titles[i], "https://app-help.example/?page_id=" + pages[i]);
            // The left button goes back to settings before the next row is tapped.
            main.mLeftButton.performClick();
            waitFor(() -> true);
        }
    }

    @Test
    public void subscriptionInfoShowsTrialOrPaidState() throws Exception {
        MainActivity main = openSettings(TestSupport.loggedInMain());
        main.findViewById(R.id.line8).performClick();
        waitFor(() -> true);
        // signUp(30) set this date 30 days ahead. The screen prints it in the default locale's
        // long date format.
        Date trialEnd = ParseUser.getCurrentUser().getDate("trialExpirationDate");
        assertEquals(main.getString(R.string.my_subscription), main.mHeadingText.getText().toString());
        assertEquals(View.VISIBLE, main.mLeftButton.getVisibility());
        assertNotNull(findByText(contentFrame(main), "Free Trial"));
        assertNotNull(findByText(contentFrame(main), "Active until " + DateFormat.getDateInstance(DateFormat.LONG).format(trialEnd)));

        // A paid subscription that has run out: Home limits the app, settings stay usable.
        Calendar ended = Calendar.getInstance();
        // An expirationDate three days in the past is saved to the server. A freshly built
        // MainActivity reads it and opens the expiry dialog.
        ended.add(Calendar.DATE, -3);
        ParseUser.getCurrentUser().put("expirationDate", ended.getTime());
        ParseUser.getCurrentUser().save();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && dialogShows("Your subscription has expired. Please renew."));
        clickDialogButton("Cancel");
        // With the subscription expired, tapping tab four leaves Home in place.
        main.findViewById(R.id.four).performClick();
        waitFor(() -> true);
        assertTrue(currentFragment(main) instanceof FragHome);
        // Settings still opens, and the subscription row now shows "Subscription" with the end
        // date.
        openSettings(main).findViewById(R.id.line8).performClick();
        waitFor(() -> true);
        assertNotNull(findByText(contentFrame(main), "Subscription"));
        assertNotNull(findByText(contentFrame(main), "Expired on " + DateFormat.getDateInstance(DateFormat.LONG).format(ended.getTime())));
    }

    @Test
    public void logOutClearsStackShowsSignupAndClosesTrialGate() throws Exception {
        MainActivity main = openSettings(TestSupport.loggedInMain());
        main.findViewById(R.id.line8).performClick();
        waitFor(() -> true);
        main.mLeftButton.performClick();
        waitFor(() -> true);
        main.findViewById(R.id.line11).performClick();
        assertTrue(dialogShows("Are you sure you want to log out?"));
        clickDialogButton("Log Out");
        // Waits until the user is gone and Home is shown. After that the back stack must be empty
        // and SignupActivity started.
        waitFor(() -> ParseUser.getCurrentUser() == null && currentFragment(main) instanceof FragHome);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());
        // With no user, tapping tab two leaves Home in place.
        main.findViewById(R.id.two).performClick();
        waitFor(() -> true);
        assertTrue(currentFragment(main) instanceof FragHome);
    }

    /**
     * R.id.fifth is the settings tab. The same activity is returned so calls can be chained.
     */
    private static MainActivity openSettings(MainActivity main) {
        main.findViewById(R.id.fifth).performClick();
        waitFor(() -> true);
        assertTrue(currentFragment(main) instanceof FragSetting);
        return main;
    }

    /**
     * Checks the heading, the visible reload button and the last URL loaded into webView1.
     */
    private static void assertWebPage(MainActivity main, int title, String url) {
        assertEquals(main.getString(title), main.mHeadingText.getText().toString());
        assertEquals(View.VISIBLE, main.mReloadButton.getVisibility());
        WebView web = main.findViewById(R.id.webView1);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Returns a file whose name ends in "-" plus the email, or null when the folder is missing
     * (listFiles gives null) or has no match. If several match, which one comes first is not
     * defined.
     */
    private static File mailTo(String email) {
        File[] files = MAIL.listFiles((dir, name) -> name.endsWith("-" + email + ".txt"));
        return files == null || files.length == 0 ? null : files[0];
    }
}
