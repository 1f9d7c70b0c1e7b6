/*
 * Offers the active tables other than the current one in a spinner and, on save, asks MainActivity
 * to move the bill from the current table to the chosen one. The table list is read from TableDao
 * while the dialog is built and sorted with TableComparator, and the first entry is preselected.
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

import app.database.dao.TableDao;

import com.zallerex.ordersmanager.MainActivity;
import com.zallerex.ordersmanager.R;

import models.Table;

import comparators.TableComparator;

import java.util.ArrayList;
import java.util.Collections;

public class MoveTableDialog extends DialogFragment {

    /**
     * Id of the table whose bill is moved, as a string; it is compared with each table id turned
     * into a string.
     */
    public String currentTableId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Activity activity = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (activity != null) {
            View view = View.inflate(activity, R.layout.dialog_sposta_conto, null);
            builder.setView(view)
                    .setPositiveButton(R.string.salva, (dialog, which) -> this.onConfirm(view, activity, dialog, which))
                    .setNegativeButton(R.string.annulla, (dialog, which) -> this.onCancel(dialog, which)
                    );
            this.loadTables(view, activity);
        }

        return builder.create();
    }

    private void loadTables(View view, Activity activity) {
        ArrayList<Table> tables = TableDao.findAllActive(this.requireActivity());

        // prevent current table from appearing in list of tables
        for (Table t : tables) {
            // Only the first match is removed, and breaking right after the removal keeps the
            // for-each loop from going on over the changed list.
            if (String.valueOf(t.getId()).equals(this.currentTableId)) {
                tables.remove(t);
                break;
            }
        }

        Collections.sort(tables, new TableComparator());
        ArrayAdapter<Table> spa = new ArrayAdapter<>(activity, R.layout.spinner_item, tables);
        Spinner spnTavoli = view.findViewById(R.id.spnTavoli);
        spnTavoli.setAdapter(spa);
        if (tables.size() > 0) {
            // Matched by name: if two tables share a name, the first one is picked.
            this.selectTable(spnTavoli, tables.get(0).getName());
        }
    }

    /**
     * With an empty list nothing is selected and no move happens; otherwise both ids go to
     * moveBill as strings.
     */
    private void onConfirm(View view, Activity activity, DialogInterface dialog, int which) {
        Spinner spnTavoli = view.findViewById(R.id.spnTavoli);
        Table table = (Table) spnTavoli.getSelectedItem();
        if (table != null) {
            ((MainActivity) activity).moveBill(this.currentTableId, String.valueOf(table.getId()));
        }
    }

    private void onCancel(DialogInterface dialog, int which) {
        requireDialog().cancel();
    }

    /**
     * Selects the first position whose table name equals tableName; with no match the spinner
     * keeps its current selection.
     */
    private void selectTable(Spinner spinner, String tableName) {
        int count = spinner.getCount();
        // select item on spinner
        for (int i = 0; i < count; i++) {
            Table t = (Table) spinner.getItemAtPosition(i);
            if (t.getName().equals(tableName)) {
                spinner.setSelection(i);
                break;
            }
        }
    }
}
