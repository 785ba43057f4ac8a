package com.bellara.xstitchplus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellara.xstitchplus.activities.MainActivity;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests, which run against the back end that backend/start.sh brings up. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds: Parse answers from other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String newEmail() {
        return "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12) + "@example.com";
    }

    /** Signs up a new user as SignupActivity does, its trial ending in the given days (null: none yet). */
    public static ParseUser signUp(Integer trialDays) throws ParseException {
        ParseUser.logOut();
        ParseUser user = new ParseUser();
        String email = newEmail();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret");
        user.put("displayName", "Tester");
        for (String counter : new String[]{"wish_list", "kitted", "started", "finished",
                "chartCount", "threadCount", "linenCount", "embellishmentCount"}) {
            user.put(counter, 0);
        }
        if (trialDays != null) {
            Calendar trialEnd = Calendar.getInstance();
            trialEnd.add(Calendar.DATE, trialDays);
            user.put("trialExpirationDate", trialEnd.getTime());
        }
        user.signUp();
        new PrefManager(RuntimeEnvironment.getApplication()).setHasBeenLogged(true);
        return user;
    }

    /** MainActivity on Home for a new user with a running trial, its trial dialog closed. */
    public static MainActivity loggedInMain() throws ParseException {
        return loggedInMain(signUp(30));
    }

    /** MainActivity on Home for this signed-up user, its trial dialog closed. */
    public static MainActivity loggedInMain(ParseUser user) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> true);
        return activity;
    }

    /** The first view under root showing exactly this text. */
    public static View findByText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the button of the newest dialog (PrettyDialog or AlertDialog) that shows this text. */
    public static void clickDialogButton(String text) {
        findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        waitFor(() -> true);
    }
}
