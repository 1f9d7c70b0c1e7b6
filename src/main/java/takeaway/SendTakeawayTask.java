/*
 * Stores a new takeaway on the server in one transaction: its order under table number -1, a
 * takeaways row with the customer's details that names the order by order_id, and each of the
 * order's bills. After the commit it reads the settings and bill summaries afresh over the same
 * connection and returns a UI callback with the outcome.
 */
package takeaway;

import com.zallerex.ordersmanager.MainActivity;

import billing.OrderReader;
import billing.SaveBillTask;

import models.Bill;
import models.BillSummary;
import models.TakeawayInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;

import tasks.BackgroundTask;
import tasks.Server;

/**
 * Sends a new takeaway: its order (table number -1) with its bill and the customer's details, then
 * hands MainActivity.onOrderSent the fresh bill summaries.
 */
public class SendTakeawayTask implements BackgroundTask {
    private final MainActivity activity;
    private final TakeawayInfo takeaway;

    public SendTakeawayTask(MainActivity activity, TakeawayInfo takeaway) {
        this.activity = activity;
        this.takeaway = takeaway;
    }

    @Override
    public Runnable run() {
        ArrayList<BillSummary> summaries = null;
        boolean sent = false;
        try (Connection connection = Server.connect(activity)) {
            // Auto-commit is off so the order, the takeaways row and the bills become visible
            // together at the commit, or not at all when a step throws first.
            connection.setAutoCommit(false);
            SaveBillTask.insertOrder(connection, takeaway.getOrder(), -1);
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO takeaways (id, user_id, order_id, customer_name, pickup_time, phone, address, creation_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
                // The eight placeholders follow the column list, so a new column needs its setter
                // at the matching index.
                statement.setString(1, takeaway.getId());
                statement.setString(2, takeaway.getUserId());
                statement.setString(3, takeaway.getOrderId());
                statement.setString(4, takeaway.getCustomerName());
                statement.setString(5, takeaway.getPickupTime());
                statement.setString(6, takeaway.getPhone());
                statement.setString(7, takeaway.getAddress());
                statement.setTimestamp(8, OrderReader.timestamp(takeaway.getCreationDate()));
                statement.executeUpdate();
            }
            for (Bill bill : takeaway.getOrder().getBills()) {
                SaveBillTask.insertBill(connection, bill);
            }
            connection.commit();
            // sent turns true only after the commit; if reading the summaries then throws,
            // onOrderSent gets true with a null list.
            sent = true;
            summaries = OrderReader.readBillSummaries(activity, connection, takeaway.getUserId(), OrderReader.readSettings(activity, connection, takeaway.getUserId()));
        } catch (Exception e) {
            // Reported through onOrderSent: sent stays false when nothing was saved.
        }
        final boolean result = sent;
        final ArrayList<BillSummary> bills = summaries;
        return () -> activity.onOrderSent(result, bills);
    }
}
