package models;

/**
 * The two numbers printed on the ticket: orders made and months of use.
 */
public class TicketCounters {
    private int orders;
    private int months;

    public int getOrders() {
        return orders;
    }

    public void setOrders(int orders) {
        this.orders = orders;
    }

    public int getMonths() {
        return months;
    }

    public void setMonths(int months) {
        this.months = months;
    }
}
