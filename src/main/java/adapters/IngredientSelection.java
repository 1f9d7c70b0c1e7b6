/*
 * Holds one ingredient together with a mutable selected flag: the row model whose flag the
 * checkboxes in IngredientSelectionAdapter update.
 */
package adapters;

import models.Ingredient;

public class IngredientSelection {
    private Ingredient ingredient;
    private boolean selected;

    public Ingredient getIngredient(){
        return this.ingredient;
    }

    public boolean getSelected(){
        return this.selected;
    }

    public void setIngredient(Ingredient ingredient){
        this.ingredient = ingredient;
    }

    public void setSelected(boolean selected){
        this.selected = selected;
    }
}
