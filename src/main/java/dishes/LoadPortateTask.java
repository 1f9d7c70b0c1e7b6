package dishes;

import com.zallerex.ordersmanager.MainActivity;

import app.database.dao.CourseDao;

import comparators.CourseComparator;
import comparators.DishCategoryComparator;

import models.Course;
import models.DishCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import tasks.BackgroundTask;

/**
 * Finds the active dishes whose name holds the search text for MainActivity.showPortateList: every
 * dish type of the catalog, sorted by name, and the matching dishes sorted by name under their
 * type's name.
 */
public class LoadPortateTask implements BackgroundTask {
    private final MainActivity activity;
    private final String search;
    private final HashMap<String, DishCategory> catalog;

    public LoadPortateTask(MainActivity activity, String search, HashMap<String, DishCategory> catalog) {
        this.activity = activity;
        this.search = search;
        this.catalog = catalog;
    }

    @Override
    public Runnable run() {
        if (catalog != null && !catalog.isEmpty()) {
            try {
                ArrayList<DishCategory> categories = new ArrayList<>(catalog.values());
                Collections.sort(categories, new DishCategoryComparator());
                HashMap<String, ArrayList<Course>> courses = new HashMap<>();
                ArrayList<Course> found = CourseDao.searchActiveByName(activity, search, catalog);
                Collections.sort(found, new CourseComparator());
                for (Course course : found) {
                    courses.computeIfAbsent(course.getCategory().getName(), name -> new ArrayList<>()).add(course);
                }
                return () -> activity.showPortateList(categories, courses, search);
            } catch (Exception e) {
                // Handled as below.
            }
        }
        // With no dish types there is nothing to list, and after a failed read a new load would
        // only fail again, so showPortateList is not called: the list is loaded again when its tab
        // is selected.
        return () -> { };
    }
}
