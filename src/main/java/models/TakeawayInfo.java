/*
 * Holds a takeaway's customer details and links it to its order in two ways: by orderId and by the
 * Order object itself, which can point back through its own takeaway field. toString builds the
 * spinner label from the name and the optional pickup time.
 */
package models;

import java.util.Date;

/**
 * A takeaway (asporto): the customer's details and the order made for it.
 */
public class TakeawayInfo {
    private String id;
    private String userId;
    private String orderId;
    private Order order;
    private String customerName;
    /**
     * Kept as free text rather than a time type, so it is shown exactly as entered; it may be null
     * or empty.
     */
    private String pickupTime;
    private String phone;
    private String address;
    private Date creationDate;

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

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getPickupTime() {
        return pickupTime;
    }

    public void setPickupTime(String pickupTime) {
        this.pickupTime = pickupTime;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * What the takeaway spinner shows: the customer's name, then the pickup time when one was
     * given, e.g. "Rossi - 20:30".
     */
    @Override
    public String toString() {
        // The suffix is added only for a non-null, non-empty pickup time, so "Rossi" with "" gives
        // "Rossi". A null customer name is printed as the text "null".
        return customerName + (pickupTime != null && !pickupTime.isEmpty() ? " - " + pickupTime : "");
    }
}
