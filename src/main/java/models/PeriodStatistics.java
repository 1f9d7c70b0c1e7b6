package models;

import com.jjoe64.graphview.series.DataPoint;

import java.util.ArrayList;

/**
 * The figures of a year or a month: those of a day, plus the total revenue and the graph series,
 * one point per month of the year or per day of the month.
 */
public class PeriodStatistics extends DailyStatistics {
    private double totalRevenue;
    private final ArrayList<DataPoint> coversPoints = new ArrayList<>();
    private final ArrayList<DataPoint> totalRevenuePoints = new ArrayList<>();
    private final ArrayList<DataPoint> tablePoints = new ArrayList<>();
    private final ArrayList<DataPoint> takeawayPoints = new ArrayList<>();
    private final ArrayList<DataPoint> counterPoints = new ArrayList<>();

    public double getTotalRevenue() {
        return totalRevenue;
    }

    public void setTotalRevenue(double totalRevenue) {
        this.totalRevenue = totalRevenue;
    }

    public ArrayList<DataPoint> getCoversPoints() {
        return coversPoints;
    }

    public ArrayList<DataPoint> getTotalRevenuePoints() {
        return totalRevenuePoints;
    }

    /**
     * Revenue from tables.
     */
    public ArrayList<DataPoint> getTablePoints() {
        return tablePoints;
    }

    /**
     * Revenue from takeaways.
     */
    public ArrayList<DataPoint> getTakeawayPoints() {
        return takeawayPoints;
    }

    /**
     * Revenue from the counter.
     */
    public ArrayList<DataPoint> getCounterPoints() {
        return counterPoints;
    }

}
