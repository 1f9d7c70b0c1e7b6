/*
 * Shared setup for the order tests, covering four areas. Two Robolectric shadows take over
 * printing: one keeps every PrintDocumentAdapter handed to the print service, the other turns
 * drawn text into a small text-only PDF that pdfText reads back. newUser writes an account and its
 * charge settings through a server connection and stores the id in preferences. smallMenu, which
 * needs that id, then fills the local catalog; start runs MainActivity on a Wi-Fi network. await
 * drives the main looper while background work completes, and the remaining helpers find views,
 * texts and dialogs.
 */
package com.zallerex.ordersmanager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import models.Beverage;
import models.BeverageCategory;
import models.Course;
import models.DishCategory;
import models.Ingredient;
import models.Table;
import preferences.PreferencesUtils;
import storage.CatalogDatabase;
import tasks.Server;

/**
 * Shared steps of the order tests: an account that MainActivity accepts, the settings on the
 * server, a small local menu with three tables, and waiting for the background runner.
 */
final class OrdersTestSupport {

    /** Captures what the app hands to Android's print service. */
    @Implements(PrintManager.class)
    public static class CapturingPrintManager {
        /**
         * Static, so it lives across tests; a test must clear it before counting the adapters
         * captured.
         */
        static final List<PrintDocumentAdapter> ADAPTERS = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            // Keeping the adapter lets the test run layout and writes itself; returning null means
            // no print job is created.
            ADAPTERS.add(documentAdapter);
            return null;
        }
    }

    /**
     * Robolectric has no PDF backend: this one keeps each page's drawn text and writes it as a
     * minimal PDF with one text object per drawn string, so the printed result can be read back.
     * As Android's, it refuses to close while a page is unfinished.
     */
    @Implements(PdfDocument.class)
    public static class TextPdfDocument {
        /**
         * One list per started page, holding each drawn string in drawing order.
         */
        private final List<List<String>> pages = new ArrayList<>();
        /**
         * True from startPage until finishPage; close checks it.
         */
        private boolean pageOpen;

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
            List<String> texts = new ArrayList<>();
            pages.add(texts);
            pageOpen = true;
            // The canvas only records text: drawText is overridden to store the string, and the
            // bitmap merely gives it the page's size.
            Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    texts.add(text);
                }
            };
            // Page's constructor is not public, so reflection is used to build a page around the
            // recording canvas.
            Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            page.setAccessible(true);
            return page.newInstance(canvas, info);
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
            // Clears the flag without checking which page is passed.
            pageOpen = false;
        }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            // Object numbers follow list order: 1 catalog, 2 page tree, 3 font, then page i as 4 +
            // 2i and its content stream as 5 + 2i. With two pages the kids are "4 0 R 6 0 R" and
            // the contents are 5 and 7.
            List<String> objects = new ArrayList<>();
            objects.add("<< /Type /Catalog /Pages 2 0 R >>");
            StringBuilder kids = new StringBuilder();
            for (int i = 0; i < pages.size(); i++) {
                kids.append(4 + 2 * i).append(" 0 R ");
            }
            objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
            objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
            for (int i = 0; i < pages.size(); i++) {
                StringBuilder content = new StringBuilder();
                for (String text : pages.get(i)) {
                    // Backslashes are escaped before parentheses, so the backslashes added for "("
                    // and ")" are not doubled; every string uses font F1 at size 8.
                    content.append("BT /F1 8 Tf (").append(text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj ET\n");
                }
                objects.add("<< /Type /Page /Parent 2 0 R /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
                // Length counts the UTF-8 bytes of the stream, which can differ from the character
                // count.
                objects.add("<< /Length " + content.toString().getBytes(StandardCharsets.UTF_8).length + " >>\nstream\n" + content + "endstream");
            }
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.UTF_8));
            // The cross-reference table has one entry more than there are objects: entry 0 is the
            // required free entry.
            StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
            for (int i = 0; i < objects.size(); i++) {
                // Each object's offset is the byte count written so far, taken before the object
                // is written and padded to ten digits.
                xref.append(String.format("%010d 00000 n \n", pdf.size()));
                pdf.write(((i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n").getBytes(StandardCharsets.UTF_8));
            }
            // startxref must give the byte offset where the xref table begins.
            int start = pdf.size();
            pdf.write((xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n").getBytes(StandardCharsets.UTF_8));
            // The PDF is built in memory first, because each offset depends on the bytes before
            // it.
            pdf.writeTo(out);
        }

        @Implementation
        protected void close() {
            // Throws if a page was started and not finished, as Android's PdfDocument does.
            if (pageOpen) {
                throw new IllegalStateException("Current page not finished!");
            }
        }
    }

    /** The strings of the PDF's text objects, one per line, and its page count first. */
    static String pdfText(byte[] pdf) {
        // Decodes the bytes as UTF-8, matching how TextPdfDocument writes them.
        String source = new String(pdf, StandardCharsets.UTF_8);
        StringBuilder text = new StringBuilder();
        // The trailing space makes "/Type /Page " miss "/Type /Pages". A split with limit -1 keeps
        // trailing empty parts, so the part count minus one equals the match count; two pages give
        // three parts and "2 pages".
        text.append(source.split("/Type /Page ", -1).length - 1).append(" pages\n");
        // Matches a parenthesized string made of escaped characters or anything but a backslash or
        // ")", followed by " Tj". An escaped ")" does not end the match early.
        Matcher matcher = Pattern.compile("\\(((?:\\\\.|[^\\\\)])*)\\) Tj").matcher(source);
        while (matcher.find()) {
            // Removes each escaping backslash, so "\(n15\)" reads back as "(n15)".
            text.append(matcher.group(1).replaceAll("\\\\(.)", "$1")).append('\n');
        }
        return text.toString();
    }

    /**
     * Only static members; no instances.
     */
    private OrdersTestSupport() {
    }

    /** A new user with a licence 30 days long and the given charges; returns its id. */
    static String newUser(Context context, boolean coverEnabled, double coverCost, boolean serviceEnabled, int servicePercent) throws Exception {
        // A random id keeps each test's rows apart on the shared server, and the username and
        // email are derived from it.
        String userId = UUID.randomUUID().toString();
        try (Connection connection = Server.connect(context)) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO accounts (id, username, password, email, creation_date, expiry_date) VALUES (?, ?, 'pwd1', ?, ?, ?)")) {
                statement.setString(1, userId);
                statement.setString(2, "u" + userId);
                statement.setString(3, userId + "@mail.example");
                statement.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
                // The long literal keeps 30 × 24 × 3600 × 1000 = 2,592,000,000 ms from overflowing
                // int, whose maximum is 2,147,483,647.
                statement.setTimestamp(5, new Timestamp(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
                statement.executeUpdate();
            }
            // Besides the given charges, the settings are fixed: font size 12, business name
            // "Trattoria Test" (which PrintJobsTest finds in the bill), and both flags false.
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO settings (user_id, cover_enabled, cover_cost, service_enabled, service_percent, font_size, business_name, show_table_names, scale_ingredient_cost) VALUES (?, ?, ?, ?, ?, 12, 'Trattoria Test', false, false)")) {
                statement.setString(1, userId);
                statement.setBoolean(2, coverEnabled);
                statement.setDouble(3, coverCost);
                statement.setBoolean(4, serviceEnabled);
                statement.setInt(5, servicePercent);
                statement.executeUpdate();
            }
        }
        // commit writes synchronously, so the id is stored before the activity is started.
        PreferencesUtils.get(context).edit().putString(context.getString(R.string.IdUtente), userId).commit();
        return userId;
    }

    /**
     * Tables 1-3; Pizze: Margherita 6.00, Diavola 7.50; Bibite: Acqua 1.50; ingredients
     * Mozzarella 1.00 and Cipolla 0.50.
     */
    static void smallMenu(Context context, String userId) {
        // Tables get the catalog ids "t1" to "t3", which PrintJobsTest uses as table ids for its
        // orders.
        for (int number = 1; number <= 3; number++) {
            Table table = new Table();
            table.setUserId(userId);
            table.setNumber(number);
            table.setName("");
            table.setActive(true);
            CatalogDatabase.insert(context, table, "t" + number);
        }
        DishCategory pizze = new DishCategory();
        pizze.setName("Pizze");
        CatalogDatabase.insert(context, pizze, "pizze");
        // The course ids "margherita" and "diavola" are what PrintJobsTest's bills reference.
        course(context, "margherita", "Margherita", 6.0);
        course(context, "diavola", "Diavola", 7.5);
        BeverageCategory bibite = new BeverageCategory();
        bibite.setName("Bibite");
        CatalogDatabase.insert(context, bibite, "bibite");
        Beverage acqua = new Beverage();
        // The beverage is tied to its category by the category's catalog id "bibite".
        acqua.setIdTipo("bibite");
        acqua.setName("Acqua");
        acqua.setCosto(1.5);
        acqua.setAttivo(true);
        CatalogDatabase.insert(context, acqua, "acqua");
        ingredient(context, "mozzarella", "Mozzarella", 1.0);
        ingredient(context, "cipolla", "Cipolla", 0.5);
    }

    private static void course(Context context, String id, String name, double price) {
        Course course = new Course();
        // Every course created here belongs to the "pizze" category.
        course.setCategoryId("pizze");
        course.setName(name);
        course.setPrice(price);
        course.setActive(true);
        CatalogDatabase.insert(context, course, id);
    }

    private static void ingredient(Context context, String id, String name, double cost) {
        Ingredient ingredient = new Ingredient();
        ingredient.setName(name);
        ingredient.setCost(cost);
        // Marked active, so these two show in the ingredients dialog, unlike an ingredient stored
        // without this flag.
        ingredient.setActive(true);
        CatalogDatabase.insert(context, ingredient, id);
    }

    /** Starts MainActivity with a Wi-Fi network and waits for the tables grid (3 tables + takeaway). */
    static MainActivity start(Context context) {
        // The active network's capabilities are set to Wi-Fi before the activity is built, so they
        // are in place when it is created.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // setup() drives the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The grid is filled after background work, so the test polls until all four tiles are
        // present.
        await(() -> grid(activity) != null && grid(activity).getChildCount() == 4);
        return activity;
    }

    static ViewGroup grid(Activity activity) {
        return activity.findViewById(R.id.grdTavoli);
    }

    /** Runs the main looper until the condition holds, while the runner works in the background. */
    static void await(BooleanSupplier condition) {
        // Gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round runs whatever the background work has posted to the main looper before
            // checking the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("condition not reached");
            }
            try {
                // A short pause gives the background thread time to progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The tile of the table grid whose label starts with the given text. */
    static View tile(Activity activity, String label) {
        ViewGroup grid = grid(activity);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            String text = ((TextView) tile.findViewById(R.id.txvUcTavolo)).getText().toString();
            // Compares only the text before the first "-", trimmed; a label "1" or "1 - Terrace"
            // both match "1".
            if (text.split("-")[0].trim().equals(label)) {
                // Returns the tile's lnrTavolo child, the view the tests click.
                return tile.findViewById(R.id.lnrTavolo);
            }
        }
        // Throws instead of returning null, so a missing tile fails with its label.
        throw new AssertionError("no tile " + label);
    }

    static String tileText(Activity activity, String label, int id) {
        TextView view = tile(activity, label).findViewById(id);
        // A view that is not VISIBLE counts as empty text, whatever it holds.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The first view under root that shows exactly this text. */
    static View withText(View root, String text) {
        // Depth-first and in child order, so the first match in layout order wins; null when
        // nothing matches.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every text shown under root, joined by newlines. */
    static String allText(View root) {
        StringBuilder builder = new StringBuilder();
        if (root instanceof TextView) {
            // Each TextView, buttons included, adds its text and a newline, so a test can match
            // "\n31.8 €" as the start of a line.
            builder.append(((TextView) root).getText()).append('\n');
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                builder.append(allText(((ViewGroup) root).getChildAt(i)));
            }
        }
        return builder.toString();
    }

    static void click(Activity activity, String buttonText) {
        // Idles the main looper so the work posted by the click runs before the caller continues.
        withText(activity.getWindow().getDecorView(), buttonText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The AlertDialog of the dialog fragment shown under tag, once it is on screen. */
    static AlertDialog dialog(FragmentActivity activity, String tag) {
        // Waits until the fragment is added and its dialog has been created; the cast below
        // assumes that dialog is an AlertDialog.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }
}
