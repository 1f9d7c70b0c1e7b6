package comparators;

import java.util.Comparator;

import models.Beverage;

/**
 * Orders beverages by name, alphabetically and ignoring case; a missing name comes first.
 */
public class BevandaComparator implements Comparator<Beverage> {
    @Override
    public int compare(Beverage a, Beverage b) {
        String first = a.getName() == null ? "" : a.getName();
        String second = b.getName() == null ? "" : b.getName();
        return first.compareToIgnoreCase(second);
    }
}
