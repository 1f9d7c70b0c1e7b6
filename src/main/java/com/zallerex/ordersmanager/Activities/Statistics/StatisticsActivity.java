/*
 * Shows daily, monthly and annual statistics for one user on three pager tabs, using the user id
 * from the launching intent. Each tab's load button disables itself and starts a loader on a
 * TaskRunner. The public show methods take a result, re-enable that tab's button and fill its food
 * and beverage lists, text fields and, for months and years, charts. Both lists are grouped under
 * categories read once from the database and cached in two fields. Deleting asks for confirmation
 * before a deleter task runs, and reloadCurrentTab restarts the loader for whichever tab is
 * selected.
 */
package com.zallerex.ordersmanager.Activities.Statistics;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.zallerex.ordersmanager.R;

import adapters.StatisticsExpandableAdapter;
import app.database.dao.CourseDao;
import app.database.dao.CourseTypeDao;
import app.database.dao.DrinkDao;
import app.database.dao.DrinkTypeDao;
import app.print.DateUtils;

import models.Beverage;
import models.BeverageCategory;
import models.Course;
import models.DailyStatistics;
import models.DishCategory;
import models.PeriodStatistics;
import models.StatisticsItem;

import fragments.StatisticsPageChangeCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import tasks.TaskRunner;

import statistics.AnnualStatisticsLoader;
import statistics.DailyStatisticsLoader;
import statistics.MonthlyStatisticsLoader;
import statistics.StatisticsDeleter;

import comparators.BeverageTypeComparator;
import comparators.DishCategoryComparator;
import comparators.QuantityComparator;

public class StatisticsActivity extends AppCompatActivity
{

