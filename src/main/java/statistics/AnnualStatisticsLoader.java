package statistics;

import android.util.Log;

import com.zallerex.ordersmanager.Activities.Statistics.StatisticsActivity;

import java.sql.Connection;
import java.util.Calendar;

import models.PeriodStatistics;
import tasks.BackgroundTask;
import tasks.Server;

/**
 * Sums the bills the user was paid in one year, with one graph point per month.
 * StatisticsActivity.showAnnualStatistics gets the figures, or null when the server cannot be
 * asked.
 */
public class AnnualStatisticsLoader implements BackgroundTask {
    private final StatisticsActivity activity;
    private final String userId;
    private final int year;

    public AnnualStatisticsLoader(StatisticsActivity activity, String userId, int year) {
        this.activity = activity;
        this.userId = userId;
        this.year = year;
    }

    @Override
    public Runnable run() {
        PeriodStatistics loaded;
        Calendar from = Calendar.getInstance();
        from.clear();
        from.set(year, Calendar.JANUARY, 1);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.YEAR, 1);

        try (Connection connection = Server.connect(activity)) {
            loaded = MonthlyStatisticsLoader.loadPeriod(connection, userId, from, to, "month", 12);
        } catch (Exception e) {
            Log.e("AnnualStatisticsLoader", "Statistics not loaded", e);
            loaded = null;
        }
        final PeriodStatistics statistics = loaded;
        return () -> activity.showAnnualStatistics(statistics);
    }
}
