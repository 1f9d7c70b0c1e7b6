package tasks;

import android.content.Context;

import com.zallerex.ordersmanager.R;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a connection to the server database that the restaurant's tablets share. Where it is comes
 * from the string resources server_url, server_user and server_password.
 */
public class Server {
    public static Connection connect(Context context) throws SQLException {
        return DriverManager.getConnection(context.getString(R.string.server_url),
                context.getString(R.string.server_user), context.getString(R.string.server_password));
    }
}
