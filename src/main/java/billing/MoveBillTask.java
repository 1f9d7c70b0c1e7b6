package billing;

import com.zallerex.ordersmanager.MainActivity;

import app.database.dao.TableDao;

import models.Order;
import models.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;

import tasks.BackgroundTask;
import tasks.Server;

/**
 * Moves the open order of one table to another, both given by table id as MoveTableDialog passes
 * them, then MainActivity.restoreTableView resets the view and reloads the tables. When the target
 * already has an open order, the moved bills and guests join it and the moved order is closed.
 */
public class MoveBillTask implements BackgroundTask {
    private final MainActivity activity;
    private final String fromTableId;
    private final String toTableId;

    public MoveBillTask(MainActivity activity, String fromTableId, String toTableId) {
        this.activity = activity;
        this.fromTableId = fromTableId;
        this.toTableId = toTableId;
    }

    @Override
    public Runnable run() {
        try (Connection connection = Server.connect(activity)) {
            Table target = TableDao.findById(activity, toTableId);
            Order open = OrderReader.readOpenOrder(activity, connection, activity.userId, target.getNumber());
            if (open == null) {
                try (PreparedStatement statement = connection.prepareStatement(
                        "UPDATE orders SET table_id = ?, table_number = ? WHERE user_id = ? AND table_id = ? AND NOT closed")) {
                    statement.setString(1, target.getId());
                    statement.setInt(2, target.getNumber());
                    statement.setString(3, activity.userId);
                    statement.setString(4, fromTableId);
                    statement.executeUpdate();
                }
            } else {
                connection.setAutoCommit(false);
                for (String sql : new String[]{
                        "UPDATE bills SET order_id = ? WHERE order_id IN (SELECT id FROM orders WHERE user_id = ? AND table_id = ? AND NOT closed)",
                        "UPDATE guests SET order_id = ? WHERE order_id IN (SELECT id FROM orders WHERE user_id = ? AND table_id = ? AND NOT closed)",
                        "UPDATE orders SET closed = TRUE WHERE id <> ? AND user_id = ? AND table_id = ? AND NOT closed"}) {
                    try (PreparedStatement statement = connection.prepareStatement(sql)) {
                        statement.setString(1, open.getId());
                        statement.setString(2, activity.userId);
                        statement.setString(3, fromTableId);
                        statement.executeUpdate();
                    }
                }
                connection.commit();
            }
        } catch (Exception e) {
            // The order stays where it was, and the reloaded tables show it there.
        }
        return activity::restoreTableView;
    }
}
