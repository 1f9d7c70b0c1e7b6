/*
 * Holds one dish of the menu, built from a cursor row by fromCursor or filled through its setters.
 * fromCursor looks up the row's type id in a map of DishCategory loaded beforehand, so the types
 * must be read first, and a row whose type is absent yields null and no Course. equals and
 * hashCode look only at id, so copies with the same id match in sets, maps and list searches even
 * if their price or name differ.
 */
package models;

import android.database.Cursor;

import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import entities.Entity;

/**
 * A dish of the menu (portata), stored in the local table "portata".
 * Columns: Id TEXT, IdUtente TEXT, IdTipo TEXT (tipoportata.Id), Nome TEXT, Descrizione TEXT,
 * Costo REAL, Foto BLOB, Attivo INTEGER (0/1), VisibileACliente INTEGER (0/1),
 * GestisciMagazzino INTEGER (0/1), GiacenzaMagazzino INTEGER, SogliaMagazzino INTEGER,
 * DataModifica INTEGER (millis).
 */
public class Course implements Entity {
    /**
     * Column names in table order. fromCursor reads all thirteen by name, and
     * getColumnIndexOrThrow throws IllegalArgumentException if a cursor lacks any one of them.
     */
    public static final String[] COLUMNS = {"Id", "IdUtente", "IdTipo", "Nome", "Descrizione", "Costo", "Foto",
            "Attivo", "VisibileACliente", "GestisciMagazzino", "GiacenzaMagazzino", "SogliaMagazzino", "DataModifica"};

    private String id;
    private String userId;
    private String categoryId;
    /**
     * Set only inside fromCursor and it has no setter, so a course made with new keeps null here
     * even after setCategoryId.
     */
    private DishCategory category;
    private String name;
    private String description;
    private double price;
    private byte[] image;
    private boolean active;
    private boolean visibleToCustomer;
    private boolean manageStock;
    private int stockQuantity;
    private int stockThreshold;
    /**
     * Modification time read from DataModifica. It is null when that column is NULL.
     */
    private Date date;

    /**
     * Returns null when the row's type is not in tipi (its type was deleted), so every dish read
     * from the database has its category.
     */
    public static Course fromCursor(Cursor cursor, HashMap<String, DishCategory> tipi) {
        // The type is resolved before any other column is read, so a row whose type is missing is
        // dropped early. A null map drops every row.
        String categoryId = cursor.getString(cursor.getColumnIndexOrThrow("IdTipo"));
        DishCategory category = tipi == null ? null : tipi.get(categoryId);
        if (category == null) return null;

        Course course = new Course();
        course.setId(cursor.getString(cursor.getColumnIndexOrThrow("Id")));
        course.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("IdUtente")));
        course.setCategoryId(categoryId);
        course.category = category;
        course.setName(cursor.getString(cursor.getColumnIndexOrThrow("Nome")));
        course.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("Descrizione")));
        course.setPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("Costo")));
        course.setImage(cursor.getBlob(cursor.getColumnIndexOrThrow("Foto")));
        // Attivo, VisibileACliente and GestisciMagazzino give true only for the stored value 1,
        // and any other value gives false.
        course.setActive(cursor.getInt(cursor.getColumnIndexOrThrow("Attivo")) == 1);
        course.setVisibleToCustomer(cursor.getInt(cursor.getColumnIndexOrThrow("VisibileACliente")) == 1);
        course.setManageStock(cursor.getInt(cursor.getColumnIndexOrThrow("GestisciMagazzino")) == 1);
        course.setStockQuantity(cursor.getInt(cursor.getColumnIndexOrThrow("GiacenzaMagazzino")));
        course.setStockThreshold(cursor.getInt(cursor.getColumnIndexOrThrow("SogliaMagazzino")));
        // DataModifica holds milliseconds since the epoch. NULL is tested first and becomes a null
        // date rather than a date built from getLong.
        int dateIndex = cursor.getColumnIndexOrThrow("DataModifica");
        course.setDate(cursor.isNull(dateIndex) ? null : new Date(cursor.getLong(dateIndex)));
        return course;
    }

    @Override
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

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * The type found for IdTipo when the dish was read from the database.
     */
    public DishCategory getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Returns the stored array itself, not a copy, so changing its bytes changes this course's
     * image.
     */
    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isVisibleToCustomer() {
        return visibleToCustomer;
    }

    public void setVisibleToCustomer(boolean visibleToCustomer) {
        this.visibleToCustomer = visibleToCustomer;
    }

    public boolean isManageStock() {
        return manageStock;
    }

    public void setManageStock(boolean manageStock) {
        this.manageStock = manageStock;
    }

    public int getStockQuantity() {
        return stockQuantity;
    }

    public void setStockQuantity(int stockQuantity) {
        this.stockQuantity = stockQuantity;
    }

    public int getStockThreshold() {
        return stockThreshold;
    }

    public void setStockThreshold(int stockThreshold) {
        this.stockThreshold = stockThreshold;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Equal when the ids are equal, including when both are null. Every other field is ignored, so
     * an edited copy still equals the original.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Course && Objects.equals(id, ((Course) o).id);
    }

    /**
     * Matches equals by hashing only the id, and Objects.hashCode gives 0 for a null id.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
