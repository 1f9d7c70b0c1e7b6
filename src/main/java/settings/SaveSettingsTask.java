/*
 * Stores the settings first in the server row and then in local preferences, and reports success
 * or failure through a Runnable that run returns rather than calls. The shared values go into one
 * upsert keyed on user_id. Only if that update returns without error are the two device-local
 * values put into SharedPreferences, so a server failure leaves both stores unchanged.
 */
package settings;

import android.content.SharedPreferences;

import com.zallerex.ordersmanager.Activities.Settings.SettingsActivity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;

import models.CoverSettings;
import models.DeliverySettings;
import preferences.PreferencesUtils;
import tasks.BackgroundTask;
import tasks.Server;

/**
 * Saves the settings of SettingsActivity: the shared ones in the user's row of the server's
 * settings table (inserted or replaced), then the waiter and expandMenu in this device's
 * preferences, where MainActivity reads them. A null value is stored as null, so populateViews
 * skips it when the settings are read back. SettingsActivity.onSettingsSaved gets the outcome.
 */
public class SaveSettingsTask implements BackgroundTask {
    /**
     * All fields are fixed at construction. coverSettings and deliverySettings are dereferenced
     * directly in run, so a null one throws there and the task reports false; the boxed Integer
     * and Booleans may be null.
     */
    private final SettingsActivity activity;
    private final String userId;
    private final CoverSettings coverSettings;
    private final Integer characterSize;
    private final String businessName;
    private final String businessAddress;
    private final String businessPhoneNumber;
    /**
     * A null waiter or expandMenu leaves the stored preference as it was rather than removing it.
     */
    private final String waiter;
    private final Boolean expandMenu;
    private final Boolean showTableNames;
    private final Boolean scaleIngredientCost;
    private final DeliverySettings deliverySettings;

    public SaveSettingsTask(SettingsActivity activity, String userId, CoverSettings coverSettings,
                            Integer characterSize, String businessName, String businessAddress,
                            String businessPhoneNumber, String waiter, Boolean expandMenu,
                            Boolean showTableNames, Boolean scaleIngredientCost,
                            DeliverySettings deliverySettings) {
        this.activity = activity;
        this.userId = userId;
        this.coverSettings = coverSettings;
        this.characterSize = characterSize;
        this.businessName = businessName;
        this.businessAddress = businessAddress;
        this.businessPhoneNumber = businessPhoneNumber;
        this.waiter = waiter;
        this.expandMenu = expandMenu;
        this.showTableNames = showTableNames;
        this.scaleIngredientCost = scaleIngredientCost;
        this.deliverySettings = deliverySettings;
    }

    @Override
    public Runnable run() {
        boolean saved = false;
        // Both resources close when the block ends, the statement before the connection, even when
        // a setter or executeUpdate throws.
        try (Connection connection = Server.connect(activity);
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO settings (user_id, cover_enabled, cover_cost, service_enabled, service_percent, "
                             + "font_size, business_name, business_address, business_phone, show_table_names, "
                             + "scale_ingredient_cost, delivery_enabled, delivery_start, delivery_end, max_orders, "
                             + "max_months, monday, tuesday, wednesday, thursday, friday, saturday, sunday) "
                             + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                             + "ON CONFLICT (user_id) DO UPDATE SET cover_enabled = EXCLUDED.cover_enabled, "
                             + "cover_cost = EXCLUDED.cover_cost, service_enabled = EXCLUDED.service_enabled, "
                             + "service_percent = EXCLUDED.service_percent, font_size = EXCLUDED.font_size, "
                             + "business_name = EXCLUDED.business_name, business_address = EXCLUDED.business_address, "
                             + "business_phone = EXCLUDED.business_phone, show_table_names = EXCLUDED.show_table_names, "
                             + "scale_ingredient_cost = EXCLUDED.scale_ingredient_cost, "
                             + "delivery_enabled = EXCLUDED.delivery_enabled, delivery_start = EXCLUDED.delivery_start, "
                             + "delivery_end = EXCLUDED.delivery_end, max_orders = EXCLUDED.max_orders, "
                             + "max_months = EXCLUDED.max_months, monday = EXCLUDED.monday, tuesday = EXCLUDED.tuesday, "
                             + "wednesday = EXCLUDED.wednesday, thursday = EXCLUDED.thursday, friday = EXCLUDED.friday, "
                             + "saturday = EXCLUDED.saturday, sunday = EXCLUDED.sunday")) {
            // The parameter indexes follow the INSERT column list one to one, so a new column
            // needs its own placeholder, index and SET clause; user_id is never overwritten on
            // conflict.
            statement.setString(1, userId);
            statement.setBoolean(2, coverSettings.isCoverEnabled());
            statement.setDouble(3, coverSettings.getCoverCost());
            statement.setBoolean(4, coverSettings.isServiceEnabled());
            statement.setInt(5, coverSettings.getServicePercent());
            // setObject with an explicit SQL type sends a null Integer as SQL NULL, where setInt
            // would unbox it and throw a NullPointerException.
            statement.setObject(6, characterSize, Types.INTEGER);
            statement.setString(7, businessName);
            statement.setString(8, businessAddress);
            statement.setString(9, businessPhoneNumber);
            // Same null handling as for characterSize, for both nullable Booleans.
            statement.setObject(10, showTableNames, Types.BOOLEAN);
            statement.setObject(11, scaleIngredientCost, Types.BOOLEAN);
            statement.setBoolean(12, deliverySettings.isDeliveryEnabled());
            statement.setString(13, deliverySettings.getStartTime());
            statement.setString(14, deliverySettings.getEndTime());
            statement.setInt(15, deliverySettings.getMaxOrders());
            statement.setInt(16, deliverySettings.getMaxMonths());
            statement.setBoolean(17, deliverySettings.isMonday());
            statement.setBoolean(18, deliverySettings.isTuesday());
            statement.setBoolean(19, deliverySettings.isWednesday());
            statement.setBoolean(20, deliverySettings.isThursday());
            statement.setBoolean(21, deliverySettings.isFriday());
            statement.setBoolean(22, deliverySettings.isSaturday());
            statement.setBoolean(23, deliverySettings.isSunday());
            // Preferences are written only after this returns, so a failed update skips them.
            statement.executeUpdate();

            SharedPreferences.Editor editor = PreferencesUtils.get(activity).edit();
            if (waiter != null) {
                editor.putString("cameriere", waiter);
            }
            if (expandMenu != null) {
                editor.putBoolean("espandiMenu", expandMenu);
            }
            // apply updates the in-memory preferences at once and writes the file in the
            // background, reporting no error, so the result cannot reflect a failed disk write.
            editor.apply();
            saved = true;
        } catch (Exception e) {
            // Every exception, whether from the SQL work or a null settings object, ends up here
            // as false and is not logged.
            saved = false;
        }
        // saved is reassigned, so the lambda needs this final copy of it.
        final boolean result = saved;
        return () -> activity.onSettingsSaved(result);
    }
}
