/*
 * Robolectric tests cover the chart inventory and how it is reached from the inventory hub and
 * Home tiles: adding, listing, searching, editing, sharing and deleting charts, and starting a
 * journal from a chart. Tests seed "chart" and "photos_chart" objects directly with makeChart and
 * makePhoto. makeChart looks up an existing "designer" object by name, so the backend must already
 * hold the designers named here. Screens are reached through click, which taps a view and then
 * calls waitFor, and through openChart. The shown screen is identified with currentFragment, and
 * stored results are read back with myCharts and photosOf.
 */
package com.bellara.xstitchplus;

import static com.bellara.xstitchplus.TestSupport.answerCamera;
import static com.bellara.xstitchplus.TestSupport.answerGallery;
import static com.bellara.xstitchplus.TestSupport.assertDialog;
import static com.bellara.xstitchplus.TestSupport.clickDialogButton;
import static com.bellara.xstitchplus.TestSupport.clickRow;
import static com.bellara.xstitchplus.TestSupport.contentFrame;
import static com.bellara.xstitchplus.TestSupport.currentFragment;
import static com.bellara.xstitchplus.TestSupport.enterText;
import static com.bellara.xstitchplus.TestSupport.fetched;
import static com.bellara.xstitchplus.TestSupport.findByText;
import static com.bellara.xstitchplus.TestSupport.jpeg;
import static com.bellara.xstitchplus.TestSupport.server;
import static com.bellara.xstitchplus.TestSupport.sliderPager;
import static com.bellara.xstitchplus.TestSupport.userCount;
import static com.bellara.xstitchplus.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.adapter.MyChartItemsAdapter;
import com.bellara.xstitchplus.fragments.inventory.FragInventory;
import com.bellara.xstitchplus.fragments.inventory.beads.FragBeads;
import com.bellara.xstitchplus.fragments.inventory.charts.FragAddChat;
import com.bellara.xstitchplus.fragments.inventory.charts.FragChart;
import com.bellara.xstitchplus.fragments.inventory.charts.FragChartsMain;
import com.bellara.xstitchplus.fragments.inventory.charts.FragSearchChartList;
import com.bellara.xstitchplus.fragments.inventory.charts.FragUpdateChart;
import com.bellara.xstitchplus.fragments.inventory.linens.FragLinensMain;
import com.bellara.xstitchplus.fragments.inventory.threads.FragThreadMakerList;
import com.bellara.xstitchplus.fragments.journal.FragUpdateJournal;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.smarteist.autoimageslider.SliderViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    @Test
    public void hubAndHomeTilesOpenEachPart() throws Exception {
        MainActivity a = TestSupport.loggedInMain();
        int[] tiles = {R.id.chart, R.id.thread, R.id.linens, R.id.beads};
        int[] homeTiles = {R.id.linearLayout2, R.id.linearLayout3, R.id.linearLayout4, R.id.linearLayout5};
        Class<?>[] parts = {FragChartsMain.class, FragThreadMakerList.class, FragLinensMain.class, FragBeads.class};
        // Each round goes back to the hub with tab three, then taps one tile. The tiles and parts
        // arrays are matched by index.
        for (int i = 0; i < tiles.length; i++) {
            click(a, R.id.three);
            assertEquals(FragInventory.class, currentFragment(a).getClass());
            assertEquals("Inventory", a.mHeadingText.getText().toString());
            click(a, tiles[i]);
            assertEquals(parts[i], currentFragment(a).getClass());
        }
        // The Home tiles open the same four parts, in the same index order, and every one leaves
        // isHomeInventoryIndex at 0.
        for (int i = 0; i < homeTiles.length; i++) {
            home(a);
            click(a, homeTiles[i]);
            assertEquals(parts[i], currentFragment(a).getClass());
            assertEquals(0, a.isHomeInventoryIndex);
        }
        // Back from a part opened by a Home tile shows the hub, which stays put.
        a.mLeftButton.performClick();
        // Going back is asynchronous, so the test polls for the hub fragment.
        waitFor(() -> currentFragment(a) instanceof FragInventory);
    }

    @Test
    public void addChartWithTwoPhotos() throws Exception {
        MainActivity a = TestSupport.loggedInMain();
        click(a, R.id.linearLayout2);
        // The add button on the charts screen opens the add form.
        click(a, a.mAddButton);
        assertEquals(FragAddChat.class, currentFragment(a).getClass());
        enterText(a, R.id.editText1, "Winter Fox");
        enterText(a, R.id.editText2, "gift for Ann");
        pickDesigner(a, "Northwind Samplers");
        // Slide 0 gets a gallery photo and slide 1 a camera photo, giving the two photos counted
        // after the save.
        tapSlide(a, 0);
        clickDialogButton("Gallery");
        answerGallery(a, jpeg(60, 40, Color.BLUE));
        tapSlide(a, 1);
        clickDialogButton("Camera");
        answerCamera(a, jpeg(60, 40, Color.BLUE));
        click(a, a.mAddButton);
        // After a successful save the app returns to the charts screen.
        waitFor(() -> currentFragment(a) instanceof FragChartsMain);

        List<ParseObject> charts = myCharts();
        assertEquals(1, charts.size());
        ParseObject chart = charts.get(0);
        assertEquals("Winter Fox", chart.getString("name"));
        assertEquals("gift for Ann", chart.getString("notes"));
        // The designer is stored as a pointer. myCharts includes it, so its name can be read
        // without a fetch.
        assertEquals("Northwind Samplers", chart.getParseObject("designer").getString("name"));
        assertEquals(2, photosOf(chart).size());
        // The thumbnail is written after the save finishes, so it is polled. The chart count is
        // checked once the thumbnail exists.
        waitFor(() -> myCharts().get(0).getParseFile("thumbnail") != null);
        assertEquals(1, userCount("chartCount"));

        home(a);
        // The Home kits tile shows the new count of 1.
        waitFor(() -> "1".contentEquals(((TextView) a.findViewById(R.id.tvKits)).getText()));
    }

    @Test
    public void missingNameOrDesignerShowsMissingInfo() throws Exception {
        MainActivity a = TestSupport.loggedInMain();
        click(a, R.id.linearLayout2);
        click(a, a.mAddButton);
        // The checks run in a fixed order: an empty form reports the missing name first, and the
        // designer is reported only once a name is entered.
        click(a, a.mAddButton);
        assertDialog("Missing Info", "Please enter a name for the chart.");
        enterText(a, R.id.editText1, "Winter Fox");
        click(a, a.mAddButton);
        assertDialog("Missing Info", "Please select a designer.");
        assertEquals(0, myCharts().size());

        // The edit form checks the name too, and leaves the stored chart alone.
        makeChart("Old Mill", "Hollyhock Stitchery", "");
        openChart(a, "Old Mill");
        // Clearing the name on the edit form must block the save.
        enterText(a, R.id.editText1, "");
        click(a, a.mAddButton);
        assertDialog("Missing Info", "Please enter a name for the chart.");
        assertEquals("Old Mill", myCharts().get(0).getString("name"));
    }

    @Test
    public void myChartsListGridAndSearch() throws Exception {
        MainActivity a = TestSupport.loggedInMain();
        makeChart("Red Rose Sampler", "Hollyhock Stitchery", "");
        makeChart("Winter Fox", "Northwind Samplers", "");
        click(a, R.id.three);
        click(a, R.id.chart);
        // line1 opens the user's own chart list, where each row also shows its designer's name.
        click(a, R.id.line1);
        ListView list = a.findViewById(R.id.list_journal);
        waitFor(() -> findByText(list, "Red Rose Sampler") != null && findByText(list, "Winter Fox") != null);
        assertNotNull(findByText(list, "Northwind Samplers"));

        click(a, a.mGridButton);
        GridView grid = a.findViewById(R.id.list_grid);
        // Grid mode hides both the list and the search bar.
        waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getCount() == 2);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.searchLayout).getVisibility());

        click(a, a.mListButton);
        // Searching "Rose" leaves only the matching chart in the list adapter.
        enterText(a, R.id.editText1, "Rose");
        waitFor(() -> list.getAdapter().getCount() == 1 && findByText(list, "Red Rose Sampler") != null);
        assertNull(findByText(list, "Winter Fox"));
    }

    @Test
    public void chartWithoutNameOrDesignerIsListedAndFiltered() throws Exception {
        MainActivity a = TestSupport.loggedInMain();
        makeChart("Red Rose Sampler", "Hollyhock Stitchery", "");
        // A chart saved with only an owner must still be listed. It appears under the label
        // "Unknown".
        ParseObject bare = new ParseObject("chart");
        bare.put("owner", ParseUser.getCurrentUser());
        bare.save();
        click(a, R.id.three);
        click(a, R.id.chart);
        click(a, R.id.line1);
        ListView list = a.findViewById(R.id.list_journal);
        waitFor(() -> findByText(list, "Unknown") != null && findByText(list, "Red Rose Sampler") != null);
        ((MyChartItemsAdapter) list.getAdapter()).getFilter().filter("rose");
        waitFor(() -> list.getAdapter().getCount() == 1 && findByText(list, "Unknown") == null);
    }

    @Test
    public void designerTapAfterRecreationReturnsToForm() throws Exception {
        MainActivity first = TestSupport.loggedInMain();
        click(first, R.id.linearLayout2);
        click(first, first.mAddButton);
        click(first, R.id.selectDesigner);
        // A rotation with the designer list open: both screens come back from saved state.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(first), "controller");
        controller.recreate();
        MainActivity a = (MainActivity) controller.get();
        // After recreation the designer list must come back filled, and tapping a row must still
        // return to the add form.
        waitFor(() -> findByText(a.findViewById(R.id.listView1), "Northwind Samplers") != null);
        clickRow(a, "Northwind Samplers");
        waitFor(() -> currentFragment(a) instanceof FragAddChat);
    }

    @Test
    public void chartsByDesigner() throws Exception {
        MainActivity a = TestSupport.loggedInMain();
        makeChart("Red Rose Sampler", "Hollyhock Stitchery", "");
        makeChart("Tulips", "Hollyhock Stitchery", "");
        makeChart("Winter Fox", "Northwind Samplers", "");
        click(a, R.id.three);
        click(a, R.id.chart);
        // line2 opens the designer search screen.
        click(a, R.id.line2);
        assertEquals(FragSearchChartList.class, currentFragment(a).getClass());
        ListView designers = a.findViewById(R.id.listView1);
        // The list holds the two designers of the seeded charts.
        waitFor(() -> designers.getAdapter().getCount() == 2 && findByText(designers, "Northwind Samplers") != null);
        assertNotNull(findByText(designers, "Hollyhock Stitchery"));

        // Picking a designer lists only that designer's charts, so the other designer's chart is
        // absent.
        clickRow(a, "Hollyhock Stitchery");
        assertEquals(FragChart.class, currentFragment(a).getClass());
        ListView list = a.findViewById(R.id.list_journal);
        waitFor(() -> list.getAdapter().getCount() == 2 && findByText(list, "Tulips") != null);
        assertNotNull(findByText(list, "Red Rose Sampler"));
        assertNull(findByText(list, "Winter Fox"));
    }

    @Test
    public void editChartFieldsAndPhotos() throws Exception {
        MainActivity a = TestSupport.loggedInMain();
        ParseObject chart = makeChart("Old Mill", "Hollyhock Stitchery", "first try");
        // A null journal leaves the photo linked to the chart only.
        ParseObject oldPhoto = makePhoto(chart, null);
        openChart(a, "Old Mill");
        assertEquals("first try", ((EditText) a.findViewById(R.id.editText2)).getText().toString());
        enterText(a, R.id.editText1, "New Mill");
        enterText(a, R.id.editText2, "second try");
        pickDesigner(a, "Meadow Lane Designs");

        // The slider shows two pages: the stored photo and one more page, which is tapped next to
        // add a photo.
        waitFor(() -> sliderPager(a).getAdapter().getCount() == 2);
        tapSlide(a, 1);
        clickDialogButton("Gallery");
        answerGallery(a, jpeg(60, 40, Color.BLUE));
        waitFor(() -> photosOf(chart).size() == 2);

        tapSlide(a, 0);
        // The remove button in the slide dialog deletes the photo on page 0, the one stored at the
        // start.
        ShadowDialog.getLatestDialog().findViewById(R.id.remove).performClick();
        waitFor(() -> photosOf(chart).size() == 1);
        assertTrue(photosOf(chart).stream().noneMatch(p -> p.getObjectId().equals(oldPhoto.getObjectId())));

        click(a, a.mAddButton);
        waitFor(() -> currentFragment(a) instanceof FragChart);
        ParseObject saved = fetched(chart);
        assertEquals("New Mill", saved.getString("name"));
        assertEquals("second try", saved.getString("notes"));
        // fetched does not include the designer pointer, so the designer itself is fetched before
        // its name is read.
        assertEquals("Meadow Lane Designs", saved.getParseObject("designer").fetch().getString("name"));
        // The thumbnail is rebuilt after the photo changes, which happens asynchronously.
        waitFor(() -> fetched(chart).getParseFile("thumbnail") != null);
        waitFor(() -> findByText(a.findViewById(R.id.list_journal), "New Mill") != null);
    }

    @Test
    public void shareChart() throws Exception {
        MainActivity a = TestSupport.loggedInMain();
        makeChart("Old Mill", "Hollyhock Stitchery", "half done");
        openChart(a, "Old Mill");
        // On the chart edit form the grid button shares the chart.
        click(a, a.mGridButton);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text has three lines: name, designer and notes, each ending in a newline.
        assertEquals("Chart Name: Old Mill\nDesigner: Hollyhock Stitchery\nNotes: half done\n",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void startJournalFromChart() throws Exception {
        MainActivity a = TestSupport.loggedInMain();
        ParseObject chart = makeChart("Old Mill", "Hollyhock Stitchery", "half done");
        ParseObject photo = makePhoto(chart, null);
        openChart(a, "Old Mill");
        // On the chart edit form the list button opens a journal form filled with the chart's name
        // and designer.
        click(a, a.mListButton);
        assertEquals(FragUpdateJournal.class, currentFragment(a).getClass());
        assertEquals("Old Mill", ((EditText) a.findViewById(R.id.editText1)).getText().toString());
        assertEquals("Hollyhock Stitchery", ((TextView) a.findViewById(R.id.selectDesigner)).getText().toString());
        // The chart's photo is brought into the journal form's slider, next to one more page.
        waitFor(() -> sliderPager(a).getAdapter().getCount() == 2);
        click(a, R.id.selectStatus);
        waitFor(() -> findByText(contentFrame(a), "Started") != null);
        clickRow(a, "Started");
        click(a, a.mAddButton);
        waitFor(() -> currentFragment(a) instanceof FragUpdateChart);

        List<ParseObject> journals = server(() -> ParseQuery.getQuery("journal")
                .whereEqualTo("owner", ParseUser.getCurrentUser()).find());
        assertEquals(1, journals.size());
        ParseObject journal = journals.get(0);
        assertEquals("Old Mill", journal.getString("name"));
        assertEquals("half done", journal.getString("notes"));
        // The status pointer is checked by its object id, not by its name.
        assertEquals("asxNhFtMQS", journal.getParseObject("status").getObjectId());
        // Saving the journal links the chart's existing photo to it through parentJournal and
        // keeps its parentItem link to the chart.
        waitFor(() -> fetched(photo).getParseObject("parentJournal") != null);
        assertEquals(journal.getObjectId(), fetched(photo).getParseObject("parentJournal").getObjectId());
        assertEquals(chart.getObjectId(), fetched(photo).getParseObject("parentItem").getObjectId());
    }

    @Test
    public void deleteChartKeepsJournalPhotos() throws Exception {
        MainActivity a = TestSupport.loggedInMain();
        ParseObject chart = makeChart("Old Mill", "Hollyhock Stitchery", "");
        ParseObject journal = new ParseObject("journal");
        journal.put("owner", ParseUser.getCurrentUser());
        journal.put("name", "Old Mill");
        journal.save();
        // One photo belongs only to the chart. The other is also linked to a journal.
        ParseObject loose = makePhoto(chart, null);
        ParseObject kept = makePhoto(chart, journal);
        // makeChart does not update the counter, so it is set to 1 here to show that the delete
        // lowers it.
        ParseUser.getCurrentUser().put("chartCount", 1);
        ParseUser.getCurrentUser().save();
        openChart(a, "Old Mill");
        // The trash icon asks for confirmation before deleting.
        click(a, a.mIvTrash);
        clickDialogButton("Delete Forever");
        waitFor(() -> currentFragment(a) instanceof FragChart);

        assertEquals(0, myCharts().size());
        // The photo linked only to the chart is deleted, checked by counting its object id.
        waitFor(() -> server(() -> ParseQuery.getQuery("photos_chart")
                .whereEqualTo("objectId", loose.getObjectId()).count()) == 0);
        // The photo linked to a journal survives: it loses its parentItem link but keeps its
        // parentJournal link.
        waitFor(() -> !fetched(kept).has("parentItem"));
        assertEquals(journal.getObjectId(), fetched(kept).getParseObject("parentJournal").getObjectId());
        waitFor(() -> userCount("chartCount") == 0);
        // With no charts left, the chart list shows its empty text.
        waitFor(() -> a.findViewById(R.id.emptyText).getVisibility() == View.VISIBLE);
    }

    // ---- steps

    /** Home again: its tiles work once the trial check has shown its dialog, which is closed. */
    private static void home(MainActivity a) {
        click(a, R.id.one);
        // The trial check's dialog appears asynchronously, so the test waits for it before
        // dismissing it.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> true);
    }

    private static void click(Activity a, int id) {
        click(a, a.findViewById(id));
    }

    /**
     * The waitFor after each tap is reached only when the tap returns. Later checks in a test
     * assume the screen has settled by then.
     */
    private static void click(Activity a, View view) {
        view.performClick();
        waitFor(() -> true);
    }

    private static void pickDesigner(MainActivity a, String name) {
        click(a, R.id.selectDesigner);
        waitFor(() -> findByText(a.findViewById(R.id.listView1), name) != null);
        clickRow(a, name);
        // The picker text is asserted right after the row tap, with no further waiting.
        assertEquals(name, ((TextView) a.findViewById(R.id.selectDesigner)).getText().toString());
    }

    /** From the hub through My Charts to the edit form of the chart with this name. */
    private static void openChart(MainActivity a, String name) {
        click(a, R.id.three);
        click(a, R.id.chart);
        click(a, R.id.line1);
        waitFor(() -> findByText(a.findViewById(R.id.list_journal), name) != null);
        clickRow(a, name);
        waitFor(() -> currentFragment(a) instanceof FragUpdateChart);
    }

    /** Taps the slide at this position as the slider binds it. */
    private static void tapSlide(Activity a, int position) {
        // The slide's page is built from the slider's adapter into a throwaway FrameLayout, and
        // its item view is tapped. This does not depend on which page the slider is showing.
        SliderViewAdapter<?> adapter = (SliderViewAdapter<?>) sliderPager(a).getAdapter();
        SliderViewAdapter.ViewHolder holder =
                (SliderViewAdapter.ViewHolder) adapter.instantiateItem(new FrameLayout(a), position);
        holder.itemView.performClick();
        waitFor(() -> true);
    }

    // ---- server

    private static ParseObject makeChart(String name, String designer, String notes) throws ParseException {
        // getFirst throws a ParseException when no designer has that name, so only designers
        // already on the backend can be used.
        ParseObject chart = new ParseObject("chart");
        chart.put("owner", ParseUser.getCurrentUser());
        chart.put("name", name);
        chart.put("designer", ParseQuery.getQuery("designer").whereEqualTo("name", designer).getFirst());
        chart.put("notes", notes);
        chart.save();
        return chart;
    }

    private static ParseObject makePhoto(ParseObject chart, ParseObject journal) throws ParseException {
        ParseObject photo = new ParseObject("photos_chart");
        photo.put("photo", new ParseFile("imgnew.jpg", jpeg(60, 40, Color.BLUE)));
        photo.put("parentItem", chart);
        if (journal != null) {
            photo.put("parentJournal", journal);
        }
        photo.save();
        return photo;
    }

    private static List<ParseObject> myCharts() {
        // Including the designer lets callers read its name from the results without fetching it.
        return server(() -> ParseQuery.getQuery("chart").include("designer")
                .whereEqualTo("owner", ParseUser.getCurrentUser()).find());
    }

    private static List<ParseObject> photosOf(ParseObject chart) {
        // No ordering is set, so callers only count these results or check them as a set.
        return server(() -> ParseQuery.getQuery("photos_chart").whereEqualTo("parentItem", chart).find());
    }
}
