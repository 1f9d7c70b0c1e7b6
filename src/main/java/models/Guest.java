/*
 * Holds one cover of an order, tied to that order by orderId and to the account by userId.
 */
package models;

import java.util.Date;

/**
 * One cover of a table order. A paid guest is no longer charged a cover.
 */
public class Guest {
    private String id;
    private String orderId;
    private String userId;
    private Date creationDate;
    /**
     * Starts false, so a new guest counts as a charged cover until setPaid(true) is called.
     */
    private boolean paid;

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

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }
}
