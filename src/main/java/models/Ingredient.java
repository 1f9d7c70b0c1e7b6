package models;

import android.database.Cursor;

import java.util.Date;
import java.util.Objects;

import entities.Entity;

/**
 * An ingredient that can be added to or removed from a dish, stored in the local table
 * "ingrediente". Its name is the Descrizione column.
 * Columns: Id TEXT, IdUtente TEXT, Descrizione TEXT, Costo REAL, Foto BLOB, Attivo INTEGER (0/1),
 * VisibileACliente INTEGER (0/1), DataModifica INTEGER (millis).
 */
public class Ingredient implements Entity {
    public static final String[] COLUMNS = {"Id", "IdUtente", "Descrizione", "Costo", "Foto", "Attivo",
            "VisibileACliente", "DataModifica"};

    private String id;
    private String userId;
    private String name;
    private double cost;
    private byte[] image;
    private boolean active;
    private boolean visibleToClient;
    private Date date;
    private Ingredient additionalIngredient;

    public static Ingredient fromCursor(Cursor cursor) {
        Ingredient ingredient = new Ingredient();
        ingredient.setId(cursor.getString(cursor.getColumnIndexOrThrow("Id")));
        ingredient.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("IdUtente")));
        ingredient.setName(cursor.getString(cursor.getColumnIndexOrThrow("Descrizione")));
        ingredient.setCost(cursor.getDouble(cursor.getColumnIndexOrThrow("Costo")));
        ingredient.setImage(cursor.getBlob(cursor.getColumnIndexOrThrow("Foto")));
        ingredient.setActive(cursor.getInt(cursor.getColumnIndexOrThrow("Attivo")) == 1);
        ingredient.setVisibleToClient(cursor.getInt(cursor.getColumnIndexOrThrow("VisibileACliente")) == 1);
        int dateIndex = cursor.getColumnIndexOrThrow("DataModifica");
        ingredient.setDate(cursor.isNull(dateIndex) ? null : new Date(cursor.getLong(dateIndex)));
        return ingredient;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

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

    public boolean isVisibleToClient() {
        return visibleToClient;
    }

    public void setVisibleToClient(boolean visibleToClient) {
        this.visibleToClient = visibleToClient;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * The catalog ingredient this one was chosen from on a dish line; MainActivity clears it
     * before the lines are sent, so only the ingredient's own fields go with the bill.
     */
    public void setAdditionalIngredient(Ingredient additionalIngredient) {
        this.additionalIngredient = additionalIngredient;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ingredient && Objects.equals(id, ((Ingredient) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
