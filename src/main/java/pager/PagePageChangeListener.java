package pager;

import androidx.viewpager2.widget.ViewPager2;

import com.zallerex.ordersmanager.MainActivity;

/**
 * Page-change callback of MainActivity's pager. The pager reports its first page once it has been
 * filled, before any tab is selected, and the tables are loaded then. Later pages are loaded by
 * the tab listener when their tab is selected.
 */
public class PagePageChangeListener extends ViewPager2.OnPageChangeCallback {
    private final MainActivity activity;
    private boolean firstPageShown;

    public PagePageChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        if (!firstPageShown) {
            firstPageShown = true;
            if (position == 0) {
                activity.loadTables(false);
            }
        }
    }
}
