package comparators;

import java.util.Comparator;

import models.StatisticsItem;

/**
 * Orders statistics items by quantity sold, highest first.
 */
public class QuantityComparator implements Comparator<StatisticsItem> {
    @Override
    public int compare(StatisticsItem a, StatisticsItem b) {
        return Integer.compare(b.getQuantity(), a.getQuantity());
    }
}
