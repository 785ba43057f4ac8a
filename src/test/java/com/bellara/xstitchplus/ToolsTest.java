/*
 * Robolectric tests for two screens under the Tools tab: the fabric calculator and the shopping
 * list. openTool logs in, opens the tab, opens a tool by clicking the tile around its title, and
 * checks the heading at each step. The calculator tests fill four fields and read the result text
 * after each unit or option change. The shopping list test adds, strikes through, renames, shares
 * and deletes lines, checking both the ListView rows and the shopping_list records on the server.
 */
package com.bellara.xstitchplus;

import static com.bellara.xstitchplus.TestSupport.clickDialogButton;
import static com.bellara.xstitchplus.TestSupport.contentFrame;
import static com.bellara.xstitchplus.TestSupport.dialogEditText;
import static com.bellara.xstitchplus.TestSupport.findByText;
import static com.bellara.xstitchplus.TestSupport.server;
import static com.bellara.xstitchplus.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellara.xstitchplus.activities.MainActivity;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void calculatorSizesFabricInInchesAndCentimeters() throws Exception {
        MainActivity main = openTool(R.string.fabric_cal);
        assertEquals(View.VISIBLE, main.mLeftButton.getVisibility());
        field(main, R.id.editText1).setText("140");
        field(main, R.id.editText2).setText("70");
        field(main, R.id.editText3).setText("14");
        field(main, R.id.editText4).setText("0");
        main.findViewById(R.id.calculate).performClick();
        // Trace: 140 by 70 stitches at 14 per inch with 0 extra gives 140/14 = 10 by 70/14 = 5.
        assertEquals("10.00 x 5.00 inches", result(main));
        // btn_2 doubles the size, 20 x 10; btn_1 restores the single size before the unit checks.
        main.findViewById(R.id.btn_2).performClick();
        assertEquals("20.00 x 10.00 inches", result(main));
        main.findViewById(R.id.btn_1).performClick();

        main.findViewById(R.id.btn_centi).performClick();
        // Switching to centimeters converts the count, 14 / 2.54 = 5.51 per cm, and leaves the
        // stitch count 140 alone.
        assertEquals("5.51", field(main, R.id.editText3).getText().toString());
        assertEquals("140", field(main, R.id.editText1).getText().toString());
        // 140 / 5.51 = 25.41 and 70 / 5.51 = 12.70, so the result uses the rounded count shown in
        // the field.
        assertEquals("25.41 x 12.70 centimeters", result(main));
        assertEquals(main.getString(R.string.threads_per_cm), ((TextView) main.findViewById(R.id.textView1)).getText().toString());
        main.findViewById(R.id.btn_inches).performClick();
        // 5.51 × 2.54 = 13.9954 rounds back to 14.00.
        assertEquals("14.00", field(main, R.id.editText3).getText().toString());
        assertEquals("10.00 x 5.00 inches", result(main));

        field(main, R.id.editText1).setText("");
        main.findViewById(R.id.calculate).performClick();
        // An empty stitch field shows a message in the result instead of a size.
        assertEquals("Missing input data", result(main));
    }

    @Test
    public void calculatorTogglesUnitsInACommaLocale() throws Exception {
        Locale before = Locale.getDefault();
        // The default locale is switched to German and restored in finally so the other tests keep
        // their locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            MainActivity main = openTool(R.string.fabric_cal);
            field(main, R.id.editText1).setText("140");
            field(main, R.id.editText2).setText("70");
            field(main, R.id.editText3).setText("14");
            field(main, R.id.editText4).setText("1");
            main.findViewById(R.id.btn_centi).performClick();
            assertEquals("5.51", field(main, R.id.editText3).getText().toString());
            // editText4 is a length, so 1 inch becomes 2.54 cm, and the fields keep a dot even in
            // this locale.
            assertEquals("2.54", field(main, R.id.editText4).getText().toString());
            main.findViewById(R.id.btn_inches).performClick();
            assertEquals("14.00", field(main, R.id.editText3).getText().toString());
            // 140/14 + 2×1 = 12 and 70/14 + 2×1 = 7, so the extra length is added on both sides;
            // only the result uses the locale's comma.
            assertEquals("12,00 x 7,00 inches", result(main));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void shoppingListAddStrikeRenameShareDelete() throws Exception {
        MainActivity main = openTool(R.string.shopping_list);
        ListView list = main.findViewById(R.id.listView1);
        // A blank name is saved nothing, which the server count checks.
        addItem(main, "");
        waitFor(() -> true);
        assertEquals(0, serverItems().size());
        addItem(main, "Hoops");
        waitFor(() -> list.getCount() == 1);
        addItem(main, "Floss");
        waitFor(() -> list.getCount() == 2);
        // Rows are ordered by name, so Floss comes before Hoops.
        assertEquals("Floss", row(list, 0).getText().toString());
        assertEquals("Hoops", row(list, 1).getText().toString());

        clickRow(list, 0);
        clickDialogButton("Strikethrough");
        // serverItems sorts by name, so index 0 is Floss; striking it through sets active to
        // false.
        waitFor(() -> serverItems().get(0).has("active"));
        assertFalse(serverItems().get(0).getBoolean("active"));
        waitFor(() -> row(list, 0).getText() instanceof Spanned);
        // The span covers the five letters of "Floss".
        assertEquals(1, ((Spanned) row(list, 0).getText()).getSpans(0, 5, StrikethroughSpan.class).length);

        // Renaming Hoops to Needles keeps it at index 1, since Needles still sorts after Floss.
        clickRow(list, 1);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText1)).setText("Needles");
        clickDialogButton("Save");
        waitFor(() -> "Needles".equals(serverItems().get(1).getString("name")));

        main.mShareButton.performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text numbers each line and marks the struck-through one with "(Done)".
        assertEquals("1. Floss (Done)\n2. Needles\n", share.getStringExtra(Intent.EXTRA_TEXT));

        // Waits for the renamed row to be shown before it is clicked for deletion.
        waitFor(() -> list.getCount() == 2 && "Needles".equals(row(list, 1).getText().toString()));
        clickRow(list, 1);
        clickDialogButton("Delete");
        waitFor(() -> list.getCount() == 1);
        assertEquals(1, serverItems().size());
    }

    private static MainActivity openTool(int title) throws Exception {
        MainActivity main = TestSupport.loggedInMain();
        main.findViewById(R.id.four).performClick();
        waitFor(() -> true);
        assertEquals(main.getString(R.string.tools), main.mHeadingText.getText().toString());
        ((View) findByText(contentFrame(main), main.getString(title)).getParent()).performClick();
        waitFor(() -> true);
        assertEquals(main.getString(title), main.mHeadingText.getText().toString());
        return main;
    }

    private static EditText field(MainActivity main, int id) {
        return main.findViewById(id);
    }

    private static String result(MainActivity main) {
        return ((TextView) main.findViewById(R.id.result)).getText().toString();
    }

    private static void addItem(MainActivity main, String name) {
        main.mAddButton.performClick();
        dialogEditText().setText(name);
        clickDialogButton("Save");
    }

    /** The row of the list at this position, as laid out now. */
    private static View rowView(ListView list, int position) {
        // Measuring and laying out at a fixed 480 by 800 creates the row views, so getChildAt can
        // return the row at this position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private static TextView row(ListView list, int position) {
        return rowView(list, position).findViewById(R.id.textView1);
    }

    private static void clickRow(ListView list, int position) {
        rowView(list, position).performClick();
    }

    private static List<ParseObject> serverItems() {
        return server(() -> ParseQuery.getQuery("shopping_list").whereEqualTo("owner", ParseUser.getCurrentUser())
                .orderByAscending("name").find());
    }
}
