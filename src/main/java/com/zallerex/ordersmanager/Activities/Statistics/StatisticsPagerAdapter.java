/*
 * Supplies the three statistics pages to ViewPager2: position 0 daily, 1 monthly, 2 annual, the
 * order the activity uses for tab titles and reloads.
 */
package com.zallerex.ordersmanager.Activities.Statistics;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import fragments.AnnualStatisticsFragment;
import fragments.DailyStatisticsFragment;
import fragments.MonthlyStatisticsFragment;

class StatisticsPagerAdapter extends FragmentStateAdapter
{
	StatisticsPagerAdapter(FragmentActivity fa)
	{
		super(fa);
	}

	@Override
	public Fragment createFragment(int position)
	{
		Fragment result;
		switch (position)
		{
			case 0:
				result = new DailyStatisticsFragment();
				break;

			case 1:
				result = new MonthlyStatisticsFragment();
				break;

			case 2:
				result = new AnnualStatisticsFragment();
				break;

			default:
				// Positions outside 0 to 2 fall back to a daily page.
				result = new DailyStatisticsFragment();
		}
		return result;
	}

	@Override
	public int getItemCount()
	{
		return 3;
	}
}
