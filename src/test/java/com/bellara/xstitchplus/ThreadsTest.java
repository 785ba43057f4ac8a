/*
 * Robolectric tests that drive MainActivity through the thread inventory screens and check both
 * what the screens show and what the Parse server holds. Each test starts from
 * TestSupport.loggedInMain, seeds records straight to the server (own, or a saved
 * ThreadInventoryCustomModel), then navigates with openThreads or openType by clicking rows found
 * by their visible text. Fragments load data asynchronously, so each step waits with waitFor for a
 * fragment class or a row before acting. Server state is read back through inventory, custom and
 * shoppingNames, all filtered on the current user as owner. The dialogs that follow saves are
 * dismissed with clickDialogButton before the next step.
 */
package com.bellara.xstitchplus;

import static com.bellara.xstitchplus.TestSupport.clickDialogButton;
import static com.bellara.xstitchplus.TestSupport.clickRow;
import static com.bellara.xstitchplus.TestSupport.currentFragment;
import static com.bellara.xstitchplus.TestSupport.currentFragmentView;
import static com.bellara.xstitchplus.TestSupport.fetchUser;
import static com.bellara.xstitchplus.TestSupport.findByText;
import static com.bellara.xstitchplus.TestSupport.server;
import static com.bellara.xstitchplus.TestSupport.waitFor;
import static com.bellara.xstitchplus.TestSupport.waitForHomeCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellara.xstitchplus.activities.MainActivity;
import com.bellara.xstitchplus.adapter.CommonListAdapter;
import com.bellara.xstitchplus.adapter.ThreadAddAdapter;
import com.bellara.xstitchplus.adapter.ThreadCustomListAdapter;
import com.bellara.xstitchplus.fragments.inventory.FragInventory;
import com.bellara.xstitchplus.fragments.inventory.threads.FragThreadAdd;
import com.bellara.xstitchplus.fragments.inventory.threads.FragThreadAddToCart;
import com.bellara.xstitchplus.fragments.inventory.threads.FragThreadCustomAdd;
import com.bellara.xstitchplus.fragments.inventory.threads.FragThreadCustomEdit;
import com.bellara.xstitchplus.fragments.inventory.threads.FragThreadCustomVC;
import com.bellara.xstitchplus.fragments.inventory.threads.FragThreadEdit;
import com.bellara.xstitchplus.fragments.inventory.threads.FragThreadMakerList;
import com.bellara.xstitchplus.fragments.inventory.threads.FragThreadVC;
import com.bellara.xstitchplus.fragments.tools.FragShopping;
import com.bellara.xstitchplus.fragments.tools.FragTools;
import com.bellara.xstitchplus.parseclasses.ThreadInventoryCustomModel;
import com.bellara.xstitchplus.parseclasses.ThreadInventoryModel;
import com.bellara.xstitchplus.parseclasses.ThreadModel;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// A tall screen, so that every row of a list is laid out and can be found by its text.
@Config(qualifiers = "h1200dp")
public class ThreadsTest {

    @Test
    public void makersTypesAndOwnedThreads() throws Exception {
        MainActivity activity = TestSupport.loggedInMain();
        // Two owned threads from different makers, so the DMC list below can show that the Anchor
        // one is left out.
        own("DMC", "Stranded Cotton", "321 Red");
        own("Anchor", "Stranded Cotton", "46 Red");
        openThreads(activity);
        // The makers adapter puts the Custom entry at index 0, ahead of the catalogue makers.
        CommonListAdapter makers = (CommonListAdapter) list(activity).getAdapter();
        assertEquals("Custom", makers.items.get(0).getName());
        assertEquals("Choose Maker", activity.mHeadingText.getText().toString());

        clickRow(activity, "DMC");
        // Satin appearing means DMC's types have loaded; the count then requires exactly two types
        // for DMC.
        waitFor(() -> findByText(currentFragmentView(activity), "Satin") != null);
        assertEquals(2, list(activity).getAdapter().getCount());
        clickRow(activity, "Stranded Cotton");
        // An owned row shows the name with the number in parentheses, so "321 Red" is listed as
        // "321 Red (321)".
        waitFor(() -> findByText(currentFragmentView(activity), "321 Red (321)") != null);
        assertTrue(currentFragment(activity) instanceof FragThreadVC);
        // The header on the owned list joins maker and type with a bar.
        assertNotNull(findByText(currentFragmentView(activity), "DMC | Stranded Cotton"));
        // Only the DMC thread is listed; the Anchor thread of the same type is filtered out by
        // maker.
        assertEquals(1, list(activity).getAdapter().getCount());
    }

