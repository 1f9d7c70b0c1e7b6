package comparators;

import java.util.Comparator;

import models.DishCategory;

/**
 * Orders dish types by name, alphabetically and ignoring case; a missing name comes first.
 */
public class CourseTypeComparator implements Comparator<DishCategory> {
    @Override
    public int compare(DishCategory a, DishCategory b) {
        String first = a.getName() == null ? "" : a.getName();
        String second = b.getName() == null ? "" : b.getName();
        return first.compareToIgnoreCase(second);
    }
}
