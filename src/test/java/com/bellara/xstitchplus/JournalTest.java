package com.bellara.xstitchplus;

import static com.bellara.xstitchplus.TestSupport.clickDialogButton;
import static com.bellara.xstitchplus.TestSupport.findByText;
import static com.bellara.xstitchplus.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.fragments.journal.FragAddJournal;
import com.bellara.xstitchplus.fragments.journal.FragJournal;
import com.bellara.xstitchplus.fragments.journal.FragUpdateJournal;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.smarteist.autoimageslider.SliderView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JournalTest {

    private static final String WISH_LIST = "QobsVaUlf9";
    private static final String STARTED = "asxNhFtMQS";

    /** FileProvider keeps the first files folder it saw in a static cache; every Robolectric test has its own folder. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void addSavesEntryWithPhotosAndCountsIt() throws Exception {
        MainActivity activity = TestSupport.loggedInMain();
        openJournal(activity);
        activity.mAddButton.performClick();
        waitFor(() -> top(activity) instanceof FragAddJournal);
        View form = top(activity).getView();
        ((EditText) form.findViewById(R.id.editText1)).setText("Rose Garden");
        pick(activity, R.id.selectDesigner, "Meadow Lane Designs");
        pick(activity, R.id.selectStatus, "Started");
        pickDate(activity, R.id.selectStart, 2024, 2, 5);
        pickDate(activity, R.id.selectFinish, 2024, 5, 20);
        ((EditText) form.findViewById(R.id.editText2)).setText("Aida 14 white");
        ((EditText) form.findViewById(R.id.editText3)).setText("Gift for mum");
        addPhoto(activity, "Camera", Color.RED);
        addPhoto(activity, "Gallery", Color.BLUE);

        activity.mAddButton.performClick();
        waitFor(() -> top(activity) instanceof FragJournal && journalRows(activity) == 1);
        ParseObject journal = waitForOne(ParseQuery.getQuery("journal")
                .whereEqualTo("owner", ParseUser.getCurrentUser()).include("designer"), "thumbnail");
        assertEquals("Rose Garden", journal.getString("name"));
        assertEquals("Meadow Lane Designs", journal.getParseObject("designer").getString("name"));
        assertEquals(STARTED, journal.getParseObject("status").getObjectId());
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        assertEquals("03/05/2024", format.format(journal.getDate("start")));
        assertEquals("06/20/2024", format.format(journal.getDate("finish")));
        assertEquals("Aida 14 white", journal.getString("linenNotes"));
        assertEquals("Gift for mum", journal.getString("notes"));
        assertEquals(2, ParseQuery.getQuery("photos_chart").whereEqualTo("parentJournal", journal).count());
        assertEquals(Color.RED, thumbnailColor(journal));
        assertNotNull(findByText(top(activity).getView(), "Rose Garden"));

        waitFor(() -> fetchUser().getInt("started") == 1);
        assertEquals("1", homeJournalTotal(activity));
    }

    @Test
    public void addRefusesMissingInfoAndFinishBeforeStart() throws Exception {
        MainActivity activity = TestSupport.loggedInMain();
        openJournal(activity);
        activity.mAddButton.performClick();
        waitFor(() -> top(activity) instanceof FragAddJournal);
        View form = top(activity).getView();
        assertSaveRefused(activity, "Missing Info", "Please enter a name for the project.");
        ((EditText) form.findViewById(R.id.editText1)).setText("Ocean Waves");
        assertSaveRefused(activity, "Missing Info", "Please select a designer.");
        pick(activity, R.id.selectDesigner, "Northwind Samplers");
        assertSaveRefused(activity, "Missing Info", "Please select a status.");
        pick(activity, R.id.selectStatus, "Kitted");
        pickDate(activity, R.id.selectStart, 2024, 6, 10);
        pickDate(activity, R.id.selectFinish, 2024, 6, 1);
        assertSaveRefused(activity, "Error", "Finish date cannot be earlier than start date.");
        assertEquals(0, ParseQuery.getQuery("journal").whereEqualTo("owner", ParseUser.getCurrentUser()).count());
    }

    @Test
    public void listShowsEntriesByStatusInListAndGridAndFindsWords() throws Exception {
        MainActivity activity = TestSupport.loggedInMain();
        newJournal("Rose Garden", STARTED, null);
        newJournal("Ocean Waves", WISH_LIST, null);
        openJournal(activity);
        waitForNames(activity, "Ocean Waves", "Rose Garden");
        clickTab(activity, R.id.btn_started);
        waitForNames(activity, "Rose Garden");
        clickTab(activity, R.id.btn_wishlist);
        waitForNames(activity, "Ocean Waves");
        clickTab(activity, R.id.btn_kitted);
        waitForNames(activity);
        assertEquals(View.VISIBLE, top(activity).getView().findViewById(R.id.emptyText).getVisibility());
        clickTab(activity, R.id.btn_finished);
        waitForNames(activity);
        clickTab(activity, R.id.btn_all);
        waitForNames(activity, "Ocean Waves", "Rose Garden");

        activity.mGridButton.performClick();
        waitFor(() -> journalRows(activity) == 2);
        assertEquals(View.VISIBLE, top(activity).getView().findViewById(R.id.list_grid).getVisibility());
        activity.mListButton.performClick();
        waitForNames(activity, "Ocean Waves", "Rose Garden");

        EditText search = top(activity).getView().findViewById(R.id.editText1);
        search.setText("rose");
        waitForNames(activity, "Rose Garden");
        search.setText("meteor");
        waitForNames(activity);
    }

    @Test
    public void editSavesFieldsAndPhotosWithThumbnailOfFirstPhoto() throws Exception {
        MainActivity activity = TestSupport.loggedInMain();
        ParseObject journal = newJournal("Blue Sampler", WISH_LIST, Color.RED);
        ParseObject red = ParseQuery.getQuery("photos_chart").whereEqualTo("parentJournal", journal).getFirst();
        openEntry(activity, "Blue Sampler", 2);
        View form = top(activity).getView();
        ((EditText) form.findViewById(R.id.editText1)).setText("Blue Sampler Two");
        pick(activity, R.id.selectStatus, "Kitted");
        ((EditText) form.findViewById(R.id.editText3)).setText("Half done");

        addPhoto(activity, "Gallery", Color.BLUE);
        waitFor(() -> slider(activity).getAdapter().getCount() == 3);
        slider(activity).setCurrentItem(0, false);
        waitFor(() -> true);
        currentPage(activity).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.remove).performClick();
        waitFor(() -> count(ParseQuery.getQuery("photos_chart").whereEqualTo("objectId", red.getObjectId())) == 0
                && thumbnailColor(journal) == Color.BLUE);

        activity.mAddButton.performClick();
        waitFor(() -> top(activity) instanceof FragJournal);
        journal.fetch();
        assertEquals("Blue Sampler Two", journal.getString("name"));
        assertEquals("5vVFWmX3vm", journal.getParseObject("status").getObjectId());
        assertEquals("Half done", journal.getString("notes"));
        assertEquals(1, ParseQuery.getQuery("photos_chart").whereEqualTo("parentJournal", journal).count());
        assertEquals(Color.BLUE, thumbnailColor(journal));
        waitForNames(activity, "Blue Sampler Two");
    }

    @Test
    public void shareSendsPhotoThroughFileProviderWithTextLines() throws Exception {
        MainActivity activity = TestSupport.loggedInMain();
        newJournal("Cozy Cottage", STARTED, Color.GREEN);
        openEntry(activity, "Cozy Cottage", 2);
        activity.mGridButton.performClick();
        Intent[] chooser = new Intent[1];
        waitFor(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.bellara.xstitchplus", stream.getAuthority());
        // Not closed: Robolectric's ParcelFileDescriptor cannot close on Java 17.
        InputStream in = activity.getContentResolver().openInputStream(stream);
        assertEquals(Color.GREEN, dominant(BitmapFactory.decodeStream(in)));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Name: Cozy Cottage\nStatus: Started\nStart Date: \n"));
        assertTrue(text, text.contains("Linen Notes: \nProject Notes: \n"));
    }

    @Test
    public void deleteRemovesEntryAndItsPhotosAndRecounts() throws Exception {
        MainActivity activity = TestSupport.loggedInMain();
        newJournal("Keep Me", WISH_LIST, null);
        ParseObject doomed = newJournal("Delete Me", STARTED, Color.GREEN);
        ParseObject photo = ParseQuery.getQuery("photos_chart").whereEqualTo("parentJournal", doomed).getFirst();
        ParseUser user = ParseUser.getCurrentUser();
        user.put("wish_list", 1);
        user.put("started", 1);
        user.save();
        assertEquals("2", homeJournalTotal(activity));

        openEntry(activity, "Delete Me", 2);
        activity.mListButton.performClick();
        clickDialogButton("Delete Forever");
        waitFor(() -> top(activity) instanceof FragJournal);
        waitForNames(activity, "Keep Me");
        assertEquals(0, ParseQuery.getQuery("journal").whereEqualTo("objectId", doomed.getObjectId()).count());
        waitFor(() -> count(ParseQuery.getQuery("photos_chart").whereEqualTo("objectId", photo.getObjectId())) == 0);
        waitFor(() -> fetchUser().getInt("started") == 0);
        assertEquals("1", homeJournalTotal(activity));
    }

    // ---- helpers ----

    /** Opens Home and reads its journal total once the user is fetched. */
    private static String homeJournalTotal(MainActivity activity) {
        Fragment before = top(activity);
        activity.findViewById(R.id.one).performClick();
        waitFor(() -> top(activity) != before && top(activity).getView() != null
                && ((TextView) top(activity).getView().findViewById(R.id.tvJournal)).getText().length() > 0);
        return ((TextView) top(activity).getView().findViewById(R.id.tvJournal)).getText().toString();
    }

    private static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void openJournal(MainActivity activity) {
        activity.findViewById(R.id.two).performClick();
        waitFor(() -> top(activity) instanceof FragJournal
                && top(activity).getView().findViewById(R.id.pbar).getVisibility() == View.GONE);
    }

    /** The rows the journal's list shows, or its grid when that is the one shown. */
    private static int journalRows(MainActivity activity) {
        View view = top(activity).getView();
        AdapterView<?> list = view.findViewById(R.id.list_journal);
        if (list.getVisibility() != View.VISIBLE) {
            list = view.findViewById(R.id.list_grid);
        }
        return view.findViewById(R.id.pbar).getVisibility() == View.GONE ? list.getAdapter().getCount() : -1;
    }

    /** Opens a picker from the form's field and taps the row with this text. */
    private static void pick(MainActivity activity, int field, String row) {
        top(activity).getView().findViewById(field).performClick();
        waitFor(() -> findByText(top(activity).getView(), row) != null);
        ((View) findByText(top(activity).getView(), row).getParent()).performClick();
        waitFor(() -> top(activity).getView().findViewById(field) != null);
        assertEquals(row, ((TextView) top(activity).getView().findViewById(field)).getText().toString());
    }

    /** Opens the date picker from the form's field, taps a day and OK. */
    private static void pickDate(MainActivity activity, int field, int year, int month, int day) {
        top(activity).getView().findViewById(field).performClick();
        String tag = field == R.id.selectStart ? "1" : "2";
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DatePickerDialog picker = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag(tag);
        picker.onDayOfMonthSelected(year, month, day);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) == null);
    }

    private static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The slider page now shown. */
    private static View currentPage(MainActivity activity) {
        ViewPager pager = slider(activity);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    /** Taps the slider's last page (the add-photo tile), picks the source and answers its intent with a picture. */
    private static void addPhoto(MainActivity activity, String source, int color) throws Exception {
        slider(activity).setCurrentItem(slider(activity).getAdapter().getCount() - 1, false);
        waitFor(() -> true);
        currentPage(activity).performClick();
        clickDialogButton(source);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        Intent result = new Intent();
        if (source.equals("Camera")) {
            Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (FileOutputStream out = new FileOutputStream(activity.getPhotoFileUri(output.getLastPathSegment()))) {
                out.write(jpeg(color));
            }
        } else {
            Uri picked = Uri.parse("content://media/external/images/media/" + color);
            shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(color)));
            result.setData(picked);
        }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, result);
        waitFor(() -> true);
    }

    private static void assertSaveRefused(MainActivity activity, String title, String message) {
        activity.mAddButton.performClick();
        waitFor(() -> true);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(findByText(dialog, title));
        assertNotNull(findByText(dialog, message));
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> true);
        assertTrue(top(activity) instanceof FragAddJournal);
    }

    private static void clickTab(MainActivity activity, int tab) {
        top(activity).getView().findViewById(tab).performClick();
    }

    /** Waits until the journal's list shows exactly these names, in this order. */
    private static void waitForNames(MainActivity activity, String... names) {
        waitFor(() -> journalRows(activity) == names.length && Arrays.asList(names).equals(shownNames(activity)));
    }

    private static List<String> shownNames(MainActivity activity) {
        ListView list = top(activity).getView().findViewById(R.id.list_journal);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text1)).getText().toString());
        }
        return names;
    }

    /** Opens the journal tab, taps the entry and waits for its photos (pages, the add tile included). */
    private static void openEntry(MainActivity activity, String name, int pages) {
        openJournal(activity);
        waitFor(() -> findByText(top(activity).getView(), name) != null);
        ((View) findByText(top(activity).getView(), name).getParent()).performClick();
        waitFor(() -> top(activity) instanceof FragUpdateJournal && slider(activity).getAdapter().getCount() == pages);
        assertEquals(name, ((EditText) top(activity).getView().findViewById(R.id.editText1)).getText().toString());
    }

    private static ViewPager slider(MainActivity activity) {
        return (ViewPager) ((SliderView) top(activity).getView().findViewById(R.id.imageSlider)).getChildAt(0);
    }

    /** A journal of the signed-in user by designer Hollyhock Stitchery, with one photo and its thumbnail if a colour is given. */
    private static ParseObject newJournal(String name, String statusId, Integer photoColor) throws ParseException {
        ParseObject journal = new ParseObject("journal");
        journal.put("owner", ParseUser.getCurrentUser());
        journal.put("name", name);
        journal.put("designer", ParseQuery.getQuery("designer").whereEqualTo("name", "Hollyhock Stitchery").getFirst());
        journal.put("status", ParseObject.createWithoutData("project_status", statusId));
        journal.save();
        if (photoColor != null) {
            ParseObject photo = new ParseObject("photos_chart");
            photo.put("photo", new ParseFile("photo.jpg", jpeg(photoColor)));
            photo.put("parentJournal", journal);
            photo.save();
            journal.put("thumbnail", new ParseFile("thumbnail.jpg", jpeg(photoColor)));
            journal.save();
        }
        return journal;
    }

    private static int count(ParseQuery<ParseObject> query) {
        try {
            return query.count();
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    /** The main colour of the journal's thumbnail on the server (RED, GREEN or BLUE), or 0. */
    private static int thumbnailColor(ParseObject journal) {
        try {
            ParseObject fresh = ParseQuery.getQuery("journal").get(journal.getObjectId());
            ParseFile thumbnail = fresh.getParseFile("thumbnail");
            if (thumbnail == null) {
                return 0;
            }
            byte[] data = thumbnail.getData();
            return dominant(BitmapFactory.decodeByteArray(data, 0, data.length));
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    private static int dominant(Bitmap bitmap) {
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        return r > 200 && g < 60 && b < 60 ? Color.RED : g > 200 && r < 60 && b < 60 ? Color.GREEN
                : b > 200 && r < 60 && g < 60 ? Color.BLUE : 0;
    }

    private static ParseUser fetchUser() {
        try {
            return ParseUser.getCurrentUser().fetch();
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    /** The one row the query finds once it has the given field. */
    private static ParseObject waitForOne(ParseQuery<ParseObject> query, String field) {
        ParseObject[] found = new ParseObject[1];
        waitFor(() -> {
            try {
                List<ParseObject> rows = query.find();
                found[0] = rows.size() == 1 && rows.get(0).has(field) ? rows.get(0) : null;
                return found[0] != null;
            } catch (ParseException e) {
                throw new AssertionError(e);
            }
        });
        return found[0];
    }
}
