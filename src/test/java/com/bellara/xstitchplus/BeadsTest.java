/*
 * Robolectric tests drive the embellishment inventory of a logged-in MainActivity through its real
 * views, then check the results both on the Parse backend and on screen. Each test seeds data with
 * makeBead or addPhoto, reaches a screen through open, openEdit or openCustomForm, and taps views
 * and dialogs through TestSupport helpers. waitFor polls until asynchronous saves, uploads and
 * list loads have settled. Server state is read back with myBeads and photosOf, which filter by
 * the current user or the parent item, so every test first calls TestSupport.loggedInMain.
 */
package com.bellara.xstitchplus;

import static com.bellara.xstitchplus.TestSupport.answerCamera;
import static com.bellara.xstitchplus.TestSupport.answerGallery;
import static com.bellara.xstitchplus.TestSupport.assertDialog;
import static com.bellara.xstitchplus.TestSupport.clickDialogButton;
import static com.bellara.xstitchplus.TestSupport.clickRow;
import static com.bellara.xstitchplus.TestSupport.contentFrame;
import static com.bellara.xstitchplus.TestSupport.dialogShows;
import static com.bellara.xstitchplus.TestSupport.enterText;
import static com.bellara.xstitchplus.TestSupport.fetched;
import static com.bellara.xstitchplus.TestSupport.findByText;
import static com.bellara.xstitchplus.TestSupport.jpeg;
import static com.bellara.xstitchplus.TestSupport.server;
import static com.bellara.xstitchplus.TestSupport.shownSliderPage;
import static com.bellara.xstitchplus.TestSupport.sliderPager;
import static com.bellara.xstitchplus.TestSupport.userCount;
import static com.bellara.xstitchplus.TestSupport.waitFor;
import static com.bellara.xstitchplus.TestSupport.waitForHomeCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.test.platform.app.InstrumentationRegistry;

