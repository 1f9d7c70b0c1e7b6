/*
 * Drives the takeaway ticket screen against the server database. Settings stored for a random user
 * must prefill the business fields and the order and month counters. A save without a customer
 * name must be refused with a toast, and a save with a name must write one ticket row and share a
 * PNG image of the ticket. Background loads are awaited with waitFor, which pumps the main looper
 * between checks. The final query shows that the refused save left no row.
 */
package savers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zallerex.ordersmanager.Activities.Takeaway.TicketActivity;
import com.zallerex.ordersmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import tasks.Server;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketActivityTest {
    /**
     * The context is shared by the database calls and the intents. The random user id makes the
     * settings and ticket queries match only rows written by this test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final String userId = UUID.randomUUID().toString();
    /**
     * Assigned in the test before text() is first used; text() looks views up in it.
     */
    private TicketActivity activity;

    @Test
    public void ticketStartsFromTheSettingsAndIsSharedAsPng() throws Exception {
        // The connection and statement are closed when the block ends, so the later connection is
        // opened separately.
        try (Connection connection = Server.connect(context);
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO settings (user_id, business_name, business_phone, max_orders, max_months) VALUES (?, ?, ?, ?, ?)")) {
            statement.setString(1, userId);
            statement.setString(2, "Trattoria Da Mario");
            statement.setString(3, "0123 456789");
            statement.setInt(4, 20);
            statement.setInt(5, 3);
            statement.executeUpdate();
        }

        Intent intent = new Intent(context, TicketActivity.class).putExtra(context.getString(R.string.IdUtente), userId);
        activity = Robolectric.buildActivity(TicketActivity.class, intent).setup().get();
        // The business name arrives from a background load, so the test waits for it. The other
        // fields are then read without waiting, on the basis that the same load fills them.
        waitFor(() -> text(R.id.edtNomeAttivita).equals("Trattoria Da Mario"));
        assertEquals("0123 456789", text(R.id.edtTelefonoAttivita));
        // These are the max_orders value 20 and the max_months value 3 stored above, shown as
        // text.
        assertEquals("20", text(R.id.txvNumeroOrdinazioni));
        assertEquals("3", text(R.id.txvNumeroMesi));

        // Without the customer name nothing is saved.
        ((EditText) activity.findViewById(R.id.edtTelefonoCliente)).setText("333 1234567");
        ((EditText) activity.findViewById(R.id.edtIndirizzoCliente)).setText("Via Roma 1");
        activity.findViewById(R.id.btnSalva).performClick();
        // The toast is the missing-name message followed by a newline. The button stays enabled so
        // the save can be tried again.
        assertEquals(context.getString(R.string.digitare_nome_cliente) + "\n", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btnSalva).isEnabled());

        ((EditText) activity.findViewById(R.id.edtNomeCliente)).setText("Luigi Rossi");
        activity.findViewById(R.id.btnSalva).performClick();
        // From Android 13 the storage permission is refused and the save goes on.
        activity.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The permission request was started first.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // The share intent is started only after the save finishes in the background, so the test
        // waits for it. The permission intent has already been removed from the queue by the
        // getNext call above.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // getNext removes the intent from the queue, while peek in the wait condition only looks
        // at it.
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/png", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's file provider. Its last path segment is used
        // as the file name under the external files directory.
        assertEquals("com.zallerex.ordersmanager.fileprovider", uri.getAuthority());
        byte[] png = Files.readAllBytes(new File(context.getExternalFilesDir(null), uri.getLastPathSegment()).toPath());
        Bitmap ticket = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertNotNull(ticket);
        // A blank image of one colour would decode but fail this check.
        assertTrue(hasInk(ticket));

        try (Connection connection = Server.connect(context);
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT customer_name, customer_phone, customer_address, orders, months FROM tickets WHERE user_id = ?")) {
            statement.setString(1, userId);
            try (ResultSet result = statement.executeQuery()) {
                assertTrue(result.next());
                assertEquals("Luigi Rossi", result.getString(1));
                assertEquals("Via Roma 1", result.getString(3));
                // The orders column holds the 20 taken from max_orders in the settings.
                assertEquals(20, result.getInt(4));
                // The refused save stored nothing.
                assertTrue(!result.next());
            }
        }
    }

    /**
     * Samples every second pixel of every second row and returns true at the first one that
     * differs from the top-left pixel, which is taken as the background. A 100 by 100 image gives
     * 50 rows of 50 samples, 2,500 in all, and a single-colour image returns false.
     */
    private static boolean hasInk(Bitmap bitmap) {
        for (int y = 0; y < bitmap.getHeight(); y += 2)
            for (int x = 0; x < bitmap.getWidth(); x += 2)
                if (bitmap.getPixel(x, y) != bitmap.getPixel(0, 0))
                    return true;
        return false;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks the condition before pumping, so a condition that is already true returns at once.
     * Otherwise each pass fails with "timed out" after 20 seconds, runs the due main-looper tasks
     * and sleeps 20 ms so background threads can move on.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
