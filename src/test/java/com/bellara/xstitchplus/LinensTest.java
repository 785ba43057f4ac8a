/*
 * Robolectric tests exercise the linen inventory of MainActivity against a Parse server: adding
 * with a photo, validation, the list and grid with search, browsing by maker, editing, deleting, a
 * double-tapped save, removing one photo of several, and opening an entry across a pause and stop.
 * Helpers seed linens and photos through LinenModel and LinenPhotoModel, reach the screens via tab
 * three, the linens tile and then line1 (own linens) or line2 (by maker), and read results back
 * from the server through TestSupport.server inside waitFor, since photos, thumbnails and counters
 * land after the screen changes.
 */
package com.bellara.xstitchplus;

import static com.bellara.xstitchplus.TestSupport.answerCamera;
import static com.bellara.xstitchplus.TestSupport.answerGallery;
import static com.bellara.xstitchplus.TestSupport.assertDialog;
import static com.bellara.xstitchplus.TestSupport.clickDialogButton;
import static com.bellara.xstitchplus.TestSupport.clickRow;
import static com.bellara.xstitchplus.TestSupport.contentFrame;
import static com.bellara.xstitchplus.TestSupport.currentFragment;
import static com.bellara.xstitchplus.TestSupport.dialogShows;
import static com.bellara.xstitchplus.TestSupport.enterText;
import static com.bellara.xstitchplus.TestSupport.fetched;
import static com.bellara.xstitchplus.TestSupport.findByText;
import static com.bellara.xstitchplus.TestSupport.jpeg;
import static com.bellara.xstitchplus.TestSupport.server;
import static com.bellara.xstitchplus.TestSupport.userCount;
import static com.bellara.xstitchplus.TestSupport.waitFor;
import static com.bellara.xstitchplus.TestSupport.waitForHomeCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.fragments.inventory.linens.FragUpdateLinen;
import com.bellara.xstitchplus.parseclasses.LinenMakerModel;
import com.bellara.xstitchplus.parseclasses.LinenModel;
import com.bellara.xstitchplus.parseclasses.LinenPhotoModel;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinensTest {

    @Test
    public void addLinenWithPhoto() throws Exception {
        MainActivity a = openLinens();
        // Opens the add form; the same button then saves it.
        a.mAddButton.performClick();
        waitFor(() -> true);
        enterText(a, R.id.editText1, "Antique White");
        enterText(a, R.id.editText2, "28");
        enterText(a, R.id.editText3, "Fat Quarter");
        enterText(a, R.id.editText4, "for the sampler");
        pickMaker(a, "Zweigart");
        a.findViewById(R.id.projectImage).performClick();
        clickDialogButton("Gallery");
        answerGallery(a, jpeg(60, 40, Color.RED));
        a.mAddButton.performClick();
        // The test waits for this confirmation text before reading the server.
        waitFor(() -> dialogShows("Linen saved."));

        List<LinenModel> linens = myLinens();
        assertEquals(1, linens.size());
        LinenModel linen = linens.get(0);
        assertEquals("Antique White", linen.getName());
        assertEquals("Zweigart", linen.getMaker().fetch().getString("name"));
        assertEquals("28", linen.getThreadCount());
        assertEquals("Fat Quarter", linen.getCut());
        assertEquals("for the sampler", linen.getNotes());
        // One photo row is expected immediately, but the thumbnail is written later and is polled
        // next.
        assertEquals(1, photosOf(linen).size());
        waitFor(() -> myLinens().get(0).getParseFile("thumbnail") != null);

        // After the save the Home screen's linen total and the user's linenCount both become 1.
        waitForHomeCount(a, R.id.tvLienes, "1");
        assertEquals(1, userCount("linenCount"));
    }

    @Test
    public void addLinenNeedsColorAndMaker() throws Exception {
        MainActivity a = openLinens();
        a.mAddButton.performClick();
        waitFor(() -> true);
        // Saving an empty form fails on colour first, then on maker once colour is filled.
        a.mAddButton.performClick();
        assertDialog("Missing Info", "Please enter color.");
        enterText(a, R.id.editText1, "Ivory");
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
        // A linen with a cut is listed as "color (cut)"; one with an empty cut shows the colour
        // alone.
        waitFor(() -> findByText(list, "Antique White (Fat Quarter)") != null);
        assertNotNull(findByText(list, "Navy Blue"));

        a.mGridButton.performClick();
        GridView grid = a.findViewById(R.id.list_grid);
        waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getCount() == 2);
        // The grid replaces the list rather than showing beside it.
        assertEquals(View.GONE, list.getVisibility());

        a.mListButton.performClick();
        // The search box is used only once the list is back and loading has finished.
        waitFor(() -> list.getVisibility() == View.VISIBLE && a.findViewById(R.id.pbar).getVisibility() == View.GONE);
        enterText(a, R.id.editText1, "Navy");
        waitFor(() -> list.getAdapter().getCount() == 1 && findByText(list, "Navy Blue") != null);
    }

    @Test
    public void linensByMaker() throws Exception {
        MainActivity a = TestSupport.loggedInMain();
        makeLinen("Antique White", "Zweigart", "");
        makeLinen("Navy Blue", "Wichelt", "");
        open(a);
        a.findViewById(R.id.line2).performClick();
        View frame = contentFrame(a);
        waitFor(() -> findByText(frame, "Zweigart") != null && findByText(frame, "Wichelt") != null);
        assertEquals(2, ((ListView) a.findViewById(R.id.listView1)).getAdapter().getCount());

        // Choosing a maker lists only that maker's linens.
        clickRow(a, "Zweigart");
        ListView list = a.findViewById(R.id.list_journal);
        waitFor(() -> list.getAdapter().getCount() == 1 && findByText(list, "Antique White") != null);
        a.mAddButton.performClick();
        waitFor(() -> true);
        // A new linen started from a maker's list has that maker preselected.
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
        answerCamera(a, jpeg(60, 40, Color.RED));
        // Adding a photo in the edit form saves it and a thumbnail straight away, without pressing
        // save.
        waitFor(() -> photosOf(linen).size() == 1 && fetched(linen).getParseFile("thumbnail") != null);

        a.findViewById(R.id.projectImage).performClick();
        waitFor(() -> true);
        ShadowDialog.getLatestDialog().findViewById(R.id.remove).performClick();
        // Removing the only photo also clears the thumbnail.
        waitFor(() -> photosOf(linen).isEmpty() && fetched(linen).getParseFile("thumbnail") == null);

        enterText(a, R.id.editText1, "Ecru");
        enterText(a, R.id.editText2, "32");
        enterText(a, R.id.editText3, "Half Yard");
        enterText(a, R.id.editText4, "new notes");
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
        addPhoto(linen);
        ParseUser.getCurrentUser().put("linenCount", 1);
        ParseUser.getCurrentUser().save();
        // The counter is set by hand because makeLinen leaves it untouched, so the delete can be
        // seen bringing it to 0.
        openEdit(a, "Antique White");

        a.mIvTrash.performClick();
        clickDialogButton("Delete Forever");
        // The delete also ends with the "Linen saved." text.
        waitFor(() -> dialogShows("Linen saved."));
        assertEquals(0, myLinens().size());
        waitFor(() -> photosOf(linen).isEmpty());
        waitFor(() -> userCount("linenCount") == 0);
    }

    @Test
    public void saveTappedTwiceStoresOneLinen() throws Exception {
        MainActivity a = openLinens();
        a.mAddButton.performClick();
        waitFor(() -> true);
        enterText(a, R.id.editText1, "Antique White");
        pickMaker(a, "Zweigart");
        // Real touches rather than performClick, so the second tap does nothing if the first save
        // disabled the button.
        tap(a.mAddButton);
        tap(a.mAddButton);
        waitFor(() -> dialogShows("Linen saved."));
        long end = System.currentTimeMillis() + 1500;
        // Waits 1.5 s so a second save, had one started, would have reached the server before
        // counting.
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(1, myLinens().size());
        // line1 being present means the screen went back to the linens menu.
        assertNotNull(a.findViewById(R.id.line1));
    }

    @Test
    public void removeShownPhotoKeepsTheOthers() throws Exception {
        MainActivity a = TestSupport.loggedInMain();
        LinenModel linen = makeLinen("Antique White", "Zweigart", "");
        LinenPhotoModel first = addPhoto(linen);
        addPhoto(linen);
        openEdit(a, "Antique White");
        waitFor(() -> a.findViewById(R.id.pbar).getVisibility() == View.GONE);

        a.findViewById(R.id.projectImage).performClick();
        waitFor(() -> true);
        // Page 1 is the second photo, so removing it must keep the first and leave a thumbnail.
        pagerIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setCurrentItem(1, false);
        ShadowDialog.getLatestDialog().findViewById(R.id.remove).performClick();
        waitFor(() -> photosOf(linen).size() == 1 && fetched(linen).getParseFile("thumbnail") != null);
        assertEquals(first.getObjectId(), photosOf(linen).get(0).getObjectId());
    }

    @Test
    public void editOpensAfterLeavingTheAppDuringTheLoad() throws Exception {
        TestSupport.signUp(30);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Closes the dialog shown after start so later clicks reach the activity.
        ShadowDialog.getLatestDialog().dismiss();
        makeLinen("Antique White", "Zweigart", "");
        open(a);
        a.findViewById(R.id.line1).performClick();
        waitFor(() -> findByText(a.findViewById(R.id.list_journal), "Antique White") != null);

        ((View) findByText(a.findViewById(R.id.list_journal), "Antique White").getParent()).performClick();
        // The app is paused and stopped right after tapping the row, while the edit screen is
        // still loading.
        c.pause().stop();
        waitFor(() -> currentFragment(a) instanceof FragUpdateLinen);
        // After coming back, the edit form must finish loading, shown by the progress bar being
        // gone.
        c.start().resume();
        waitFor(() -> a.findViewById(R.id.projectImage) != null && a.findViewById(R.id.pbar).getVisibility() == View.GONE);
    }

    // ---- helpers ----

    /** A finger's tap: unlike performClick, a disabled view ignores it. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> true);
    }

    /**
     * Depth-first search for the first ViewPager under the view, or null when none exists;
     * non-group views end the loop at once.
     */
    private static ViewPager pagerIn(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewPager pager = pagerIn(((ViewGroup) view).getChildAt(i));
            if (pager != null) {
                return pager;
            }
        }
        return null;
    }

    private static LinenPhotoModel addPhoto(LinenModel linen) throws ParseException {
        LinenPhotoModel photo = new LinenPhotoModel();
        // Each photo is a red 60×40 JPEG pointing to the linen through parentItem.
        photo.setPhoto(new ParseFile("imgnew.jpg", jpeg(60, 40, Color.RED)));
        photo.setParentItem(linen);
        photo.save();
        return photo;
    }

    private static MainActivity openLinens() throws ParseException {
        MainActivity a = TestSupport.loggedInMain();
        open(a);
        return a;
    }

    /** Opens the inventory on tab three and taps its linens tile. */
    private static void open(MainActivity a) {
        a.findViewById(R.id.three).performClick();
        // Each step waits for the next view to appear, as the screens load one after another.
        waitFor(() -> a.findViewById(R.id.linens) != null);
        a.findViewById(R.id.linens).performClick();
        waitFor(() -> a.findViewById(R.id.line1) != null);
    }

    private static void openEdit(MainActivity a, String row) {
        open(a);
        a.findViewById(R.id.line1).performClick();
        waitFor(() -> findByText(a.findViewById(R.id.list_journal), row) != null);
        // Opening an entry waits for projectImage, which exists only on the edit form.
        clickRow(a, row);
        waitFor(() -> a.findViewById(R.id.projectImage) != null);
    }

    private static void pickMaker(MainActivity a, String name) {
        a.findViewById(R.id.selectMaker).performClick();
        waitFor(() -> findByText(a.findViewById(R.id.listView1), name) != null);
        clickRow(a, name);
        // The picker must close and the field must show the chosen name.
        waitFor(() -> name.contentEquals(((TextView) a.findViewById(R.id.selectMaker)).getText()));
    }

    private static LinenModel makeLinen(String color, String maker, String cut) throws ParseException {
        LinenModel linen = new LinenModel();
        linen.setName(color);
        // The maker must already exist on the server under this name.
        linen.setMaker(ParseQuery.getQuery(LinenMakerModel.class).whereEqualTo("name", maker).getFirst());
        linen.setCut(cut);
        linen.setOwner(ParseUser.getCurrentUser());
        linen.save();
        return linen;
    }

    private static List<LinenModel> myLinens() {
        // Queries the server each call, so callers inside waitFor see fresh results.
        return server(() -> ParseQuery.getQuery(LinenModel.class).whereEqualTo("owner", ParseUser.getCurrentUser()).find());
    }

    private static List<LinenPhotoModel> photosOf(ParseObject linen) {
        return server(() -> ParseQuery.getQuery(LinenPhotoModel.class).whereEqualTo("parentItem", linen).find());
    }
}
