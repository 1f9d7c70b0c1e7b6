/*
 * Lists ingredients as rows with name and cost, an optional scaled image, and a button that opens
 * an edit/delete popup. Choosing edit passes the ingredient to the activity. Choosing delete shows
 * a yes/no dialog and, on yes, runs a DeleteRequest through TaskRunner with this adapter as
 * callback. A matching path reaches CatalogDatabase.delete through handlePath. onDeleteResult
 * either removes the ingredient from the list shared with ArrayAdapter and refreshes, or reports
 * the failure in a toast.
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

import com.zallerex.ordersmanager.Activities.AdditionalIngredients.AddIngredienteActivity;
import com.zallerex.ordersmanager.R;

import models.Ingredient;

import entities.Entity;

import storage.CatalogDatabase;

import validators.EntityValidator;

import java.util.ArrayList;

import callbacks.DeletionCallback;

import tasks.TaskRunner;
import tasks.DeleteRequest;

/**
 * Implements DeletionCallback so the adapter receives the outcome of its own delete requests.
 */
public class IngredientArrayAdapter extends ArrayAdapter<Ingredient> implements DeletionCallback {

    private final AddIngredienteActivity activity;
    private final int itemLayoutId;
    /**
     * The same list object handed to ArrayAdapter, so removals here change the rows it shows.
     */
    private final ArrayList<Ingredient> ingredients;

    public IngredientArrayAdapter(AddIngredienteActivity activity, int itemLayoutId, ArrayList<Ingredient> ingredients) {
        super(activity, itemLayoutId, ingredients);
        this.itemLayoutId = itemLayoutId;
        this.activity = activity;
        this.ingredients = ingredients;
    }

    /**
     * Ingredients go through the same runner as beverages. This adapter is the callback, so the
     * outcome returns through onDeleteResult.
     */
    private void deleteIngredient(Ingredient ingredient) {
        DeleteRequest request = new DeleteRequest(this, ingredient);
        new TaskRunner(request).run();
    }

    private void showItemMenu(Button button, Ingredient ingredient, View view) {
        PopupMenu menu;

        // Anchoring to the tapped row's button places the menu next to that row.
        menu = new PopupMenu(this.activity, button);

        MenuInflater menuInflater = menu.getMenuInflater();
        menuInflater.inflate(R.menu.contextual_delete_edit, menu.getMenu());

        PopupMenu.OnMenuItemClickListener onMenuItemClick = new PopupMenu.OnMenuItemClickListener() {
            private void confirmDelete(Ingredient ingredient, DialogInterface dialog, int whichButton) {
                // The negative button shares this listener. Any button other than the positive one
                // leaves the ingredient alone.
                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                    deleteIngredient(ingredient);
                }
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.deleteItem) {
                    // The lambda keeps the ingredient of the row whose menu was opened, even if
                    // that row view is rebound before the user answers.
                    DialogInterface.OnClickListener dialogClickListener = (dialog, whichButton) -> confirmDelete(ingredient, dialog, whichButton);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.conferma_cancellazione_ingrediente)).setPositiveButton(activity.getString(R.string.si), dialogClickListener)
                            .setNegativeButton(activity.getString(R.string.no), dialogClickListener).show();
                    return true;
                } else if (id == R.id.editItem) {
                    activity.editIngrediente(ingredient);
                    return true;
                }
                // Menu ids other than delete and edit are reported as not handled.
                return false;
            }
        };

        menu.setOnMenuItemClickListener(onMenuItemClick);

        menu.show();
    }

    @Override
    public boolean handlePath(String data) {
        // The row is deleted only for an "ingrediente/<id>" path. The match result is returned either
        // way.
        boolean result = EntityValidator.matches(data, "ingrediente/");

        if (result) {
            // The path goes to the database whole, along with the table name.
            CatalogDatabase.delete(this.activity, data, "ingrediente");
        }

        return result;
    }

    @Override
    public void onDeleteResult(boolean result, Entity cancellato) {
        if (result) {
            // The cast matches deleteIngredient, which builds each request from an Ingredient.
            Ingredient ingredient = (Ingredient) cancellato;
            // Removal goes by equals and drops the first matching element; notifyDataSetChanged
            // then refreshes the rows.
            ingredients.remove(ingredient);
            notifyDataSetChanged();
            Toast.makeText(this.activity,
                    this.activity.getString(R.string.ingrediente_cancellato_con_successo),
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this.activity,
                    this.activity.getString(R.string.errore_cancellazione_ingrediente),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View getView(int position, View cellaView, ViewGroup parent) {
        Ingredient ingredient = ingredients.get(position);
        // Only a missing view is inflated. A recycled one has every field below set again.
        if (cellaView == null) {
            LayoutInflater inflater = this.activity.getLayoutInflater();
            cellaView = inflater.inflate(this.itemLayoutId, parent, false);
        }

        // A new holder is made per bind; the tag is written but not read back here.
        IngredienteViewHolder holder = new IngredienteViewHolder();
        holder.nameView = cellaView.findViewById(R.id.txvNomeIngrediente);
        // Fills the shared name-and-cost format string, the same one the beverage list uses.
        holder.nameView.setText(this.activity.getString(R.string.append_nome_costo_valuta, ingredient.getName(), ingredient.getCost()));

        if (ingredient.getImage() != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(ingredient.getImage(), 0, ingredient.getImage().length);
            Drawable resizedDrawable = new BitmapDrawable(this.activity.getResources(), BitmapUtils.resize(bitmap));
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
        } else {
            // Without this reset, a recycled row would keep another ingredient's image.
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        Button btnContextual = cellaView.findViewById(R.id.btnContextualMenu);
        // Set again on each bind so the button targets the ingredient now at this position.
        btnContextual.setOnClickListener(view -> showItemMenu(btnContextual, ingredient, view));
        holder.menuButton = btnContextual;

        cellaView.setTag(holder);

        return cellaView;
    }

    private static class IngredienteViewHolder {
        TextView nameView;
        Button menuButton;
    }
}
