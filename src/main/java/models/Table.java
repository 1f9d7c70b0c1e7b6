/*
 * Maps one row of the local table of restaurant tables to an object through fromCursor, which
 * reads each column by name, turns Attivo into a boolean and turns a null DataModifica into a null
 * date. Equality and hashing use only the id, and toString builds the label the table spinners
 * show.
 */
package models;

import android.database.Cursor;

import java.util.Date;
import java.util.Objects;

import entities.Entity;

/**
 * A table of the restaurant, stored in the local table "tavolo".
 * Columns: Id TEXT, IdUtente TEXT, NumeroTavolo INTEGER, Nome TEXT, Attivo INTEGER (0/1),
 * DataModifica INTEGER (millis).
 */
public class Table implements Entity {
    public static final String[] COLUMNS = {"Id", "IdUtente", "NumeroTavolo", "Nome", "Attivo", "DataModifica"};

    private String id;
    private String userId;
    private int number;
    private String name;
    private boolean active;
    private Date date;

    public static Table fromCursor(Cursor cursor) {
        Table table = new Table();
        table.setId(cursor.getString(cursor.getColumnIndexOrThrow("Id")));
        table.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("IdUtente")));
        table.setNumber(cursor.getInt(cursor.getColumnIndexOrThrow("NumeroTavolo")));
        table.setName(cursor.getString(cursor.getColumnIndexOrThrow("Nome")));
        // Only the stored value 1 gives true; 0 and any other number give false.
        table.setActive(cursor.getInt(cursor.getColumnIndexOrThrow("Attivo")) == 1);
        int dateIndex = cursor.getColumnIndexOrThrow("DataModifica");
        // The null check comes first because what getLong returns for a null column is
        // implementation-defined; a missing date stays null.
        table.setDate(cursor.isNull(dateIndex) ? null : new Date(cursor.getLong(dateIndex)));
        return table;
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

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * What the table spinners show: "5 - Terrazza", or just "5" when the table has no name.
     */
    @Override
    public String toString() {
        // The name is appended only when it is non-null and non-empty: number 5 with name
        // "Terrazza" gives "5 - Terrazza", and with "" or null it gives "5".
        return name != null && !name.isEmpty() ? number + " - " + name : String.valueOf(number);
    }

    @Override
    public boolean equals(Object o) {
        // Only ids are compared, so a Table read again from the cursor equals the instance already
        // held in a list, whatever its other fields now hold.
        return o instanceof Table && Objects.equals(id, ((Table) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
