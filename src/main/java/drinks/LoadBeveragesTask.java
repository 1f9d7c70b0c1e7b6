package drinks;

import com.zallerex.ordersmanager.MainActivity;

import app.database.dao.DrinkDao;

import comparators.BevandaComparator;
import comparators.BeverageTypeComparator;

import models.Beverage;
import models.BeverageCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import tasks.BackgroundTask;

/**
 * Finds the active beverages whose name holds the search text for MainActivity.showBeverageList:
 * every beverage type of the catalog, sorted by name, and the matching beverages sorted by name
 * under their type's name.
 */
public class LoadBeveragesTask implements BackgroundTask {
    private final MainActivity activity;
    private final String search;
    private final HashMap<String, BeverageCategory> catalog;

    public LoadBeveragesTask(MainActivity activity, String search, HashMap<String, BeverageCategory> catalog) {
        this.activity = activity;
        this.search = search;
        this.catalog = catalog;
    }

    @Override
    public Runnable run() {
        if (catalog != null && !catalog.isEmpty()) {
            try {
                ArrayList<BeverageCategory> categories = new ArrayList<>(catalog.values());
                Collections.sort(categories, new BeverageTypeComparator());
                HashMap<String, ArrayList<Beverage>> beverages = new HashMap<>();
                ArrayList<Beverage> found = DrinkDao.searchActiveByName(activity, search, catalog);
                Collections.sort(found, new BevandaComparator());
                for (Beverage beverage : found) {
                    beverages.computeIfAbsent(beverage.getCategory().getName(), name -> new ArrayList<>()).add(beverage);
                }
                return () -> activity.showBeverageList(categories, beverages, search);
            } catch (Exception e) {
                // Handled as below.
            }
        }
        // With no beverage types there is nothing to list, and after a failed read a new load would
        // only fail again, so showBeverageList is not called: the list is loaded again when its tab
        // is selected.
        return () -> { };
    }
}