    @Test
    public void addFromCatalogueSavesTicksAndRecountsHome() throws Exception {
        MainActivity activity = TestSupport.loggedInMain();
        own("DMC", "Stranded Cotton", "310 Black");
        // openType waits for the owned row, so the add button below acts on a loaded list.
        openType(activity, "DMC", "Stranded Cotton", "310 Black (310)");
        activity.mAddButton.performClick();
        waitFor(() -> findByText(currentFragmentView(activity), "798 Dark Delft Blue") != null);
        assertTrue(currentFragment(activity) instanceof FragThreadAdd);
        ThreadAddAdapter adapter = (ThreadAddAdapter) list(activity).getAdapter();
        TextView owned = (TextView) findByText(currentFragmentView(activity), "310 Black");
        // A catalogue thread the user already owns is drawn in grey in the add list.
        assertEquals(activity.getResources().getColor(R.color.colorGrey), owned.getCurrentTextColor());
        // Clicking the grey, already owned row leaves the selection empty.
        clickRow(activity, "310 Black");
        assertTrue(adapter.selectedItems.isEmpty());

        clickRow(activity, "321 Red");
        // Two new threads selected; the add button then saves them.
        clickRow(activity, "798 Dark Delft Blue");
        activity.mAddButton.performClick();
        // One seeded thread plus two new ones gives 3 records, and each is checked to start with a
        // count of 1.
        waitFor(() -> inventory().size() == 3);
        for (ThreadInventoryModel thread : inventory()) {
            assertEquals(1, thread.getCount());
        }
        // The success dialog's OK returns to the owned list, which now shows the newly added
        // thread.
        clickDialogButton("OK");
        waitFor(() -> findByText(currentFragmentView(activity), "798 Dark Delft Blue (798)") != null);
        assertTrue(currentFragment(activity) instanceof FragThreadVC);

        // The user's threadCount field is recounted on the server, and the home tile tvThreads has
        // to catch up to the same 3.
        waitFor(() -> fetchUser().getInt("threadCount") == 3);
        waitForHomeCount(activity, R.id.tvThreads, "3");
    }

    @Test
    public void searchOwnedThreadsByWord() throws Exception {
        MainActivity activity = TestSupport.loggedInMain();
        own("DMC", "Stranded Cotton", "310 Black");
        own("DMC", "Stranded Cotton", "321 Red");
        openType(activity, "DMC", "Stranded Cotton", "310 Black (310)");
        ((EditText) currentFragmentView(activity).findViewById(R.id.editText1)).setText("Red");
        // Waiting for the Black row to vanish ensures the filter has run before the count is
        // checked.
        waitFor(() -> findByText(currentFragmentView(activity), "310 Black (310)") == null);
        assertEquals(1, list(activity).getAdapter().getCount());
        assertNotNull(findByText(currentFragmentView(activity), "321 Red (321)"));
    }

