/*
 * Pays a table in one transaction. run reads the table's open order and computes the same total
 * the order summary shows from the settings passed in. It then hands that total, with the count of
 * unpaid guests, to recordPaidBill, which closes the order and writes the paid bill and its sold
 * items. recordPaidBill works on the caller's connection and leaves committing to it. run returns
 * activity.restoreTableView whether or not the payment was written.
 */
package billing;

import com.zallerex.ordersmanager.MainActivity;

import app.print.IdGenerator;

import models.BeverageOrderLine;
import models.Bill;
import models.Dish;
import models.Order;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import tasks.BackgroundTask;
import tasks.Server;

/**
 * Pays a table: closes its open order and records the paid bill with the total the order summary
 * shows, then MainActivity.restoreTableView resets the view and reloads the tables.
 */
public class CloseBillTask implements BackgroundTask {
    private final MainActivity activity;
    private final String userId;
    private final int tableNumber;
    /**
     * The settings are boxed and may be null. OrderReader.total treats a null flag as off, so a
     * null coverChargeEnabled or serviceEnabled adds no covers or service, and a null
     * scaleIngredientCost counts as false.
     */
    private final Boolean coverChargeEnabled;
    private final Double coverCost;
    private final Boolean serviceEnabled;
    private final Integer servicePercent;
    private final Boolean scaleIngredientCost;

    public CloseBillTask(MainActivity activity, String userId, int tableNumber, Boolean coverChargeEnabled, Double coverCost, Boolean serviceEnabled, Integer servicePercent, Boolean scaleIngredientCost) {
        this.activity = activity;
        this.userId = userId;
        this.tableNumber = tableNumber;
        this.coverChargeEnabled = coverChargeEnabled;
        this.coverCost = coverCost;
        this.serviceEnabled = serviceEnabled;
        this.servicePercent = servicePercent;
        this.scaleIngredientCost = scaleIngredientCost;
    }

    @Override
    public Runnable run() {
        try (Connection connection = Server.connect(activity)) {
            Order order = OrderReader.readOpenOrder(activity, connection, userId, tableNumber);
            // With no open order, for example when it was closed meanwhile, nothing is written and
            // the view is still reset.
            if (order != null) {
                // Auto-commit goes off only once there is work, so closing the order, the
                // paid_bills row and the sold_items rows become permanent together at commit; a
                // failure before that skips the commit.
                connection.setAutoCommit(false);
                double total = OrderReader.total(activity, order, coverChargeEnabled, coverCost, serviceEnabled, servicePercent, scaleIngredientCost);
                // covers is the number of guests not yet paid, the same count total used for the
                // cover charge.
                recordPaidBill(connection, order, "table", total, OrderReader.unpaidGuests(order));
                connection.commit();
            }
        } catch (Exception e) {
            // The order stays open, and the reloaded tables still show it.
        }
        return activity::restoreTableView;
    }

    /**
     * Closes the order, when still open, and writes its paid_bills row and the summed quantities of its lines not
     * deleted into sold_items, for the statistics.
     */
    public static void recordPaidBill(Connection connection, Order order, String kind, double revenue, int covers) throws SQLException {
        // One timestamp and one id are shared by the paid_bills row and every sold_items row, so
        // all rows of this payment carry the same paid_bill_id and close_date.
        Timestamp closeDate = new Timestamp(System.currentTimeMillis());
        String paidBillId = IdGenerator.generate();
        // The NOT closed guard makes this update claim the order: it changes a row only while the
        // order is still open.
        try (PreparedStatement statement = connection.prepareStatement("UPDATE orders SET closed = TRUE WHERE id = ? AND NOT closed")) {
            statement.setString(1, order.getId());
            // Another tablet closed it first: it is recorded once.
            if (statement.executeUpdate() == 0) {
                return;
            }
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO paid_bills (id, user_id, order_id, kind, close_date, revenue, discount, covers) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, paidBillId);
            statement.setString(2, order.getUserId());
            statement.setString(3, order.getId());
            statement.setString(4, kind);
            statement.setTimestamp(5, closeDate);
            statement.setDouble(6, revenue);
            // A null discount is stored as 0.0.
            statement.setDouble(7, order.getDiscount() != null ? order.getDiscount() : 0.0);
            statement.setInt(8, covers);
            statement.executeUpdate();
        }

        // Quantities are summed per item id across every bill of the order, and LinkedHashMap
        // keeps the order in which ids were first seen. Two undeleted lines of the same course
        // with quantities 2 and 3 give one entry with 5.
        Map<String, Integer> courses = new LinkedHashMap<>();
        Map<String, Integer> beverages = new LinkedHashMap<>();
        for (Bill bill : order.getBills()) {
            for (Dish dish : bill.getDishes()) {
                if (!dish.isDeleted()) {
                    courses.merge(dish.getCourseId(), dish.getQuantity(), Integer::sum);
                }
            }
            for (BeverageOrderLine line : bill.getBeverages()) {
                if (!line.isDeleted()) {
                    beverages.merge(line.getBeverageId(), line.getQuantity(), Integer::sum);
                }
            }
        }
        // One prepared statement serves both kinds, because insertSoldItems rebinds all six
        // parameters for each row.
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO sold_items (paid_bill_id, user_id, close_date, kind, item_id, quantity) VALUES (?, ?, ?, ?, ?, ?)")) {
            insertSoldItems(statement, paidBillId, order.getUserId(), closeDate, "course", courses);
            insertSoldItems(statement, paidBillId, order.getUserId(), closeDate, "beverage", beverages);
        }
    }

    /**
     * Writes one sold_items row per map entry; an empty map writes nothing.
     */
    private static void insertSoldItems(PreparedStatement statement, String paidBillId, String userId, Timestamp closeDate, String kind, Map<String, Integer> quantities) throws SQLException {
        for (Map.Entry<String, Integer> item : quantities.entrySet()) {
            statement.setString(1, paidBillId);
            statement.setString(2, userId);
            statement.setTimestamp(3, closeDate);
            statement.setString(4, kind);
            statement.setString(5, item.getKey());
            statement.setInt(6, item.getValue());
            statement.executeUpdate();
        }
    }
}
