package qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zallerex.ordersmanager.Activities.Tables.AddTavoloActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.database.dao.TableDao;
import models.Table;
import tasks.BackgroundTask;

/**
 * Writes one QR code per active table as a PNG file (qrcode/tavolo_NUMBER.png in the app's
 * storage). Each code holds the address of the user's digital menu for that table, the menu that
 * AddTavoloActivity.btnMenuPdfClick opens followed by the table number. AddTavoloActivity
 * .onOperationCompleted runs afterwards, also when writing failed.
 */
public class QrCodeTask implements BackgroundTask {
    /**
     * Side of the square image, in pixels.
     */
    private static final int SIZE = 512;

    private final AddTavoloActivity activity;
    private final String userId;

    public QrCodeTask(AddTavoloActivity activity, String userId) {
        this.activity = activity;
        this.userId = userId;
    }

    @Override
    public Runnable run() {
        try {
            File storage = activity.getExternalFilesDir(null);
            File folder = new File(storage != null ? storage : activity.getFilesDir(), "qrcode");
            if (!folder.isDirectory() && !folder.mkdirs())
                throw new IllegalStateException("Cannot create " + folder);

            QRCodeWriter writer = new QRCodeWriter();
            for (Table table : TableDao.findAllActive(activity)) {
                String address = "https://www.digital-menu.example/menu/" + userId + "/" + table.getNumber();
                BitMatrix matrix = writer.encode(address, BarcodeFormat.QR_CODE, SIZE, SIZE);

                int width = matrix.getWidth();
                int height = matrix.getHeight();
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++)
                    for (int x = 0; x < width; x++)
                        pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);

                try (OutputStream out = new FileOutputStream(new File(folder, "tavolo_" + table.getNumber() + ".png"))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                bitmap.recycle();
            }
        } catch (Exception e) {
            Log.e("QrCodeTask", "QR codes not written", e);
        }
        return () -> activity.onOperationCompleted();
    }
}
