/*
 * Inserts one accounts row from the account's id, credentials, email and dates plus the given
 * language, then returns a Runnable that tells the activity whether the insert succeeded, along
 * with the account id.
 */
package account;

import com.zallerex.ordersmanager.MainActivity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import models.UserAccount;
import tasks.BackgroundTask;
import tasks.Server;

/**
 * Stores the account that MainActivity built, with the creation and expiry dates it carries, and
 * the language of the app. The result goes to MainActivity.onRegisterResult with the account id.
 */
public class RegisterTask implements BackgroundTask {
    private final MainActivity activity;
    private final UserAccount account;
    private final String lingua;

    public RegisterTask(MainActivity activity, UserAccount account, String lingua) {
        this.activity = activity;
        this.account = account;
        this.lingua = lingua;
    }

    @Override
    public Runnable run() {
        boolean stored = false;
        try (Connection connection = Server.connect(activity);
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO accounts (id, username, password, email, language, creation_date, expiry_date) "
                             + "VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, account.getId());
            statement.setString(2, account.getUsername());
            statement.setString(3, account.getPassword());
            statement.setString(4, account.getEmail());
            statement.setString(5, lingua);
            // The dates go through their millisecond value into SQL timestamps; a null date throws
            // here and lands in the catch, which reports failure.
            statement.setTimestamp(6, new Timestamp(account.getCreationDate().getTime()));
            statement.setTimestamp(7, new Timestamp(account.getExpiryDate().getTime()));
            // Success means exactly one row was inserted.
            stored = statement.executeUpdate() == 1;
        } catch (Exception e) {
            stored = false;
        }
        final boolean inviato = stored;
        // The id is taken from the account whatever the result, so the callback gets it even when
        // storing failed.
        final String userId = account.getId();
        return () -> activity.onRegisterResult(inviato, userId);
    }
}
