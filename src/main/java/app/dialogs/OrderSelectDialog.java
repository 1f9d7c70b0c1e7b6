/*
 * Lets the user pick one of the bill batches of an order and choose whether its dishes and
 * beverages are included, then prints it with PrinterUtils. setData must supply the order and
 * batches before the dialog is built, because the spinner is filled from them once, at creation.
 * The print settings are public fields the caller sets.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import app.print.PrinterUtils;

import com.zallerex.ordersmanager.R;

import models.Bill;
import models.Order;

import java.util.ArrayList;

public class OrderSelectDialog extends DialogFragment {
    private Order order;
    /**
     * Batches in list order; spinner value n maps to batches[n - 1].
     */
    private Bill[] batches;

    public boolean showTableName;
    public boolean printByCourse;
    public int guestCount;
    public int textSize;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Activity activity = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (activity != null) {
            View view = View.inflate(activity, R.layout.dialog_seleziona_comande, null);
            builder.setView(view)
                    .setPositiveButton(R.string.ok, (dialog, which) -> this.onConfirm(view, activity, dialog, which))
                    .setNegativeButton(R.string.annulla, (dialog, which) -> this.onCancel(dialog, which)
                    );
            this.populateCountSpinner(view, activity);
        }
        return builder.create();
    }

    public void setData(Order currentOrder, ArrayList<Bill> currentBills) {
        this.order = currentOrder;
        // The list is copied into an array, but the Bill objects in it are the caller's own.
        this.batches = currentBills.toArray(new Bill[0]);
    }

    private void populateCountSpinner(View view, Activity activity) {
        // populate list of counts
        if (this.batches != null) {
            int count = this.batches.length;
            Integer[] countList = new Integer[count];
            // Values run from 1 to count: three batches give 1, 2, 3, with 1 preselected.
            for (int i = 1; i <= count; i++) {
                countList[i - 1] = i;
            }
            ArrayAdapter<Integer> spa = new ArrayAdapter<>(activity, R.layout.spinner_item, countList);
            Spinner spn = view.findViewById(R.id.spnComande);
            spn.setAdapter(spa);
            if (count > 0) {
                this.selectItem(spn, countList[0]);
            }
        }
    }

    private void onConfirm(View view, Activity activity, DialogInterface dialog, int which) {
        Spinner spnCount = view.findViewById(R.id.spnComande);
        CheckBox chkFood = view.findViewById(R.id.chkStampaPortate);
        CheckBox chkDrinks = view.findViewById(R.id.chkStampaBevande);
        // Choosing 2 selects batches[1]. With food unticked, that Bill's dishes are replaced by an
        // empty list on the Bill itself, which the caller shares, so the change outlasts this
        // print.
        Integer count = (Integer) spnCount.getSelectedItem();
        if (count != null) {

            if (!chkFood.isChecked()) {
                this.batches[count - 1].setDishes(new ArrayList<>());
            }
            if (!chkDrinks.isChecked()) {
                this.batches[count - 1].setBeverages(new ArrayList<>());
            }

            // do actual printing
            PrinterUtils.print(activity, this.order, this.batches[count - 1], this.textSize, this.showTableName, this.printByCourse, this.guestCount);
        }
    }

    private void onCancel(DialogInterface dialog, int which) {
        requireDialog().cancel();
    }

    /**
     * Compares with equals, so boxed Integer values match by value.
     */
    private void selectItem(Spinner spinner, Integer item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i);
                break;
            }
        }
    }
}
