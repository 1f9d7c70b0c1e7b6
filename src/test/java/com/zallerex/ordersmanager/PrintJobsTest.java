/*
 * Tests the printing of kitchen orders and bills end to end. Each test starts from an account with
 * a 2.20 cover and a 12% service charge and the small menu. It writes orders, guests and bills
 * straight to the server through SaveBillTask, starts MainActivity, and presses the print buttons.
 * The print adapter then reaches the capturing PrintManager shadow. write drives that adapter as
 * the print service would, and the TextPdfDocument shadow lets the printed strings be read back
 * and checked.
 */
package com.zallerex.ordersmanager;

import static com.zallerex.ordersmanager.OrdersTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.Date;

import billing.SaveBillTask;
import models.BeverageOrderLine;
import models.Bill;
import models.Dish;
import models.Guest;
import models.Order;
import tasks.Server;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OrdersTestSupport.CapturingPrintManager.class, OrdersTestSupport.TextPdfDocument.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintJobsTest {
    private Context context;
    private String userId;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Cover cost 2.20 per guest and a 12% service charge, which the bill totals below depend
        // on.
        userId = newUser(context, true, 2.2, true, 12);
        smallMenu(context, userId);
        // The captured list is static, so it is emptied before each test and counts start from
        // zero.
        CapturingPrintManager.ADAPTERS.clear();
    }

    @Test
    public void kitchenOrderOfTheSecondBillIsPrinted() throws Exception {
        // Three guests, so three covers, and the two bills described at sendTableOrder.
        sendTableOrder(1, 3);
        MainActivity activity = start(context);
        tile(activity, "1").performClick();
        click(activity, context.getString(R.string.stampa_comanda));
        AlertDialog dialog = dialog(activity, "SelezionaComandaDialogFragment");
        ((Spinner) dialog.findViewById(R.id.spnComande)).setSelection(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Printing happens after background work, so the test waits for the adapter to be
        // captured.
        await(() -> CapturingPrintManager.ADAPTERS.size() == 1);

        String pdf = write(CapturingPrintManager.ADAPTERS.get(0));
        assertTrue(pdf, pdf.contains("\nTavolo 1\n"));
        // Quantity and name are drawn as separate strings, so each becomes its own line; the two
        // Diavola dishes of quantity 1 appear as one line of quantity 2.
        assertTrue(pdf, pdf.contains("\n2\nDiavola\n") && pdf.contains("\n1\nAcqua\n") && pdf.contains("Coperti: 3"));
        // Nothing from the first bill appears on the second bill's kitchen order.
        assertFalse(pdf, pdf.contains("Margherita"));
    }

    @Test
    public void tableBillIsPrintedWithCoversAndService() throws Exception {
        sendTableOrder(1, 3);
        MainActivity activity = start(context);
        tile(activity, "1").performClick();
        // 6.00 + 7.50 x2 + 1.50 = 22.50, service 12% 2.70, 3 covers at 2.20 6.60: to the cent
        await(() -> allText(activity.findViewById(R.id.lnrOrdinazione)).contains("\n31.8 €"));
        // Covers are 3 × 2.20 = 6.6, shown without a trailing zero.
        assertTrue(allText(activity.findViewById(R.id.lnrOrdinazione)).contains("\n6.6 €"));
        click(activity, context.getString(R.string.stampa_conto));
        await(() -> CapturingPrintManager.ADAPTERS.size() == 1);

        String pdf = write(CapturingPrintManager.ADAPTERS.get(0));
        // "15.00 €" is the two Diavolas at 7.50 each, "2.7 €" the service charge, and "x3\t\t6.6
        // €" the cover line.
        for (String text : new String[]{"Trattoria Test", "Tavolo 1", "Margherita", "Diavola", "Acqua", "15.00 €", "2.7 €", "x3\t\t6.6 €", "Totale: 31.8 €"}) {
            assertTrue(text + " in " + pdf, pdf.contains(text));
        }
    }

    @Test
    public void takeawayBillIsPrinted() throws Exception {
        // A null table id makes this a takeaway order.
        Order order = order(null);
        try (Connection connection = Server.connect(context);
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO takeaways (id, user_id, order_id, customer_name, pickup_time, phone, address, creation_date) VALUES (?, ?, ?, 'Mario Rossi', '19:30', '333', 'Via Roma 1', now())")) {
            // -1 stands in place of a table number for this order.
            SaveBillTask.insertOrder(connection, order, -1);
            SaveBillTask.insertBill(connection, bill(order, 1, new Date(), "diavola"));
            // The takeaway row's id is derived from the user id, like the other ids here.
            statement.setString(1, "a" + userId);
            statement.setString(2, userId);
            statement.setString(3, order.getId());
            statement.executeUpdate();
        }
        MainActivity activity = start(context);
        tile(activity, context.getString(R.string.tavolo_asporto)).performClick();
        // Waits until the Diavola bill's 7.5 € is shown for the takeaway tile before printing.
        await(() -> allText(activity.findViewById(R.id.lnrOrdinazione)).contains("7.5 €"));
        click(activity, context.getString(R.string.stampa_conto));
        // Printing a takeaway bill first asks which takeaway to print; confirming accepts the
        // preselected one.
        dialog(activity, "SelezionaAsportoDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> CapturingPrintManager.ADAPTERS.size() == 1);

        String pdf = write(CapturingPrintManager.ADAPTERS.get(0));
        for (String text : new String[]{"Asporto per Mario Rossi", "19:30", "Via Roma 1", "Diavola", "Totale: 7.5 €"}) {
            assertTrue(text + " in " + pdf, pdf.contains(text));
        }
        // A takeaway bill has no cover summary.
        assertFalse(pdf, pdf.contains(context.getString(R.string.riepilogo_coperti)));
    }

    @Test
    public void kitchenOrderOfTwoPagesIsWrittenWhole() throws Exception {
        // 16 Margheritas, each with its own note, and a water fill two pages.
        Order order = order("t1");
        // Sixteen ids give sixteen separate Margherita dishes of quantity 1.
        Bill bill = bill(order, 1, new Date(), Collections.nCopies(16, "margherita").toArray(new String[0]));
        for (int i = 0; i < 16; i++) {
            // Notes n0 to n15 make the last dish identifiable on the printed text.
            bill.getDishes().get(i).setNote("n" + i);
        }
        bill.getBeverages().add(acqua());
        try (Connection connection = Server.connect(context)) {
            SaveBillTask.insertOrder(connection, order, 1);
            SaveBillTask.insertBill(connection, bill);
        }
        MainActivity activity = start(context);
        tile(activity, "1").performClick();
        click(activity, context.getString(R.string.stampa_comanda));
        dialog(activity, "SelezionaComandaDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> CapturingPrintManager.ADAPTERS.size() == 1);

        // Expects two pages and previews only the second one, since PageRange indices start at 0.
        String pdf = write(CapturingPrintManager.ADAPTERS.get(0), 2, new PageRange(1, 1));
        // The last note and the water appear in the printed text, so the second page was written
        // too.
        assertTrue(pdf, pdf.contains("(n15)") && pdf.contains("\n1\nAcqua\n"));
    }

    /** The user's order for the table, or for a takeaway with a null table. */
    private Order order(String tableId) {
        Order order = new Order();
        // Ids are built from the user id, so each test's rows differ from other users'; a user has
        // one order here.
        order.setId("o" + userId);
        order.setUserId(userId);
        order.setTableId(tableId);
        order.setCreationDate(new Date());
        return order;
    }

    private BeverageOrderLine acqua() {
        BeverageOrderLine acqua = new BeverageOrderLine();
        acqua.setId("acqua" + userId);
        acqua.setUserId(userId);
        acqua.setBeverageId("acqua");
        acqua.setQuantity(1);
        return acqua;
    }

    /** An order of the table with covers guests and two bills: Margherita, then Diavola x2 and Acqua. */
    private void sendTableOrder(int table, int covers) throws Exception {
        Order order = order("t" + table);
        try (Connection connection = Server.connect(context)) {
            SaveBillTask.insertOrder(connection, order, table);
            for (int i = 0; i < covers; i++) {
                Guest guest = new Guest();
                guest.setId("g" + i + userId);
                guest.setOrderId(order.getId());
                SaveBillTask.insertGuest(connection, guest);
            }
            // The first bill is dated a minute earlier than the second.
            SaveBillTask.insertBill(connection, bill(order, 1, new Date(System.currentTimeMillis() - 60000), "margherita"));
            Bill second = bill(order, 2, new Date(), "diavola", "diavola");
            second.getBeverages().add(acqua());
            SaveBillTask.insertBill(connection, second);
        }
    }

    private Bill bill(Order order, int number, Date date, String... courses) {
        Bill bill = new Bill();
        // Bill ids vary by number and dish ids by number and position, so they stay distinct
        // within one order; each dish has quantity 1 and serving order 1.
        bill.setId("b" + number + userId);
        bill.setOrderId(order.getId());
        bill.setUserId(userId);
        bill.setCreationDate(date);
        bill.setWaiter("");
        for (int i = 0; i < courses.length; i++) {
            Dish dish = new Dish();
            dish.setId("d" + number + i + userId);
            dish.setUserId(userId);
            dish.setCourseId(courses[i]);
            dish.setQuantity(1);
            dish.setServingOrder(1);
            dish.setCreationDate(date);
            bill.getDishes().add(dish);
        }
        return bill;
    }

    /**
     * Lays the document out, then writes it as the print service does: a write cancelled at once,
     * a preview of the given pages and the print, each reported whole. Returns the printed file's
     * text, which the preview matches but for the time of printing.
     */
    private String write(PrintDocumentAdapter adapter, int pageCount, PageRange preview) throws Exception {
        // An A6 page at 300 dpi with no margins.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A6)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        // One-element arrays let the anonymous callbacks hand values back to this method.
        int[] pages = new int[1];
        // Null old attributes make this a first layout. The assertion right after expects the
        // callback to have run before onLayout returns.
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                pages[0] = info.getPageCount();
            }
        }, new Bundle());
        assertEquals(pageCount, pages[0]);
        CancellationSignal cancelled = new CancellationSignal();
        // The signal is cancelled before the write starts, so the adapter is expected to report
        // onWriteCancelled.
        cancelled.cancel();
        assertEquals("cancelled", writeOnce(adapter, PageRange.ALL_PAGES, cancelled, pageCount));
        String previewed = writeOnce(adapter, preview, new CancellationSignal(), pageCount);
        String text = writeOnce(adapter, PageRange.ALL_PAGES, new CancellationSignal(), pageCount);
        // Day/month/year and hour:minute stamps are removed before comparing, since the preview
        // and the print can differ in the printing time.
        String time = "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d";
        assertEquals(previewed.replaceAll(time, ""), text.replaceAll(time, ""));
        assertTrue(text, text.startsWith(pageCount + " pages\n"));
        return text;
    }

    private String write(PrintDocumentAdapter adapter) throws Exception {
        return write(adapter, 1, PageRange.ALL_PAGES);
    }

    /** One write of the asked pages: the file's text, with every page reported written, or "cancelled". */
    private static String writeOnce(PrintDocumentAdapter adapter, PageRange asked, CancellationSignal signal, int pageCount) throws Exception {
        // Each write goes to its own temporary file.
        File file = File.createTempFile("print", ".pdf");
        PageRange[][] written = new PageRange[1][];
        boolean[] cancelled = new boolean[1];
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        adapter.onWrite(new PageRange[]{asked}, descriptor, signal, new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
                written[0] = pages;
            }

            @Override
            public void onWriteCancelled() {
                cancelled[0] = true;
            }
        });
        // Checked first, because after a cancel no written pages are reported.
        if (cancelled[0]) {
            return "cancelled";
        }
        // The first reported range must start at 0 and reach the last page, even for a preview of
        // one page; with two pages its end must be at least 1.
        assertTrue(written[0][0].getStart() == 0 && written[0][0].getEnd() >= pageCount - 1);
        // Reads the whole file back and turns it into the page count and the drawn strings.
        return pdfText(Files.readAllBytes(file.toPath()));
    }
}
