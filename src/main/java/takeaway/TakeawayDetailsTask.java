package takeaway;

import com.zallerex.ordersmanager.MainActivity;

import billing.CloseBillTask;
import billing.OrderReader;

import models.TakeawayInfo;

import java.sql.Connection;

import tasks.BackgroundTask;
import tasks.Server;

/**
 * Settles a takeaway: closes its order and records it as a paid bill of kind "takeaway" with the
 * total the takeaway list shows (the lines less the discount, with neither service nor covers),
 * then MainActivity.restoreTableView resets the view and reloads the tables.
 */
public class TakeawayDetailsTask implements BackgroundTask {
    private final MainActivity activity;
    private final TakeawayInfo takeaway;
    private final Boolean scaleIngredientCost;

    public TakeawayDetailsTask(MainActivity activity, TakeawayInfo takeaway, Boolean scaleIngredientCost) {
        this.activity = activity;
        this.takeaway = takeaway;
        this.scaleIngredientCost = scaleIngredientCost;
    }

    @Override
    public Runnable run() {
        try (Connection connection = Server.connect(activity)) {
            connection.setAutoCommit(false);
            double total = OrderReader.total(activity, takeaway.getOrder(), false, null, false, null, scaleIngredientCost);
            CloseBillTask.recordPaidBill(connection, takeaway.getOrder(), "takeaway", total, 0);
            connection.commit();
        } catch (Exception e) {
            // The takeaway stays open, and the reloaded list still shows it.
        }
        return activity::restoreTableView;
    }
}
