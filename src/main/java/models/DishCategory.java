/*
 * Maps one row of the local dish-type table to an object through fromCursor, which reads each
 * column by name and turns a null DataModifica into a null date. Equality and hashing use only the
 * id, so two objects loaded at different times for the same row match each other, and toString
 * gives the name the spinners show.
 */
package models;

import android.database.Cursor;

import java.util.Date;
import java.util.Objects;

import entities.Entity;

/**
 * A dish type (course kind), stored in the local table "tipoportata". Its name is the Descrizione column.
 * Columns: Id TEXT, IdUtente TEXT, Descrizione TEXT, DataModifica INTEGER (millis).
 */
public class DishCategory implements Entity {
    /**
     * The column names fromCursor reads; a cursor that lacks any of them makes
     * getColumnIndexOrThrow throw IllegalArgumentException.
     */
    public static final String[] COLUMNS = {"Id", "IdUtente", "Descrizione", "DataModifica"};

    private String id;
    private String userId;
    private String name;
    private Date lastModified;

    public static DishCategory fromCursor(Cursor cursor) {
        DishCategory category = new DishCategory();
        category.setId(cursor.getString(cursor.getColumnIndexOrThrow("Id")));
        category.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("IdUtente")));
        category.setName(cursor.getString(cursor.getColumnIndexOrThrow("Descrizione")));
        int dateIndex = cursor.getColumnIndexOrThrow("DataModifica");
        // The null check comes first because what getLong returns for a null column is
        // implementation-defined; a missing date stays null rather than becoming a guessed one.
        category.setLastModified(cursor.isNull(dateIndex) ? null : new Date(cursor.getLong(dateIndex)));
        return category;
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

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * The type spinners show the name.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Only ids are compared, so two categories with the same id and different names are equal,
        // and two with null ids are equal too.
        return o instanceof DishCategory && Objects.equals(id, ((DishCategory) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
