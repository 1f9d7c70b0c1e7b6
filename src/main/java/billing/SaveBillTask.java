/*
 * Writes a new order to the server in one transaction and reports back. run inserts the order row,
 * then each guest, then each bill through insertBill. insertBill writes the bill's dish lines with
 * their ingredient rows, then its beverage lines. Only after the commit does run read fresh
 * summaries through readSettings and readBillSummaries. The static insert methods use the caller's
 * connection and leave committing to it.
 */
package billing;

import com.zallerex.ordersmanager.MainActivity;

import models.BeverageOrderLine;
import models.Bill;
import models.BillSummary;
import models.Dish;
import models.Guest;
import models.Ingredient;
import models.Order;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import app.database.dao.TableDao;
import tasks.BackgroundTask;
import tasks.Server;

/**
 * Sends a new table order with its guests and its first bill, then hands MainActivity.onOrderSent
 * the fresh bill summaries of every table.
 */
public class SaveBillTask implements BackgroundTask {
    private final MainActivity activity;
    private final Order order;

    public SaveBillTask(MainActivity activity, Order order) {
        this.activity = activity;
        this.order = order;
    }

    @Override
    public Runnable run() {
        // Both results start as failure and are set only as each step succeeds, so onOrderSent
        // gets true with null summaries when the save committed but the re-read failed.
        ArrayList<BillSummary> summaries = null;
        boolean sent = false;
        try (Connection connection = Server.connect(activity)) {
            // With auto-commit off, a failure in any insert skips the commit below.
            connection.setAutoCommit(false);
            // The table number is looked up from the local table and stored on the order row,
            // where readOpenOrders filters by table_number.
            insertOrder(connection, order, TableDao.findById(activity, order.getTableId()).getNumber());
            for (Guest guest : order.getGuests()) {
                insertGuest(connection, guest);
            }
            for (Bill bill : order.getBills()) {
                insertBill(connection, bill);
            }
            connection.commit();
            sent = true;
            // Settings are re-read from the server rather than taken from the activity, and the
            // summaries cover every open order of the user, not only this one.
            summaries = OrderReader.readBillSummaries(activity, connection, order.getUserId(), OrderReader.readSettings(activity, connection, order.getUserId()));
        } catch (Exception e) {
            // Reported through onOrderSent: sent stays false when nothing was saved.
        }
        // Copied into final locals because the lambda can capture only effectively final
        // variables.
        final boolean result = sent;
        final ArrayList<BillSummary> bills = summaries;
        return () -> activity.onOrderSent(result, bills);
    }

    /**
     * Writes the order row. Table number -1 marks a takeaway order.
     */
    public static void insertOrder(Connection connection, Order order, int tableNumber) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO orders (id, user_id, table_id, table_number, creation_date, discount) VALUES (?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, order.getId());
            statement.setString(2, order.getUserId());
            statement.setString(3, order.getTableId());
            statement.setInt(4, tableNumber);
            statement.setTimestamp(5, OrderReader.timestamp(order.getCreationDate()));
            // setObject with Types.DOUBLE lets a null discount be bound, and readOpenOrders reads
            // the column back with getObject, so it comes back as null.
            statement.setObject(6, order.getDiscount(), java.sql.Types.DOUBLE);
            statement.executeUpdate();
        }
    }

    public static void insertGuest(Connection connection, Guest guest) throws SQLException {
        // The guest's own order id is written, so it must match the order row inserted before it.
        // user_id is not stored; readGuests takes it from the order.
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO guests (id, order_id, paid) VALUES (?, ?, ?)")) {
            statement.setString(1, guest.getId());
            statement.setString(2, guest.getOrderId());
            statement.setBoolean(3, guest.isPaid());
            statement.executeUpdate();
        }
    }

    /**
     * Writes the bill with its dish lines, their added and removed ingredients, and its beverage
     * lines.
     */
    public static void insertBill(Connection connection, Bill bill) throws SQLException {
        // The bill row goes first so that its dish and beverage lines can reference its id.
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO bills (id, order_id, user_id, creation_date, last_update, waiter, dishes_printed, beverages_printed) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, bill.getId());
            statement.setString(2, bill.getOrderId());
            statement.setString(3, bill.getUserId());
            statement.setTimestamp(4, OrderReader.timestamp(bill.getCreationDate()));
            statement.setTimestamp(5, OrderReader.timestamp(bill.getLastUpdate()));
            statement.setString(6, bill.getWaiter());
            statement.setBoolean(7, bill.isDishesPrinted());
            statement.setBoolean(8, bill.isBeveragesPrinted());
            statement.executeUpdate();
        }
        // Two statements are prepared once and reused for all dishes. Each dish line is written
        // before its ingredient rows, which name it by dish_line_id.
        try (PreparedStatement dishes = connection.prepareStatement(
                "INSERT INTO dish_lines (id, bill_id, user_id, course_id, quantity, serving_order, creation_date, served_date, printed, deleted, note) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
             PreparedStatement ingredients = connection.prepareStatement(
                     "INSERT INTO dish_line_ingredients (dish_line_id, ingredient_id, added) VALUES (?, ?, ?)")) {
            for (Dish dish : bill.getDishes()) {
                dishes.setString(1, dish.getId());
                // Lines are stored under this bill's id, not the bill id held on the line.
                dishes.setString(2, bill.getId());
                dishes.setString(3, dish.getUserId());
                dishes.setString(4, dish.getCourseId());
                dishes.setInt(5, dish.getQuantity());
                dishes.setInt(6, dish.getServingOrder());
                dishes.setTimestamp(7, OrderReader.timestamp(dish.getCreationDate()));
                dishes.setTimestamp(8, OrderReader.timestamp(dish.getServedDate()));
                dishes.setBoolean(9, dish.isPrinted());
                dishes.setBoolean(10, dish.isDeleted());
                dishes.setString(11, dish.getNote());
                dishes.executeUpdate();
                for (Ingredient ingredient : dish.getAddedIngredients()) {
                    insertIngredient(ingredients, dish, ingredient, true);
                }
                for (Ingredient ingredient : dish.getRemovedIngredients()) {
                    insertIngredient(ingredients, dish, ingredient, false);
                }
            }
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO beverage_lines (id, bill_id, user_id, beverage_id, quantity, creation_date, served_date, printed, deleted, note) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            // Beverage lines follow the same pattern, each bound to this bill's id.
            for (BeverageOrderLine line : bill.getBeverages()) {
                statement.setString(1, line.getId());
                statement.setString(2, bill.getId());
                statement.setString(3, line.getUserId());
                statement.setString(4, line.getBeverageId());
                statement.setInt(5, line.getQuantity());
                statement.setTimestamp(6, OrderReader.timestamp(line.getCreationDate()));
                statement.setTimestamp(7, OrderReader.timestamp(line.getServedDate()));
                statement.setBoolean(8, line.isPrinted());
                statement.setBoolean(9, line.isDeleted());
                statement.setString(10, line.getNote());
                statement.executeUpdate();
            }
        }
    }

    /**
     * Rebinds all three parameters on each call, so no value carries over from the previous
     * ingredient.
     */
    private static void insertIngredient(PreparedStatement statement, Dish dish, Ingredient ingredient, boolean added) throws SQLException {
        statement.setString(1, dish.getId());
        statement.setString(2, ingredient.getId());
        statement.setBoolean(3, added);
        statement.executeUpdate();
    }
}
