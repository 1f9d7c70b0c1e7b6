package fragments;

import androidx.fragment.app.Fragment;

import com.zallerex.ordersmanager.R;

/**
 * The monthly statistics page: it only supplies the widgets, which StatisticsActivity looks up by
 * id and fills.
 */
public class MonthlyStatisticsFragment extends Fragment {
    public MonthlyStatisticsFragment() {
        super(R.layout.fragment_statistiche_mensili);
    }
}
