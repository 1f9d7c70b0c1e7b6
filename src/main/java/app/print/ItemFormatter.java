package app.print;

import android.content.Context;

import com.zallerex.ordersmanager.R;

import models.BeverageOrderLine;
import models.Dish;
import models.Ingredient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * Turns dish and beverage lines into printed rows. Deleted lines and lines without their catalog
 * Course or Beverage are left out, and equal lines become one row with their quantities summed.
 * Prices follow the order summary: the course price times the quantity, plus the cost of each
 * added ingredient times the quantity, less the cost of each removed one when
 * scaleIngredientCost is set.
 */
public class ItemFormatter {

    /**
     * Kitchen rows: the quantity and the dish name with its added ingredients, the removed ones
     * under the "senza" header and its note. With printByCourse the rows follow the serving order.
     */
    public static ArrayList<items.OrderItem> formatDishes(Context context, ArrayList<Dish> dishes, boolean printByCourse) {
        ArrayList<Dish> groups = groupDishes(dishes);
        if (printByCourse) {
            Collections.sort(groups, (a, b) -> Integer.compare(a.getServingOrder(), b.getServingOrder()));
        }
        ArrayList<items.OrderItem> result = new ArrayList<>();
        for (Dish dish : groups) {
            StringBuilder description = new StringBuilder(dish.getCourse().getName());
            for (Ingredient ingredient : dish.getAddedIngredients()) {
                description.append("\n+ ").append(ingredient.getName());
            }
            if (dish.getRemovedIngredients().size() > 0) {
                description.append("\n").append(context.getString(R.string.senza));
                for (Ingredient ingredient : dish.getRemovedIngredients()) {
                    description.append("\n- ").append(ingredient.getName());
                }
            }
            appendNote(description, dish.getNote());
            result.add(new items.OrderItem(dish.getQuantity(), description.toString()));
        }
        return result;
    }

    /**
     * Kitchen rows for beverages: the quantity and the name with its note.
     */
    public static ArrayList<items.OrderItem> formatDrinks(ArrayList<BeverageOrderLine> beverages) {
        ArrayList<items.OrderItem> result = new ArrayList<>();
        for (BeverageOrderLine line : groupBeverages(beverages, true)) {
            StringBuilder description = new StringBuilder(line.getBeverage().getName());
            appendNote(description, line.getNote());
            result.add(new items.OrderItem(line.getQuantity(), description.toString()));
        }
        return result;
    }

    /**
     * Bill rows: one per dish with its price, followed, when showsVariations holds, by one priced
     * row per added ingredient and, with scaleIngredientCost, one row per removed ingredient
     * taking its cost off.
     */
    public static ArrayList<data.OrderItem> buildDishItems(Context context, ArrayList<Dish> dishes, boolean scaleIngredientCost) {
        ArrayList<data.OrderItem> result = new ArrayList<>();
        for (Dish dish : groupDishes(dishes)) {
            int quantity = dish.getQuantity();
            result.add(new data.OrderItem(dish.getCourse().getName(), quantity, dish.getCourse().getPrice() * quantity));
            if (showsVariations(dish, scaleIngredientCost)) {
                for (Ingredient ingredient : dish.getAddedIngredients()) {
                    result.add(new data.OrderItem("+ " + ingredient.getName(), quantity, ingredient.getCost() * quantity));
                }
                if (scaleIngredientCost) {
                    for (Ingredient ingredient : dish.getRemovedIngredients()) {
                        result.add(new data.OrderItem("- " + ingredient.getName(), quantity, -ingredient.getCost() * quantity));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Bill rows for beverages: one per beverage with its price.
     */
    public static ArrayList<data.OrderItem> buildBeverageItems(ArrayList<BeverageOrderLine> beverages) {
        ArrayList<data.OrderItem> result = new ArrayList<>();
        for (BeverageOrderLine line : groupBeverages(beverages, false)) {
            int quantity = line.getQuantity();
            result.add(new data.OrderItem(line.getBeverage().getName(), quantity, line.getBeverage().getCosto() * quantity));
        }
        return result;
    }

    /**
     * True when the dish's ingredient changes change its price, so that the bill shows them as
     * rows: it has added ingredients, or removed ones while scaleIngredientCost is set.
     */
    public static boolean showsVariations(Dish dish, boolean scaleIngredientCost) {
        return dish.getAddedIngredients().size() > 0 || (scaleIngredientCost && dish.getRemovedIngredients().size() > 0);
    }

    /**
     * Copies of the printable lines, one per group of lines that are the same by isSameAs, each
     * holding the summed quantity, in the order the groups first appear.
     */
    private static ArrayList<Dish> groupDishes(ArrayList<Dish> dishes) {
        ArrayList<Dish> groups = new ArrayList<>();
        for (Dish dish : dishes) {
            if (dish.isDeleted() || dish.getCourse() == null) {
                continue;
            }
            Dish group = null;
            for (Dish candidate : groups) {
                if (candidate.isSameAs(dish)) {
                    group = candidate;
                    break;
                }
            }
            if (group == null) {
                group = new Dish();
                group.setCourse(dish.getCourse());
                group.setCourseId(dish.getCourseId());
                group.setServingOrder(dish.getServingOrder());
                group.setNote(dish.getNote());
                group.setAddedIngredients(dish.getAddedIngredients());
                group.setRemovedIngredients(dish.getRemovedIngredients());
                groups.add(group);
            }
            group.setQuantity(group.getQuantity() + dish.getQuantity());
        }
        return groups;
    }

    /**
     * Copies of the printable beverage lines, one per beverage (and per note when byNote is set),
     * each holding the summed quantity.
     */
    private static ArrayList<BeverageOrderLine> groupBeverages(ArrayList<BeverageOrderLine> beverages, boolean byNote) {
        ArrayList<BeverageOrderLine> groups = new ArrayList<>();
        for (BeverageOrderLine line : beverages) {
            if (line.isDeleted() || line.getBeverage() == null) {
                continue;
            }
            BeverageOrderLine group = null;
            for (BeverageOrderLine candidate : groups) {
                if (Objects.equals(candidate.getBeverageId(), line.getBeverageId()) && (!byNote || Objects.equals(candidate.getNote(), line.getNote()))) {
                    group = candidate;
                    break;
                }
            }
            if (group == null) {
                group = new BeverageOrderLine();
                group.setBeverage(line.getBeverage());
                group.setBeverageId(line.getBeverageId());
                group.setNote(line.getNote());
                groups.add(group);
            }
            group.setQuantity(group.getQuantity() + line.getQuantity());
        }
        return groups;
    }

    private static void appendNote(StringBuilder description, String note) {
        if (note != null && !note.isEmpty()) {
            description.append("\n(").append(note).append(")");
        }
    }
}
