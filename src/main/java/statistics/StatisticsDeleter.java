/*
 * Deletes the user's sold_items and paid_bills rows in one transaction. On failure it rolls back
 * and logs the error. The reload Runnable is returned whether or not the delete succeeded.
 */
package statistics;

import android.util.Log;

import com.zallerex.ordersmanager.Activities.Statistics.StatisticsActivity;

import java.sql.Connection;
import java.sql.PreparedStatement;

import tasks.BackgroundTask;
import tasks.Server;

/**
 * Deletes all the statistics of the user: the paid bills and the items sold in them. The selected
 * page is then reloaded, so it shows what is left.
 */
public class StatisticsDeleter implements BackgroundTask {
    private final StatisticsActivity activity;
    private final String userId;

    public StatisticsDeleter(StatisticsActivity activity, String userId) {
        this.activity = activity;
        this.userId = userId;
    }

    @Override
    public Runnable run() {
        try (Connection connection = Server.connect(activity)) {
            // With auto-commit off, both deletes take effect together at commit or not at all.
            connection.setAutoCommit(false);
            try (PreparedStatement items = connection.prepareStatement("DELETE FROM sold_items WHERE user_id = ?");
                 PreparedStatement bills = connection.prepareStatement("DELETE FROM paid_bills WHERE user_id = ?")) {
                items.setString(1, userId);
                items.executeUpdate();
                bills.setString(1, userId);
                bills.executeUpdate();
                connection.commit();
            } catch (Exception e) {
                // After the rollback the exception is rethrown to the outer catch, which logs it.
                connection.rollback();
                throw e;
            }
        } catch (Exception e) {
            Log.e("StatisticsDeleter", "Statistics not deleted", e);
        }
        // This runs even when nothing was deleted, so the page simply shows unchanged data.
        return () -> activity.reloadCurrentTab();
    }
}
