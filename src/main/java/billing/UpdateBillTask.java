package billing;

import com.zallerex.ordersmanager.MainActivity;

import models.Bill;
import models.BillSummary;
import models.Guest;
import models.Order;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;

import tasks.BackgroundTask;
import tasks.Server;

/**
 * Sends a new round for a table's open order: the order's new bill is added to the bills already
 * sent, and the guests in the list are added, or removed when coversRemoved is set. Then hands
 * MainActivity.onOrderSent the fresh bill summaries of every table.
 */
public class UpdateBillTask implements BackgroundTask {
    private final MainActivity activity;
    private final Order order;
    private final ArrayList<Guest> guests;
    private final boolean coversRemoved;

    public UpdateBillTask(MainActivity activity, Order order, ArrayList<Guest> guests, boolean coversRemoved) {
        this.activity = activity;
        this.order = order;
        this.guests = guests;
        this.coversRemoved = coversRemoved;
    }

    @Override
    public Runnable run() {
        ArrayList<BillSummary> summaries = null;
        boolean sent = false;
        try (Connection connection = Server.connect(activity)) {
            connection.setAutoCommit(false);
            for (Guest guest : guests) {
                if (coversRemoved) {
                    try (PreparedStatement statement = connection.prepareStatement("DELETE FROM guests WHERE id = ?")) {
                        statement.setString(1, guest.getId());
                        statement.executeUpdate();
                    }
                } else {
                    SaveBillTask.insertGuest(connection, guest);
                }
            }
            for (Bill bill : order.getBills()) {
                SaveBillTask.insertBill(connection, bill);
            }
            connection.commit();
            sent = true;
            summaries = OrderReader.readBillSummaries(activity, connection, order.getUserId(), OrderReader.readSettings(activity, connection, order.getUserId()));
        } catch (Exception e) {
            // Reported through onOrderSent: sent stays false when nothing was saved.
        }
        final boolean result = sent;
        final ArrayList<BillSummary> bills = summaries;
        return () -> activity.onOrderSent(result, bills);
    }
}