    @Test
    public void editCountNotesShopAndDeleteOwnedThread() throws Exception {
        MainActivity activity = TestSupport.loggedInMain();
        // The saved model is kept so it can be re-fetched after the edit form saves.
        ThreadInventoryModel owned = own("DMC", "Stranded Cotton", "321 Red");
        openType(activity, "DMC", "Stranded Cotton", "321 Red (321)");
        clickRow(activity, "321 Red (321)");
        assertTrue(currentFragment(activity) instanceof FragThreadEdit);
        View form = currentFragmentView(activity);
        // The edit form's editText2 shows the thread number, 321 for "321 Red".
        assertEquals("321", ((TextView) form.findViewById(R.id.editText2)).getText().toString());
        TextView count = form.findViewById(R.id.textView1);
        form.findViewById(R.id.ivRemove).performClick();
        form.findViewById(R.id.ivRemove).performClick();
        // Starting from 1, the first remove gives 0 and the second leaves it at 0, so the count
        // does not go below zero.
        assertEquals("0", count.getText().toString());
        // Three adds from 0 give the count of 3 that is checked on the server.
        for (int i = 0; i < 3; i++) {
            form.findViewById(R.id.ivAdd).performClick();
        }
        ((EditText) form.findViewById(R.id.editText5)).setText("for the border");
        activity.mAddButton.performClick();
        waitFor(() -> currentFragment(activity) instanceof FragThreadVC);
        clickDialogButton("OK");
        // fetch reloads the record so the assertions read what the edit form saved.
        owned.fetch();
        assertEquals(3, owned.getCount());
        assertEquals("for the border", owned.getNotes());

        // The list row shows the notes, so waiting for them ensures the list has reloaded before a
        // row is clicked.
        waitFor(() -> findByText(currentFragmentView(activity), "for the border") != null);
        clickRow(activity, "321 Red (321)");
        // In the edit form the list button adds the thread to the shopping list, named "Thread: "
        // then maker, fiber and name.
        activity.mListButton.performClick();
        waitFor(() -> shoppingNames().size() == 1);
        assertEquals("Thread: DMC Stranded Cotton 321 Red", shoppingNames().get(0));
        clickDialogButton("OK");

        // In the edit form the grid button asks for confirmation and deletes on "Delete Forever".
        activity.mGridButton.performClick();
        clickDialogButton("Delete Forever");
        waitFor(() -> currentFragment(activity) instanceof FragThreadVC);
        assertEquals(0, inventory().size());
        // Deleting the owned thread leaves its shopping list line in place.
        assertInShoppingList(activity, "Thread: DMC Stranded Cotton 321 Red");
    }

    @Test
    public void addCatalogueThreadsToShoppingList() throws Exception {
        MainActivity activity = TestSupport.loggedInMain();
        // No owned thread is seeded, so no row is waited for; only the owned list fragment must
        // appear.
        openType(activity, "DMC", "Satin", null);
        // On the owned list the grid button opens the catalogue picker for the shopping list.
        activity.mGridButton.performClick();
        waitFor(() -> findByText(currentFragmentView(activity), "S699 Green") != null);
        assertTrue(currentFragment(activity) instanceof FragThreadAddToCart);
        clickRow(activity, "S310 Black");
        clickRow(activity, "S699 Green");
        activity.mAddButton.performClick();
        waitFor(() -> shoppingNames().size() == 2);
        List<String> names = shoppingNames();
        // Sorted so the comparison does not depend on the order the server query returns.
        names.sort(null);
        assertEquals(Arrays.asList("Thread: DMC Satin S310 Black", "Thread: DMC Satin S699 Green"), names);
        clickDialogButton("OK");
        assertTrue(currentFragment(activity) instanceof FragThreadVC);
        // Both lines have to appear on the shopping list screen.
        assertInShoppingList(activity, names.get(0), names.get(1));
    }

