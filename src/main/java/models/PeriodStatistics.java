package models;

import com.jjoe64.graphview.series.DataPoint;

import java.util.ArrayList;

/**
 * The figures of a year or a month: those of a day, plus the total revenue and the graph series,
 * one point per month of the year or per day of the month.
 */
public class PeriodStatistics extends DailyStatistics {
    private double totalRevenue;
    private ArrayList<DataPoint> coversPoints = new ArrayList<>();
    private ArrayList<DataPoint> totalRevenuePoints = new ArrayList<>();
    private ArrayList<DataPoint> tablePoints = new ArrayList<>();
    private ArrayList<DataPoint> takeawayPoints = new ArrayList<>();
    private ArrayList<DataPoint> counterPoints = new ArrayList<>();

    public double getTotalRevenue() {
        return totalRevenue;
    }

    public void setTotalRevenue(double totalRevenue) {
        this.totalRevenue = totalRevenue;
    }

    public ArrayList<DataPoint> getCoversPoints() {
        return coversPoints;
    }

    public void setCoversPoints(ArrayList<DataPoint> coversPoints) {
        this.coversPoints = coversPoints;
    }

    public ArrayList<DataPoint> getTotalRevenuePoints() {
        return totalRevenuePoints;
    }

    public void setTotalRevenuePoints(ArrayList<DataPoint> totalRevenuePoints) {
        this.totalRevenuePoints = totalRevenuePoints;
    }

    /**
     * Revenue from tables.
     */
    public ArrayList<DataPoint> getTablePoints() {
        return tablePoints;
    }

    public void setTablePoints(ArrayList<DataPoint> tablePoints) {
        this.tablePoints = tablePoints;
    }

    /**
     * Revenue from takeaways.
     */
    public ArrayList<DataPoint> getTakeawayPoints() {
        return takeawayPoints;
    }

    public void setTakeawayPoints(ArrayList<DataPoint> takeawayPoints) {
        this.takeawayPoints = takeawayPoints;
    }

    /**
     * Revenue from the counter.
     */
    public ArrayList<DataPoint> getCounterPoints() {
        return counterPoints;
    }

    public void setCounterPoints(ArrayList<DataPoint> counterPoints) {
        this.counterPoints = counterPoints;
    }
}
