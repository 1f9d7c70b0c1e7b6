/*
 * Holds one beverage line of an order as plain mutable fields. These are the ids that tie it to
 * its user, bill and beverage, the loaded Beverage object, the quantity and note, printed and
 * deleted flags, and creation and served dates. Nothing here keeps beverageId and beverage in
 * step, so a caller that changes one must set the other too.
 */
package models;

import java.util.Date;
import java.util.Objects;

/**
 * One beverage line of an order: a Beverage with its quantity and a note.
 */
public class BeverageOrderLine {
    private String id;
    private String userId;
    private String billId;
    private String beverageId;
    /**
     * The Beverage object for beverageId. It is set separately through setBeverage and stays null
     * when only the id has been filled.
     */
    private Beverage beverage;
    private int quantity;
    private String note;
    /**
     * printed and deleted are independent flags with no check between them. A deleted line is
     * still a complete object and is told apart only by this flag.
     */
    private boolean printed;
    private boolean deleted;
    private Date creationDate;
    private Date servedDate;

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

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBeverageId() {
        return beverageId;
    }

    public void setBeverageId(String beverageId) {
        this.beverageId = beverageId;
    }

    public Beverage getBeverage() {
        return beverage;
    }

    public void setBeverage(Beverage beverage) {
        this.beverage = beverage;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isPrinted() {
        return printed;
    }

    public void setPrinted(boolean printed) {
        this.printed = printed;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getServedDate() {
        return servedDate;
    }

    public void setServedDate(Date servedDate) {
        this.servedDate = servedDate;
    }

    /**
     * Equality uses only the line id. Two lines with the same beverage and quantity but different
     * ids differ, and two lines whose ids are both still null are equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof BeverageOrderLine && Objects.equals(id, ((BeverageOrderLine) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
