/*
 * Turns a year and month into a half-open time range and loads totals and per-point series for it.
 * AnnualStatisticsLoader also calls the shared loadPeriod, with a yearly range and "month" as the
 * unit. loadPeriod gets the totals from DailyStatisticsLoader.loadTotals and then groups
 * paid_bills by the date part for the graph. Any exception makes run report null.
 */
package statistics;

import android.util.Log;

import com.jjoe64.graphview.series.DataPoint;
import com.zallerex.ordersmanager.Activities.Statistics.StatisticsActivity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import models.PeriodStatistics;
import tasks.BackgroundTask;
import tasks.Server;

/**
 * Sums the bills the user was paid in one month, with one graph point per day of the month.
 * StatisticsActivity.showMonthlyStatistics gets the figures, or null when the server cannot be
 * asked.
 */
public class MonthlyStatisticsLoader implements BackgroundTask {
    private final StatisticsActivity activity;
    private final String userId;
    private final int year;
    private final int month;

    /**
     * month is the value of DateUtils.getMonths, from 1 (January) to 12.
     */
    public MonthlyStatisticsLoader(StatisticsActivity activity, String userId, int year, int month) {
        this.activity = activity;
        this.userId = userId;
        this.year = year;
        this.month = month;
    }

    @Override
    public Runnable run() {
        PeriodStatistics loaded;
        Calendar from = Calendar.getInstance();
        // clear removes the current time of day, so "from" is midnight at the start of the first
        // day.
        from.clear();
        // Calendar months start at 0, so month 2 becomes index 1.
        from.set(year, month - 1, 1);
        Calendar to = (Calendar) from.clone();
        // Adding one month to December rolls the year over, giving the exclusive end of the range.
        to.add(Calendar.MONTH, 1);

        try (Connection connection = Server.connect(activity)) {
            // The point count is the length of that month, so a 30-day month gives points 1 to 30.
            loaded = loadPeriod(connection, userId, from, to, "day", from.getActualMaximum(Calendar.DAY_OF_MONTH));
        } catch (Exception e) {
            Log.e("MonthlyStatisticsLoader", "Statistics not loaded", e);
            loaded = null;
        }
        final PeriodStatistics statistics = loaded;
        return () -> activity.showMonthlyStatistics(statistics);
    }

    /**
     * The totals of the user's bills closed from "from" (included) to "to" (excluded), and the
     * graph series with one point for each value 1..pointCount of the date field "unit" ("day" or
     * "month"), zero where nothing was paid.
     */
    static PeriodStatistics loadPeriod(Connection connection, String userId, Calendar from, Calendar to,
                                       String unit, int pointCount) throws SQLException {
        PeriodStatistics statistics = new PeriodStatistics();
        DailyStatisticsLoader.loadTotals(connection, userId, from, to, statistics);
        // Revenue of any kind other than the three named ones is left out of the total.
        statistics.setTotalRevenue(statistics.getTableRevenue() + statistics.getTakeawayRevenue()
                + statistics.getCounterRevenue());

        // One extra slot lets the date part, which starts at 1, serve directly as the index; slot
        // 0 stays unused.
        double[] tables = new double[pointCount + 1];
        double[] takeaways = new double[pointCount + 1];
        double[] counter = new double[pointCount + 1];
        int[] covers = new int[pointCount + 1];
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT CAST(date_part(?, close_date) AS INTEGER) AS part, kind, SUM(revenue), SUM(covers) "
                        + "FROM paid_bills WHERE user_id = ? AND close_date >= ? AND close_date < ? "
                        + "GROUP BY part, kind")) {
            // The unit is bound as date_part's field name; the CAST turns the double that
            // date_part returns into an int index.
            statement.setString(1, unit);
            statement.setString(2, userId);
            statement.setTimestamp(3, new Timestamp(from.getTimeInMillis()));
            statement.setTimestamp(4, new Timestamp(to.getTimeInMillis()));
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    int part = result.getInt(1);
                    String kind = result.getString(2);
                    if ("table".equals(kind))
                        tables[part] += result.getDouble(3);
                    else if ("takeaway".equals(kind))
                        takeaways[part] += result.getDouble(3);
                    else if ("counter".equals(kind))
                        counter[part] += result.getDouble(3);
                    // Covers are added for every row, whatever its kind, unlike the revenue
                    // arrays.
                    covers[part] += result.getInt(4);
                }
            }
        }

        // Every point from 1 to pointCount is added, with 0 where no row matched, so each series
        // has exactly pointCount points.
        for (int x = 1; x <= pointCount; x++) {
            statistics.getTablePoints().add(new DataPoint(x, tables[x]));
            statistics.getTakeawayPoints().add(new DataPoint(x, takeaways[x]));
            statistics.getCounterPoints().add(new DataPoint(x, counter[x]));
            statistics.getTotalRevenuePoints().add(new DataPoint(x, tables[x] + takeaways[x] + counter[x]));
            statistics.getCoversPoints().add(new DataPoint(x, covers[x]));
        }
        return statistics;
    }
}
