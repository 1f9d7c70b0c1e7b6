package comanda;

import com.zallerex.ordersmanager.MainActivity;

import billing.OrderReader;

import models.Order;

import java.sql.Connection;

import tasks.BackgroundTask;
import tasks.Server;

/**
 * Reads the open order of a table with all its bills for MainActivity.showComandaSelection, which
 * lets the user pick the bill whose kitchen order is printed. A table without an open order, or a
 * failed read, gives null, which shows nothing.
 */
public class PrintComandaTask implements BackgroundTask {
    private final MainActivity activity;
    private final String userId;
    private final int tableNumber;

    public PrintComandaTask(MainActivity activity, String userId, int tableNumber) {
        this.activity = activity;
        this.userId = userId;
        this.tableNumber = tableNumber;
    }

    @Override
    public Runnable run() {
        Order order = null;
        try (Connection connection = Server.connect(activity)) {
            order = OrderReader.readOpenOrder(activity, connection, userId, tableNumber);
        } catch (Exception e) {
            // Reported with a null order.
        }
        final Order result = order;
        return () -> activity.showComandaSelection(result);
    }
}
