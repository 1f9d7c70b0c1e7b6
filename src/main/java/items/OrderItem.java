package items;

/**
 * One row of the printed kitchen order: how many of an item and its description, with its added
 * and removed ingredients and its note.
 */
public class OrderItem {
    private final int quantity;
    private final String description;

    public OrderItem(int quantity, String description) {
        this.quantity = quantity;
        this.description = description;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getDescription() {
        return description;
    }
}
