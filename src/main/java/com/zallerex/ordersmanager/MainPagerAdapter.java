package com.zallerex.ordersmanager;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Supplies the four pages of the main screen; positions must match the tab titles set in
 * MainActivity (0 tables, 1 dishes, 2 beverages, 3 summary).
 */
class MainPagerAdapter extends FragmentStateAdapter
{
	MainPagerAdapter(FragmentActivity fa)
	{
		super(fa);
	}

	@Override
	public Fragment createFragment(int position)
	{
		int layoutId;
		switch (position)
		{
			case 0:
				layoutId = R.layout.fragment_tavoli;
				break;

			case 1:
				layoutId = R.layout.fragment_portate;
				break;

			case 2:
				layoutId = R.layout.fragment_bevande;
				break;

			case 3:
				layoutId = R.layout.fragment_riepilogo;
				break;

			// Any position outside 0-3 falls back to the tables page.
			default:
				layoutId = R.layout.fragment_tavoli;
		}
		return PageFragment.newInstance(layoutId);
	}

	@Override
	public int getItemCount()
	{
		// Must stay in step with the positions handled in createFragment.
		return 4;
	}

	/**
	 * One page: it inflates its layout and, on the dish and beverage pages, reloads the list as the
	 * search text changes. MainActivity finds the page's views with its own findViewById, and the
	 * android:onClick handlers of the layout resolve on MainActivity because the fragment's
	 * inflater carries the activity as its context.
	 */
	public static class PageFragment extends Fragment
	{
		private static final String ARG_LAYOUT_ID = "layoutId";

		static PageFragment newInstance(int layoutId)
		{
			PageFragment fragment = new PageFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_LAYOUT_ID, layoutId);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View page = inflater.inflate(requireArguments().getInt(ARG_LAYOUT_ID), container, false);
			MainActivity activity = (MainActivity) requireActivity();
			EditText edtCercaPortate = page.findViewById(R.id.edtCercaPortate);
			if (edtCercaPortate != null) {
				edtCercaPortate.addTextChangedListener(new SearchWatcher(activity::loadPortate));
			}
			EditText edtCercaBevande = page.findViewById(R.id.edtCercaBevande);
			if (edtCercaBevande != null) {
				edtCercaBevande.addTextChangedListener(new SearchWatcher(activity::loadBeverages));
			}
			return page;
		}
	}

	private static class SearchWatcher implements TextWatcher
	{
		private final Runnable search;

		SearchWatcher(Runnable search)
		{
			this.search = search;
		}

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			search.run();
		}
		@Override public void afterTextChanged(Editable s) {}
	}
}
