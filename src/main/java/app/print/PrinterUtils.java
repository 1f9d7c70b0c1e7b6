package app.print;

import android.app.Activity;
import android.content.Context;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

import com.zallerex.ordersmanager.R;

import models.Bill;
import models.Order;

/**
 * Hands the kitchen order (ReceiptPrintAdapter) and the bill (BillPrintAdapter) to Android's
 * print service. The printer is chosen by the user in the system print dialog.
 */
public class PrinterUtils {

    /**
     * Prints the kitchen order of one bill of the order, headed by the order's table or takeaway.
     */
    public static void print(Activity activity, Order order, Bill bill, int textSize, boolean showTableName, boolean printByCourse, int guestCount) {
        bill.setDestination(order);
        startJob(activity, activity.getString(R.string.stampa_comanda),
                new ReceiptPrintAdapter(activity, bill, textSize, showTableName, printByCourse, guestCount));
    }

    /**
     * Prints the bill of the whole order with covers, service and discount. showTableNames and
     * scaleIngredientCost may be null, which counts as false.
     */
    public static void printReceipt(Context context, Order order, Boolean coverChargeEnabled, Double coverCost, Boolean serviceEnabled, Integer servicePercent, Integer fontSize, String businessName, String businessAddress, String businessPhone, Boolean showTableNames, Boolean scaleIngredientCost) {
        startJob(context, context.getString(R.string.stampa_conto),
                new BillPrintAdapter(context, order, coverChargeEnabled, coverCost, serviceEnabled, servicePercent, fontSize,
                        businessName, businessAddress, businessPhone, Boolean.TRUE.equals(showTableNames), Boolean.TRUE.equals(scaleIngredientCost)));
    }

    private static void startJob(Context context, String jobName, PrintDocumentAdapter adapter) {
        PrintManager printManager = context.getSystemService(PrintManager.class);
        printManager.print(jobName, adapter, null);
    }
}
