package comparators;

import java.util.Comparator;

import models.Ingredient;

/**
 * Orders ingredients by name, alphabetically and ignoring case; a missing name comes first.
 */
public class IngredientComparator implements Comparator<Ingredient> {
    @Override
    public int compare(Ingredient a, Ingredient b) {
        String first = a.getName() == null ? "" : a.getName();
        String second = b.getName() == null ? "" : b.getName();
        return first.compareToIgnoreCase(second);
    }
}
