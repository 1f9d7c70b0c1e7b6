/*
 * Collects the figures of one day. Two maps of quantities, keyed by dish and beverage id, are
 * filled through their getters. Revenue split into table, takeaway and counter, the total
 * discounts and the counts of paid bills, covers and orders are set through setters. Numbers start
 * at zero and maps start empty, so a day with no sales reads as zeros.
 */
package models;

import java.util.HashMap;

/**
 * The figures of one day: quantities sold by dish and beverage id, revenue by kind, discounts and
 * counts.
 */
public class DailyStatistics {
    /**
     * Final and returned without copying, so callers fill these maps directly. An id that was
     * never put is absent, and get returns null for it rather than 0.
     */
    private final HashMap<String, Integer> courseQuantities = new HashMap<>();
    private final HashMap<String, Integer> beverageQuantities = new HashMap<>();
    /**
     * Revenue is kept in three separate parts with no total field, and discounts are held apart
     * from them.
     */
    private double tableRevenue;
    private double takeawayRevenue;
    private double counterRevenue;
    private double discounts;
    private int paidBills;
    private int covers;
    private int orders;

    /**
     * Quantity sold by Course id.
     */
    public HashMap<String, Integer> getCourseQuantities() {
        return courseQuantities;
    }

    /**
     * Quantity sold by Beverage id.
     */
    public HashMap<String, Integer> getBeverageQuantities() {
        return beverageQuantities;
    }

    public double getTableRevenue() {
        return tableRevenue;
    }

    public void setTableRevenue(double tableRevenue) {
        this.tableRevenue = tableRevenue;
    }

    public double getTakeawayRevenue() {
        return takeawayRevenue;
    }

    public void setTakeawayRevenue(double takeawayRevenue) {
        this.takeawayRevenue = takeawayRevenue;
    }

    public double getCounterRevenue() {
        return counterRevenue;
    }

    public void setCounterRevenue(double counterRevenue) {
        this.counterRevenue = counterRevenue;
    }

    public double getDiscounts() {
        return discounts;
    }

    public void setDiscounts(double discounts) {
        this.discounts = discounts;
    }

    public int getPaidBills() {
        return paidBills;
    }

    public void setPaidBills(int paidBills) {
        this.paidBills = paidBills;
    }

    public int getCovers() {
        return covers;
    }

    public void setCovers(int covers) {
        this.covers = covers;
    }

    public int getOrders() {
        return orders;
    }

    public void setOrders(int orders) {
        this.orders = orders;
    }
}
