/*
 * Lists beverage categories by name and offers edit and delete for each row through a popup menu.
 * Edit passes the category to the activity's showEditLayout. Delete asks for confirmation and, on
 * yes, runs a DeleteRequest through a TaskRunner with this adapter as the DeletionCallback.
 * handlePath deletes the stored record when the path passes the "tipobevanda/" check.
 * onDeleteResult then removes the category from the list shared with ArrayAdapter, refreshes the
 * view and shows a toast.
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

import com.zallerex.ordersmanager.Activities.KindBeverages.AddTipoBevandaActivity;
import com.zallerex.ordersmanager.R;

import models.BeverageCategory;

import java.util.ArrayList;

import callbacks.DeletionCallback;

import tasks.TaskRunner;
import tasks.DeleteRequest;

import entities.Entity;

import storage.CatalogDatabase;

import validators.EntityValidator;

public class TipoBevandaAdapter extends ArrayAdapter<BeverageCategory> implements DeletionCallback {

    /**
     * Used as the Context for inflating, dialogs and strings, and as the target for edit requests.
     */
    private final AddTipoBevandaActivity activity;
    private final int layoutId;
    /**
     * The same list the superclass displays, so edits to it change the visible rows.
     */
    private final ArrayList<BeverageCategory> items;

    public TipoBevandaAdapter(AddTipoBevandaActivity activity, int layoutId, ArrayList<BeverageCategory> items) {
        super(activity, layoutId, items);
        this.layoutId = layoutId;
        this.activity = activity;
        this.items = items;
    }

    /**
     * Registers this adapter as the callback, so the outcome comes back to onDeleteResult.
     */
    private void deleteTipoBevanda(BeverageCategory tipo) {
        DeleteRequest request = new DeleteRequest(this, tipo);
        new TaskRunner(request).run();
    }

    /**
     * The popup is created on each tap and anchored to the tapped row's menu button.
     */
    private void showContextMenu(Button btnContextualMenu, BeverageCategory tipo, View v) {
        PopupMenu contextualMenu = new PopupMenu(
                activity, btnContextualMenu);
        MenuInflater inflater = contextualMenu.getMenuInflater();
        inflater.inflate(R.menu.contextual_delete_edit, contextualMenu.getMenu());
        contextualMenu.setOnMenuItemClickListener(
        new PopupMenu.OnMenuItemClickListener() {

            // The negative button also calls this method, but only the positive button triggers
            // deletion.
            private void confirmDelete(BeverageCategory tipo, DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    deleteTipoBevanda(tipo);
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.deleteItem) {
                    DialogInterface.OnClickListener dialogClickListener = (dialog,  which) -> confirmDelete(tipo,  dialog,  which);

                    new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.conferma_cancellazione_tipobevanda))
                            .setPositiveButton(activity.getString(R.string.si), dialogClickListener)
                            .setNegativeButton(activity.getString(R.string.no), dialogClickListener).show();
                    // Marks the delete choice as consumed by this listener.
                    return true;
                } else if (itemId == R.id.editItem) {
                    activity.showEditLayout(tipo);
                    return true;
                }
                // Ids outside the delete and edit entries return false.
                return false;
            }
        });
        contextualMenu.show();
    }

    /**
     * Deletes the row only when data matches the "tipobevanda/" form, and returns that match
     * result.
     */
    @Override
    public boolean handlePath(String data) {
        boolean valid = EntityValidator.matches(data, "tipobevanda/");
        if (valid) {
            // The data string is used unchanged as the path of the record to delete.
            CatalogDatabase.delete(activity, data, "tipobevanda");
        }
        return valid;
    }

    @Override
    public void onDeleteResult(boolean success, Entity deletedEntity) {
        int toastMessage;
        if (success) {
            // Assumes the request carried a BeverageCategory; remove matches by equals and does
            // nothing when no element matches.
            BeverageCategory deletedTipoBevanda = (BeverageCategory) deletedEntity;
            // Aggiorna la UI per riflettere l'eliminazione
            items.remove(deletedTipoBevanda);
            // Notifica l'adattatore del cambiamento dei dati
            this.notifyDataSetChanged();
            toastMessage = (R.string.tipobevanda_cancellato_con_successo);
        } else {
            toastMessage = (R.string.errore_cancellazione_tipobevanda);
        }
        // A single long toast shows whichever message was chosen above.
        Toast.makeText(activity,
                activity.getString(toastMessage),
                Toast.LENGTH_LONG).show();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Read directly from items, so position must be a valid index.
        BeverageCategory tipo = items.get(position);

        // A view is inflated only when no recycled one is supplied.
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(layoutId, parent, false);
        }

        final TipoBevandaViewHolder holder = new TipoBevandaViewHolder();

        holder.nameView = convertView.findViewById(R.id.txtTipoBevanda);
        // String.valueOf on a null name yields the text "null" rather than throwing.
        holder.nameView.setText(String.valueOf(tipo.getName()));

        final Button btnContextualMenu = convertView.findViewById(R.id.btnContextualMenu);
        // Re-set on every bind so a reused row opens the menu for its current category.
        btnContextualMenu.setOnClickListener(v -> showContextMenu(btnContextualMenu, tipo, v));
        holder.menuButton = btnContextualMenu;
        convertView.setTag(holder);

        return convertView;
    }

    private static class TipoBevandaViewHolder {
        TextView nameView;
        Button menuButton;
    }

}
