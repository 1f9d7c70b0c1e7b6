package validators;

import app.print.StringUtils;

import entities.Entity;

import models.Beverage;
import models.BeverageCategory;
import models.Course;
import models.DishCategory;
import models.Ingredient;
import models.Table;

/**
 * The checks a catalog entity passes before it is written to the local database, and the check of
 * the "kind/id" paths that name a row to delete.
 */
public class EntityValidator {

    /**
     * True when the entity has an id and its required fields: a table number above zero, a name and
     * a type for dishes and beverages, a name for types and ingredients. The same rules apply to a
     * new entity and to an edited one.
     */
    public static boolean isValid(Entity entity) {
        if (entity == null || !StringUtils.isNotEmpty(entity.getId()))
            return false;

        if (entity instanceof Table)
            return ((Table) entity).getNumber() > 0;
        if (entity instanceof Course)
            return StringUtils.isNotEmpty(((Course) entity).getName())
                    && StringUtils.isNotEmpty(((Course) entity).getCategoryId());
        if (entity instanceof Beverage)
            return StringUtils.isNotEmpty(((Beverage) entity).getName())
                    && StringUtils.isNotEmpty(((Beverage) entity).getIdTipo());
        if (entity instanceof DishCategory)
            return StringUtils.isNotEmpty(((DishCategory) entity).getName());
        if (entity instanceof BeverageCategory)
            return StringUtils.isNotEmpty(((BeverageCategory) entity).getName());
        if (entity instanceof Ingredient)
            return StringUtils.isNotEmpty(((Ingredient) entity).getName());

        return false;
    }

    /**
     * True when data starts with prefix and an id follows it, e.g. "tavolo/42" for "tavolo/".
     */
    public static boolean matches(String data, String prefix) {
        return data != null && data.startsWith(prefix) && data.length() > prefix.length();
    }
}
