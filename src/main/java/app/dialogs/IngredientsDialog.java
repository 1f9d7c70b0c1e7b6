/*
 * Lets the user tick ingredients of one course, either as additions or as removals, and hands the
 * ticked ones to MainActivity. The dialog starts an IngredientsLoader for the full list, along
 * with the ids to preselect, and shows the list once setIngredients receives it. Every keystroke
 * in the search box rebuilds the list from the loaded items, filtered by name. Saving reports the
 * ticked Ingredient objects through one of two activity callbacks. A recreated dialog gets its
 * fields and ticks back from the saved state.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.zallerex.ordersmanager.MainActivity;
import com.zallerex.ordersmanager.R;

import adapters.IngredientSelection;
import adapters.IngredientSelectionAdapter;

import models.Ingredient;

import tasks.TaskRunner;

import loaders.IngredientsLoader;

import java.util.ArrayList;

public class IngredientsDialog extends DialogFragment {

    /**
     * The caller sets this context before showing, and it is passed back unchanged to the activity
     * callbacks; these four public fields are also kept across recreation.
     */
    public String deliveryId;
    public int viewId;
    public boolean ingredientsRemoved;
    public ArrayList<String> selectedIngredients;
    /**
     * Loaded list, null until setIngredients runs; filtering returns these same objects rather
     * than copies, so ticks made under one filter stay set under another.
     */
    private ArrayList<IngredientSelection> ingredients;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // After recreation the caller-set fields would be lost, so they are read back from the
        // keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.deliveryId = savedInstanceState.getString("IdConsegnaPortata");
            this.viewId = savedInstanceState.getInt("idUcPortata");
            this.ingredientsRemoved = savedInstanceState.getBoolean("IngredientiRimossi");
            this.selectedIngredients = savedInstanceState.getStringArrayList("IngredientiSelezionati");
        }

        Activity activity = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (activity != null) {
            View view = View.inflate(activity, R.layout.dialog_ingredienti, null);
            builder.setView(view)
                    .setPositiveButton(R.string.salva, (dialog, which) -> this.onSave(activity, dialog, which))
                    .setNegativeButton(R.string.annulla, (dialog, which) -> this.onCancel(dialog, which)
                    );

            // adjust list view and search box
            this.loadIngredients();
            EditText input = view.findViewById(R.id.edtCercaIngredienti);

            if (input != null) {
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Runs on every change, deletions included, and rebuilds the whole adapter
                        // rather than updating it.
                        updateList();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                input.requestFocus();
            }

        }
        return builder.create();
    }

    private void loadIngredients() {
        // The loader gets this fragment and the ids to tick; the list appears only once the loaded
        // result arrives.
        IngredientsLoader task = new IngredientsLoader(this, this.selectedIngredients);
        new TaskRunner(task).run();
    }

    /**
     * Rebuilds the adapter from the current search text; if either view is missing, the dialog is
     * cancelled instead.
     */
    private void updateList() {
        Dialog dialog = this.requireDialog();
        ListView listaIngredienti = dialog.findViewById(R.id.lstIngredienti);
        EditText input = dialog.findViewById(R.id.edtCercaIngredienti);
        if (input != null && listaIngredienti != null) {
            // update listview
            IngredientSelectionAdapter adapter =
                    new IngredientSelectionAdapter(this.requireActivity(), R.layout.listview_ingrediente_row, this.filterIngredients(input.getText().toString()));
            listaIngredienti.setAdapter(adapter);
        } else {
            //fallback
            dialog.cancel();
        }
    }

    /**
     * Case-insensitive substring match: typing "tom" keeps "Tomato" and "Tomatillo", and an empty
     * string keeps every item. With no loaded list it cancels the dialog and returns an empty
     * list.
     */
    private ArrayList<IngredientSelection> filterIngredients(String name) {
        ArrayList<IngredientSelection> results = new ArrayList<>();
        if (this.ingredients != null) {
            for (IngredientSelection item : this.ingredients) {
                if (item.getIngredient().getName().toLowerCase().contains(name.toLowerCase())) {
                    results.add(item);
                }
            }
        } else {
            requireDialog().cancel();
        }
        return results;
    }

    /**
     * Called once the ingredients have loaded. A null list cancels the dialog, because there is
     * nothing to choose from. A dialog closed or recreated meanwhile has no use for the list.
     */
    public void setIngredients(ArrayList<IngredientSelection> ingredients) {
        if (this.getDialog() == null) return;
        if (ingredients != null) {
            this.ingredients = ingredients;
            this.updateList();
        } else {
            //fallback
            requireDialog().cancel();
        }
    }

    /**
     * Collects the ticked items' Ingredient objects in list order. The hosting activity must be
     * MainActivity, and ingredientsRemoved picks between the removal and the addition callback.
     */
    private void onSave(Activity activity, DialogInterface dialog, int which) {
        // Saved before the list has loaded, the dialog closes as on cancel.
        if (this.ingredients == null) return;
        ArrayList<Ingredient> selected = new ArrayList<>();
        for (IngredientSelection ingredient : this.ingredients) {
            if (ingredient.getSelected()) {
                selected.add(ingredient.getIngredient());
            }
        }
        if (!this.ingredientsRemoved) {
            ((MainActivity) activity).onAddedIngredientsSelected(this.deliveryId, selected, this.viewId);
        } else {
            ((MainActivity) activity).onRemovedIngredientsSelected(this.deliveryId, selected, this.viewId);
        }
    }

    private void onCancel(DialogInterface dialog, int which) {
        requireDialog().cancel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("IdConsegnaPortata", this.deliveryId);
        outState.putInt("idUcPortata", this.viewId);
        outState.putBoolean("IngredientiRimossi", this.ingredientsRemoved);
        if (this.ingredients == null) {
            // Not loaded yet: the ids to tick are kept as they came.
            outState.putStringArrayList("IngredientiSelezionati", this.selectedIngredients);
            return;
        }
        // Stores the ids ticked right now, not the ids first passed in, so a recreated dialog asks
        // the loader to preselect the current choice.
        ArrayList<String> selectedIds = new ArrayList<>();
        for (IngredientSelection ingredient : this.ingredients) {
            if (ingredient.getSelected()) {
                selectedIds.add(ingredient.getIngredient().getId());
            }
        }
        outState.putStringArrayList("IngredientiSelezionati", selectedIds);
    }
}
