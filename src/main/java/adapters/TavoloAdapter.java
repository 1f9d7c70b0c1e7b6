/*
 * Shows a list of tables, each with its number and an optional name, and lets the user edit or
 * delete a table from a popup menu. Edit passes the table to the activity's editTable. Delete asks
 * for confirmation and, on yes, runs a DeleteRequest through a TaskRunner with this adapter as the
 * DeletionCallback. handlePath removes the stored record when the path passes the "tavolo/" check,
 * and onDeleteResult removes the table from the shared list, refreshes it and reports the outcome
 * in a toast.
 */
package adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.zallerex.ordersmanager.Activities.Tables.AddTavoloActivity;
import com.zallerex.ordersmanager.R;

import models.Table;

import java.util.ArrayList;

import callbacks.DeletionCallback;

import tasks.TaskRunner;
import tasks.DeleteRequest;

import entities.Entity;

import storage.CatalogDatabase;

import validators.EntityValidator;

public class TavoloAdapter  extends ArrayAdapter<Table> implements DeletionCallback {

    /**
     * Provides the Context for inflating, dialogs and strings, and receives edit requests.
     */
    private final AddTavoloActivity activity;
    private final int layoutId;
    /**
     * Shared with the superclass, so removals here show up after notifyDataSetChanged.
     */
    private final ArrayList<Table> items;

    public TavoloAdapter(AddTavoloActivity activity, int layoutId, ArrayList<Table> items) {
        super(activity, layoutId, items);
        this.layoutId = layoutId;
        this.activity = activity;
        this.items = items;
    }

    /**
     * With this adapter as the callback, the result arrives in onDeleteResult.
     */
    private void deleteTavolo(Table tavolo) {
        DeleteRequest request = new DeleteRequest(this, tavolo);
        new TaskRunner(request).run();
    }

    /**
     * Built on each tap and anchored to the row's own button.
     */
    private void showContextMenu(Button btnContextualMenu, Table tavolo, View v) {
        PopupMenu contextualMenu = new PopupMenu(
                activity, btnContextualMenu);
        MenuInflater inflater = contextualMenu.getMenuInflater();
        inflater.inflate(R.menu.contextual_delete_edit, contextualMenu.getMenu());
        contextualMenu.setOnMenuItemClickListener(
        new PopupMenu.OnMenuItemClickListener() {

            // Both dialog buttons reach here; only the positive one starts the deletion.
            private void confirmDelete(Table tavolo, DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    deleteTavolo(tavolo);
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.deleteItem) {
                    DialogInterface.OnClickListener dialogClickListener = (dialog,  which) -> confirmDelete(tavolo,  dialog,  which);

                    new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.conferma_cancellazione_tavolo))
                            .setPositiveButton(activity.getString(R.string.si), dialogClickListener)
                            .setNegativeButton(activity.getString(R.string.no), dialogClickListener).show();
                    // True tells the popup that the delete choice was handled.
                    return true;
                } else if (itemId == R.id.editItem) {
                    activity.editTable(tavolo);
                    return true;
                }
                // Any other menu id is left as not handled.
                return false;
            }
        });
        contextualMenu.show();
    }

    /**
     * Deletes the row only when data matches the "tavolo/" form, and returns that match result.
     */
    @Override
    public boolean handlePath(String data) {
        boolean valid = EntityValidator.matches(data, "tavolo/");
        if (valid) {
            // The full data string becomes the record path, and "tavolo" names the entity.
            CatalogDatabase.delete(activity, data, "tavolo");
        }
        return valid;
    }

    @Override
    public void onDeleteResult(boolean success, Entity deletedEntity) {
        int toastMessage;
        if (success) {
            // Relies on the request carrying a Table; remove uses Table's equals and leaves the
            // list unchanged if nothing matches.
            Table deletedTavolo = (Table) deletedEntity;
            // Aggiorna la UI per riflettere l'eliminazione
            items.remove(deletedTavolo);
            // Notifica l'adattatore del cambiamento dei dati
            this.notifyDataSetChanged();
            toastMessage = (R.string.tavolo_cancellato_con_successo);
        } else {
            toastMessage = (R.string.errore_cancellazione_tavolo);
        }
        // A single long toast shows either the success or the error message.
        Toast.makeText(activity,
                activity.getString(toastMessage),
                Toast.LENGTH_LONG).show();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Indexes items directly, so position must be within the list's bounds.
        Table tavolo = items.get(position);

        // Only a missing row view is inflated; recycled ones are reused.
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(layoutId, parent, false);
        }

        TavoloViewHolder holder = new TavoloViewHolder();

        holder.numberView = convertView.findViewById(R.id.txtNumeroTavolo);
        // The number is turned into a String so setText does not read it as a string resource id.
        holder.numberView.setText(String.valueOf(tavolo.getNumber()));
        holder.nameView = convertView.findViewById(R.id.txtNome);
        // The name gets a " - " prefix only when it is non-null and non-empty: number 5 with name
        // "Bar" shows "5" and " - Bar", while an empty name leaves the second view blank.
        holder.nameView.setText(tavolo.getName() != null && tavolo.getName().length() > 0 ? " - " + tavolo.getName() : "");

        final Button btnContextualMenu = convertView.findViewById(R.id.btnContextualMenu);
        // Re-set on every bind so a recycled button refers to the current table.
        btnContextualMenu.setOnClickListener(v -> showContextMenu(btnContextualMenu, tavolo, v));
        holder.menuButton = btnContextualMenu;
        convertView.setTag(holder);

        return convertView;
    }

    private static class TavoloViewHolder {
        TextView numberView;
        TextView nameView;
        Button menuButton;
    }

}