    @Test
    public void customThreadsAddFilterEditDelete() throws Exception {
        MainActivity activity = TestSupport.loggedInMain();
        // A custom thread saved beforehand, used to check both listing and filtering.
        ThreadInventoryCustomModel other = new ThreadInventoryCustomModel();
        other.setName("Ocean Blue");
        other.setOwner(ParseUser.getCurrentUser());
        other.save();
        openThreads(activity);
        // The Custom row at the top of the makers list opens the custom thread list.
        clickRow(activity, "Custom");
        waitFor(() -> findByText(currentFragmentView(activity), "Ocean Blue") != null);
        assertTrue(currentFragment(activity) instanceof FragThreadCustomVC);

        activity.mAddButton.performClick();
        waitFor(() -> currentFragment(activity) instanceof FragThreadCustomAdd);
        View form = currentFragmentView(activity);
        ((EditText) form.findViewById(R.id.editText1)).setText("Sunset Orange");
        ((EditText) form.findViewById(R.id.editText2)).setText("77");
        ((EditText) form.findViewById(R.id.editText3)).setText("Hand Dyed");
        ((EditText) form.findViewById(R.id.editText4)).setText("Silk");
        // The form starts at a count of 1, so one add gives the 2 checked below.
        form.findViewById(R.id.ivAdd).performClick();
        activity.mAddButton.performClick();
        // The new row shows name and number, "Sunset Orange (77)", once the list reloads after
        // saving.
        waitFor(() -> findByText(currentFragmentView(activity), "Sunset Orange (77)") != null);
        clickDialogButton("OK");
        assertTrue(currentFragment(activity) instanceof FragThreadCustomVC);
        ThreadInventoryCustomModel saved = custom("Sunset Orange");
        assertEquals(2, saved.getCount());
        assertEquals("Silk", saved.getFiber());
        // Two custom threads, Ocean Blue and Sunset Orange, are counted in threadCount.
        waitFor(() -> fetchUser().getInt("threadCount") == 2);

        ((EditText) currentFragmentView(activity).findViewById(R.id.editText1)).setText("sun");
        waitFor(() -> list(activity).getAdapter().getCount() == 1);
        assertNull(findByText(currentFragmentView(activity), "Ocean Blue"));

        clickRow(activity, "Sunset Orange (77)");
        assertTrue(currentFragment(activity) instanceof FragThreadCustomEdit);
        ((EditText) currentFragmentView(activity).findViewById(R.id.editText5)).setText("from the fair");
        activity.mAddButton.performClick();
        waitFor(() -> currentFragment(activity) instanceof FragThreadCustomVC);
        clickDialogButton("OK");
        // The edited notes are read back from the server, not from the form.
        assertEquals("from the fair", custom("Sunset Orange").getNotes());

        // Waiting for the row again ensures the list has reloaded before it is clicked to delete.
        waitFor(() -> findByText(currentFragmentView(activity), "Sunset Orange (77)") != null);
        clickRow(activity, "Sunset Orange (77)");
        activity.mGridButton.performClick();
        clickDialogButton("Delete Forever");
        waitFor(() -> currentFragment(activity) instanceof FragThreadCustomVC);
        assertNull(custom("Sunset Orange"));
        // After the delete only Ocean Blue is left, so threadCount drops back to 1.
        waitFor(() -> fetchUser().getInt("threadCount") == 1);
    }

    @Test
    public void customThreadWithoutNameIsRefused() throws Exception {
        MainActivity activity = TestSupport.loggedInMain();
        openThreads(activity);
        clickRow(activity, "Custom");
        waitFor(() -> currentFragment(activity) instanceof FragThreadCustomVC);
        activity.mAddButton.performClick();
        waitFor(() -> currentFragment(activity) instanceof FragThreadCustomAdd);
        // Pressing add with an empty form raises a Missing Info dialog instead of saving.
        activity.mAddButton.performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(findByText(dialog, "Missing Info"));
        assertNotNull(findByText(dialog, "Please enter a thread name"));
        clickDialogButton("OK");
        // After OK the add form stays open, and the query below confirms nothing was saved.
        assertTrue(currentFragment(activity) instanceof FragThreadCustomAdd);
        assertEquals(0, new ParseQuery<>(ThreadInventoryCustomModel.class)
                .whereEqualTo("owner", ParseUser.getCurrentUser()).count());
    }

    @Test
    public void customThreadsWithLongNumbersAreListed() throws Exception {
        MainActivity activity = TestSupport.loggedInMain();
        // A number past the int range (12345678901 is above 2147483647) next to a small one.
        for (String name : new String[] {"Skein 12345678901", "Skein 9"}) {
            ThreadInventoryCustomModel thread = new ThreadInventoryCustomModel();
            thread.setName(name);
            thread.setOwner(ParseUser.getCurrentUser());
            thread.save();
        }
        openThreads(activity);
        clickRow(activity, "Custom");
        waitFor(() -> findByText(currentFragmentView(activity), "Skein 12345678901") != null);
        ThreadCustomListAdapter adapter = (ThreadCustomListAdapter) list(activity).getAdapter();
        // "Skein 9" comes first, so the adapter orders by number (9 before 12345678901), not by
        // text, which would put "Skein 1…" first.
        assertEquals("Skein 9", adapter.items.get(0).getName());
    }

