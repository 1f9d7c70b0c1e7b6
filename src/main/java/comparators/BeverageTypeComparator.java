package comparators;

import java.util.Comparator;

import models.BeverageCategory;

/**
 * Orders beverage types by name, alphabetically and ignoring case; a missing name comes first.
 */
public class BeverageTypeComparator implements Comparator<BeverageCategory> {
    @Override
    public int compare(BeverageCategory a, BeverageCategory b) {
        String first = a.getName() == null ? "" : a.getName();
        String second = b.getName() == null ? "" : b.getName();
        return first.compareToIgnoreCase(second);
    }
}
