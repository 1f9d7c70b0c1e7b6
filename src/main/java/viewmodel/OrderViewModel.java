package viewmodel;

import android.view.View;

import androidx.lifecycle.ViewModel;

import models.BeverageOrderLine;
import models.BillSummary;
import models.Dish;
import models.Table;

import java.util.ArrayList;

/**
 * Keeps MainActivity's tables, open bills and the lines being composed across a configuration
 * change, with the id of the selected table tile (-1 when none is selected).
 */
public class OrderViewModel extends ViewModel {
    private ArrayList<Table> tables;
    private ArrayList<BillSummary> tableBills;
    private ArrayList<Dish> dishes;
    private ArrayList<BeverageOrderLine> beverages;
    private int selectedViewId = View.NO_ID;

    public void saveState(ArrayList<Table> tables, ArrayList<BillSummary> tableBills, ArrayList<Dish> dishes, ArrayList<BeverageOrderLine> beverages, int selectedViewId) {
        this.tables = tables;
        this.tableBills = tableBills;
        this.dishes = dishes;
        this.beverages = beverages;
        this.selectedViewId = selectedViewId;
    }

    public ArrayList<Table> getTables() {
        return tables;
    }

    public ArrayList<BillSummary> getTableBills() {
        return tableBills;
    }

    public ArrayList<Dish> getDishes() {
        return dishes;
    }

    public ArrayList<BeverageOrderLine> getBeverages() {
        return beverages;
    }

    public int getSelectedViewId() {
        return selectedViewId;
    }
}
