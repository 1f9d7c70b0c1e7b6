package fragments;

import androidx.fragment.app.Fragment;

import com.zallerex.ordersmanager.R;

/**
 * The annual statistics page: it only supplies the widgets, which StatisticsActivity looks up by
 * id and fills.
 */
public class AnnualStatisticsFragment extends Fragment {
    public AnnualStatisticsFragment() {
        super(R.layout.fragment_statistiche_annuali);
    }
}
