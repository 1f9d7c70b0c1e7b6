/*
 * Checks that generating QR codes on the table screen writes one PNG for each active table, and
 * that each PNG decodes to that table's menu address. Four tables for a random user are stored in
 * the local catalog. The activity is then opened with that user id and the generate button is
 * clicked. The test pumps the main looper until the button is enabled again. It then decodes every
 * file in the qrcode folder of the external files directory with ZXing and compares the decoded
 * texts with the expected addresses.
 */
package qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zallerex.ordersmanager.Activities.Tables.AddTavoloActivity;
import com.zallerex.ordersmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import models.Table;
import storage.CatalogDatabase;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeTaskTest {
    @Test
    public void writesOneReadableQrCodePerActiveTable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String userId = UUID.randomUUID().toString();
        Set<String> expected = new HashSet<>();
        // Tables 1 to 3 are active and each adds an address to expected. Table 4 is stored but
        // left out, so expected ends with three entries.
        for (int number = 1; number <= 4; number++) {
            Table table = new Table();
            table.setUserId(userId);
            table.setNumber(number);
            // Table 4 is not active and gets no code.
            table.setActive(number < 4);
            CatalogDatabase.insert(context, table, UUID.randomUUID().toString());
            if (number < 4)
                expected.add("https://www.digital-menu.example/menu/" + userId + "/" + number);
        }

        // The user id travels in an extra whose key is the IdUtente string resource.
        Intent intent = new Intent(context, AddTavoloActivity.class).putExtra(context.getString(R.string.IdUtente), userId);
        AddTavoloActivity activity = Robolectric.buildActivity(AddTavoloActivity.class, intent).setup().get();
        activity.findViewById(R.id.btnGeneraQrCode).performClick();
        // A do-while, so the looper is idled at least once even if the button was never disabled.
        // Each pass fails once 20 seconds have gone, runs the queued main-looper work, then sleeps
        // 20 ms.
        long end = System.currentTimeMillis() + 20000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!activity.findViewById(R.id.btnGeneraQrCode).isEnabled());

        File[] files = new File(context.getExternalFilesDir(null), "qrcode").listFiles();
        Set<String> decoded = new HashSet<>();
        for (File file : files) {
            byte[] png = java.nio.file.Files.readAllBytes(file.toPath());
            // The native graphics mode on the class is what lets BitmapFactory produce real pixels
            // here.
            Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            // ZXing reads luminance, so the ARGB pixels are wrapped as a luminance source and
            // binarized before decoding. A file that holds no readable code throws and fails the
            // test.
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
            decoded.add(new QRCodeReader().decode(image).getText());
        }
        // The set check proves the right addresses were written. The length check catches
        // duplicate files, which would collapse into one entry in the set.
        assertEquals(3, files.length);
        assertEquals(expected, decoded);
    }
}
