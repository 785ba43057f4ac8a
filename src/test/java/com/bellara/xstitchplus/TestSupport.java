package com.bellara.xstitchplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.bellara.xstitchplus.activities.MainActivity;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.smarteist.autoimageslider.SliderView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;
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

    /**
     * Signs up a new user as SignupActivity does, its trial ending in the given days (null: none yet).
     * Every test that reaches FileProvider (camera, sharing) signs up first, so its cache is cleared here.
     */
    public static ParseUser signUp(Integer trialDays) throws ParseException {
        forgetFileProviderRoots();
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

    /** True when the newest dialog is showing and shows this text. */
    public static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && findByText(dialog.getWindow().getDecorView(), text) != null;
    }

    /** Asserts that the newest dialog shows this title and message, then closes it. */
    public static void assertDialog(String title, String message) {
        waitFor(() -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(title, findByText(dialog.getWindow().getDecorView(), title));
        assertNotNull(message, findByText(dialog.getWindow().getDecorView(), message));
        dialog.dismiss();
        waitFor(() -> true);
    }

    /** The first EditText under root. */
    private static EditText firstEditText(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first EditText of the newest dialog. */
    public static EditText dialogEditText() {
        return firstEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The fragment content_frame shows now (the topmost one added). */
    public static Fragment currentFragment(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The view of the fragment content_frame shows now. */
    public static View currentFragmentView(FragmentActivity activity) {
        return currentFragment(activity).getView();
    }

    /** The content_frame, with the views of every fragment added to it. */
    public static View contentFrame(Activity activity) {
        return activity.findViewById(R.id.content_frame);
    }

    /** Types this text into the EditText with this id. */
    public static void enterText(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
        waitFor(() -> true);
    }

    /**
     * Waits until content_frame shows this text, then taps the row that holds it: the nearest view
     * around it with a click listener, or else the row's rootLayout (adapters take the listener off
     * rows that cannot be chosen, and tapping those must do nothing).
     */
    public static void clickRow(Activity activity, String text) {
        waitFor(() -> findByText(contentFrame(activity), text) != null);
        View view = findByText(contentFrame(activity), text);
        while (!view.hasOnClickListeners() && view.getId() != R.id.rootLayout) {
            view = (View) view.getParent();
        }
        view.performClick();
        waitFor(() -> true);
    }

    /** The pager inside the image slider of the screen. */
    public static ViewPager sliderPager(Activity activity) {
        return (ViewPager) ((SliderView) activity.findViewById(R.id.imageSlider)).getChildAt(0);
    }

    /** The image slider's page now shown. */
    public static View shownSliderPage(Activity activity) {
        ViewPager pager = sliderPager(activity);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    /** A JPEG of this size in one colour. */
    public static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Answers the gallery pick MainActivity started with this picture, as a content:// one. */
    public static void answerGallery(MainActivity activity, byte[] picture) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/" + UUID.randomUUID());
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> true);
    }

    /** Answers the camera MainActivity started by writing this picture to the file it asked for. */
    public static void answerCamera(MainActivity activity, byte[] picture) throws IOException {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = activity.getPhotoFileUri(output.getLastPathSegment());
        Files.write(file.toPath(), picture);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        waitFor(() -> true);
    }

    /** A call to the back end, which may fail. */
    public interface ServerCall<T> {
        T call() throws ParseException;
    }

    /** The call's answer; its failure fails the test. */
    public static <T> T server(ServerCall<T> call) {
        try {
            return call.call();
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    /** The object as the server holds it now. */
    public static <T extends ParseObject> T fetched(T object) {
        return server(() -> ParseQuery.<T>getQuery(object.getClassName()).get(object.getObjectId()));
    }

    /** The current user as the server holds it now. */
    public static ParseUser serverUser() {
        return server(() -> ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId()));
    }

    /** A counter of the current user as the server holds it. */
    public static int userCount(String key) {
        return serverUser().getInt(key);
    }

    /** Opens the home tab and waits until the counter with this id shows the given number. */
    public static void waitForHomeCount(MainActivity activity, int id, String count) {
        activity.findViewById(R.id.one).performClick();
        waitFor(() -> activity.findViewById(id) != null
                && count.contentEquals(((TextView) activity.findViewById(id)).getText()));
    }

    /** The current user, fetched again from the server in place. */
    public static ParseUser fetchUser() {
        return server(() -> ParseUser.getCurrentUser().fetch());
    }

    /**
     * FileProvider keeps the roots of the first test's files folder in a static cache; every
     * Robolectric test has a folder of its own.
     */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
