package loaders;

import android.util.Log;

import com.zallerex.ordersmanager.Activities.Takeaway.TicketActivity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import models.TicketCounters;
import tasks.BackgroundTask;
import tasks.Server;

/**
 * Reads from the user's settings what the ticket starts with: the business name and phone, and as
 * counters the delivery service's maximum orders and months. TicketActivity.fillForm gets them;
 * whatever is not set, or cannot be read, comes as null and leaves its field as it is.
 */
public class TicketFormLoader implements BackgroundTask {
    private final TicketActivity activity;
    private final String userId;

    public TicketFormLoader(TicketActivity activity, String userId) {
        this.activity = activity;
        this.userId = userId;
    }

    @Override
    public Runnable run() {
        String businessName = null;
        String businessPhone = null;
        TicketCounters loaded = null;
        try (Connection connection = Server.connect(activity);
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT business_name, business_phone, max_orders, max_months FROM settings WHERE user_id = ?")) {
            statement.setString(1, userId);
            try (ResultSet result = statement.executeQuery()) {
                if (result.next()) {
                    businessName = result.getString("business_name");
                    businessPhone = result.getString("business_phone");
                    int orders = result.getInt("max_orders");
                    boolean ordersSet = !result.wasNull();
                    int months = result.getInt("max_months");
                    if (ordersSet && !result.wasNull()) {
                        loaded = new TicketCounters();
                        loaded.setOrders(orders);
                        loaded.setMonths(months);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("TicketFormLoader", "Settings not read", e);
        }
        final String nomeAttivita = businessName;
        final String telefono = businessPhone;
        final TicketCounters counters = loaded;
        return () -> activity.fillForm(nomeAttivita, telefono, counters);
    }
}
