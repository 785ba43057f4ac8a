package com.bellara.xstitchplus;

import static com.bellara.xstitchplus.TestSupport.clickDialogButton;
import static com.bellara.xstitchplus.TestSupport.findByText;
import static com.bellara.xstitchplus.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.parseclasses.LinenMakerModel;
import com.bellara.xstitchplus.parseclasses.LinenModel;
import com.bellara.xstitchplus.parseclasses.LinenPhotoModel;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LinensTest {

    /**
     * FileProvider keeps the roots of the first test's files folder in a static cache; every
     * Robolectric test has a folder of its own.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void addLinenWithPhoto() throws Exception {
        MainActivity a = openLinens();
        a.mAddButton.performClick();
        waitFor(() -> true);
        text(a, R.id.editText1, "Antique White");
        text(a, R.id.editText2, "28");
        text(a, R.id.editText3, "Fat Quarter");
        text(a, R.id.editText4, "for the sampler");
        pickMaker(a, "Zweigart");
        a.findViewById(R.id.projectImage).performClick();
        clickDialogButton("Gallery");
        answerGallery(a);
        a.mAddButton.performClick();
        waitFor(() -> dialogShows("Linen saved."));

        List<LinenModel> linens = myLinens();
        assertEquals(1, linens.size());
        LinenModel linen = linens.get(0);
        assertEquals("Antique White", linen.getName());
        assertEquals("Zweigart", linen.getMaker().fetch().getString("name"));
        assertEquals("28", linen.getThreadCount());
        assertEquals("Fat Quarter", linen.getCut());
        assertEquals("for the sampler", linen.getNotes());
        assertEquals(1, photosOf(linen).size());
        waitFor(() -> myLinens().get(0).getParseFile("thumbnail") != null);

        a.findViewById(R.id.one).performClick();
        waitFor(() -> a.findViewById(R.id.tvLienes) != null
                && "1".contentEquals(((TextView) a.findViewById(R.id.tvLienes)).getText()));
        assertEquals(1, userCount("linenCount"));
    }

    @Test
    public void addLinenNeedsColorAndMaker() throws Exception {
        MainActivity a = openLinens();
        a.mAddButton.performClick();
        waitFor(() -> true);
        a.mAddButton.performClick();
        assertDialog("Missing Info", "Please enter color.");
        text(a, R.id.editText1, "Ivory");
        a.mAddButton.performClick();
        assertDialog("Error", "Linen maker can't be empty.  Please select a maker.");
        assertEquals(0, myLinens().size());
    }

    @Test
    public void myLinensListGridAndSearch() throws Exception {
        MainActivity a = TestSupport.loggedInMain();
        makeLinen("Antique White", "Zweigart", "Fat Quarter");
        makeLinen("Navy Blue", "Wichelt", "");
        open(a);
        a.findViewById(R.id.line1).performClick();
        waitFor(() -> true);
        ListView list = a.findViewById(R.id.list_journal);
        waitFor(() -> list.getAdapter().getCount() == 2);
        waitFor(() -> findByText(list, "Antique White (Fat Quarter)") != null);
        assertNotNull(findByText(list, "Navy Blue"));

        a.mGridButton.performClick();
        GridView grid = a.findViewById(R.id.list_grid);
        waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getCount() == 2);
        assertEquals(View.GONE, list.getVisibility());

        a.mListButton.performClick();
        waitFor(() -> list.getVisibility() == View.VISIBLE && a.findViewById(R.id.pbar).getVisibility() == View.GONE);
        text(a, R.id.editText1, "Navy");
        waitFor(() -> list.getAdapter().getCount() == 1 && findByText(list, "Navy Blue") != null);
    }

    @Test
    public void linensByMaker() throws Exception {
        MainActivity a = TestSupport.loggedInMain();
        makeLinen("Antique White", "Zweigart", "");
        makeLinen("Navy Blue", "Wichelt", "");
        open(a);
        a.findViewById(R.id.line2).performClick();
        View frame = a.findViewById(R.id.content_frame);
        waitFor(() -> findByText(frame, "Zweigart") != null && findByText(frame, "Wichelt") != null);
        assertEquals(2, ((ListView) a.findViewById(R.id.listView1)).getAdapter().getCount());

        clickRow(a, "Zweigart");
        ListView list = a.findViewById(R.id.list_journal);
        waitFor(() -> list.getAdapter().getCount() == 1 && findByText(list, "Antique White") != null);
        a.mAddButton.performClick();
        waitFor(() -> true);
        assertEquals("Zweigart", ((TextView) a.findViewById(R.id.selectMaker)).getText().toString());
    }

    @Test
    public void editLinenFieldsMakerAndPhoto() throws Exception {
        MainActivity a = TestSupport.loggedInMain();
        LinenModel linen = makeLinen("Antique White", "Zweigart", "Fat Quarter");
        openEdit(a, "Antique White (Fat Quarter)");
        waitFor(() -> "Antique White".contentEquals(((EditText) a.findViewById(R.id.editText1)).getText()));

        a.findViewById(R.id.projectImage).performClick();
        clickDialogButton("Camera");
        answerCamera(a);
        waitFor(() -> photosOf(linen).size() == 1 && fetched(linen).getParseFile("thumbnail") != null);

        a.findViewById(R.id.projectImage).performClick();
        waitFor(() -> true);
        ShadowDialog.getLatestDialog().findViewById(R.id.remove).performClick();
        waitFor(() -> photosOf(linen).isEmpty() && fetched(linen).getParseFile("thumbnail") == null);

        text(a, R.id.editText1, "Ecru");
        text(a, R.id.editText2, "32");
        text(a, R.id.editText3, "Half Yard");
        text(a, R.id.editText4, "new notes");
        pickMaker(a, "Wichelt");
        a.mAddButton.performClick();
        waitFor(() -> dialogShows("Linen saved."));
        LinenModel saved = fetched(linen);
        assertEquals("Ecru", saved.getName());
        assertEquals("32", saved.getThreadCount());
        assertEquals("Half Yard", saved.getCut());
        assertEquals("new notes", saved.getNotes());
        assertEquals("Wichelt", saved.getMaker().fetch().getString("name"));
    }

    @Test
    public void deleteLinenAfterConfirming() throws Exception {
        MainActivity a = TestSupport.loggedInMain();
        LinenModel linen = makeLinen("Antique White", "Zweigart", "");
        LinenPhotoModel photo = new LinenPhotoModel();
        photo.setPhoto(new ParseFile("imgnew.jpg", jpeg()));
        photo.setParentItem(linen);
        photo.save();
        ParseUser.getCurrentUser().put("linenCount", 1);
        ParseUser.getCurrentUser().save();
        openEdit(a, "Antique White");

        a.mIvTrash.performClick();
        clickDialogButton("Delete Forever");
        waitFor(() -> dialogShows("Linen saved."));
        assertEquals(0, myLinens().size());
        waitFor(() -> photosOf(linen).isEmpty());
        waitFor(() -> userCount("linenCount") == 0);
    }

    // ---- helpers ----

    private static MainActivity openLinens() throws ParseException {
        MainActivity a = TestSupport.loggedInMain();
        open(a);
        return a;
    }

    /** Opens the inventory on tab three and taps its linens tile. */
    private static void open(MainActivity a) {
        a.findViewById(R.id.three).performClick();
        waitFor(() -> a.findViewById(R.id.linens) != null);
        a.findViewById(R.id.linens).performClick();
        waitFor(() -> a.findViewById(R.id.line1) != null);
    }

    private static void openEdit(MainActivity a, String row) {
        open(a);
        a.findViewById(R.id.line1).performClick();
        waitFor(() -> findByText(a.findViewById(R.id.list_journal), row) != null);
        clickRow(a, row);
        waitFor(() -> a.findViewById(R.id.projectImage) != null);
    }

    private static void pickMaker(MainActivity a, String name) {
        a.findViewById(R.id.selectMaker).performClick();
        waitFor(() -> findByText(a.findViewById(R.id.listView1), name) != null);
        clickRow(a, name);
        waitFor(() -> name.contentEquals(((TextView) a.findViewById(R.id.selectMaker)).getText()));
    }

    private static LinenModel makeLinen(String color, String maker, String cut) throws ParseException {
        LinenModel linen = new LinenModel();
        linen.setName(color);
        linen.setMaker(ParseQuery.getQuery(LinenMakerModel.class).whereEqualTo("name", maker).getFirst());
        linen.setCut(cut);
        linen.setOwner(ParseUser.getCurrentUser());
        linen.save();
        return linen;
    }

    private static List<LinenModel> myLinens() {
        return server(() -> ParseQuery.getQuery(LinenModel.class).whereEqualTo("owner", ParseUser.getCurrentUser()).find());
    }

    private static LinenModel fetched(LinenModel linen) {
        return server(() -> ParseQuery.getQuery(LinenModel.class).get(linen.getObjectId()));
    }

    private static List<LinenPhotoModel> photosOf(ParseObject linen) {
        return server(() -> ParseQuery.getQuery(LinenPhotoModel.class).whereEqualTo("parentItem", linen).find());
    }

    /** A counter of the current user as the server holds it. */
    static int userCount(String key) {
        return server(() -> ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId()).getInt(key));
    }

    interface ServerCall<T> {
        T call() throws ParseException;
    }

    static <T> T server(ServerCall<T> call) {
        try {
            return call.call();
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    static void text(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
        waitFor(() -> true);
    }

    /** Clicks the clickable row that holds this text inside content_frame. */
    static void clickRow(Activity a, String text) {
        View view = findByText(a.findViewById(R.id.content_frame), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        waitFor(() -> true);
    }

    static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && findByText(dialog.getWindow().getDecorView(), text) != null;
    }

    static void assertDialog(String title, String message) {
        waitFor(() -> true);
        assertNotNull(title, findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title));
        assertNotNull(message, findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), message));
        ShadowDialog.getLatestDialog().dismiss();
    }

    static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Answers the gallery pick MainActivity started with a content:// picture. */
    static void answerGallery(MainActivity a) {
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/" + UUID.randomUUID());
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg()));
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> true);
    }

    /** Answers the camera MainActivity started by writing a picture to the file it asked for. */
    static void answerCamera(MainActivity a) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = a.getPhotoFileUri(output.getLastPathSegment());
        Files.write(file.toPath(), jpeg());
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null);
        waitFor(() -> true);
    }
}