	/**
	 * Read from the intent in onCreate and kept across recreation through the saved instance
	 * state; it is handed to every loader and to the deleter.
	 */
	private String userId;
	/**
	 * Filled on first use by getBeverageCategories and then reused for every later list, so
	 * categories added while the activity lives are not picked up.
	 */
	private HashMap<String, BeverageCategory> beverageCategories;
	/**
	 * Filled on first use by getFoodCategories and reused afterwards, the same way as the beverage
	 * map.
	 */
	private HashMap<String, DishCategory> foodCategories;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_statistics);

		Intent intent = this.getIntent();
		// getStringExtra yields null when the intent lacks this extra, and that null would then go
		// to every loader.
		this.userId = intent.getStringExtra(this.getString(R.string.IdUtente));

		// The tabs are built after setContentView because setupTabs looks up the pager and tab
		// views in the inflated layout.
		this.setupTabs();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stored under a literal key that onRestoreInstanceState reads back; restore runs after
		// onCreate, so the saved id replaces the one read from the intent.
		outState.putString("IdUtente", this.userId);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
		if (savedState.containsKey("IdUtente"))
			this.userId = savedState.getString("IdUtente");
	}

	//<editor-fold desc="Utils">
	// Sets the list height to the sum of its rows' heights plus the dividers
	private static void setExpandableListHeight(final ExpandableListView list)
	{
		// For an ExpandableListView this is the flat adapter, whose rows are the group headers
		// plus the children of expanded groups, so collapsed children add no height.
		Adapter listAdapter = list.getAdapter();
		if (listAdapter == null)
			return;

		int totalHeight = 0;
		// Rows are measured with unspecified mode so each one reports its full content height
		// rather than a height clipped to the list.
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.UNSPECIFIED);
		View view = null;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			// The previous row is passed back as the convert view so the adapter may reuse it;
			// only the measured height of each row is kept.
			view = listAdapter.getView(i, view, list);

			view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += view.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = list.getLayoutParams();
		// One divider between each pair of rows; for example three rows of 50 px with a 2 px
		// divider give 150 + 2 × 2 = 154 px.
		params.height = totalHeight + (list.getDividerHeight() * (listAdapter.getCount() - 1));
		list.setLayoutParams(params);
	}
	/**
	 * Builds one row per beverage id that the DAO resolves, carrying category name, beverage name
	 * and quantity; ids with no match are dropped. Rows are sorted by QuantityComparator, then
	 * split into one group per category in BeverageTypeComparator order. Filtering the sorted list
	 * keeps that quantity order inside each group. For example {a: 5, b: 2}, both in one category,
	 * give one group with two rows. The DAO lookup runs even when the list view is null.
	 */
	private void populateBeverageList(HashMap<String, Integer> beverageQuantities, ExpandableListView list)
	{
		HashMap<String, Beverage> beverages = DrinkDao.findByIds(
				this, beverageQuantities.keySet(), this.getBeverageCategories()
		);

		if (list != null)
		{
			ArrayList<StatisticsItem> statistics = new ArrayList<>();

			// Add quantities for each beverage
			for (Map.Entry<String, Integer> pair: beverageQuantities.entrySet())
			{
				Beverage beverage = beverages.get(pair.getKey());
				if (beverage != null)
				{
					StatisticsItem statItem = new StatisticsItem(
							beverage.getCategory().getName(), beverage.getName(), pair.getValue()
					);
					statistics.add(statItem);
				}
			}

			// Sort the values
			Collections.sort(statistics, new QuantityComparator());

			// Fill the adapter
			ArrayList<String> titles = new ArrayList<>();
			HashMap<String, ArrayList<StatisticsItem>> items = new HashMap<>();
			ArrayList<BeverageCategory> categories = new ArrayList<>(this.getBeverageCategories().values());
			// Sorting the categories fixes the order of the groups, because titles are appended in
			// this loop order.
			Collections.sort(categories, new BeverageTypeComparator());
			for (BeverageCategory category: categories)
			{
				ArrayList<StatisticsItem> categoryStatisticsItems = this.filterItemsByCategory(
						category.getName(), statistics
				);

				// Categories with no rows get no group, so titles and the item map's keys match
				// one to one and group index i below is titles[i].
				if (categoryStatisticsItems.size() > 0)
				{
					titles.add(category.getName());
					items.put(category.getName(), categoryStatisticsItems);
				}
			}

			StatisticsExpandableAdapter adapter = new StatisticsExpandableAdapter(
					this,
					R.layout.listview_ordereditem_row,
					titles,
					items
			);
			// A fresh adapter replaces any earlier one, so reloading a period replaces the
			// previous rows instead of adding to them.
			list.setAdapter(adapter);

			// Expand all groups
			for (int i = 0; i < titles.size(); i++)
				list.expandGroup(i);

			// Must come after expanding the groups, because the flat adapter counts child rows
			// only for expanded groups.
			setExpandableListHeight(list);
		}
	}
	/**
	 * Works like populateBeverageList, but resolves the ids through CourseDao with the dish
	 * categories and orders groups with DishCategoryComparator; ids with no matching course are
	 * dropped.
	 */
	private void populateFoodList(HashMap<String, Integer> foodQuantities, ExpandableListView list)
	{
		HashMap<String, Course> foods = CourseDao.findByIds(
				this, foodQuantities.keySet(), this.getFoodCategories()
		);

		if (list != null)
		{
			ArrayList<StatisticsItem> statistics = new ArrayList<>();

			// Add quantities for each food
			for (Map.Entry<String, Integer> pair: foodQuantities.entrySet())
			{
				Course dish = foods.get(pair.getKey());
				if (dish != null)
				{
					StatisticsItem statItem = new StatisticsItem(
							dish.getCategory().getName(), dish.getName(), pair.getValue()
					);
					statistics.add(statItem);
				}
			}

			// Sort the values
			Collections.sort(statistics, new QuantityComparator());

			// Fill the adapter
			ArrayList<String> titles = new ArrayList<>();
			HashMap<String, ArrayList<StatisticsItem>> items = new HashMap<>();
			ArrayList<DishCategory> categories = new ArrayList<>(this.getFoodCategories().values());
			// Group order comes from this sort, as titles are appended in loop order.
			Collections.sort(categories, new DishCategoryComparator());
			for (DishCategory category: categories)
			{
				ArrayList<StatisticsItem> categoryStatisticsItems = this.filterItemsByCategory(
						category.getName(), statistics
				);

				// Empty categories get no group, keeping titles aligned with the group indices
				// expanded below.
				if (categoryStatisticsItems.size() > 0)
				{
					titles.add(category.getName());
					items.put(category.getName(), categoryStatisticsItems);
				}
			}

			StatisticsExpandableAdapter adapter = new StatisticsExpandableAdapter(
					this,
					R.layout.listview_ordereditem_row,
					titles,
					items
			);
			list.setAdapter(adapter);

			// Expand all groups
			for (int i = 0; i < titles.size(); i++)
				list.expandGroup(i);

			// Measured after expansion so the children of every group are counted in the height.
			setExpandableListHeight(list);
		}
	}
	//</editor-fold>

	//<editor-fold desc="Annual Statistics">
	private void loadAnnualStatistics()
	{
		Spinner yearSpinner = this.findViewById(R.id.spnAnnoAnnuali);
		if (yearSpinner != null)
		{
			// The cast unboxes the selected Integer, so the spinner must already have been filled
			// by initAnnualSpinner.
			int year = (int)yearSpinner.getSelectedItem();

			AnnualStatisticsLoader loader = new AnnualStatisticsLoader(this, this.userId, year);
			// The load button stays disabled from its click handler until showAnnualStatistics
			// re-enables it.
			new TaskRunner(loader).run();
		}
	}
	public void showAnnualStatistics(PeriodStatistics statistics)
	{
		// A null result changes nothing, not even the load button, which then stays disabled.
		if (statistics != null)
		{
			View btnCaricaStatisticheAnnuali = this.findViewById(R.id.btnCaricaStatisticheAnnuali);
			if (btnCaricaStatisticheAnnuali != null)
				btnCaricaStatisticheAnnuali.setEnabled(true);

			this.populateFoodList(
					statistics.getCourseQuantities(),
					this.findViewById(R.id.lstAnnualiPortateConsumate)
			);

			this.populateBeverageList(
					statistics.getBeverageQuantities(),
					this.findViewById(R.id.lstAnnualiBevandeConsumate)
			);

			TextView txvIncassiAnnuali = this.findViewById(R.id.txvIncassiAnnuali);
			TextView txvIncassiAnnualiTavoli = this.findViewById(R.id.txvIncassiAnnualiTavoli);
			TextView txvIncassiAnnualiAsporto = this.findViewById(R.id.txvIncassiAnnualiAsporto);
			TextView txvIncassiAnnualiBanco = this.findViewById(R.id.txvIncassiAnnualiBanco);
			TextView txvScontiAnnuali = this.findViewById(R.id.txvScontiAnnuali);
			TextView txvContiSaldatiAnnuali = this.findViewById(R.id.txvContiSaldatiAnnuali);
			TextView txvCopertiEffettuatiAnnuali = this.findViewById(R.id.txvCopertiEffettuatiAnnuali);
			TextView txvComandeEffettuateAnnuali = this.findViewById(R.id.txvComandeEffettuateAnnuali);

			// The eight fields are written only when all of them exist; if any one is missing,
			// none of them is updated.
			if (txvIncassiAnnuali != null && txvIncassiAnnualiTavoli != null && txvIncassiAnnualiAsporto != null
					&& txvIncassiAnnualiBanco != null && txvContiSaldatiAnnuali != null && txvCopertiEffettuatiAnnuali != null
					&& txvComandeEffettuateAnnuali != null && txvScontiAnnuali != null)
			{
				// The append_valuta format takes the amount as its only argument.
				txvIncassiAnnuali.setText(this.getString(R.string.append_valuta, statistics.getTotalRevenue()));
				txvIncassiAnnualiTavoli.setText(this.getString(R.string.append_valuta, statistics.getTableRevenue()));
				txvIncassiAnnualiAsporto.setText(this.getString(R.string.append_valuta, statistics.getTakeawayRevenue()));
				txvIncassiAnnualiBanco.setText(this.getString(R.string.append_valuta, statistics.getCounterRevenue()));
				txvScontiAnnuali.setText(this.getString(R.string.append_valuta, statistics.getDiscounts()));
				txvContiSaldatiAnnuali.setText(String.valueOf(statistics.getPaidBills()));
				txvCopertiEffettuatiAnnuali.setText(String.valueOf(statistics.getCovers()));
				txvComandeEffettuateAnnuali.setText(String.valueOf(statistics.getOrders()));
			}

			GraphView graphIncassiAnnuali = this.findViewById(R.id.graphIncassiAnnuali);
			if (graphIncassiAnnuali != null)
				this.fillRevenueChart(graphIncassiAnnuali, statistics, true);

			GraphView graphCopertiAnnuali = this.findViewById(R.id.graphCopertiAnnuali);
			if (graphCopertiAnnuali != null)
				this.fillCoversChart(graphCopertiAnnuali, statistics, true);
		}
	}
	/**
	 * Public so it can run again when the annual tab is reselected; each call resets the choice to
	 * the last year in the list.
	 */
	public void initAnnualSpinner()
	{
		ArrayList<Integer> years = DateUtils.getYears();
		ArrayAdapter<Integer> yearArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, years);
		Spinner yearSpinner = this.findViewById(R.id.spnAnnoAnnuali);
		if (yearSpinner != null)
		{
			yearSpinner.setAdapter(yearArrayAdapter);
			// Selects the last entry of the years list; with an empty list the position would be
			// -1.
			yearSpinner.setSelection(years.size() - 1);
		}
	}
	//</editor-fold>

	//<editor-fold desc="Monthly statistics">
	public void showMonthlyStatistics(PeriodStatistics statistics)
	{
		// Mirrors showAnnualStatistics for the monthly views: a null result changes nothing,
		// otherwise the button is re-enabled and lists, texts and charts are filled with the
		// monthly axis titles.
		if (statistics != null)
		{
			View btnCaricaStatisticheMensili = this.findViewById(R.id.btnCaricaStatisticheMensili);
			if (btnCaricaStatisticheMensili != null)
				btnCaricaStatisticheMensili.setEnabled(true);

			this.populateFoodList(
					statistics.getCourseQuantities(),
					this.findViewById(R.id.lstMensiliPortateConsumate)
			);

			this.populateBeverageList(
					statistics.getBeverageQuantities(),
					this.findViewById(R.id.lstMensiliBevandeConsumate)
			);

			TextView txvIncassiMensili = this.findViewById(R.id.txvIncassiMensili);
			TextView txvIncassiMensiliTavoli = this.findViewById(R.id.txvIncassiMensiliTavoli);
			TextView txvIncassiMensiliAsporto = this.findViewById(R.id.txvIncassiMensiliAsporto);
			TextView txvIncassiMensiliBanco = this.findViewById(R.id.txvIncassiMensiliBanco);
			TextView txvScontiMensili = this.findViewById(R.id.txvScontiMensili);
			TextView txvContiSaldatiMensili = this.findViewById(R.id.txvContiSaldatiMensili);
			TextView txvCopertiEffettuatiMensili = this.findViewById(R.id.txvCopertiEffettuatiMensili);
			TextView txvComandeEffettuateMensili = this.findViewById(R.id.txvComandeEffettuateMensili);

			// Writes happen only when all eight monthly fields exist.
			if (txvIncassiMensili != null && txvIncassiMensiliTavoli != null && txvIncassiMensiliAsporto != null
					&& txvIncassiMensiliBanco != null && txvContiSaldatiMensili != null && txvCopertiEffettuatiMensili != null
					&& txvComandeEffettuateMensili != null && txvScontiMensili != null)
			{
				txvIncassiMensili.setText(this.getString(R.string.append_valuta, statistics.getTotalRevenue()));
				txvIncassiMensiliTavoli.setText(this.getString(R.string.append_valuta, statistics.getTableRevenue()));
				txvIncassiMensiliAsporto.setText(this.getString(R.string.append_valuta, statistics.getTakeawayRevenue()));
				txvIncassiMensiliBanco.setText(this.getString(R.string.append_valuta, statistics.getCounterRevenue()));
				txvScontiMensili.setText(this.getString(R.string.append_valuta, statistics.getDiscounts()));
				txvContiSaldatiMensili.setText(String.valueOf(statistics.getPaidBills()));
				txvCopertiEffettuatiMensili.setText(String.valueOf(statistics.getCovers()));
				txvComandeEffettuateMensili.setText(String.valueOf(statistics.getOrders()));
			}

			GraphView graphIncassiMensili = this.findViewById(R.id.graphIncassiMensili);
			if (graphIncassiMensili != null)
				this.fillRevenueChart(graphIncassiMensili, statistics, false);

			GraphView graphCopertiMensili = this.findViewById(R.id.graphCopertiMensili);
			if (graphCopertiMensili != null)
				this.fillCoversChart(graphCopertiMensili, statistics, false);
		}
	}
	private void loadMonthlyStatistics()
	{
		int year;
		int month;

		// Load combo box items
		Spinner monthSpinner = this.findViewById(R.id.spnMeseMensili);
		Spinner yearSpinner = this.findViewById(R.id.spnAnnoMensili);

		if (monthSpinner != null && yearSpinner != null)
		{
			// Load combo box selected values
			year = (int)yearSpinner.getSelectedItem();
			// The month passed on is the value shown in the spinner, taken from
			// DateUtils.getMonths, not the spinner position.
			month = (int)monthSpinner.getSelectedItem();

			// Load the statistics for the selected period
			MonthlyStatisticsLoader loader = new MonthlyStatisticsLoader(this, this.userId, year, month);
			// The button disabled by the click handler is re-enabled only by
			// showMonthlyStatistics.
			new TaskRunner(loader).run();
		}
	}
	/**
	 * Reset by a tab reselection as well: year goes back to the last entry and month to the
	 * current month's position.
	 */
	public void initMonthlySpinners()
	{
		ArrayList<Integer> years = DateUtils.getYears();
		ArrayAdapter<Integer> yearArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, years);
		Spinner spnAnnoMensili = this.findViewById(R.id.spnAnnoMensili);
		if (spnAnnoMensili != null)
		{
			spnAnnoMensili.setAdapter(yearArrayAdapter);
			spnAnnoMensili.setSelection(years.size() - 1);
		}

		ArrayList<Integer> months = DateUtils.getMonths();
		ArrayAdapter<Integer> monthsArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, months);
		Spinner monthSpinner = this.findViewById(R.id.spnMeseMensili);
		if (monthSpinner != null)
		{
			monthSpinner.setAdapter(monthsArrayAdapter);
			// Calendar.MONTH is zero based and is used here as a position in the months list; in
			// March it selects position 2, the third entry.
			monthSpinner.setSelection(Calendar.getInstance().get(Calendar.MONTH));
		}
	}
	//</editor-fold>

	//<editor-fold desc="Daily statistics">
	public void showDailyStatistics(DailyStatistics statistics)
	{
		// The daily view has no charts; a null result changes nothing, including the disabled
		// button.
		if (statistics != null)
		{
			View btnCaricaStatisticheGiornaliere = this.findViewById(R.id.btnCaricaStatisticheGiornaliere);
			if (btnCaricaStatisticheGiornaliere != null)
				btnCaricaStatisticheGiornaliere.setEnabled(true);

			this.populateFoodList(
					statistics.getCourseQuantities(),
					this.findViewById(R.id.lstGiornalierePortateConsumate)
			);

			this.populateBeverageList(
					statistics.getBeverageQuantities(),
					this.findViewById(R.id.lstGiornaliereBevandeConsumate)
			);

			TextView txvIncassiTavoli = this.findViewById(R.id.txvIncassiTavoli);
			TextView txvIncassiAsporto = this.findViewById(R.id.txvIncassiAsporto);
			TextView txvIncassiBanco = this.findViewById(R.id.txvIncassiBanco);
			TextView txvIncassiTotali = this.findViewById(R.id.txvIncassiTotali);
			TextView txvSconti = this.findViewById(R.id.txvSconti);

			if (txvIncassiTavoli != null && txvIncassiAsporto != null && txvIncassiBanco != null && txvIncassiTotali != null && txvSconti != null)
			{
				txvIncassiTavoli.setText(this.getString(R.string.append_valuta, statistics.getTableRevenue()));
				txvIncassiAsporto.setText(this.getString(R.string.append_valuta, statistics.getTakeawayRevenue()));
				txvIncassiBanco.setText(this.getString(R.string.append_valuta, statistics.getCounterRevenue()));
				// The daily total is the sum of the three revenues; for example 100 + 20 + 5 gives
				// 125.
				txvIncassiTotali.setText(this.getString(R.string.append_valuta, statistics.getTableRevenue() + statistics.getTakeawayRevenue() + statistics.getCounterRevenue()));
				txvSconti.setText(this.getString(R.string.append_valuta, statistics.getDiscounts()));
			}

			TextView txvNumeroConti = this.findViewById(R.id.txvNumeroConti);
			TextView txvNumeroCoperti = this.findViewById(R.id.txvNumeroCoperti);
			TextView txvNumeroComande = this.findViewById(R.id.txvNumeroComande);

			// Counts are written only when all three fields exist, apart from the revenue fields
			// above.
			if (txvNumeroConti != null && txvNumeroCoperti != null && txvNumeroComande != null)
			{
				txvNumeroConti.setText(String.valueOf(statistics.getPaidBills()));
				txvNumeroCoperti.setText(String.valueOf(statistics.getCovers()));
				txvNumeroComande.setText(String.valueOf(statistics.getOrders()));
			}
		}
	}
	/**
	 * Replaces the day spinner's adapter with the days DateUtils.getDays returns for this year and
	 * month, so any earlier day choice is not kept.
	 */
	private void populateDaySpinner(int year, int month)
	{
		ArrayList<Integer> days = DateUtils.getDays(year, month);
		ArrayAdapter<Integer> dayArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, days);
		Spinner daySpinner = this.findViewById(R.id.spnGiornoGiornaliere);
		if (daySpinner != null)
			daySpinner.setAdapter(dayArrayAdapter);
	}
	/**
	 * Builds year and month spinners whose selection listeners rebuild the day list from both
	 * current values, then fills the day list once for the default year and month. Public so a
	 * reselected daily tab can reset all three choices.
	 */
	public void setupDailySpinners()
	{
		// Setup year combobox
		ArrayList<Integer> years = DateUtils.getYears();
		ArrayAdapter<Integer> yearArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, years);
		final Spinner spnAnnoGiornaliere = this.findViewById(R.id.spnAnnoGiornaliere);
		int lastYearIndex = years.size() - 1;
		//Set the adapter for the years combobox
		if (spnAnnoGiornaliere != null)
		{
			spnAnnoGiornaliere.setAdapter(yearArrayAdapter);
			//Set the default value on the combo box
			spnAnnoGiornaliere.setSelection(lastYearIndex);
			//Add a trigger when the selection changes
			spnAnnoGiornaliere.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
				{
					// Repopulate the days combo box
					int year = (int)spnAnnoGiornaliere.getSelectedItem();
					Spinner spnMeseGiornaliere = StatisticsActivity.this.findViewById(R.id.spnMeseGiornaliere);
					// Without the month spinner the day list is left as it was.
					if (spnMeseGiornaliere != null)
					{
						int month = (int)spnMeseGiornaliere.getSelectedItem();
						StatisticsActivity.this.populateDaySpinner(year, month);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parentView) {}
			});
		}

		// Setup months combobox
		ArrayList<Integer> months = DateUtils.getMonths();
		ArrayAdapter<Integer> monthArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, months);
		final Spinner spnMeseGiornaliere = this.findViewById(R.id.spnMeseGiornaliere);
		int currentMonthIndex = Calendar.getInstance().get(Calendar.MONTH);
		//Set the adapter for the months combobox
		if (spnMeseGiornaliere != null)
		{
			spnMeseGiornaliere.setAdapter(monthArrayAdapter);
			//Set the default value on the combo box
			spnMeseGiornaliere.setSelection(currentMonthIndex);
			//Add a trigger when the selection changes
			spnMeseGiornaliere.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
				{
					// The month is read here and the year from the other spinner, so the day list
					// always matches both current selections.
					int month = (int)spnMeseGiornaliere.getSelectedItem();
					// Repopulate the days combo box
					Spinner spnAnnoGiornaliere = StatisticsActivity.this.findViewById(R.id.spnAnnoGiornaliere);
					if (spnAnnoGiornaliere != null)
					{
						int year = (int)spnAnnoGiornaliere.getSelectedItem();
						StatisticsActivity.this.populateDaySpinner(year, month);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parentView) {}
			});
		}

		// Populate days combo box
		this.populateDaySpinner(years.get(lastYearIndex), months.get(currentMonthIndex));
	}
	private void loadDailyStatistics()
	{
		// Load combo box items
		Spinner daySpinner = this.findViewById(R.id.spnGiornoGiornaliere);
		Spinner monthSpinner = this.findViewById(R.id.spnMeseGiornaliere);
		Spinner yearSpinner = this.findViewById(R.id.spnAnnoGiornaliere);

		// All three spinners must exist; otherwise no loader starts and the button disabled by the
		// click handler stays disabled.
		if (daySpinner != null && monthSpinner != null && yearSpinner != null)
		{
			// Load combo box selected values
			int year = (int)yearSpinner.getSelectedItem();
			int month = (int)monthSpinner.getSelectedItem();
			// The day must have a selection, which populateDaySpinner gives once the day list has
			// items.
			int day = (int)daySpinner.getSelectedItem();

			// Load the statistics for the selected period
			DailyStatisticsLoader loader = new DailyStatisticsLoader(
					this, this.userId,year, month, day
			);
			// Only showDailyStatistics re-enables the daily load button.
			new TaskRunner(loader).run();
		}
	}
	//</editor-fold>

	//<editor-fold desc="Charts">
	private void fillCoversChart(GraphView chart, PeriodStatistics statistics, boolean isAnnual)
	{
		// Clearing first keeps a reload from stacking new bars over the old ones.
		chart.removeAllSeries();

		// Graph title
		chart.setTitle(this.getString(R.string.grafico_coperti_titolo));

		// Y axis (Amount) title
		chart.getGridLabelRenderer().setVerticalAxisTitle(this.getString(R.string.grafico_coperti_asse_y));

		// X axis (Time) title
		chart.getGridLabelRenderer().setHorizontalAxisTitle(isAnnual ?
				this.getString(R.string.grafico_coperti_annuali_asse_x) :
				this.getString(R.string.grafico_coperti_asse_x)
		);

		//Settings for axis size
		chart.getViewport().setXAxisBoundsManual(true);
		chart.getViewport().setYAxisBoundsManual(true);
		chart.getViewport().setMinX(0);
		// X runs from 0 to the point count plus one, so 12 points give a range of 0 to 13.
		chart.getViewport().setMaxX(statistics.getCoversPoints().size() + 1);
		chart.getViewport().setMinY(0);
		// Y tops out at the largest covers value and never goes below 0.
		chart.getViewport().setMaxY(maxValue(statistics.getCoversPoints()));

		// Covers series
		DataPoint[] points = new DataPoint[statistics.getCoversPoints().size()];
		// toArray fills the array sized above with the points.
		points = statistics.getCoversPoints().toArray(points);
		BarGraphSeries<DataPoint> coversSeries = new BarGraphSeries<>(points);
		coversSeries.setSpacing(30);
		coversSeries.setAnimated(true);
		coversSeries.setColor(Color.BLUE);
		coversSeries.setDrawValuesOnTop(true);
		coversSeries.setValuesOnTopColor(Color.RED);
		chart.addSeries(coversSeries);
	}
	private void fillRevenueChart(GraphView chart, PeriodStatistics statistics, boolean isAnnual)
	{
		// Old series are removed so that reloading does not stack bars.
		chart.removeAllSeries();

		// Graph title
		chart.setTitle(this.getString(R.string.grafico_incassi_titolo));

		// Y axis (Amount) title
		chart.getGridLabelRenderer().setVerticalAxisTitle(this.getString(R.string.grafico_incassi_asse_y));

		// X axis (Time) title
		chart.getGridLabelRenderer().setHorizontalAxisTitle(isAnnual ?
				this.getString(R.string.grafico_incassi_annuali_asse_x) :
				this.getString(R.string.grafico_incassi_asse_x)
		);

		//Settings for legend and axis size
		chart.getLegendRenderer().setVisible(true);
		chart.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.TOP);
		chart.getLegendRenderer().setWidth(0);
		chart.getViewport().setXAxisBoundsManual(true);
		chart.getViewport().setYAxisBoundsManual(true);
		chart.getViewport().setMinX(0);
		// X spans 0 to one past the number of total points; for example 31 points give 0 to 32.
		chart.getViewport().setMaxX(statistics.getTotalRevenuePoints().size() + 1);
		chart.getViewport().setMinY(0);
		// Y is scaled to the total series alone, so a bar in another series higher than every
		// total would go past the top.
		chart.getViewport().setMaxY(maxValue(statistics.getTotalRevenuePoints()));

		// Table series
		DataPoint[] points = new DataPoint[statistics.getTablePoints().size()];
		points = statistics.getTablePoints().toArray(points);
		BarGraphSeries<DataPoint> tablesSeries = new BarGraphSeries<>(points);
		tablesSeries.setSpacing(30);
		tablesSeries.setAnimated(true);
		tablesSeries.setColor(Color.GREEN);
		tablesSeries.setTitle(this.getString(R.string.grafico_incassi_legend_Tavoli));
		chart.addSeries(tablesSeries);

		// Takeaway series
		points = new DataPoint[statistics.getTakeawayPoints().size()];
		points = statistics.getTakeawayPoints().toArray(points);
		BarGraphSeries<DataPoint> takeawaySeries = new BarGraphSeries<>(points);
		takeawaySeries.setSpacing(30);
		takeawaySeries.setAnimated(true);
		takeawaySeries.setColor(Color.BLUE);
		takeawaySeries.setTitle(this.getString(R.string.grafico_incassi_legend_Asporto));
		chart.addSeries(takeawaySeries);

		// Counter series
		points = new DataPoint[statistics.getCounterPoints().size()];
		points = statistics.getCounterPoints().toArray(points);
		BarGraphSeries<DataPoint> counterSeries = new BarGraphSeries<>(points);
		counterSeries.setSpacing(30);
		counterSeries.setAnimated(true);
		counterSeries.setColor(Color.YELLOW);
		counterSeries.setTitle(this.getString(R.string.grafico_incassi_legend_Banco));
		chart.addSeries(counterSeries);

		// Total series
		points = new DataPoint[statistics.getTotalRevenuePoints().size()];
		points = statistics.getTotalRevenuePoints().toArray(points);
		BarGraphSeries<DataPoint> totalSeries = new BarGraphSeries<>(points);
		totalSeries.setSpacing(30);
		totalSeries.setAnimated(true);
		totalSeries.setColor(Color.RED);
		totalSeries.setTitle(this.getString(R.string.grafico_incassi_legend_Totali));
		// Only the total bars show their values above them.
		totalSeries.setDrawValuesOnTop(true);
		totalSeries.setValuesOnTopSize(30);
		totalSeries.setValuesOnTopColor(Color.BLACK);
		chart.addSeries(totalSeries);
	}
	//</editor-fold>

	//<editor-fold desc="Tabs">
	private void setTabTitle(TabLayout.Tab tab, int position)
	{
		// Positions 0, 1 and 2 are daily, monthly and annual, the same order
		// StatisticsPagerAdapter uses; any other position leaves the tab text unchanged.
		int titleId;
		switch (position)
		{
			case 2:
				titleId = R.string.tab_annuali;
				break;
			case 1:
				titleId = R.string.tab_mensili;
				break;
			case 0:
				titleId = R.string.tab_giornaliere;
				break;
			default:
				return;
		}

		String title = this.getString(titleId);
		tab.setText(title);
	}
	private void setupTabs()
	{
		FragmentStateAdapter pagerAdapter = new StatisticsPagerAdapter(this);
		ViewPager2 viewPager = this.findViewById(R.id.container);
		if (viewPager != null)
		{
			// With three pages, keeping two offscreen pages keeps every fragment alive, so
			// findViewById from the activity can reach the views of any tab.
			viewPager.setOffscreenPageLimit(2);
			viewPager.setAdapter(pagerAdapter);
			TabLayout tabLayout = this.findViewById(R.id.tabs);
			if (tabLayout != null)
			{
				// Tabs management
				viewPager.registerOnPageChangeCallback(new StatisticsPageChangeCallback(this));
				// The mediator builds one tab per pager page and names each through setTabTitle.
				new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> StatisticsActivity.this.setTabTitle(tab, position)).attach();
				tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
				{
					@Override
					public void onTabSelected(TabLayout.Tab tab) {}

					@Override
					public void onTabUnselected(TabLayout.Tab tab) {}

					@Override
					public void onTabReselected(TabLayout.Tab tab)
					{
						// Reselecting a tab resets that tab's spinners to their defaults.
						switch (tab.getPosition())
						{
							case 2:
								StatisticsActivity.this.initAnnualSpinner();
								break;
							case 1:
								StatisticsActivity.this.initMonthlySpinners();
								break;
							case 0:
								StatisticsActivity.this.setupDailySpinners();
								break;
						}
					}
				});
			}
		}
	}
	//</editor-fold>

	private void deleteStatistics(DialogInterface dialog, int which)
	{
		// Only the positive button deletes; "no" just closes the dialog.
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			StatisticsDeleter deleter = new StatisticsDeleter(this, this.userId);
			new TaskRunner(deleter).run();
		}
	}
	public void btnEliminaStatisticheClick(View view)
	{
		// One listener serves both buttons, and deleteStatistics tells them apart by which.
		DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> this.deleteStatistics(dialog, which);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getString(R.string.conferma_cancellazione_statistiche))
				.setPositiveButton(this.getString(R.string.si), dialogClickListener)
				.setNegativeButton(this.getString(R.string.no), dialogClickListener).show();
	}

	public void btnCaricaStatisticheGiornaliereClick(View view)
	{
		// Disabling blocks repeated loads while one is running; the matching show method turns the
		// button back on.
		view.setEnabled(false);
		this.loadDailyStatistics();
	}

	public void btnCaricaStatisticheMensiliClick(View view)
	{
		view.setEnabled(false);
		this.loadMonthlyStatistics();
	}

	public void btnCaricaStatisticheAnnualiClick(View view)
	{
		view.setEnabled(false);
		this.loadAnnualStatistics();
	}

	public void reloadCurrentTab()
	{
		// Restarts the loader for the selected tab without disabling its button; with no tab
		// selected the position is -1 and nothing runs.
		TabLayout tabLayout = this.findViewById(R.id.tabs);
		if (tabLayout != null)
		{
			switch (tabLayout.getSelectedTabPosition())
			{
				case 0:
					this.loadDailyStatistics();
					break;
				case 1:
					this.loadMonthlyStatistics();
					break;
				case 2:
					this.loadAnnualStatistics();
					break;
			}
		}
	}

	private HashMap<String, BeverageCategory> getBeverageCategories()
	{
		// The DAO is queried again on a later call if it returned null.
		if (this.beverageCategories == null)
			this.beverageCategories = DrinkTypeDao.findAllAsMap(this);

		return this.beverageCategories;
	}
	private HashMap<String, DishCategory> getFoodCategories()
	{
		if (this.foodCategories == null)
			this.foodCategories = CourseTypeDao.findAllAsMap(this);

		return this.foodCategories;
	}
	private double maxValue(ArrayList<DataPoint> points)
	{
		// Starting at 0 makes an empty list give 0 and keeps the result from going negative; Y
		// values 3, 7, 5 give 7.
		double maxVal = 0;
		for (DataPoint point: points)
			if (point.getY() > maxVal)
				maxVal = point.getY();

		return maxVal;
	}
	/**
	 * Matches rows by exact category name and keeps the input order, so a list sorted by quantity
	 * stays sorted within each category.
	 */
	private ArrayList<StatisticsItem> filterItemsByCategory(String typeName, ArrayList<StatisticsItem> items)
	{
		ArrayList<StatisticsItem> filteredItems = new ArrayList<>();
		for (StatisticsItem item: items)
			if (item.getCategoryName().equals(typeName))
				filteredItems.add(item);

		return filteredItems;
	}
}
