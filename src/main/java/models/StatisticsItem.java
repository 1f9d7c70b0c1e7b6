package models;

/**
 * A dish or beverage with the quantity sold, listed under its category.
 */
public class StatisticsItem {
    private final String categoryName;
    private final String description;
    private final int quantity;

    public StatisticsItem(String categoryName, String description, Integer quantity) {
        this.categoryName = categoryName;
        this.description = description;
        this.quantity = quantity;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getDescription() {
        return description;
    }

    public int getQuantity() {
        return quantity;
    }
}
