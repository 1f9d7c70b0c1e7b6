package models;

/**
 * The open bill of one table as the table list shows it. The takeaway bill has table number -1.
 */
public class BillSummary {
    private int tableNumber;
    private double total;
    private int covers;

    public int getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(int tableNumber) {
        this.tableNumber = tableNumber;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public int getCovers() {
        return covers;
    }

    public void setCovers(int covers) {
        this.covers = covers;
    }
}
