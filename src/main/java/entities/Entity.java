package entities;

/**
 * A catalog row that the save, delete and validation paths handle by id: tables, dishes, dish
 * types, beverages, beverage types and ingredients.
 */
public interface Entity {
    String getId();
}
