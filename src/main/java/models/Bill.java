/*
 * Holds one sending of an order, with its dish lines and beverage lines in two lists that each
 * start empty. The dish part and the beverage part each have their own printed flag. orderId holds
 * the order's id and destination the loaded Order, and nothing here keeps the two in step. Bill
 * does not override equals, so two instances are equal only if they are the same object.
 */
package models;

import java.util.ArrayList;
import java.util.Date;

/**
 * One sending (comanda) of an order: the dish and beverage lines sent together by a waiter.
 */
public class Bill {
    private String id;
    private String orderId;
    private Order destination;
    private String userId;
    private String waiter;
    private Date creationDate;
    private Date lastUpdate;
    /**
     * One printed flag for the dish lines and one for the beverage lines, so one half can be
     * marked printed while the other is not.
     */
    private boolean dishesPrinted;
    private boolean beveragesPrinted;
    /**
     * Both lists start empty so lines can be added through the getters without a null check.
     * Passing null to setDishes or setBeverages removes that guarantee.
     */
    private ArrayList<Dish> dishes = new ArrayList<>();
    private ArrayList<BeverageOrderLine> beverages = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * The order this bill belongs to, whose table or takeaway heads the printed comanda.
     */
    public Order getDestination() {
        return destination;
    }

    public void setDestination(Order destination) {
        this.destination = destination;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getWaiter() {
        return waiter;
    }

    public void setWaiter(String waiter) {
        this.waiter = waiter;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public boolean isDishesPrinted() {
        return dishesPrinted;
    }

    public void setDishesPrinted(boolean dishesPrinted) {
        this.dishesPrinted = dishesPrinted;
    }

    public boolean isBeveragesPrinted() {
        return beveragesPrinted;
    }

    public void setBeveragesPrinted(boolean beveragesPrinted) {
        this.beveragesPrinted = beveragesPrinted;
    }

    /**
     * Returns the live list, not a copy, so adding or removing through it changes this bill
     * directly.
     */
    public ArrayList<Dish> getDishes() {
        return dishes;
    }

    public void setDishes(ArrayList<Dish> dishes) {
        this.dishes = dishes;
    }

    public ArrayList<BeverageOrderLine> getBeverages() {
        return beverages;
    }

    public void setBeverages(ArrayList<BeverageOrderLine> beverages) {
        this.beverages = beverages;
    }
}
