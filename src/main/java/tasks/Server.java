package tasks;

import android.content.Context;

import com.zallerex.ordersmanager.R;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.postgresql.Driver;

/**
 * Opens a connection to the server database that the restaurant's tablets share. Where it is comes
 * from the string resources server_url, server_user and server_password.
 */
public class Server {
    public static Connection connect(Context context) throws SQLException {
        Properties login = new Properties();
        login.setProperty("user", context.getString(R.string.server_user));
        login.setProperty("password", context.getString(R.string.server_password));
        // The driver is asked directly: DriverManager only knows drivers registered by its own class
        // loader.
        return new Driver().connect(context.getString(R.string.server_url), login);
    }
}
