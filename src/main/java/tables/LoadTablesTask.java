package tables;

import com.zallerex.ordersmanager.MainActivity;

import app.database.dao.TableDao;

import billing.OrderReader;

import models.BillSummary;
import models.Table;

import java.sql.Connection;
import java.util.ArrayList;

import tasks.BackgroundTask;
import tasks.Server;

/**
 * Loads what MainActivity.showTables draws: the active tables of the local catalog and the open
 * bill summaries of the server (the takeaways as table number -1), or pendingBills when given.
 * The settings are handed on as given, or read from the server when any of them is not loaded
 * yet, so they are never null once read. On failure both lists are null.
 */
public class LoadTablesTask implements BackgroundTask {
    private final MainActivity activity;
    private final String userId;
    private final OrderReader.Settings settings;
    private final boolean keepCovers;
    private final ArrayList<BillSummary> pendingBills;

    public LoadTablesTask(MainActivity activity, String userId, Boolean coverChargeEnabled, Double coverCost, Boolean serviceEnabled, Integer servicePercent, Integer fontSize, String businessName, String businessAddress, String businessPhone, Boolean showTableNames, Boolean scaleIngredientCost, boolean keepCovers, ArrayList<BillSummary> pendingBills) {
        this.activity = activity;
        this.userId = userId;
        this.settings = new OrderReader.Settings(coverChargeEnabled, coverCost, serviceEnabled, servicePercent, fontSize,
                businessName, businessAddress, businessPhone, showTableNames, scaleIngredientCost);
        this.keepCovers = keepCovers;
        this.pendingBills = pendingBills;
    }

    @Override
    public Runnable run() {
        OrderReader.Settings shown = settings;
        ArrayList<Table> tables = null;
        ArrayList<BillSummary> bills = null;
        try {
            ArrayList<Table> active = TableDao.findAllActive(activity);
            if (pendingBills != null && OrderReader.isLoaded(settings)) {
                bills = pendingBills;
            } else {
                try (Connection connection = Server.connect(activity)) {
                    if (!OrderReader.isLoaded(settings)) {
                        shown = OrderReader.readSettings(activity, connection, userId);
                    }
                    bills = pendingBills != null ? pendingBills : OrderReader.readBillSummaries(activity, connection, userId, shown);
                }
            }
            tables = active;
        } catch (Exception e) {
            bills = null;
        }
        final OrderReader.Settings s = shown;
        final ArrayList<Table> resultTables = tables;
        final ArrayList<BillSummary> resultBills = bills;
        return () -> activity.showTables(resultTables, resultBills, s.coverChargeEnabled, s.coverCost, s.serviceEnabled, s.servicePercent, s.fontSize,
                s.businessName, s.businessAddress, s.businessPhone, s.showTableNames, s.scaleIngredientCost, keepCovers);
    }
}
