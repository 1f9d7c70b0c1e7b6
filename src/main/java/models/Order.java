package models;

import java.util.ArrayList;
import java.util.Date;

/**
 * An order (ordinazione) of a table or of a takeaway: its bills, one per sending, and its guests,
 * one per cover.
 */
public class Order {
    private String id;
    private String userId;
    private String tableId;
    private Table table;
    private TakeawayInfo takeaway;
    private Date creationDate;
    private Double discount;
    private ArrayList<Bill> bills = new ArrayList<>();
    private ArrayList<Guest> guests = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    /**
     * The table of a table order, null for a takeaway.
     */
    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    /**
     * The takeaway this order belongs to, null for a table order.
     */
    public TakeawayInfo getTakeaway() {
        return takeaway;
    }

    public void setTakeaway(TakeawayInfo takeaway) {
        this.takeaway = takeaway;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * The amount taken off the total, null when no discount was given.
     */
    public Double getDiscount() {
        return discount;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }

    public ArrayList<Bill> getBills() {
        return bills;
    }

    public ArrayList<Guest> getGuests() {
        return guests;
    }
}
