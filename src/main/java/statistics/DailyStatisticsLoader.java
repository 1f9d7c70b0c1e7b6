package statistics;

import android.util.Log;

import com.zallerex.ordersmanager.Activities.Statistics.StatisticsActivity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import models.DailyStatistics;
import tasks.BackgroundTask;
import tasks.Server;

/**
 * Sums the bills the user was paid on one day (the paid_bills and sold_items rows written when a
 * table's order is closed or a takeaway is settled). StatisticsActivity.showDailyStatistics gets
 * the figures, or null when the server cannot be asked.
 */
public class DailyStatisticsLoader implements BackgroundTask {
    private final StatisticsActivity activity;
    private final String userId;
    private final int year;
    private final int month;
    private final int day;

    /**
     * month is the value of DateUtils.getMonths, from 1 (January) to 12.
     */
    public DailyStatisticsLoader(StatisticsActivity activity, String userId, int year, int month, int day) {
        this.activity = activity;
        this.userId = userId;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public Runnable run() {
        DailyStatistics loaded;
        Calendar from = Calendar.getInstance();
        from.clear();
        from.set(year, month - 1, day);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.DAY_OF_MONTH, 1);

        try (Connection connection = Server.connect(activity)) {
            loaded = new DailyStatistics();
            loadTotals(connection, userId, from, to, loaded);
        } catch (Exception e) {
            Log.e("DailyStatisticsLoader", "Statistics not loaded", e);
            loaded = null;
        }
        final DailyStatistics statistics = loaded;
        return () -> activity.showDailyStatistics(statistics);
    }

    /**
     * Fills statistics with the user's bills closed from "from" (included) to "to" (excluded):
     * revenue by kind ('table', 'takeaway', 'counter'), discounts, paid bills, covers, the orders
     * sent for those bills and the quantities sold by course and beverage id.
     */
    static void loadTotals(Connection connection, String userId, Calendar from, Calendar to,
                           DailyStatistics statistics) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT kind, SUM(revenue), SUM(discount), COUNT(*), SUM(covers) FROM paid_bills "
                        + "WHERE user_id = ? AND close_date >= ? AND close_date < ? GROUP BY kind")) {
            setPeriod(statement, userId, from, to);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    String kind = result.getString(1);
                    if ("table".equals(kind))
                        statistics.setTableRevenue(result.getDouble(2));
                    else if ("takeaway".equals(kind))
                        statistics.setTakeawayRevenue(result.getDouble(2));
                    else if ("counter".equals(kind))
                        statistics.setCounterRevenue(result.getDouble(2));
                    statistics.setDiscounts(statistics.getDiscounts() + result.getDouble(3));
                    statistics.setPaidBills(statistics.getPaidBills() + result.getInt(4));
                    statistics.setCovers(statistics.getCovers() + result.getInt(5));
                }
            }
        }

        // Every bill of a paid order is one order sent.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT COUNT(*) FROM bills WHERE order_id IN (SELECT order_id FROM paid_bills "
                        + "WHERE user_id = ? AND close_date >= ? AND close_date < ?)")) {
            setPeriod(statement, userId, from, to);
            try (ResultSet result = statement.executeQuery()) {
                if (result.next())
                    statistics.setOrders(result.getInt(1));
            }
        }

        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT kind, item_id, SUM(quantity) FROM sold_items "
                        + "WHERE user_id = ? AND close_date >= ? AND close_date < ? GROUP BY kind, item_id")) {
            setPeriod(statement, userId, from, to);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    if ("course".equals(result.getString(1)))
                        statistics.getCourseQuantities().put(result.getString(2), result.getInt(3));
                    else if ("beverage".equals(result.getString(1)))
                        statistics.getBeverageQuantities().put(result.getString(2), result.getInt(3));
                }
            }
        }
    }

    /**
     * Sets the first three parameters of a statement: user id, start and end of the period.
     */
    static void setPeriod(PreparedStatement statement, String userId, Calendar from, Calendar to)
            throws SQLException {
        statement.setString(1, userId);
        statement.setTimestamp(2, new Timestamp(from.getTimeInMillis()));
        statement.setTimestamp(3, new Timestamp(to.getTimeInMillis()));
    }
}
