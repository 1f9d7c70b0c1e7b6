package comparators;

import java.util.Comparator;

import models.Course;

/**
 * Orders dishes of the menu by name, alphabetically and ignoring case; a missing name comes first.
 */
public class CourseComparator implements Comparator<Course> {
    @Override
    public int compare(Course a, Course b) {
        String first = a.getName() == null ? "" : a.getName();
        String second = b.getName() == null ? "" : b.getName();
        return first.compareToIgnoreCase(second);
    }
}
