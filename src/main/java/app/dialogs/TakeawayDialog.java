/*
 * Shows the open takeaways in a spinner and, on OK, performs the action chosen in configure on the
 * selected one through MainActivity. configure must run before the dialog is built, since the
 * spinner is filled and the action read from the fields it sets.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zallerex.ordersmanager.MainActivity;
import com.zallerex.ordersmanager.R;

import models.Order;
import models.TakeawayInfo;

import java.util.ArrayList;

public class TakeawayDialog extends DialogFragment {

    private ArrayList<TakeawayInfo> items;
    private MainActivity mainActivity;
    /**
     * Decides in onConfirm whether the bill is printed, the takeaway settled or the comanda
     * selection shown.
     */
    private DocumentAction action;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        FragmentActivity activity = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (activity != null) {
            View view = View.inflate(activity, R.layout.dialog_seleziona_asporto, null);
            builder.setView(view)
                    .setPositiveButton(R.string.ok, (dialog, which) -> this.onConfirm(view, dialog, which))
                    .setNegativeButton(R.string.annulla, (dialog, which) -> this.onCancel(dialog, which)
                    );
            this.populateSpinner(view, activity);
        }
        return builder.create();
    }

    private void populateSpinner(View view, Activity activity) {
        // populate list of takeaways
        if (this.items != null) {
            ArrayAdapter<TakeawayInfo> spa = new ArrayAdapter<>(activity, R.layout.spinner_item, this.items);
            Spinner spn = view.findViewById(R.id.spnAsporti);
            spn.setAdapter(spa);
        }
    }

    private void onConfirm(View view, DialogInterface dialog, int which) {
        Spinner spn = view.findViewById(R.id.spnAsporti);
        TakeawayInfo item = (TakeawayInfo) spn.getSelectedItem();
        if (item != null) {
            Order order = item.getOrder();
            // The takeaway info is attached to its order before the order is handed on, so
            // printBill and showComandaSelection see it; SALDA passes the TakeawayInfo itself.
            order.setTakeaway(item);
            switch (this.action) {
                case STAMPACONTO:
                    this.mainActivity.printBill(order);
                    break;
                case SALDA:
                    this.mainActivity.settleTakeaway(item);
                    break;
                case STAMPACOMANDA:
                    this.mainActivity.showComandaSelection(order);
                    break;
            }
        }
    }

    private void onCancel(DialogInterface dialog, int which) {
        requireDialog().cancel();
    }

    /**
     * Keeps references to the activity and the list as given; nothing here copies or checks them.
     */
    public void configure(MainActivity activity, ArrayList<TakeawayInfo> takeaways, DocumentAction action) {
        this.mainActivity = activity;
        this.items = takeaways;
        this.action = action;
    }
}
