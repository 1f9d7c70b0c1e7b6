package billing;

import com.zallerex.ordersmanager.MainActivity;

import models.Order;

import java.sql.Connection;

import tasks.BackgroundTask;
import tasks.Server;

/**
 * Reads the open order of a table for MainActivity.showOrderSummary, with null when the table has
 * none. The two flags are handed on as they are.
 */
public class OpenTableTask implements BackgroundTask {
    private final MainActivity activity;
    private final String userId;
    private final int tableNumber;
    private final boolean showOnly;
    private final boolean keepCovers;

    public OpenTableTask(MainActivity activity, String userId, int tableNumber, boolean showOnly, boolean keepCovers) {
        this.activity = activity;
        this.userId = userId;
        this.tableNumber = tableNumber;
        this.showOnly = showOnly;
        this.keepCovers = keepCovers;
    }

    @Override
    public Runnable run() {
        try (Connection connection = Server.connect(activity)) {
            Order order = OrderReader.readOpenOrder(activity, connection, userId, tableNumber);
            return () -> activity.showOrderSummary(order, showOnly, keepCovers);
        } catch (Exception e) {
            // A null order would start a new one, so a failed read while sending is reported as a
            // failed send instead, which enables the send button again.
            if (!showOnly) {
                return () -> activity.onOrderSent(false, null);
            }
            return () -> activity.showOrderSummary(null, showOnly, keepCovers);
        }
    }
}
