/*
 * Gathers every setting SettingsActivity shows in one background pass and hands them to
 * populateViews through the returned Runnable. The device-only values are read from preferences
 * before the server is contacted, so they are delivered even when the connection fails. The server
 * row is looked up by user id, and the cover and delivery groups are built only when their
 * enabling column is non-null.
 */
package settings;

import android.content.SharedPreferences;

import com.zallerex.ordersmanager.Activities.Settings.SettingsActivity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import models.CoverSettings;
import models.DeliverySettings;
import preferences.PreferencesUtils;
import tasks.BackgroundTask;
import tasks.Server;

/**
 * Reads the user's settings for SettingsActivity.populateViews: the shared ones from the server's
 * settings table, the waiter and expandMenu from this device's preferences, with the defaults
 * MainActivity reads them with. A setting the server does not hold, or cannot be asked for, is
 * handed on as null, which leaves its views untouched.
 */
public class LoadSettingsTask implements BackgroundTask {
    private final SettingsActivity activity;
    private final String userId;

    public LoadSettingsTask(SettingsActivity activity, String userId) {
        this.activity = activity;
        this.userId = userId;
    }

    @Override
    public Runnable run() {
        // Each server-backed value starts as null, and populateViews receives null for any value
        // that is never read.
        CoverSettings coverSettings = null;
        Integer characterSize = null;
        String businessName = null;
        String businessAddress = null;
        String businessPhoneNumber = null;
        Boolean showTableNames = null;
        Boolean scaleIngredientCost = null;
        DeliverySettings delivery = null;

        SharedPreferences pref = PreferencesUtils.get(activity);
        // Gives empty text when no waiter has been saved on this device.
        String waiter = pref.getString("cameriere", "");
        // Defaults to true, so the menu counts as expanded until the flag is saved as false.
        Boolean expandMenu = pref.getBoolean("espandiMenu", true);

        try (Connection connection = Server.connect(activity);
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM settings WHERE user_id = ?")) {
            statement.setString(1, userId);
            try (ResultSet result = statement.executeQuery()) {
                // With no row for this user, every server value stays null; if several rows match,
                // only the first is read.
                if (result.next()) {
                    // getObject with a type keeps an SQL NULL as null, where getBoolean would give
                    // false; null here means no cover settings at all.
                    Boolean coverEnabled = result.getObject("cover_enabled", Boolean.class);
                    if (coverEnabled != null) {
                        // The cost, the service flag and the percent use primitive getters, so a
                        // NULL in those columns becomes 0 or false inside an existing
                        // CoverSettings.
                        coverSettings = new CoverSettings(coverEnabled, result.getDouble("cover_cost"),
                                result.getBoolean("service_enabled"), result.getInt("service_percent"));
                    }
                    // Read as an Integer so that a missing font size stays null instead of
                    // becoming 0.
                    characterSize = result.getObject("font_size", Integer.class);
                    businessName = result.getString("business_name");
                    businessAddress = result.getString("business_address");
                    businessPhoneNumber = result.getString("business_phone");
                    showTableNames = result.getObject("show_table_names", Boolean.class);
                    scaleIngredientCost = result.getObject("scale_ingredient_cost", Boolean.class);
                    // The delivery group follows the same rule as the cover group: the enabling
                    // column decides whether any of its fields are read.
                    Boolean deliveryEnabled = result.getObject("delivery_enabled", Boolean.class);
                    if (deliveryEnabled != null) {
                        delivery = new DeliverySettings();
                        delivery.setDeliveryEnabled(deliveryEnabled);
                        delivery.setStartTime(result.getString("delivery_start"));
                        delivery.setEndTime(result.getString("delivery_end"));
                        // A NULL in max_orders or max_months becomes 0, and a NULL weekday flag
                        // becomes false.
                        delivery.setMaxOrders(result.getInt("max_orders"));
                        delivery.setMaxMonths(result.getInt("max_months"));
                        delivery.setMonday(result.getBoolean("monday"));
                        delivery.setTuesday(result.getBoolean("tuesday"));
                        delivery.setWednesday(result.getBoolean("wednesday"));
                        delivery.setThursday(result.getBoolean("thursday"));
                        delivery.setFriday(result.getBoolean("friday"));
                        delivery.setSaturday(result.getBoolean("saturday"));
                        delivery.setSunday(result.getBoolean("sunday"));
                    }
                }
            }
        } catch (Exception e) {
            // The values read so far are handed on; the others stay null and leave their views
            // untouched.
        }

        // These final copies exist because the lambda can capture only effectively final
        // variables, and the originals are reassigned inside the try.
        final CoverSettings cover = coverSettings;
        final Integer size = characterSize;
        final String name = businessName;
        final String address = businessAddress;
        final String phone = businessPhoneNumber;
        final Boolean tableNames = showTableNames;
        final Boolean scale = scaleIngredientCost;
        final DeliverySettings deliverySettings = delivery;
        return () -> activity.populateViews(cover, size, name, address, phone, waiter, expandMenu,
                tableNames, scale, deliverySettings);
    }
}
