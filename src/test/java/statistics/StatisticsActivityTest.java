/*
 * Seeds a local catalog with one dish and one beverage and three paid bills on the server. It then
 * walks the statistics screen's daily, monthly and annual pages, checking bill counts, revenue,
 * discounts, covers, orders, sold items and graphs. The pages sit in a ViewPager2; for each one
 * the test switches page, idles the looper, presses the page's load button and waits for the bill
 * count. Finally it deletes the statistics through the confirmation dialog and expects zeros on
 * the annual and daily pages.
 */
package statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager2.widget.ViewPager2;

import com.jjoe64.graphview.GraphView;
import com.zallerex.ordersmanager.Activities.Statistics.StatisticsActivity;
import com.zallerex.ordersmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import models.Beverage;
import models.BeverageCategory;
import models.Course;
import models.DishCategory;
import storage.CatalogDatabase;
import tasks.Server;

@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest {
    /**
     * A fresh random user id keeps the server rows and catalog ids of this test apart from those
     * of other runs.
     */
    private final String userId = UUID.randomUUID().toString();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Assigned in the test before text() or assertListShows use it.
     */
    private StatisticsActivity activity;

    @Test
    public void paidBillsShowOnEveryPageUntilDeleted() throws Exception {
        // addCatalog returns the user id, which is the id the dish was inserted with. The water id
        // is the same string used when the beverage was inserted.
        String pasta = addCatalog();
        String water = pasta + "-water";
        try (Connection connection = Server.connect(context)) {
            // Bill values: table 30 with discount 2, 2 covers, 2 dishes and 1 water; table 20 with
            // discount 0, 3 covers, 1 dish and 2 waters.
            payBill(connection, "table", 30, 2, 2, pasta, 2, water, 1);
            payBill(connection, "table", 20, 0, 3, pasta, 1, water, 2);
            // A takeaway bill of 15 with discount 1 and no covers. Its null beverage id means only
            // the dish row is written.
            payBill(connection, "takeaway", 15, 1, 0, pasta, 1, null, 0);
        }

        Intent intent = new Intent(context, StatisticsActivity.class).putExtra(context.getString(R.string.IdUtente), userId);
        activity = Robolectric.buildActivity(StatisticsActivity.class, intent).setup().get();
        idle();

        // The daily page starts on today's month and year; pick today.
        Spinner day = activity.findViewById(R.id.spnGiornoGiornaliere);
        // Spinner positions count from zero and days of the month from one, so day 15 is position
        // 14.
        day.setSelection(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1);
        activity.findViewById(R.id.btnCaricaStatisticheGiornaliere).performClick();
        waitFor(() -> text(R.id.txvNumeroConti).equals("3"));
        // Table revenue is 30 + 20 = 50, takeaway is 15, and the total is 65.
        assertEquals(context.getString(R.string.append_valuta, 50.0), text(R.id.txvIncassiTavoli));
        assertEquals(context.getString(R.string.append_valuta, 15.0), text(R.id.txvIncassiAsporto));
        assertEquals(context.getString(R.string.append_valuta, 65.0), text(R.id.txvIncassiTotali));
        // Discounts add up to 2 + 0 + 1 = 3.
        assertEquals(context.getString(R.string.append_valuta, 3.0), text(R.id.txvSconti));
        // Covers add up to 2 + 3 + 0 = 5.
        assertEquals("5", text(R.id.txvNumeroCoperti));
        // payBill writes one bills row for each paid bill, so three orders.
        assertEquals("3", text(R.id.txvNumeroComande));
        // Dishes add up to 2 + 1 + 1 = 4 and waters to 1 + 2 = 3.
        assertListShows(R.id.lstGiornalierePortateConsumate, "Carbonara", "4");
        assertListShows(R.id.lstGiornaliereBevandeConsumate, "Acqua", "3");

        ((ViewPager2) activity.findViewById(R.id.container)).setCurrentItem(1, false);
        // Idling runs the work queued by the page switch before the page's button is looked up.
        idle();
        activity.findViewById(R.id.btnCaricaStatisticheMensili).performClick();
        waitFor(() -> text(R.id.txvContiSaldatiMensili).equals("3"));
        assertEquals(context.getString(R.string.append_valuta, 65.0), text(R.id.txvIncassiMensili));
        assertEquals("5", text(R.id.txvCopertiEffettuatiMensili));
        GraphView monthlyGraph = activity.findViewById(R.id.graphIncassiMensili);
        // The monthly graph must hold four series; the fourth peaks at the month's 65.
        assertEquals(4, monthlyGraph.getSeries().size());
        assertEquals(65.0, monthlyGraph.getSeries().get(3).getHighestValueY(), 0.001);

        ((ViewPager2) activity.findViewById(R.id.container)).setCurrentItem(2, false);
        idle();
        activity.findViewById(R.id.btnCaricaStatisticheAnnuali).performClick();
        waitFor(() -> text(R.id.txvContiSaldatiAnnuali).equals("3"));
        assertEquals(context.getString(R.string.append_valuta, 65.0), text(R.id.txvIncassiAnnuali));
        GraphView coversGraph = activity.findViewById(R.id.graphCopertiAnnuali);
        // The covers graph peaks at the 5 covers from the two table bills.
        assertEquals(5.0, coversGraph.getSeries().get(0).getHighestValueY(), 0.001);

        // Deleting reloads the annual page, which then shows nothing paid.
        activity.btnEliminaStatisticheClick(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(R.id.txvContiSaldatiAnnuali).equals("0"));
        assertEquals(context.getString(R.string.append_valuta, 0.0), text(R.id.txvIncassiAnnuali));
        ((ViewPager2) activity.findViewById(R.id.container)).setCurrentItem(0, false);
        idle();
        // The daily page is loaded again to show the delete also cleared today's bills and covers.
        activity.findViewById(R.id.btnCaricaStatisticheGiornaliere).performClick();
        waitFor(() -> text(R.id.txvNumeroConti).equals("0"));
        assertEquals("0", text(R.id.txvNumeroCoperti));
    }

    /** A dish "Carbonara" and a beverage "Acqua" in the local catalog; returns the dish id. */
    private String addCatalog() {
        // Each item points at its category by the same string passed as that category's insert id.
        DishCategory primi = new DishCategory();
        primi.setName("Primi");
        CatalogDatabase.insert(context, primi, userId + "-primi");
        Course carbonara = new Course();
        carbonara.setCategoryId(userId + "-primi");
        carbonara.setName("Carbonara");
        // The dish is inserted under the user id itself, which is why addCatalog can return userId
        // as the dish id.
        CatalogDatabase.insert(context, carbonara, userId);
        BeverageCategory analcolici = new BeverageCategory();
        analcolici.setName("Analcolici");
        CatalogDatabase.insert(context, analcolici, userId + "-analcolici");
        Beverage acqua = new Beverage();
        acqua.setIdTipo(userId + "-analcolici");
        acqua.setName("Acqua");
        CatalogDatabase.insert(context, acqua, userId + "-water");
        return userId;
    }

    /** The rows a paid bill leaves on the server, with one order sent (bill) for it. */
    private void payBill(Connection connection, String kind, double revenue, double discount, int covers,
                         String courseId, int courses, String beverageId, int beverages) throws Exception {
        // One random id links the paid bill and its sold items, and through "order-" + id links
        // the bills row too.
        String id = UUID.randomUUID().toString();
        // All rows share one timestamp, so every bill falls in today, this month and this year.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        try (PreparedStatement bill = connection.prepareStatement(
                "INSERT INTO paid_bills (id, user_id, order_id, kind, close_date, revenue, discount, covers) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
             PreparedStatement sent = connection.prepareStatement(
                     "INSERT INTO bills (id, order_id, user_id, creation_date) VALUES (?, ?, ?, ?)");
             PreparedStatement item = connection.prepareStatement(
                     "INSERT INTO sold_items (paid_bill_id, user_id, close_date, kind, item_id, quantity) "
                             + "VALUES (?, ?, ?, ?, ?, ?)")) {
            bill.setString(1, id);
            bill.setString(2, userId);
            bill.setString(3, "order-" + id);
            bill.setString(4, kind);
            bill.setTimestamp(5, now);
            bill.setDouble(6, revenue);
            bill.setDouble(7, discount);
            bill.setInt(8, covers);
            bill.executeUpdate();
            sent.setString(1, "bill-" + id);
            sent.setString(2, "order-" + id);
            sent.setString(3, userId);
            sent.setTimestamp(4, now);
            sent.executeUpdate();
            // Pass 0 writes the dish row and pass 1 the beverage row. A null beverage id stops the
            // loop after the dish.
            for (int i = 0; i < 2; i++) {
                if (i == 1 && beverageId == null)
                    break;
                // The statement is reused, so each pass sets all six parameters again before
                // executing.
                item.setString(1, id);
                item.setString(2, userId);
                item.setTimestamp(3, now);
                item.setString(4, i == 0 ? "course" : "beverage");
                item.setString(5, i == 0 ? courseId : beverageId);
                item.setInt(6, i == 0 ? courses : beverages);
                item.executeUpdate();
            }
        }
    }

    /**
     * Builds the first child row straight from the list's adapter, so the check does not depend on
     * the group being expanded on screen.
     */
    private void assertListShows(int listId, String name, String quantity) {
        ExpandableListView list = activity.findViewById(listId);
        // Group 0 is the category header, child 0 the item.
        android.view.View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals(name, ((TextView) row.findViewById(R.id.txvDescrizione)).getText().toString());
        assertEquals(quantity, ((TextView) row.findViewById(R.id.txvQuantita)).getText().toString());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Same polling as idle() in a loop: fail after 20 seconds, otherwise idle and sleep 20 ms
     * between checks.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }
}
