package receipts;

import com.zallerex.ordersmanager.MainActivity;

import billing.OrderReader;

import models.Order;

import java.sql.Connection;

import tasks.BackgroundTask;
import tasks.Server;

/**
 * Reads the open order of a table and prints its bill through MainActivity.printBill, which
 * takes the same settings from the activity. A table without an open order, or a failed read,
 * prints nothing.
 */
public class PrintBillTask implements BackgroundTask {
    private final MainActivity activity;
    private final String userId;
    private final int tableNumber;

    public PrintBillTask(MainActivity activity, String userId, Integer tableNumber, Integer fontSize, String businessName, String businessAddress, String businessPhone, Boolean coverChargeEnabled, Double coverCost, Boolean serviceEnabled, Integer servicePercent, Boolean showTableNames, Boolean scaleIngredientCost) {
        this.activity = activity;
        this.userId = userId;
        this.tableNumber = tableNumber;
    }

    @Override
    public Runnable run() {
        try (Connection connection = Server.connect(activity)) {
            Order order = OrderReader.readOpenOrder(activity, connection, userId, tableNumber);
            if (order != null) {
                return () -> activity.printBill(order);
            }
        } catch (Exception e) {
            // Nothing is printed.
        }
        return () -> { };
    }
}
