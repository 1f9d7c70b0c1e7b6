/*
 * Holds one dish line of an order. These are its course, serving order, quantity, the ingredients
 * added and removed, a note, printed and deleted flags and dates. equals and hashCode identify a
 * line by id alone. isSameAs compares only what would be printed, so lines that differ in id or
 * quantity can still be recognised as the same item.
 */
package models;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * One dish line of an order: a Course with its quantity, serving order (uscita 1..3), the
 * ingredients added to or removed from it and a note.
 */
public class Dish {
    private String id;
    private String userId;
    private String billId;
    private String courseId;
    /**
     * The Course for courseId, set separately through setCourse. isSameAs compares courseId and
     * never this object.
     */
    private Course course;
    /**
     * Serving order stored as a plain int, with no range check here.
     */
    private int servingOrder;
    private int quantity;
    /**
     * Both lists start empty so ingredients can be added through the getters. A list later set to
     * null is treated as empty by isSameAs.
     */
    private ArrayList<Ingredient> addedIngredients = new ArrayList<>();
    private ArrayList<Ingredient> removedIngredients = new ArrayList<>();
    private String note;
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

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public Course getCourse() {
        return course;
    }

    public void setCourse(Course course) {
        this.course = course;
    }

    public int getServingOrder() {
        return servingOrder;
    }

    public void setServingOrder(int servingOrder) {
        this.servingOrder = servingOrder;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public ArrayList<Ingredient> getAddedIngredients() {
        return addedIngredients;
    }

    public void setAddedIngredients(ArrayList<Ingredient> addedIngredients) {
        this.addedIngredients = addedIngredients;
    }

    public ArrayList<Ingredient> getRemovedIngredients() {
        return removedIngredients;
    }

    public void setRemovedIngredients(ArrayList<Ingredient> removedIngredients) {
        this.removedIngredients = removedIngredients;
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
     * True when both lines would print as the same item: the same course, serving order and note,
     * and the same added and removed ingredients (by id, in any order). The ids of the lines
     * themselves are not compared, so the copies a quantity is split into are the same.
     */
    public boolean isSameAs(Dish other) {
        // Quantity, billId, printed, deleted and the dates are not compared. For example, two
        // lines with the same courseId, serving order 1, a null note, added [x] and nothing
        // removed match even if one has quantity 1 and the other quantity 3.
        return other != null
                && Objects.equals(courseId, other.courseId)
                && servingOrder == other.servingOrder
                && Objects.equals(note, other.note)
                && sameIngredients(addedIngredients, other.addedIngredients)
                && sameIngredients(removedIngredients, other.removedIngredients);
    }

    private static boolean sameIngredients(ArrayList<Ingredient> a, ArrayList<Ingredient> b) {
        // A null list counts as empty, so a null list and an empty list compare as the same.
        ArrayList<Ingredient> first = a == null ? new ArrayList<>() : a;
        ArrayList<Ingredient> second = b == null ? new ArrayList<>() : b;
        // Sizes are compared first, then containment both ways through Ingredient.equals. [x, y]
        // and [y, x] match, while [x] and [x, y] fail on size.
        return first.size() == second.size() && first.containsAll(second) && second.containsAll(first);
    }

    /**
     * Lines are equal only when their ids are equal, which is stricter than isSameAs. Two unsaved
     * lines whose ids are both null count as equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Dish && Objects.equals(id, ((Dish) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
