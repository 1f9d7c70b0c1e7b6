package billing;

import com.zallerex.ordersmanager.MainActivity;

import app.database.dao.TableDao;

import models.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;

import tasks.BackgroundTask;
import tasks.Server;

/**
 * Moves the open order of one table to another, both given by table id as MoveTableDialog passes
 * them, then MainActivity.restoreTableView resets the view and reloads the tables.
 */
public class UpdateProfileTask implements BackgroundTask {
    private final MainActivity activity;
    private final String fromTableId;
    private final String toTableId;

    public UpdateProfileTask(MainActivity activity, String fromTableId, String toTableId) {
        this.activity = activity;
        this.fromTableId = fromTableId;
        this.toTableId = toTableId;
    }

    @Override
    public Runnable run() {
        try (Connection connection = Server.connect(activity);
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE orders SET table_id = ?, table_number = ? WHERE user_id = ? AND table_id = ? AND NOT closed")) {
            Table target = TableDao.findById(activity, toTableId);
            statement.setString(1, target.getId());
            statement.setInt(2, target.getNumber());
            statement.setString(3, activity.userId);
            statement.setString(4, fromTableId);
            statement.executeUpdate();
        } catch (Exception e) {
            // The order stays where it was, and the reloaded tables show it there.
        }
        return activity::restoreTableView;
    }
}
