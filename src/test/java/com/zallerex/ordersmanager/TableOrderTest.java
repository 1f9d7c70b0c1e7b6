/*
 * Drives the order screen through Robolectric against the server database. One test builds a table
 * order, sends it, reopens and extends it, moves it onto another table and pays it; one makes a
 * send fail and retries it; one filters the dish menu by typing. OrdersTestSupport supplies user
 * and menu setup, activity start, view lookup and await, and addFromMenu and send are shared with
 * TakeawayOrderTest. Tab 0 shows the table tiles, tabs 1 and 2 the dish and beverage menus, and
 * tab 3 the order with its send button.
 */
package com.zallerex.ordersmanager;

import static com.zallerex.ordersmanager.OrdersTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import adapters.IngredientSelection;
import models.Course;
import models.Table;
import tasks.Server;

@RunWith(RobolectricTestRunner.class)
public class TableOrderTest {

    @Test
    public void tableOrderIsSentReopenedExtendedMovedAndPaid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The expected totals below fit a cover charge of 2.00 each and a 10% service charge for
        // this user.
        String userId = newUser(context, true, 2.0, true, 10);
        smallMenu(context, userId);
        MainActivity activity = start(context);

        tile(activity, "2").performClick();
        // Three taps on + set 3 covers before any item is added.
        click(activity, "+");
        click(activity, "+");
        click(activity, "+");
        addFromMenu(activity, 1, R.id.lstPortate, 1); // Margherita
        addFromMenu(activity, 1, R.id.lstPortate, 0); // Diavola
        View margherita = card(activity, "Margherita");
        // The plus button on the Margherita card raises its quantity to 2.
        margherita.findViewById(R.id.btnPlus).performClick();
        card(activity, "Diavola").findViewById(R.id.ucPortataAdd).performClick();
        pickIngredient(activity, "Mozzarella");
        card(activity, "Diavola").findViewById(R.id.ucPortataRemove).performClick();
        pickIngredient(activity, "Cipolla");
        card(activity, "Diavola").findViewById(R.id.ucPortataNotes).performClick();
        AlertDialog note = dialog(activity, "NotePortataDialogFragment");
        ((EditText) note.findViewById(R.id.edtNote)).setText("ben cotta");
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        addFromMenu(activity, 2, R.id.lstBevande, 0); // Acqua
        send(activity);

        // 6.00 x2 + 7.50 + 1.00 + 1.50 = 22.00, service 2.20, 3 covers 6.00
        await(() -> tileText(activity, "2", R.id.txvUcTavoloTotale).equals("30.2 €"));
        assertEquals("3 cop.", tileText(activity, "2", R.id.txvUcTavoloCoperti));

        tile(activity, "2").performClick();
        await(() -> allText(activity.findViewById(R.id.lnrOrdinazione)).contains("30.2 €"));
        String summary = allText(activity.findViewById(R.id.lnrOrdinazione));
        // Every line of the summary must appear, including the added and removed ingredients with
        // their + and - prefixes and the note in parentheses.
        for (String text : new String[]{"Margherita", "Diavola", "+ Mozzarella", "- Cipolla", "(ben cotta)", "Acqua",
                context.getString(R.string.riepilogo_servizio), "2.2 €", context.getString(R.string.riepilogo_coperti), "x3", "6.0 €"}) {
            assertTrue(text + " in " + summary, summary.contains(text));
        }

        // Adds a fourth cover and a third Margherita to the same table; the tile then sums 28.00 +
        // 2.80 + 8.00 = 38.80.
        click(activity, "+");
        addFromMenu(activity, 1, R.id.lstPortate, 1);
        send(activity);
        // 28.00, service 2.80, 4 covers 8.00
        await(() -> tileText(activity, "2", R.id.txvUcTavoloCoperti).equals("4 cop."));
        assertEquals("38.8 €", tileText(activity, "2", R.id.txvUcTavoloTotale));

        // Free table 3, tapped after table 2 with its 4 covers, starts from zero covers.
        tile(activity, "2").performClick();
        await(() -> allText(activity.findViewById(R.id.lnrOrdinazione)).contains("38.8 €"));
        // Table 2 is opened first so its 4 covers are loaded on screen; one tap on + for table 3
        // must then give 1 cover, not 5.
        tile(activity, "3").performClick();
        click(activity, "+");
        addFromMenu(activity, 2, R.id.lstBevande, 0);
        send(activity);
        // 1.50, service 0.15, 1 cover 2.00
        await(() -> tileText(activity, "3", R.id.txvUcTavoloCoperti).equals("1 cop."));
        // 1.50 + 0.15 + 2.00 = 3.65.
        assertEquals("3.65 €", tileText(activity, "3", R.id.txvUcTavoloTotale));

        tile(activity, "2").performClick();
        await(() -> allText(activity.findViewById(R.id.lnrOrdinazione)).contains("38.8 €"));
        activity.findViewById(R.id.btnSpostaConto).performClick();
        AlertDialog move = dialog(activity, "SpostaContoDialogFragment");
        Spinner tables = move.findViewById(R.id.spnTavoli);
        // The move dialog offers two tables; the test does not rely on their order and picks the
        // position holding table 3.
        assertEquals(2, tables.getCount());
        tables.setSelection(((Table) tables.getItemAtPosition(0)).getNumber() == 3 ? 0 : 1);
        move.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Onto occupied table 3: 29.50, service 2.95, 5 covers 10.00
        await(() -> tileText(activity, "3", R.id.txvUcTavoloTotale).equals("42.45 €"));
        assertEquals("5 cop.", tileText(activity, "3", R.id.txvUcTavoloCoperti));
        assertEquals("", tileText(activity, "2", R.id.txvUcTavoloTotale));

