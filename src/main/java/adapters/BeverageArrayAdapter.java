/*
 * Lists beverages as rows showing a formatted name and cost, an optional scaled image, and a
 * button that opens an edit/delete popup menu. Choosing edit hands the beverage straight to the
 * activity. Choosing delete asks for confirmation, then runs a DeleteRequest through TaskRunner
 * with this adapter as its DeletionCallback. handlePath passes a matching path to
 * CatalogDatabase.delete. onDeleteResult either drops the beverage from the shared list and
 * redraws, or shows an error toast. The list given to the constructor is the one ArrayAdapter
 * itself uses, so removing from it changes the rows on screen.
 */
package adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

import app.print.BitmapUtils;

import com.zallerex.ordersmanager.Activities.Beverages.AddBevandaActivity;
import com.zallerex.ordersmanager.R;

import models.Beverage;

import entities.Entity;

import storage.CatalogDatabase;

import validators.EntityValidator;

import java.util.ArrayList;

import callbacks.DeletionCallback;

import tasks.TaskRunner;
import tasks.DeleteRequest;

/**
 * Acting as its own DeletionCallback lets each delete request report back to the adapter that
 * started it.
 */
public class BeverageArrayAdapter extends ArrayAdapter<Beverage> implements DeletionCallback{

    private final AddBevandaActivity activity;
    private final int itemLayoutId;
    /**
     * Shared with ArrayAdapter through the super call. getView indexes into it and onDeleteResult
     * removes from it, so both work on the same rows.
     */
    private final ArrayList<Beverage> beverages;

    public BeverageArrayAdapter(AddBevandaActivity activity, int itemLayoutId, ArrayList<Beverage> beverages) {
        super(activity, itemLayoutId, beverages);
        this.itemLayoutId = itemLayoutId;
        this.activity = activity;
        this.beverages = beverages;
    }

    /**
     * The deletion runs in a task. This adapter is the request's callback, so the outcome comes
     * back through onDeleteResult.
     */
    private void deleteBeverage(Beverage beverage) {
        DeleteRequest request = new DeleteRequest(this, beverage);
        new TaskRunner(request).run();
    }

    private void showItemMenu(Button button, Beverage beverage, View view) {
        PopupMenu menu;

        // Anchored to the row's button so the menu opens beside the row that was tapped.
        menu = new PopupMenu(this.activity, button);

        MenuInflater menuInflater = menu.getMenuInflater();
        menuInflater.inflate(R.menu.contextual_delete_edit, menu.getMenu());

        PopupMenu.OnMenuItemClickListener onMenuItemClick = new PopupMenu.OnMenuItemClickListener(){
            private void confirmDelete(Beverage beverage, DialogInterface dialog, int whichButton){
                // Both dialog buttons share this listener. Only the positive button starts a
                // deletion; the negative one falls through and the dialog just closes.
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:{//yes
                        deleteBeverage(beverage);
                        break;
                    }
                }
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.deleteItem) {
                    // The lambda captures this row's beverage, so confirming deletes the item
                    // whose menu was opened even if the row view is reused meanwhile.
                    DialogInterface.OnClickListener dialogClickListener = (dialog, whichButton) -> confirmDelete(beverage, dialog, whichButton);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.conferma_cancellazione_bevanda)).setPositiveButton(activity.getString(R.string.si), dialogClickListener)
                            .setNegativeButton(activity.getString(R.string.no), dialogClickListener).show();
                    return true;
                }else if (id == R.id.editItem) {
                    activity.editBevanda(beverage);
                    return true;
                }
                // False tells the popup that this item was not handled here.
                return false;
            }
        };

        menu.setOnMenuItemClickListener(onMenuItemClick);

        menu.show();
    }

    @Override
    public boolean handlePath(String data) {
        // The row is deleted only for a "bevanda/<id>" path. The match result is returned either
        // way.
        boolean result = EntityValidator.matches(data, "bevanda/");

        if (result) {
            // The full path, prefix included, goes to the database together with the table name.
            CatalogDatabase.delete(this.activity, data, "bevanda");
        }

        return result;
    }

    @Override
    public void onDeleteResult(boolean result, Entity cancellato) {
        if (result){
            // The cast holds for requests built by deleteBeverage, which passes a Beverage.
            Beverage beverage = (Beverage) cancellato;
            // ArrayList.remove drops the first element equal to the deleted one, then
            // notifyDataSetChanged makes the list redraw without it.
            beverages.remove(beverage);
            notifyDataSetChanged();
            Toast.makeText(this.activity,
                    this.activity.getString(R.string.bevanda_cancellata_con_successo),
                    Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(this.activity,
                    this.activity.getString(R.string.errore_cancellazione_bevanda),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View getView(int position, View cellaView, ViewGroup parent) {
        Beverage beverage = beverages.get(position);

        // A recycled row view is reused as is and only a missing one is inflated, so every view
        // field below must be set again on each call.
        if (cellaView == null) {
            LayoutInflater inflater = this.activity.getLayoutInflater();
            cellaView = inflater.inflate(this.itemLayoutId, parent, false);
        }

        // A fresh holder is built on each bind rather than read back from the tag.
        BevandaViewHolder holder = new BevandaViewHolder();
        holder.nameView = cellaView.findViewById(R.id.txvNomeBevanda);
        // Name and cost fill the two arguments of the append_nome_costo_valuta format string.
        holder.nameView.setText(this.activity.getString(R.string.append_nome_costo_valuta, beverage.getName(), beverage.getCosto()));

        if (beverage.getImage() != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(beverage.getImage(), 0, beverage.getImage().length);
            Drawable resizedDrawable = new BitmapDrawable(this.activity.getResources(), BitmapUtils.resize(bitmap));
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
        } else {
            // Clearing the drawable matters for recycled views, which may still carry the previous
            // beverage's image.
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        Button btnContextual = cellaView.findViewById(R.id.btnContextualMenu);
        // The listener is set again on every bind so a reused button opens the menu for the
        // beverage now at this position.
        btnContextual.setOnClickListener(view -> showItemMenu(btnContextual, beverage, view));
        holder.menuButton = btnContextual;

        cellaView.setTag(holder);

        return cellaView;
    }

    private static class BevandaViewHolder {
        TextView nameView;
        Button menuButton;
    }
}
