/*
 * Robolectric tests drive the journal screens of MainActivity end to end against a Parse server:
 * adding, validating, listing, filtering, editing, sharing and deleting project entries. Each test
 * signs in through TestSupport.loggedInMain, seeds rows directly with newJournal where needed,
 * then navigates by clicking real views and polls with waitFor until the UI or the server reaches
 * the expected state. Helpers below wrap the repeated steps: opening tabs, picking from pickers
 * and date dialogs, adding photos through the slider's add tile, and reading back names, row
 * counts and thumbnail colours. Server checks are repeated inside waitFor because thumbnails,
 * photo deletions and user counters land after the screen has already moved on.
 */
package com.bellara.xstitchplus;

import static com.bellara.xstitchplus.TestSupport.answerCamera;
import static com.bellara.xstitchplus.TestSupport.answerGallery;
import static com.bellara.xstitchplus.TestSupport.assertDialog;
import static com.bellara.xstitchplus.TestSupport.clickDialogButton;
import static com.bellara.xstitchplus.TestSupport.currentFragment;
import static com.bellara.xstitchplus.TestSupport.currentFragmentView;
import static com.bellara.xstitchplus.TestSupport.fetchUser;
import static com.bellara.xstitchplus.TestSupport.fetched;
import static com.bellara.xstitchplus.TestSupport.findByText;
import static com.bellara.xstitchplus.TestSupport.jpeg;
import static com.bellara.xstitchplus.TestSupport.server;
import static com.bellara.xstitchplus.TestSupport.shownSliderPage;
import static com.bellara.xstitchplus.TestSupport.sliderPager;
import static com.bellara.xstitchplus.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.adapter.CommonCollectionAdapter;
import com.bellara.xstitchplus.adapter.MyJournalItemsAdapter;
import com.bellara.xstitchplus.fragments.journal.FragAddJournal;
import com.bellara.xstitchplus.fragments.journal.FragJournal;
import com.bellara.xstitchplus.fragments.journal.FragUpdateJournal;
import com.bumptech.glide.Glide;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JournalTest {

    /**
     * project_status object ids this test compares against; choosing "Started" in the form is
     * expected to store the STARTED id.
     */
    private static final String WISH_LIST = "QobsVaUlf9";
    private static final String STARTED = "asxNhFtMQS";

    @Test
    public void addSavesEntryWithPhotosAndCountsIt() throws Exception {
        MainActivity activity = TestSupport.loggedInMain();
        openJournal(activity);
        // On the journal list the add button opens the form; once the form is showing, the same
        // button saves it.
        activity.mAddButton.performClick();
        waitFor(() -> currentFragment(activity) instanceof FragAddJournal);
        View form = currentFragmentView(activity);
        ((EditText) form.findViewById(R.id.editText1)).setText("Rose Garden");
        pick(activity, R.id.selectDesigner, "Meadow Lane Designs");
        pick(activity, R.id.selectStatus, "Started");
        // The month argument is zero-based, so month 2 lands in March and is later read back as
        // "03/05/2024".
        pickDate(activity, R.id.selectStart, 2024, 2, 5);
        pickDate(activity, R.id.selectFinish, 2024, 5, 20);
        ((EditText) form.findViewById(R.id.editText2)).setText("Aida 14 white");
        ((EditText) form.findViewById(R.id.editText3)).setText("Gift for mum");
        addPhoto(activity, "Camera", Color.RED);
        addPhoto(activity, "Gallery", Color.BLUE);

        // Second press of the add button, now acting as save on the form.
        activity.mAddButton.performClick();
        // The saved entry must show as the single row, so the wait also proves the list reloaded
        // after returning.
        waitFor(() -> currentFragment(activity) instanceof FragJournal && journalRows(activity) == 1);
        // Polls until the row has a thumbnail, because the thumbnail is written after the entry
        // itself; include("designer") lets the designer name be read without a separate fetch.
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
        // The thumbnail comes from the first photo added, the red camera shot, not the later blue
        // gallery one.
        assertEquals(Color.RED, thumbnailColor(journal));
        assertNotNull(findByText(currentFragmentView(activity), "Rose Garden"));

        // The user's "started" counter is updated on the server after the save, so it is polled
        // before the Home total is read.
        waitFor(() -> fetchUser().getInt("started") == 1);
        assertEquals("1", homeJournalTotal(activity));
    }

    @Test
    public void addRefusesMissingInfoAndFinishBeforeStart() throws Exception {
        MainActivity activity = TestSupport.loggedInMain();
        openJournal(activity);
        activity.mAddButton.performClick();
        waitFor(() -> currentFragment(activity) instanceof FragAddJournal);
        View form = currentFragmentView(activity);
        // Validation runs one field at a time in a fixed order (name, designer, status, then
        // dates), and each refusal is checked before the next field is filled.
        assertSaveRefused(activity, "Missing Info", "Please enter a name for the project.");
        ((EditText) form.findViewById(R.id.editText1)).setText("Ocean Waves");
        assertSaveRefused(activity, "Missing Info", "Please select a designer.");
        pick(activity, R.id.selectDesigner, "Northwind Samplers");
        assertSaveRefused(activity, "Missing Info", "Please select a status.");
        pick(activity, R.id.selectStatus, "Kitted");
        pickDate(activity, R.id.selectStart, 2024, 6, 10);
        // Finish (1 July) is set earlier than start (10 July) to trigger the date check.
        pickDate(activity, R.id.selectFinish, 2024, 6, 1);
        assertSaveRefused(activity, "Error", "Finish date cannot be earlier than start date.");
        // None of the refused saves may have written a row.
        assertEquals(0, ParseQuery.getQuery("journal").whereEqualTo("owner", ParseUser.getCurrentUser()).count());
    }

    @Test
    public void listShowsEntriesByStatusInListAndGridAndFindsWords() throws Exception {
        MainActivity activity = TestSupport.loggedInMain();
        // Both entries are created before the tab opens, so the first load must show them; the
        // expected order is by name, not creation order.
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
        // An empty status tab shows the empty-state text instead of rows.
        assertEquals(View.VISIBLE, currentFragmentView(activity).findViewById(R.id.emptyText).getVisibility());
        clickTab(activity, R.id.btn_finished);
        waitForNames(activity);
        clickTab(activity, R.id.btn_all);
        waitForNames(activity, "Ocean Waves", "Rose Garden");

        // The grid replaces the list, so journalRows switches to counting the grid's adapter.
        activity.mGridButton.performClick();
        waitFor(() -> journalRows(activity) == 2);
        assertEquals(View.VISIBLE, currentFragmentView(activity).findViewById(R.id.list_grid).getVisibility());
        activity.mListButton.performClick();
        waitForNames(activity, "Ocean Waves", "Rose Garden");

        EditText search = currentFragmentView(activity).findViewById(R.id.editText1);
        // Lowercase "rose" still matches "Rose Garden", so the search ignores case.
        search.setText("rose");
        waitForNames(activity, "Rose Garden");
        search.setText("meteor");
        waitForNames(activity);
    }

    @Test
    public void listShowsEntryWithoutNameOrStatusAndFiltersByName() throws Exception {
        MainActivity activity = TestSupport.loggedInMain();
        newJournal("Rose Garden", STARTED, null);
        // An entry with only an owner has no name, designer or status; the list is expected to
        // label it "Unknown".
        ParseObject bare = new ParseObject("journal");
        bare.put("owner", ParseUser.getCurrentUser());
        bare.save();
        openJournal(activity);
        waitFor(() -> journalRows(activity) == 2 && shownNames(activity).contains("Unknown"));
        ListView list = currentFragmentView(activity).findViewById(R.id.list_journal);
        ((MyJournalItemsAdapter) list.getAdapter()).getFilter().filter("rose");
        waitForNames(activity, "Rose Garden");
    }

    @Test
    public void gridCellReboundToEntryWithoutThumbnailKeepsPlaceholder() throws Exception {
        MainActivity activity = TestSupport.loggedInMain();
        newJournal("Apple", WISH_LIST, Color.RED);
        newJournal("Berry", WISH_LIST, null);
        openJournal(activity);
        activity.mGridButton.performClick();
        waitFor(() -> journalRows(activity) == 2);
        GridView grid = currentFragmentView(activity).findViewById(R.id.list_grid);
        CommonCollectionAdapter adapter = (CommonCollectionAdapter) grid.getAdapter();
        View appleCell = grid.getChildAt(0), berryCell = grid.getChildAt(1);
        // Apple's image out of Glide's caches, so loading it again takes a while.
        Glide.with(activity).clear((ImageView) appleCell.findViewById(R.id.imageView1));
        Glide.get(activity).clearMemory();
        // Berry's cell starts loading Apple's thumbnail and is bound back to Berry before it arrives.
        adapter.getView(0, berryCell, grid);
        adapter.getView(1, berryCell, grid);
        // Drawables are compared by constant state, since each getDrawable call may return a new
        // Drawable object sharing the same state.
        Drawable.ConstantState placeholder = activity.getDrawable(R.drawable.placeholder_thumb).getConstantState();
        // A fresh request for Apple into its own cell; once that image arrives, the earlier stale
        // request for Berry's cell has had the same chance to finish.
        ImageView apple = (ImageView) adapter.getView(0, appleCell, grid).findViewById(R.id.imageView1);
        waitFor(() -> apple.getDrawable().getConstantState() != placeholder);
        // The condition holds at once; the call is used only for whatever waitFor runs before
        // checking it.
        waitFor(() -> true);
        // Berry has no thumbnail, so its cell must still hold the placeholder rather than Apple's
        // picture.
        assertEquals(placeholder, ((ImageView) berryCell.findViewById(R.id.imageView1)).getDrawable().getConstantState());
    }

    @Test
    public void editSavesFieldsAndPhotosWithThumbnailOfFirstPhoto() throws Exception {
        MainActivity activity = TestSupport.loggedInMain();
        ParseObject journal = newJournal("Blue Sampler", WISH_LIST, Color.RED);
        ParseObject red = ParseQuery.getQuery("photos_chart").whereEqualTo("parentJournal", journal).getFirst();
        openEntry(activity, "Blue Sampler", 2);
        View form = currentFragmentView(activity);
        ((EditText) form.findViewById(R.id.editText1)).setText("Blue Sampler Two");
        pick(activity, R.id.selectStatus, "Kitted");
        ((EditText) form.findViewById(R.id.editText3)).setText("Half done");

        addPhoto(activity, "Gallery", Color.BLUE);
        // Three pages: the seeded red photo, the new blue one and the add tile.
        waitFor(() -> sliderPager(activity).getAdapter().getCount() == 3);
        sliderPager(activity).setCurrentItem(0, false);
        waitFor(() -> true);
        // Tapping the shown red photo opens a dialog whose remove button deletes that photo from
        // the server.
        shownSliderPage(activity).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.remove).performClick();
        // After removing the red photo, the thumbnail must switch to the remaining blue one, so
        // thumbnail follows the first photo left.
        waitFor(() -> count(ParseQuery.getQuery("photos_chart").whereEqualTo("objectId", red.getObjectId())) == 0
                && thumbnailColor(journal) == Color.BLUE);

        // In the edit form the add button saves and returns to the list.
        activity.mAddButton.performClick();
        waitFor(() -> currentFragment(activity) instanceof FragJournal);
        journal.fetch();
        assertEquals("Blue Sampler Two", journal.getString("name"));
        // The status id the test expects after choosing "Kitted".
        assertEquals("5vVFWmX3vm", journal.getParseObject("status").getObjectId());
        assertEquals("Half done", journal.getString("notes"));
        // Only the blue photo remains after the removal.
        assertEquals(1, ParseQuery.getQuery("photos_chart").whereEqualTo("parentJournal", journal).count());
        assertEquals(Color.BLUE, thumbnailColor(journal));
        waitForNames(activity, "Blue Sampler Two");
    }

    @Test
    public void shareSendsPhotoThroughFileProviderWithTextLines() throws Exception {
        MainActivity activity = TestSupport.loggedInMain();
        newJournal("Cozy Cottage", STARTED, Color.GREEN);
        openEntry(activity, "Cozy Cottage", 2);
        // In the entry form the grid button triggers sharing, which starts a chooser wrapping the
        // real send intent.
        activity.mGridButton.performClick();
        Intent[] chooser = new Intent[1];
        // The one-element array lets the lambda both poll and keep the intent it found.
        waitFor(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI with the app package as authority, so the file goes out
        // through the app's FileProvider.
        assertEquals("com.bellara.xstitchplus", stream.getAuthority());
        // Not closed: Robolectric's ParcelFileDescriptor cannot close on Java 17.
        InputStream in = activity.getContentResolver().openInputStream(stream);
        // Reads the shared bytes back through the content resolver to prove the stream holds the
        // green photo.
        assertEquals(Color.GREEN, dominant(BitmapFactory.decodeStream(in)));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // newJournal sets no dates or notes, so these lines appear with nothing after the colon.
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
        // newJournal does not touch the user's counters, so they are set by hand; the test expects
        // Home to show 2 with both at 1.
        user.put("wish_list", 1);
        user.put("started", 1);
        user.save();
        assertEquals("2", homeJournalTotal(activity));

        openEntry(activity, "Delete Me", 2);
        // In the entry form the list button starts deletion, which asks for confirmation first.
        activity.mListButton.performClick();
        clickDialogButton("Delete Forever");
        waitFor(() -> currentFragment(activity) instanceof FragJournal);
        waitForNames(activity, "Keep Me");
        assertEquals(0, ParseQuery.getQuery("journal").whereEqualTo("objectId", doomed.getObjectId()).count());
        // Photo rows are removed after the entry itself, so their absence is polled.
        waitFor(() -> count(ParseQuery.getQuery("photos_chart").whereEqualTo("objectId", photo.getObjectId())) == 0);
        waitFor(() -> fetchUser().getInt("started") == 0);
        // With "started" back at 0 and "wish_list" still 1, the test expects Home to show 1.
        assertEquals("1", homeJournalTotal(activity));
    }

    // ---- helpers ----

    /** Opens Home and reads its journal total once the user is fetched. */
    private static String homeJournalTotal(MainActivity activity) {
        // The fragment shown before the click is kept so the wait cannot pass on the old screen.
        Fragment before = currentFragment(activity);
        activity.findViewById(R.id.one).performClick();
        // The total is read only once it has text, because Home fills it after fetching the user.
        waitFor(() -> currentFragment(activity) != before && currentFragmentView(activity) != null
                && ((TextView) currentFragmentView(activity).findViewById(R.id.tvJournal)).getText().length() > 0);
        return ((TextView) currentFragmentView(activity).findViewById(R.id.tvJournal)).getText().toString();
    }

    private static void openJournal(MainActivity activity) {
        // Bottom tab "two" opens the journal list; the wait ends only when its progress bar is
        // gone, meaning the first load finished.
        activity.findViewById(R.id.two).performClick();
        waitFor(() -> currentFragment(activity) instanceof FragJournal
                && currentFragmentView(activity).findViewById(R.id.pbar).getVisibility() == View.GONE);
    }

    /** The rows the journal's list shows, or its grid when that is the one shown. */
    private static int journalRows(MainActivity activity) {
        View view = currentFragmentView(activity);
        AdapterView<?> list = view.findViewById(R.id.list_journal);
        // Whichever of list and grid is visible is the one counted.
        if (list.getVisibility() != View.VISIBLE) {
            list = view.findViewById(R.id.list_grid);
        }
        // Returns -1 while loading, so a caller waiting for a count never matches a stale adapter
        // before the reload finishes.
        return view.findViewById(R.id.pbar).getVisibility() == View.GONE ? list.getAdapter().getCount() : -1;
    }

    /** Opens a picker from the form's field and taps the row with this text. */
    private static void pick(MainActivity activity, int field, String row) {
        currentFragmentView(activity).findViewById(field).performClick();
        waitFor(() -> findByText(currentFragmentView(activity), row) != null);
        ((View) findByText(currentFragmentView(activity), row).getParent()).performClick();
        // The picker closes and the form is shown again; the chosen text must then appear in the
        // field.
        waitFor(() -> currentFragmentView(activity).findViewById(field) != null);
        assertEquals(row, ((TextView) currentFragmentView(activity).findViewById(field)).getText().toString());
    }

    /** Opens the date picker from the form's field, taps a day and OK. */
    private static void pickDate(MainActivity activity, int field, int year, int month, int day) {
        currentFragmentView(activity).findViewById(field).performClick();
        // Start and finish pickers are shown under the fragment tags "1" and "2".
        String tag = field == R.id.selectStart ? "1" : "2";
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DatePickerDialog picker = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Selects the day directly on the dialog, then presses its OK button; month is zero-based
        // as in Calendar.
        picker.onDayOfMonthSelected(year, month, day);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        // The dialog fragment is gone once the date has been applied.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) == null);
    }

    /** Taps the slider's last page (the add-photo tile), picks the source and answers its intent with a picture. */
    private static void addPhoto(MainActivity activity, String source, int color) throws Exception {
        // The last page is always the add-photo tile, so with one photo the index is 1; no smooth
        // scroll keeps the switch immediate.
        sliderPager(activity).setCurrentItem(sliderPager(activity).getAdapter().getCount() - 1, false);
        waitFor(() -> true);
        shownSliderPage(activity).performClick();
        clickDialogButton(source);
        // The source name is also the chooser button's label; each answers a different intent with
        // a 64×48 JPEG of the given colour.
        if (source.equals("Camera")) {
            answerCamera(activity, jpeg(64, 48, color));
        } else {
            answerGallery(activity, jpeg(64, 48, color));
        }
    }

    private static void assertSaveRefused(MainActivity activity, String title, String message) {
        activity.mAddButton.performClick();
        assertDialog(title, message);
        // A refused save leaves the form on screen.
        assertTrue(currentFragment(activity) instanceof FragAddJournal);
    }

    private static void clickTab(MainActivity activity, int tab) {
        currentFragmentView(activity).findViewById(tab).performClick();
    }

    /** Waits until the journal's list shows exactly these names, in this order. */
    private static void waitForNames(MainActivity activity, String... names) {
        // Both the count and the visible names must match, so extra rows or a different order keep
        // it waiting.
        waitFor(() -> journalRows(activity) == names.length && Arrays.asList(names).equals(shownNames(activity)));
    }

    private static List<String> shownNames(MainActivity activity) {
        // Reads only the list's child views, which are the rows currently laid out on screen.
        ListView list = currentFragmentView(activity).findViewById(R.id.list_journal);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text1)).getText().toString());
        }
        return names;
    }

    /** Opens the journal tab, taps the entry and waits for its photos (pages, the add tile included). */
    private static void openEntry(MainActivity activity, String name, int pages) {
        openJournal(activity);
        waitFor(() -> findByText(currentFragmentView(activity), name) != null);
        ((View) findByText(currentFragmentView(activity), name).getParent()).performClick();
        waitFor(() -> currentFragment(activity) instanceof FragUpdateJournal
                && sliderPager(activity).getAdapter().getCount() == pages);
        // The form must be loaded with this entry's name.
        assertEquals(name, ((EditText) currentFragmentView(activity).findViewById(R.id.editText1)).getText().toString());
    }

    /** A journal of the signed-in user by designer Hollyhock Stitchery, with one photo and its thumbnail if a colour is given. */
    private static ParseObject newJournal(String name, String statusId, Integer photoColor) throws ParseException {
        ParseObject journal = new ParseObject("journal");
        journal.put("owner", ParseUser.getCurrentUser());
        journal.put("name", name);
        // The designer is looked up on the server by name, so that row must already exist there.
        journal.put("designer", ParseQuery.getQuery("designer").whereEqualTo("name", "Hollyhock Stitchery").getFirst());
        // A pointer to the status by id alone, without fetching it.
        journal.put("status", ParseObject.createWithoutData("project_status", statusId));
        // Saved first so the photo row can point to a saved journal; the thumbnail is a separate
        // file of the same colour and needs a second save.
        journal.save();
        if (photoColor != null) {
            ParseObject photo = new ParseObject("photos_chart");
            photo.put("photo", new ParseFile("photo.jpg", jpeg(64, 48, photoColor)));
            photo.put("parentJournal", journal);
            photo.save();
            journal.put("thumbnail", new ParseFile("thumbnail.jpg", jpeg(64, 48, photoColor)));
            journal.save();
        }
        return journal;
    }

    private static int count(ParseQuery<ParseObject> query) {
        return server(query::count);
    }

    /** The main colour of the journal's thumbnail on the server (RED, GREEN or BLUE), or 0. */
    private static int thumbnailColor(ParseObject journal) {
        // fetched re-reads the journal, so the thumbnail reflects the server and not the local
        // copy.
        ParseFile thumbnail = fetched(journal).getParseFile("thumbnail");
        if (thumbnail == null) {
            return 0;
        }
        byte[] data = server(thumbnail::getData);
        return dominant(BitmapFactory.decodeByteArray(data, 0, data.length));
    }

    private static int dominant(Bitmap bitmap) {
        // Samples only the centre pixel of the image.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        // A channel above 200 with the other two under 60 names that colour; for example (255, 0,
        // 0) gives RED, while (255, 150, 150) gives 0.
        return r > 200 && g < 60 && b < 60 ? Color.RED : g > 200 && r < 60 && b < 60 ? Color.GREEN
                : b > 200 && r < 60 && g < 60 ? Color.BLUE : 0;
    }

    /** The one row the query finds once it has the given field. */
    private static ParseObject waitForOne(ParseQuery<ParseObject> query, String field) {
        ParseObject[] found = new ParseObject[1];
        waitFor(() -> {
            List<ParseObject> rows = server(query::find);
            // Accepts only exactly one row that already has the field; anything else keeps
            // polling.
            found[0] = rows.size() == 1 && rows.get(0).has(field) ? rows.get(0) : null;
            return found[0] != null;
        });
        return found[0];
    }
}
