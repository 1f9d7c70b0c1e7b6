package account;

import com.zallerex.ordersmanager.MainActivity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import tasks.BackgroundTask;
import tasks.Server;

/**
 * Checks on the server that neither the username nor the email is used by an account yet. The
 * result goes to MainActivity.onSignInResult: true when both are free, false when either is taken
 * or the server cannot be asked.
 */
public class CheckEmailTask implements BackgroundTask {
    private final MainActivity activity;
    private final String username;
    private final String email;

    public CheckEmailTask(MainActivity activity, String username, String email) {
        this.activity = activity;
        this.username = username;
        this.email = email;
    }

    @Override
    public Runnable run() {
        boolean free = false;
        try (Connection connection = Server.connect(activity);
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT 1 FROM accounts WHERE username = ? OR email = ?")) {
            statement.setString(1, username);
            statement.setString(2, email);
            try (ResultSet result = statement.executeQuery()) {
                free = !result.next();
            }
        } catch (Exception e) {
            free = false;
        }
        final boolean inviato = free;
        return () -> activity.onSignInResult(inviato);
    }
}
