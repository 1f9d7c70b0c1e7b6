/*
 * Reads the open takeaways for display: over one server connection it loads the settings when the
 * given ones are incomplete, then the open orders of table number -1, and keeps the takeaway
 * details attached to each. The list and the settings in force go to a UI callback.
 */
package takeaway;

import com.zallerex.ordersmanager.MainActivity;

import billing.OrderReader;

import models.Order;
import models.TakeawayInfo;

import java.sql.Connection;
import java.util.ArrayList;

import tasks.BackgroundTask;
import tasks.Server;

/**
 * Reads the open takeaways with their orders for MainActivity.showTakeawayBills, with the settings
 * it was given, or those of the server when any of them is not loaded yet. On failure the list is
 * null.
 */
public class TakeawayListTask implements BackgroundTask {
    private final MainActivity activity;
    private final String userId;
    private final OrderReader.Settings settings;

    public TakeawayListTask(MainActivity activity, String userId, Boolean coverChargeEnabled, Double coverCost, Boolean serviceEnabled, Integer servicePercent, Integer fontSize, String businessName, String businessAddress, String businessPhone, Boolean showTableNames, Boolean scaleIngredientCost) {
        this.activity = activity;
        this.userId = userId;
        this.settings = new OrderReader.Settings(coverChargeEnabled, coverCost, serviceEnabled, servicePercent, fontSize,
                businessName, businessAddress, businessPhone, showTableNames, scaleIngredientCost);
    }

    @Override
    public Runnable run() {
        // shown keeps the given settings unless the server read replaces them; if connecting or
        // reading fails first, the callback gets the given ones, possibly with null fields.
        OrderReader.Settings shown = settings;
        ArrayList<TakeawayInfo> takeaways = null;
        try (Connection connection = Server.connect(activity)) {
            if (!OrderReader.isLoaded(settings)) {
                shown = OrderReader.readSettings(activity, connection, userId);
            }
            ArrayList<TakeawayInfo> list = new ArrayList<>();
            for (Order order : OrderReader.readOpenOrders(activity, connection, userId, -1)) {
                // Orders with no takeaway details are left out of the list.
                if (order.getTakeaway() != null) {
                    list.add(order.getTakeaway());
                }
            }
            // The list is published only after the loop, so a failure midway yields null, never a
            // partial list.
            takeaways = list;
        } catch (Exception e) {
            // Reported with a null list.
        }
        final OrderReader.Settings s = shown;
        final ArrayList<TakeawayInfo> result = takeaways;
        return () -> activity.showTakeawayBills(result, s.coverChargeEnabled, s.coverCost, s.serviceEnabled, s.servicePercent, s.fontSize,
                s.businessName, s.businessAddress, s.businessPhone, s.showTableNames, s.scaleIngredientCost);
    }
}
