/*
 * Holds one catalog beverage, built from a cursor row by fromCursor or filled through its setters.
 * fromCursor resolves the type id against a map of types loaded beforehand, so the types must be
 * read before the beverages, and a row whose type is missing yields null. equals and hashCode look
 * only at id, so two instances with the same id match in sets, maps and list searches whatever
 * their other fields hold.
 */
package models;

import android.database.Cursor;

import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import entities.Entity;

/**
 * A beverage of the catalog, stored in the local table "bevanda".
 * Columns: Id TEXT, IdUtente TEXT, IdTipo TEXT (tipobevanda.Id), Nome TEXT, Descrizione TEXT,
 * Costo REAL, Foto BLOB, Attivo INTEGER (0/1), VisibileACliente INTEGER (0/1),
 * GestisciMagazzino INTEGER (0/1), GiacenzaMagazzino INTEGER, SogliaMagazzino INTEGER,
 * DataModifica INTEGER (millis).
 */
public class Beverage implements Entity {
    /**
     * Column names in table order. fromCursor reads all thirteen by name, and
     * getColumnIndexOrThrow throws IllegalArgumentException if a cursor lacks any one of them.
     */
    public static final String[] COLUMNS = {"Id", "IdUtente", "IdTipo", "Nome", "Descrizione", "Costo", "Foto",
            "Attivo", "VisibileACliente", "GestisciMagazzino", "GiacenzaMagazzino", "SogliaMagazzino", "DataModifica"};

    private String id;
    private String idUtente;
    private String idTipo;
    /**
     * Set only inside fromCursor and it has no setter, so a beverage made with new keeps null here
     * even after setIdTipo.
     */
    private BeverageCategory category;
    private String name;
    private String descrizione;
    private double costo;
    private byte[] image;
    private boolean attivo;
    private boolean visibileACliente;
    private boolean gestisciMagazzino;
    private int giacenzaMagazzino;
    private int sogliaMagazzino;
    private Date dataModifica;

    /**
     * Returns null when the row's type is not in tipi (its type was deleted), so every beverage
     * read from the database has its category.
     */
    public static Beverage fromCursor(Cursor cursor, HashMap<String, BeverageCategory> tipi) {
        // The type is resolved before any other column is read, so a row with an unknown type is
        // skipped early. A null map returns null for every row.
        String idTipo = cursor.getString(cursor.getColumnIndexOrThrow("IdTipo"));
        BeverageCategory category = tipi == null ? null : tipi.get(idTipo);
        if (category == null) return null;

        Beverage beverage = new Beverage();
        beverage.setId(cursor.getString(cursor.getColumnIndexOrThrow("Id")));
        beverage.setIdUtente(cursor.getString(cursor.getColumnIndexOrThrow("IdUtente")));
        beverage.setIdTipo(idTipo);
        beverage.category = category;
        beverage.setName(cursor.getString(cursor.getColumnIndexOrThrow("Nome")));
        beverage.setDescrizione(cursor.getString(cursor.getColumnIndexOrThrow("Descrizione")));
        beverage.setCosto(cursor.getDouble(cursor.getColumnIndexOrThrow("Costo")));
        beverage.setImage(cursor.getBlob(cursor.getColumnIndexOrThrow("Foto")));
        // Each flag column gives true only for the stored value 1, and any other value gives
        // false.
        beverage.setAttivo(cursor.getInt(cursor.getColumnIndexOrThrow("Attivo")) == 1);
        beverage.setVisibileACliente(cursor.getInt(cursor.getColumnIndexOrThrow("VisibileACliente")) == 1);
        beverage.setGestisciMagazzino(cursor.getInt(cursor.getColumnIndexOrThrow("GestisciMagazzino")) == 1);
        beverage.setGiacenzaMagazzino(cursor.getInt(cursor.getColumnIndexOrThrow("GiacenzaMagazzino")));
        beverage.setSogliaMagazzino(cursor.getInt(cursor.getColumnIndexOrThrow("SogliaMagazzino")));
        // DataModifica holds milliseconds since the epoch. NULL is checked first and becomes a
        // null date, so an unset modification time does not turn into a real date.
        int dateIndex = cursor.getColumnIndexOrThrow("DataModifica");
        beverage.setDataModifica(cursor.isNull(dateIndex) ? null : new Date(cursor.getLong(dateIndex)));
        return beverage;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdUtente() {
        return idUtente;
    }

    public void setIdUtente(String idUtente) {
        this.idUtente = idUtente;
    }

    public String getIdTipo() {
        return idTipo;
    }

    public void setIdTipo(String idTipo) {
        this.idTipo = idTipo;
    }

    /**
     * The type found for IdTipo when the beverage was read from the database.
     */
    public BeverageCategory getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public double getCosto() {
        return costo;
    }

    public void setCosto(double costo) {
        this.costo = costo;
    }

    /**
     * Returns the stored array itself, not a copy, so changing its bytes changes this beverage's
     * image.
     */
    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public boolean isAttivo() {
        return attivo;
    }

    public void setAttivo(boolean attivo) {
        this.attivo = attivo;
    }

    public boolean isVisibileACliente() {
        return visibileACliente;
    }

    public void setVisibileACliente(boolean visibileACliente) {
        this.visibileACliente = visibileACliente;
    }

    public boolean isGestisciMagazzino() {
        return gestisciMagazzino;
    }

    public void setGestisciMagazzino(boolean gestisciMagazzino) {
        this.gestisciMagazzino = gestisciMagazzino;
    }

    public int getGiacenzaMagazzino() {
        return giacenzaMagazzino;
    }

    public void setGiacenzaMagazzino(int giacenzaMagazzino) {
        this.giacenzaMagazzino = giacenzaMagazzino;
    }

    public int getSogliaMagazzino() {
        return sogliaMagazzino;
    }

    public void setSogliaMagazzino(int sogliaMagazzino) {
        this.sogliaMagazzino = sogliaMagazzino;
    }

    public Date getDataModifica() {
        return dataModifica;
    }

    public void setDataModifica(Date dataModifica) {
        this.dataModifica = dataModifica;
    }

    /**
     * Equal when the ids are equal, including when both are null. Price, category and the other
     * fields are ignored, so an edited copy still equals the original.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Beverage && Objects.equals(id, ((Beverage) o).id);
    }

    /**
     * Matches equals by hashing only the id, and Objects.hashCode gives 0 for a null id.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
