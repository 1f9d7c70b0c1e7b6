/*
 * Builds the ingredient list that IngredientsDialog shows. run reads the active ingredients
 * through IngredientDao, sorts them with IngredientComparator and wraps each one in an
 * IngredientSelection whose selected flag comes from the ids given to the constructor. It returns
 * a Runnable that passes the list, or null after a RuntimeException, to dialog.setIngredients, and
 * the caller of the BackgroundTask applies it.
 */
package loaders;

import android.content.Context;

import app.database.dao.IngredientDao;
import app.dialogs.IngredientsDialog;

import adapters.IngredientSelection;

import comparators.IngredientComparator;

import models.Ingredient;

import tasks.BackgroundTask;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Loads the active ingredients for IngredientsDialog, sorted, each ticked when its id is among the
 * selected ids. The dialog gets null when the load fails.
 */
public class IngredientsLoader implements BackgroundTask {
    private final IngredientsDialog dialog;
    /**
     * Ids of the ingredients to show as ticked. contains scans this list once for each ingredient,
     * and an ingredient whose id is absent shows unticked.
     */
    private final ArrayList<String> selectedIds;

    public IngredientsLoader(IngredientsDialog dialog, ArrayList<String> selectedIds) {
        this.dialog = dialog;
        this.selectedIds = selectedIds;
    }

    @Override
    public Runnable run() {
        ArrayList<IngredientSelection> selections;
        try {
            Context context = dialog.getActivity();
            ArrayList<Ingredient> ingredients = IngredientDao.findAllActive(context);
            Collections.sort(ingredients, new IngredientComparator());

            selections = new ArrayList<>();
            for (Ingredient ingredient : ingredients) {
                IngredientSelection selection = new IngredientSelection();
                selection.setIngredient(ingredient);
                selection.setSelected(selectedIds.contains(ingredient.getId()));
                selections.add(selection);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            selections = null;
        }
        // Copied into a final local so the lambda can capture it, because selections is assigned
        // in two branches and is not effectively final.
        final ArrayList<IngredientSelection> result = selections;
        return () -> dialog.setIngredients(result);
    }
}
