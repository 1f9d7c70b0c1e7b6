package fragments;

import androidx.fragment.app.Fragment;

import com.zallerex.ordersmanager.R;

/**
 * The daily statistics page: it only supplies the widgets, which StatisticsActivity looks up by id
 * and fills.
 */
public class DailyStatisticsFragment extends Fragment {
    public DailyStatisticsFragment() {
        super(R.layout.fragment_statistiche_giornaliere);
    }
}