        tile(activity, "3").performClick();
        await(() -> allText(activity.findViewById(R.id.lnrOrdinazione)).contains("42.45 €"));
        click(activity, context.getString(R.string.paga));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Paying clears table 3's total, and the grid returns to its four tiles.
        await(() -> grid(activity).getChildCount() == 4 && tileText(activity, "3", R.id.txvUcTavoloTotale).isEmpty());
        // Exactly one paid table bill must exist for the user, with revenue 42.45, 5 covers and 3
        // Margheritas (2 from the first send, 1 from the second). The final assertFalse rules out
        // a second row.
        try (Connection connection = Server.connect(context);
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT p.revenue, p.covers, (SELECT SUM(quantity) FROM sold_items s WHERE s.paid_bill_id = p.id AND s.item_id = 'margherita') FROM paid_bills p WHERE p.user_id = ? AND p.kind = 'table'")) {
            statement.setString(1, userId);
            try (ResultSet row = statement.executeQuery()) {
                assertTrue(row.next());
                assertEquals(42.45, row.getDouble(1), 0.001);
                assertEquals(5, row.getInt(2));
                assertEquals(3, row.getInt(3));
                assertFalse(row.next());
            }
        }
    }

    @Test
    public void aFailedSendKeepsTheLinesToSendAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A user with no service and no covers, so the total is only the items: 6.00 + 1.50 =
        // 7.50.
        smallMenu(context, newUser(context, false, 0, false, 0));
        MainActivity activity = start(context);
        tile(activity, "1").performClick();
        addFromMenu(activity, 1, R.id.lstPortate, 1); // Margherita
        addFromMenu(activity, 2, R.id.lstBevande, 0); // Acqua
        try {
            // Renaming the server's bills table makes the send fail. The finally block restores it
            // even if the wait times out, so later sends and tests find it.
            server(context, "ALTER TABLE bills RENAME TO bills_offline");
            send(activity);
            // The send button is enabled again once the failed send has been handled.
            await(() -> activity.findViewById(R.id.btnInviaComanda).isEnabled());
        } finally {
            server(context, "ALTER TABLE bills_offline RENAME TO bills");
        }
        assertEquals(context.getString(R.string.errore_riprova), ShadowToast.getTextOfLatestToast());
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // After the failure, the dish and beverage lines are still in the order, ready for the
        // retry below.
        assertTrue(allText(activity.findViewById(R.id.grdPortate)).contains("Margherita"));
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(allText(activity.findViewById(R.id.grdBevande)).contains("Acqua"));
        send(activity);
        await(() -> tileText(activity, "1", R.id.txvUcTavoloTotale).equals("7.5 €"));
    }

    @Test
    public void typingInTheDishSearchNarrowsTheMenu() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        smallMenu(context, newUser(context, false, 0, false, 0));
        MainActivity activity = start(context);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        ExpandableListView list = activity.findViewById(R.id.lstPortate);
        // Group 0 starts with both dishes; typing "marg" must leave only Margherita.
        await(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getChildrenCount(0) == 2);
        ((EditText) activity.findViewById(R.id.edtCercaPortate)).setText("marg");
        await(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1);
        assertEquals("Margherita", ((Course) list.getExpandableListAdapter().getChild(0, 0)).getName());
    }

    /** Selects the tab and taps the menu row (group 0) that its list shows at childPosition. */
    static void addFromMenu(MainActivity activity, int tab, int listId, int childPosition) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(tab).select();
        ExpandableListView list = activity.findViewById(listId);
        await(() -> list.getExpandableListAdapter() != null);
        // getChildView builds a fresh row with no recycled view and clicks it. Adding therefore
        // works only through a click listener the adapter sets on the row itself, and idling the
        // looper then lets the resulting UI updates run.
        list.getExpandableListAdapter().getChildView(0, childPosition, false, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Switches to the order tab and taps send without waiting; callers await the outcome.
     */
    static void send(MainActivity activity) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(3).select();
        activity.findViewById(R.id.btnInviaComanda).performClick();
    }

    /** Runs one statement on the server database. */
    private static void server(Context context, String sql) throws Exception {
        try (Connection connection = Server.connect(context);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.execute();
        }
    }

    /**
     * Returns the first card in the order grid whose name text starts with name, so extra text
     * after the name still matches; fails the test if no card does.
     */
    private static View card(MainActivity activity, String name) {
        ViewGroup cards = activity.findViewById(R.id.grdPortate);
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView text = cards.getChildAt(i).findViewById(R.id.txvUcNomePortata);
            if (text.getText().toString().startsWith(name)) {
                return cards.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + name);
    }

    private static void pickIngredient(MainActivity activity, String name) {
        AlertDialog dialog = dialog(activity, "IngredientiDialogFragment");
        ListView list = dialog.findViewById(R.id.lstIngredienti);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            IngredientSelection item = (IngredientSelection) adapter.getItem(i);
            // Selects only the named ingredient and clears every other, so exactly one is applied
            // when the dialog is confirmed. Waiting for a non-empty adapter first avoids
            // confirming before the list loads.
            item.setSelected(item.getIngredient().getName().equals(name));
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
