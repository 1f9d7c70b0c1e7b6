package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import entities.Entity;

import models.Beverage;
import models.BeverageCategory;
import models.Course;
import models.DishCategory;
import models.Ingredient;
import models.Table;

import java.util.Date;

/**
 * The local catalog database: the base class of the DAOs, which read it through
 * getDatabaseHelper, and the writes that the catalog screens make once an entity has passed
 * validation.
 */
public class CatalogDatabase {

    private static final String DATABASE_NAME = "ordersmanager.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * The six catalog tables, with the columns the models read.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE tavolo (Id TEXT PRIMARY KEY, IdUtente TEXT, NumeroTavolo INTEGER, Nome TEXT,"
                    + " Attivo INTEGER, DataModifica INTEGER)",
            "CREATE TABLE portata (Id TEXT PRIMARY KEY, IdUtente TEXT, IdTipo TEXT, Nome TEXT, Descrizione TEXT,"
                    + " Costo REAL, Foto BLOB, Attivo INTEGER, VisibileACliente INTEGER, GestisciMagazzino INTEGER,"
                    + " GiacenzaMagazzino INTEGER, SogliaMagazzino INTEGER, DataModifica INTEGER)",
            "CREATE TABLE tipoportata (Id TEXT PRIMARY KEY, IdUtente TEXT, Descrizione TEXT, DataModifica INTEGER)",
            "CREATE TABLE bevanda (Id TEXT PRIMARY KEY, IdUtente TEXT, IdTipo TEXT, Nome TEXT, Descrizione TEXT,"
                    + " Costo REAL, Foto BLOB, Attivo INTEGER, VisibileACliente INTEGER, GestisciMagazzino INTEGER,"
                    + " GiacenzaMagazzino INTEGER, SogliaMagazzino INTEGER, DataModifica INTEGER)",
            "CREATE TABLE tipobevanda (Id TEXT PRIMARY KEY, IdUtente TEXT, Descrizione TEXT, DataModifica INTEGER)",
            "CREATE TABLE ingrediente (Id TEXT PRIMARY KEY, IdUtente TEXT, Descrizione TEXT, Costo REAL, Foto BLOB,"
                    + " Attivo INTEGER, VisibileACliente INTEGER, DataModifica INTEGER)"
    };

    private static final String[] TABLES = {"tavolo", "portata", "tipoportata", "bevanda", "tipobevanda", "ingrediente"};

    /**
     * A new helper over the one database file; the caller closes it after use.
     */
    public static SQLiteOpenHelper getDatabaseHelper(Context ctx) {
        return new DatabaseHelper(ctx);
    }

    /**
     * Inserts the entity as a new row with the given id. A row with the same id makes it throw.
     */
    public static void insert(Context ctx, Entity entity, String id) {
        ContentValues values = toValues(entity);
        values.put("Id", id);
        SQLiteOpenHelper dbHelper = getDatabaseHelper(ctx);
        try {
            dbHelper.getWritableDatabase().insertOrThrow(tableOf(entity), null, values);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Writes the entity's fields over the row with the given id.
     */
    public static void update(Context ctx, Entity entity, String id) {
        ContentValues values = toValues(entity);
        SQLiteOpenHelper dbHelper = getDatabaseHelper(ctx);
        try {
            dbHelper.getWritableDatabase().update(tableOf(entity), values, "Id=?", new String[]{id});
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Deletes the row that data names in the form "kind/id", where kind is the table.
     */
    public static void delete(Context ctx, String data, String kind) {
        String id = data.substring(kind.length() + 1);
        SQLiteOpenHelper dbHelper = getDatabaseHelper(ctx);
        try {
            dbHelper.getWritableDatabase().delete(kind, "Id=?", new String[]{id});
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Empties the catalog after a new account is registered on this device: the DAOs read every
     * row regardless of its user, so the new account starts from an empty catalog of its own.
     */
    public static void clear(Context ctx) {
        SQLiteOpenHelper dbHelper = getDatabaseHelper(ctx);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (String table : TABLES) {
                    db.delete(table, null, null);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            dbHelper.close();
        }
    }

    /**
     * The table that holds this type of entity; it is also the kind in a "kind/id" path.
     */
    public static String tableOf(Entity entity) {
        if (entity instanceof Table) return "tavolo";
        if (entity instanceof Course) return "portata";
        if (entity instanceof DishCategory) return "tipoportata";
        if (entity instanceof Beverage) return "bevanda";
        if (entity instanceof BeverageCategory) return "tipobevanda";
        if (entity instanceof Ingredient) return "ingrediente";
        throw new IllegalArgumentException("Unknown entity: " + entity);
    }

    /**
     * The entity's fields under the column names of its table, Id excluded.
     */
    private static ContentValues toValues(Entity entity) {
        ContentValues values = new ContentValues();
        if (entity instanceof Table) {
            Table table = (Table) entity;
            values.put("IdUtente", table.getUserId());
            values.put("NumeroTavolo", table.getNumber());
            values.put("Nome", table.getName());
            values.put("Attivo", table.isActive() ? 1 : 0);
            values.put("DataModifica", millis(table.getDate()));
        } else if (entity instanceof Course) {
            Course course = (Course) entity;
            values.put("IdUtente", course.getUserId());
            values.put("IdTipo", course.getCategoryId());
            values.put("Nome", course.getName());
            values.put("Descrizione", course.getDescription());
            values.put("Costo", course.getPrice());
            values.put("Foto", course.getImage());
            values.put("Attivo", course.isActive() ? 1 : 0);
            values.put("VisibileACliente", course.isVisibleToCustomer() ? 1 : 0);
            values.put("GestisciMagazzino", course.isManageStock() ? 1 : 0);
            values.put("GiacenzaMagazzino", course.getStockQuantity());
            values.put("SogliaMagazzino", course.getStockThreshold());
            values.put("DataModifica", millis(course.getDate()));
        } else if (entity instanceof Beverage) {
            Beverage beverage = (Beverage) entity;
            values.put("IdUtente", beverage.getIdUtente());
            values.put("IdTipo", beverage.getIdTipo());
            values.put("Nome", beverage.getName());
            values.put("Descrizione", beverage.getDescrizione());
            values.put("Costo", beverage.getCosto());
            values.put("Foto", beverage.getImage());
            values.put("Attivo", beverage.isAttivo() ? 1 : 0);
            values.put("VisibileACliente", beverage.isVisibileACliente() ? 1 : 0);
            values.put("GestisciMagazzino", beverage.isGestisciMagazzino() ? 1 : 0);
            values.put("GiacenzaMagazzino", beverage.getGiacenzaMagazzino());
            values.put("SogliaMagazzino", beverage.getSogliaMagazzino());
            values.put("DataModifica", millis(beverage.getDataModifica()));
        } else if (entity instanceof DishCategory) {
            DishCategory category = (DishCategory) entity;
            values.put("IdUtente", category.getUserId());
            values.put("Descrizione", category.getName());
            values.put("DataModifica", millis(category.getLastModified()));
        } else if (entity instanceof BeverageCategory) {
            BeverageCategory category = (BeverageCategory) entity;
            values.put("IdUtente", category.getUserId());
            values.put("Descrizione", category.getName());
            values.put("DataModifica", millis(category.getLastModified()));
        } else if (entity instanceof Ingredient) {
            Ingredient ingredient = (Ingredient) entity;
            values.put("IdUtente", ingredient.getUserId());
            values.put("Descrizione", ingredient.getName());
            values.put("Costo", ingredient.getCost());
            values.put("Foto", ingredient.getImage());
            values.put("Attivo", ingredient.isActive() ? 1 : 0);
            values.put("VisibileACliente", ingredient.isVisibleToClient() ? 1 : 0);
            values.put("DataModifica", millis(ingredient.getDate()));
        } else {
            throw new IllegalArgumentException("Unknown entity: " + entity);
        }
        return values;
    }

    private static Long millis(Date date) {
        return date == null ? null : date.getTime();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context ctx) {
            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sql : SCHEMA) {
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 is the only schema so far, so there is nothing to migrate.
        }
    }
}
