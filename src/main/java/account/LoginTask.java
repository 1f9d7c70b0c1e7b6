/*
 * Queries the accounts table for a row whose username and password both match, then returns a
 * Runnable that hands the outcome to the activity; the query runs inside run(), and the activity
 * is called only when the Runnable runs.
 */
package account;

import com.zallerex.ordersmanager.MainActivity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import models.UserAccount;
import tasks.BackgroundTask;
import tasks.Server;

/**
 * Looks up the account with this username and password. MainActivity.onLoginResult gets the
 * account, or null when none matches or the server cannot be asked.
 */
public class LoginTask implements BackgroundTask {
    private final MainActivity activity;
    private final String username;
    private final String password;

    public LoginTask(MainActivity activity, String username, String password) {
        this.activity = activity;
        this.username = username;
        this.password = password;
    }

    @Override
    public Runnable run() {
        UserAccount found = null;
        try (Connection connection = Server.connect(activity);
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT id FROM accounts WHERE username = ? AND password = ?")) {
            statement.setString(1, username);
            statement.setString(2, password);
            try (ResultSet result = statement.executeQuery()) {
                if (result.next()) {
                    // Only the id column is read, so the account passed on carries just its id.
                    found = new UserAccount();
                    found.setId(result.getString("id"));
                }
            }
        } catch (Exception e) {
            // Connection, query or read failures all give null, the same as no match.
            found = null;
        }
        // A final copy is needed because the lambda cannot capture found, which is reassigned.
        final UserAccount account = found;
        return () -> activity.onLoginResult(account);
    }
}
