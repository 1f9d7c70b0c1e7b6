package account;

import com.zallerex.ordersmanager.MainActivity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import tasks.BackgroundTask;
import tasks.Server;

/**
 * Reads the stored expiry of the account and hands MainActivity.onLicenseChecked the days left
 * until it, counting a started day as a day. An expiry that has passed gives zero or less, and so
 * do an unknown account and a server that cannot be asked: no licence is granted without the
 * stored expiry. The language is the one the app runs in; the expiry does not depend on it.
 */
public class SessionTask implements BackgroundTask {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final MainActivity activity;
    private final String userId;

    public SessionTask(MainActivity activity, String userId, String lingua) {
        this.activity = activity;
        this.userId = userId;
    }

    @Override
    public Runnable run() {
        int daysLeft = 0;
        try (Connection connection = Server.connect(activity);
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT expiry_date FROM accounts WHERE id = ?")) {
            statement.setString(1, userId);
            try (ResultSet result = statement.executeQuery()) {
                if (result.next()) {
                    Timestamp expiry = result.getTimestamp("expiry_date");
                    long millisLeft = expiry.getTime() - System.currentTimeMillis();
                    daysLeft = (int) Math.ceil((double) millisLeft / DAY_MILLIS);
                }
            }
        } catch (Exception e) {
            daysLeft = 0;
        }
        final int licenseDaysLeft = daysLeft;
        return () -> activity.onLicenseChecked(licenseDaysLeft);
    }
}