import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.adapter.MyEmbellishItemsAdapter;
import com.bellara.xstitchplus.parseclasses.EmbellishmentModel;
import com.bellara.xstitchplus.parseclasses.EmbellishmentPhotoModel;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.smarteist.autoimageslider.SliderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeadsTest {

    /**
     * Covers the template path: a maker list, then that maker's items, where owned items are
     * greyed and cannot be tapped, then one add tap that saves the picked rows.
     */
    @Test
    public void addFromTemplates() throws Exception {
        MainActivity a = TestSupport.loggedInMain();
        // The seeded bead matches a template row, so that row shows as owned. The later total of
        // three is this bead plus the two picked items.
        makeBead("Cream", "00123", "Mill Hill", "Seed Beads");
        open(a);
        a.mAddButton.performClick();
        // The maker list holds three rows: the Custom entry first, then two makers in a fixed
        // order.
        waitFor(() -> rows(a, R.id.listView1).size() == 3);
        assertEquals(List.of("Custom", "Mill Hill", "Kreinik"), rows(a, R.id.listView1));

        clickRow(a, "Mill Hill");
        waitFor(() -> rows(a, R.id.listView1).size() == 4);
        TextView owned = (TextView) findByText(a.findViewById(R.id.listView1), "00123 Cream");
        assertEquals(ContextCompat.getColor(a, R.color.colorGrey), owned.getCurrentTextColor());
        // An owned row carries no click listener, so it cannot be picked a second time.
        assertFalse(((View) owned.getParent()).hasOnClickListeners());
        clickRow(a, "02014 Black");
        clickRow(a, "86002 Heart Button");
        a.mAddButton.performClick();
        // The dialog counts only the two newly picked items, not the owned one.
        waitFor(() -> dialogShows("Saving 2 embellishments. It may take a few moments for these to appear in your inventory."));
        // Saves finish asynchronously, so this polls. Each saved item starts with a count of 1 and
        // takes its maker from the chosen list.
        waitFor(() -> myBeads().size() == 3);
        for (EmbellishmentModel bead : myBeads()) {
            assertEquals(1, bead.getCount());
            assertEquals("Mill Hill", bead.getMaker());
        }
        clickDialogButton("OK");
        // Closing the dialog returns to the inventory list, which must then show all three beads,
        // including a newly added one.
        waitFor(() -> rows(a, R.id.list_journal).size() == 3);
        assertTrue(rows(a, R.id.list_journal).contains("86002 Heart Button"));

        // Both the user's embellishmentCount field on the server and the Home tile are expected to
        // reach 3.
        waitFor(() -> userCount("embellishmentCount") == 3);
        waitForHomeCount(a, R.id.tvBeads, "3");
    }

    @Test
    public void addCustomWithPhotos() throws Exception {
        // The Custom row leads to the blank form with name, item number, maker and notes fields, a
        // type picker, a count stepper and a photo slider.
        MainActivity a = openCustomForm();
        enterText(a, R.id.editText1, "Red Glass");
        enterText(a, R.id.editText2, "R-12");
        enterText(a, R.id.editText3, "My Shop");
        enterText(a, R.id.editText4, "from the fair");
        pickType(a, "Buttons");
        // Two add taps and one remove tap leave the count showing 2, and that value is saved as
        // the bead's count.
        a.findViewById(R.id.ivAdd).performClick();
        a.findViewById(R.id.ivAdd).performClick();
        a.findViewById(R.id.ivRemove).performClick();
        assertEquals("2", ((TextView) a.findViewById(R.id.textView1)).getText().toString());
        // Tapping slide 0 opens a source dialog answered from the gallery, and slide 1 is answered
        // from the camera. Together they give the two photos checked after the save.
        clickSlide(a, 0);
        clickDialogButton("Gallery");
        answerGallery(a, jpeg(60, 40, Color.RED));
        clickSlide(a, 1);
        clickDialogButton("Camera");
        answerCamera(a, jpeg(60, 40, Color.RED));
        a.mAddButton.performClick();
        waitFor(() -> dialogShows("Embellishment saved."));

        List<EmbellishmentModel> beads = myBeads();
        assertEquals(1, beads.size());
        EmbellishmentModel bead = beads.get(0);
        assertEquals("Red Glass", bead.getName());
        assertEquals("R-12", bead.getItemNumber());
        assertEquals("My Shop", bead.getMaker());
        assertEquals("Buttons", bead.getType());
        assertEquals("from the fair", bead.getString("notes"));
        assertEquals(2, bead.getCount());
        // Photo uploads and the thumbnail land after the "saved" dialog, so both are polled rather
        // than asserted at once.
        waitFor(() -> photosOf(bead).size() == 2 && fetched(bead).getParseFile("thumbnail") != null);

        waitForHomeCount(a, R.id.tvBeads, "1");
    }

    @Test
    public void addCustomNeedsName() throws Exception {
        MainActivity a = openCustomForm();
        a.mAddButton.performClick();
        // The name check runs before anything is written, so no bead exists afterwards.
        assertDialog("Missing Info", "Please enter a name for the embellishment");
        assertEquals(0, myBeads().size());
    }

    @Test
    public void listGridOrderedByItemNumberAndSearch() throws Exception {
        MainActivity a = TestSupport.loggedInMain();
        // An item number past the int range is ordered too.
        makeBead("Gold", "12345678901", "Mill Hill", "Seed Beads");
        // Item numbers sort by numeric value: 9, then 45, then 12345678901. Sorted as text,
        // "12345678901" would come before "45" and "9".
        makeBead("Red", "9", "Mill Hill", "Seed Beads");
        makeBead("Blue", "45", "Kreinik", "Metallic Braid");
        open(a);
        waitFor(() -> rows(a, R.id.list_journal).size() == 3);
        assertEquals(List.of("9 Red", "45 Blue", "12345678901 Gold"), rows(a, R.id.list_journal));

        // The grid button switches to the grid view, which must lay out one cell per bead.
        a.mGridButton.performClick();
        GridView grid = a.findViewById(R.id.list_grid);
        waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 3);
        a.mListButton.performClick();
        // Waiting for the progress bar to go ensures the list has loaded before the search text is
        // typed, so the filter runs over all three beads.
        waitFor(() -> a.findViewById(R.id.pbar).getVisibility() == View.GONE);
        enterText(a, R.id.editText1, "Gold");
        waitFor(() -> rows(a, R.id.list_journal).equals(List.of("12345678901 Gold")));
    }

    @Test
    public void editFieldsTypeCountAndPhotos() throws Exception {
        MainActivity a = TestSupport.loggedInMain();
        EmbellishmentModel bead = makeBead("Cream", "00123", "Mill Hill", "Seed Beads");
        openEdit(a, "00123 Cream");

        clickSlide(a, 0);
        clickDialogButton("Gallery");
        answerGallery(a, jpeg(60, 40, Color.RED));
        // The first photo added to a bead without photos also produces the bead's thumbnail.
        waitFor(() -> photosOf(bead).size() == 1 && fetched(bead).getParseFile("thumbnail") != null);
        String firstThumbnail = fetched(bead).getParseFile("thumbnail").getName();
        clickSlide(a, 1);
        clickDialogButton("Camera");
        answerCamera(a, jpeg(60, 40, Color.RED));
        waitFor(() -> photosOf(bead).size() == 2);
        ParseObject second = photosOf(bead).get(1);
        // Adding a second photo leaves the thumbnail unchanged, which is shown by its file name
        // staying the same.
        assertEquals(firstThumbnail, fetched(bead).getParseFile("thumbnail").getName());

        clickSlide(a, 0);
        // Tapping a slide that holds a photo opens a dialog with a remove button. Removing the
        // first photo makes a new thumbnail, so the file name must change.
        ShadowDialog.getLatestDialog().findViewById(R.id.remove).performClick();
        waitFor(() -> {
            ParseFile thumbnail = fetched(bead).getParseFile("thumbnail");
            return photosOf(bead).size() == 1 && thumbnail != null && !firstThumbnail.equals(thumbnail.getName());
        });
        // photosOf orders by createdAt, so index 0 is now the photo that had been second.
        assertEquals(second.getObjectId(), photosOf(bead).get(0).getObjectId());

        enterText(a, R.id.editText1, "Antique Cream");
        enterText(a, R.id.editText2, "00124");
        enterText(a, R.id.editText3, "Mill Hill Co");
        enterText(a, R.id.editText4, "two packs");
        pickType(a, "Charms");
        // One add tap on the stored count of 1 is saved as 2.
        a.findViewById(R.id.ivAdd).performClick();
        a.mAddButton.performClick();
        waitFor(() -> dialogShows("Embellishment saved."));
        EmbellishmentModel saved = fetched(bead);
        assertEquals("Antique Cream", saved.getName());
        assertEquals("00124", saved.getItemNumber());
        assertEquals("Mill Hill Co", saved.getMaker());
        assertEquals("two packs", saved.getString("notes"));
        assertEquals("Charms", saved.getType());
        assertEquals(2, saved.getCount());
    }

    @Test
    public void shareSendsPhotoAndName() throws Exception {
        MainActivity a = TestSupport.loggedInMain();
        addPhoto(makeBead("Cream", "00123", "Mill Hill", "Seed Beads"));
        openEdit(a, "00123 Cream");
        // The slider shows two pages: the stored photo and one page beyond it, the kind of page
        // other tests tap to add a photo.
        waitFor(() -> sliderPager(a).getAdapter().getCount() == 2);

        a.mGridButton.performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals("Cream", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(a.getPackageName(), stream.getAuthority());
        // The URI's authority is the app's package, and its last segment names a file that
        // getPhotoFileUri resolves. That file must be non-empty.
        File shared = a.getPhotoFileUri(stream.getLastPathSegment());
        assertTrue(shared.length() > 0);
    }

    @Test
    public void deleteAfterConfirming() throws Exception {
        MainActivity a = TestSupport.loggedInMain();
        EmbellishmentModel bead = makeBead("Cream", "00123", "Mill Hill", "Seed Beads");
        addPhoto(bead);
        // makeBead does not touch the user's counter, so it is set to 1 here to show that the
        // delete lowers it to 0.
        ParseUser.getCurrentUser().put("embellishmentCount", 1);
        ParseUser.getCurrentUser().save();
        openEdit(a, "00123 Cream");

        // On the edit screen the list button starts the delete, which waits for confirmation in a
        // dialog.
        a.mListButton.performClick();
        clickDialogButton("Delete Forever");
        waitFor(() -> dialogShows("Embellishment saved."));
        assertEquals(0, myBeads().size());
        // Deleting the bead also removes its photos, which happens asynchronously.
        waitFor(() -> photosOf(bead).isEmpty());
        waitFor(() -> userCount("embellishmentCount") == 0);
    }

    @Test
    public void makerListComesBackAfterProcessDeath() throws Exception {
        MainActivity a = TestSupport.loggedInMain();
        makeBead("Cream", "00123", "Mill Hill", "Seed Beads");
        open(a);
        a.mAddButton.performClick();
        waitFor(() -> rows(a, R.id.listView1).size() == 3);
        Bundle saved = new Bundle();
        // The saved state is written through a Parcel and read back, as Android does across
        // process death, so everything kept in the bundle must survive parcelling.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(a, saved);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);

        // The new activity starts only from that bundle. It must restore the maker list and the
        // owned marking without reopening the inventory.
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup(parcel.readBundle(getClass().getClassLoader())).get();
        clickRow(b, "Mill Hill");
        waitFor(() -> findByText(b.findViewById(R.id.listView1), "00123 Cream") != null);
        TextView owned = (TextView) findByText(b.findViewById(R.id.listView1), "00123 Cream");
        assertEquals(ContextCompat.getColor(b, R.color.colorGrey), owned.getCurrentTextColor());
    }

    @Test
    public void nameFilterPassesOverItemsWithoutName() {
        EmbellishmentModel named = new EmbellishmentModel();
        named.setName("Cream");
        List<ParseObject> items = new ArrayList<>(List.of(named, new EmbellishmentModel()));
        // One item has no name. Filtering by "cre" must skip it without failing and keep only
        // "Cream", so the match ignores case.
        MyEmbellishItemsAdapter adapter = new MyEmbellishItemsAdapter(items, RuntimeEnvironment.getApplication(), item -> { });
        adapter.getFilter().filter("cre");
        // Filtering runs off the calling thread, and the adapter replaces its items list when
        // results are published, so the test waits for the reference to change.
        waitFor(() -> adapter.items != items);
        assertEquals(1, adapter.getCount());
    }

    // ---- helpers ----

    /** Opens the inventory on tab three and taps its beads tile. */
    private static void open(MainActivity a) {
        a.findViewById(R.id.three).performClick();
        // Each fragment's views appear only after its transaction runs, so every step polls for
        // the next view.
        waitFor(() -> a.findViewById(R.id.beads) != null);
        a.findViewById(R.id.beads).performClick();
        waitFor(() -> a.findViewById(R.id.list_journal) != null);
    }

    private static MainActivity openCustomForm() throws ParseException {
        MainActivity a = TestSupport.loggedInMain();
        open(a);
        a.mAddButton.performClick();
        // The Custom row is searched for in the whole content frame, since the maker list may not
        // yet be laid out.
        waitFor(() -> findByText(contentFrame(a), "Custom") != null);
        clickRow(a, "Custom");
        // The image slider appearing marks that the add or edit form is on screen.
        waitFor(() -> a.findViewById(R.id.imageSlider) != null);
        return a;
    }

    private static void openEdit(MainActivity a, String row) {
        open(a);
        // The list loads asynchronously, so the test waits for the row before tapping it.
        waitFor(() -> rows(a, R.id.list_journal).contains(row));
        clickRow(a, row);
        waitFor(() -> a.findViewById(R.id.imageSlider) != null);
    }

    private static void pickType(MainActivity a, String type) {
        a.findViewById(R.id.selectType).performClick();
        waitFor(() -> a.findViewById(R.id.listView1) != null && findByText(a.findViewById(R.id.listView1), type) != null);
        clickRow(a, type);
        // The picker text changing to the chosen type confirms that the form is back and has taken
        // the choice.
        waitFor(() -> type.contentEquals(((TextView) a.findViewById(R.id.selectType)).getText()));
    }

    /** The texts of a list's rows, top to bottom (text1 of a journal row, else its first text). */
    private static List<String> rows(MainActivity a, int listId) {
        List<String> texts = new ArrayList<>();
        ListView list = a.findViewById(listId);
        // A missing list gives an empty result instead of failing, so size checks can poll before
        // the screen exists.
        if (list == null) {
            return texts;
        }
        // Only laid-out child rows are read, not the full adapter contents.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.text1) != null ? row.findViewById(R.id.text1) : row.findViewById(R.id.textView);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /** Shows the slider's page at this position and taps it. */
    private static void clickSlide(MainActivity a, int position) {
        ((SliderView) a.findViewById(R.id.imageSlider)).setCurrentPagePosition(position);
        waitFor(() -> true);
        shownSliderPage(a).performClick();
        waitFor(() -> true);
    }

    /**
     * Saved synchronously with a count of 1 and the current user as owner, so myBeads sees it at
     * once. The user's embellishmentCount is not changed.
     */
    private static EmbellishmentModel makeBead(String name, String number, String maker, String type) throws ParseException {
        EmbellishmentModel bead = new EmbellishmentModel();
        bead.setName(name);
        bead.setItemNumber(number);
        bead.setMaker(maker);
        bead.setType(type);
        bead.setCount(1);
        bead.setOwner(ParseUser.getCurrentUser());
        bead.save();
        return bead;
    }

    /**
     * Links a synchronously saved 60x40 JPEG photo to the bead through parentItem. It sets no
     * thumbnail on the bead.
     */
    private static void addPhoto(EmbellishmentModel bead) throws ParseException {
        EmbellishmentPhotoModel photo = new EmbellishmentPhotoModel();
        photo.setPhoto(new ParseFile("imgnew.jpg", jpeg(60, 40, Color.RED)));
        photo.setParentItem(bead);
        photo.save();
    }

    private static List<EmbellishmentModel> myBeads() {
        return server(() -> ParseQuery.getQuery(EmbellishmentModel.class).whereEqualTo("owner", ParseUser.getCurrentUser()).find());
    }

    /**
     * Ordering by createdAt makes list indexes follow upload order, which the photo-removal checks
     * rely on.
     */
    private static List<EmbellishmentPhotoModel> photosOf(ParseObject bead) {
        return server(() -> ParseQuery.getQuery(EmbellishmentPhotoModel.class).whereEqualTo("parentItem", bead)
                .orderByAscending("createdAt").find());
    }
}
