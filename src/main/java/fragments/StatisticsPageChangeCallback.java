package fragments;

import androidx.viewpager2.widget.ViewPager2;

import com.zallerex.ordersmanager.Activities.Statistics.StatisticsActivity;

/**
 * Sets up the spinners of a statistics page the first time that page is selected (0 daily, 1
 * monthly, 2 annual, as in StatisticsPagerAdapter). Later selections keep the values chosen there;
 * reselecting the tab resets them.
 */
public class StatisticsPageChangeCallback extends ViewPager2.OnPageChangeCallback {
    private final StatisticsActivity activity;
    private final boolean[] pagesReady = new boolean[3];

    public StatisticsPageChangeCallback(StatisticsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        if (pagesReady[position])
            return;
        pagesReady[position] = true;

        switch (position) {
            case 2:
                activity.initAnnualSpinner();
                break;
            case 1:
                activity.initMonthlySpinners();
                break;
            case 0:
                activity.setupDailySpinners();
                break;
        }
    }
}
