/*
 * Saves a customer ticket in the background. It inserts a row with a newly generated id into the
 * server's tickets table, then draws the same fields onto a bitmap, writes the bitmap as a PNG
 * named after that id and turns the file into a content Uri. run returns the Runnable that applies
 * the outcome: either sharing the Uri, or enabling the save button again and showing an error
 * toast. The insert comes first because the id it stores also names the image file, and an
 * exception from either step leads to the error branch.
 */
package savers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zallerex.ordersmanager.Activities.Takeaway.TicketActivity;
import com.zallerex.ordersmanager.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import app.print.IdGenerator;
import tasks.BackgroundTask;
import tasks.Server;

/**
 * Stores the ticket on the server, draws it as a PNG image with its fields (ticket_ID.png in the
 * app's storage) and hands TicketActivity.shareTicket the image's content Uri. When either step
 * fails, the save button is enabled again and a toast tells so, as no image can be shared.
 */
public class TicketSaveRequest implements BackgroundTask {
    /**
     * Width of the ticket image in pixels; draw derives the height from the number of lines.
     */
    private static final int WIDTH = 800;
    /**
     * Blank space, in pixels, at the left edge and at the top and bottom of the image.
     */
    private static final int MARGIN = 40;
    private static final float TEXT_SIZE = 32;

    private final TicketActivity activity;
    private final String userId;
    private final String businessName;
    private final String businessPhone;
    private final String customerName;
    private final String customerPhone;
    private final String customerAddress;
    private final String ordersText;
    private final String monthsText;

    public TicketSaveRequest(TicketActivity activity, String userId, String businessName, String businessPhone,
                             String customerName, String customerPhone, String customerAddress,
                             String ordersText, String monthsText) {
        this.activity = activity;
        this.userId = userId;
        this.businessName = businessName;
        this.businessPhone = businessPhone;
        this.customerName = customerName;
        this.customerPhone = customerPhone;
        this.customerAddress = customerAddress;
        this.ordersText = ordersText;
        this.monthsText = monthsText;
    }

    @Override
    public Runnable run() {
        try {
            String id = IdGenerator.generate();
            try (Connection connection = Server.connect(activity);
                 PreparedStatement statement = connection.prepareStatement(
                         "INSERT INTO tickets (id, user_id, business_name, business_phone, customer_name, "
                                 + "customer_phone, customer_address, orders, months, creation_date) "
                                 + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                statement.setString(1, id);
                statement.setString(2, userId);
                statement.setString(3, businessName);
                statement.setString(4, businessPhone);
                statement.setString(5, customerName);
                statement.setString(6, customerPhone);
                statement.setString(7, customerAddress);
                // The counters arrive as text; a non-numeric value throws NumberFormatException
                // here, before executeUpdate runs, and ends in the error branch.
                statement.setInt(8, Integer.parseInt(ordersText));
                statement.setInt(9, Integer.parseInt(monthsText));
                // The creation time is this device's clock at the moment of saving.
                statement.setTimestamp(10, new Timestamp(new Date().getTime()));
                statement.executeUpdate();
            }

            File storage = activity.getExternalFilesDir(null);
            // Falls back to internal storage when getExternalFilesDir returns null, which it does
            // when shared storage is unavailable.
            File image = new File(storage != null ? storage : activity.getFilesDir(), "ticket_" + id + ".png");
            Bitmap bitmap = draw();
            try (OutputStream out = new FileOutputStream(image)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            bitmap.recycle();

            // The authority must match a FileProvider whose paths cover the folder chosen above,
            // or getUriForFile throws IllegalArgumentException. That exception reaches the error
            // branch after the row has already been inserted.
            Uri uri = FileProvider.getUriForFile(activity, "com.zallerex.ordersmanager.fileprovider", image);
            return () -> activity.shareTicket(uri);
        } catch (Exception e) {
            Log.e("TicketSaveRequest", "Ticket not saved", e);
            return () -> {
                // Enabling the button again lets the user retry. A retry generates a new id, so
                // each attempt that got past the insert stores its own row.
                activity.findViewById(R.id.btnSalva).setEnabled(true);
                Toast.makeText(activity.getApplicationContext(),
                        activity.getString(R.string.errore_riprova), Toast.LENGTH_LONG).show();
            };
        }
    }

    /**
     * The ticket: the business name in bold, its phone, then the customer's details and the two
     * counters, one "label: value" per line on a white background.
     */
    private Bitmap draw() {
        ArrayList<String> lines = new ArrayList<>();
        // An empty phone is left out rather than drawn as a blank line. A null phone throws
        // NullPointerException, which run reports as a failed save.
        if (!businessPhone.isEmpty())
            lines.add(businessPhone);
        // Leaves one blank line between the business block and the customer details.
        lines.add("");
        lines.add(activity.getString(R.string.hint_nome_cliente) + ": " + customerName);
        lines.add(activity.getString(R.string.hint_telefono_cliente) + ": " + customerPhone);
        lines.add(activity.getString(R.string.hint_indirizzo_cliente) + ": " + customerAddress);
        lines.add(activity.getString(R.string.numero_ordinazioni) + ": " + ordersText);
        lines.add(activity.getString(R.string.numero_mesi) + ": " + monthsText);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TEXT_SIZE);
        float lineHeight = TEXT_SIZE * 1.5f;

        // Gives one line height per entry, plus one for the business name, plus the top and bottom
        // margins. With a phone there are 7 entries and lineHeight is 32 × 1.5 = 48, so the height
        // is 2 × 40 + 48 × 8 = 464 pixels.
        int height = (int) (2 * MARGIN + lineHeight * (lines.size() + 1));
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        // drawText takes the baseline, so the first line sits one text size below the top margin
        // and each later line moves down by lineHeight. The last baseline, 40 + 32 + 48 × 7 = 408,
        // stays inside the 464-pixel height.
        float y = MARGIN + TEXT_SIZE;
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(businessName, MARGIN, y, paint);
        paint.setTypeface(Typeface.DEFAULT);
        for (String line : lines) {
            y += lineHeight;
            canvas.drawText(line, MARGIN, y, paint);
        }
        return bitmap;
    }
}