    // ---------------------------------------------------------------------------------------------

    /** Inventory tab, thread tile: the makers list. */
    private static void openThreads(MainActivity activity) {
        // R.id.three is the inventory tab; its thread tile then opens the makers list.
        activity.findViewById(R.id.three).performClick();
        waitFor(() -> currentFragment(activity) instanceof FragInventory);
        currentFragmentView(activity).findViewById(R.id.thread).performClick();
        // Waiting for the DMC row as well as the fragment ensures the makers have loaded before
        // rows are clicked.
        waitFor(() -> currentFragment(activity) instanceof FragThreadMakerList
                && findByText(currentFragmentView(activity), "DMC") != null);
    }

    /** Tools tab, shopping list: waits until it shows these lines. */
    private static void assertInShoppingList(MainActivity activity, String... names) {
        // R.id.four is the tools tab; R.id.line2 opens its shopping list.
        activity.findViewById(R.id.four).performClick();
        waitFor(() -> currentFragment(activity) instanceof FragTools);
        currentFragmentView(activity).findViewById(R.id.line2).performClick();
        // The wait ends only once every given name is shown, so the lines' order on screen does
        // not matter.
        waitFor(() -> currentFragment(activity) instanceof FragShopping
                && Arrays.stream(names).allMatch(name -> findByText(currentFragmentView(activity), name) != null));
    }

    /** Makers → maker → type: the owned threads list, waited on until it shows the given row. */
    private static void openType(MainActivity activity, String maker, String type, String row) {
        openThreads(activity);
        clickRow(activity, maker);
        // A maker's types load asynchronously, so the type row is waited for before it is clicked.
        waitFor(() -> findByText(currentFragmentView(activity), type) != null);
        clickRow(activity, type);
        // A null row skips the text check and waits only for the owned list fragment.
        waitFor(() -> currentFragment(activity) instanceof FragThreadVC
                && (row == null || findByText(currentFragmentView(activity), row) != null));
    }

    private static ListView list(MainActivity activity) {
        return currentFragmentView(activity).findViewById(R.id.listView1);
    }

    /** A catalogue thread the current user owns already, saved as FragThreadAdd saves one. */
    private static ThreadInventoryModel own(String maker, String fiber, String name) throws ParseException {
        // getFirst looks up the catalogue ThreadModel matching maker, fiber and name.
        ThreadModel thread = new ParseQuery<>(ThreadModel.class).whereEqualTo("maker", maker)
                .whereEqualTo("fiber", fiber).whereEqualTo("name", name).getFirst();
        ThreadInventoryModel owned = new ThreadInventoryModel();
        owned.setName(name);
        owned.setThread(thread);
        // The catalogue thread's objectId is stored both as a pointer and as a string.
        owned.setThreadString(thread.getObjectId());
        owned.setCount(1);
        owned.setOwner(ParseUser.getCurrentUser());
        owned.save();
        return owned;
    }

    private static List<ThreadInventoryModel> inventory() {
        // Wrapped in server, so the method declares no ParseException and can run inside waitFor
        // lambdas.
        return server(() -> new ParseQuery<>(ThreadInventoryModel.class)
                .whereEqualTo("owner", ParseUser.getCurrentUser()).find());
    }

    private static ThreadInventoryCustomModel custom(String name) throws ParseException {
        List<ThreadInventoryCustomModel> found = new ParseQuery<>(ThreadInventoryCustomModel.class)
                .whereEqualTo("owner", ParseUser.getCurrentUser()).whereEqualTo("name", name).find();
        // Returns null when nothing matches, which the delete test relies on.
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<String> shoppingNames() {
        List<String> names = new ArrayList<>();
        // Reads the name column of every shopping_list record the current user owns, in the order
        // the query returns them.
        for (ParseObject item : server(() -> ParseQuery.getQuery("shopping_list")
                .whereEqualTo("owner", ParseUser.getCurrentUser()).find())) {
            names.add(item.getString("name"));
        }
        return names;
    }
}
