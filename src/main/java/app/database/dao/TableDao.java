/*
 * Reads tables from the tavolo table and converts rows with Table.fromCursor. Each method opens a
 * readable database from the CatalogDatabase helper, runs one query, and closes the cursor and
 * helper before returning. Lookups give the first row or null, and list queries give an empty list
 * when nothing matches.
 */
package app.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import models.Table;
import storage.CatalogDatabase;

import java.util.ArrayList;

/**
 * DAO per Table.
 */
public class TableDao extends CatalogDatabase {

	public static Table findById(Context ctx, String id) {
		Table result = null;
		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Binds the id as a parameter. A null id becomes "null" through String.valueOf, and only
		// the first row is read.
		Cursor cursor = db.query(true, "tavolo", Table.COLUMNS,
                                                "Id=?", new String[]{String.valueOf(id)}, null, null, null, null);

		if(cursor.moveToNext()) {
			result = Table.fromCursor(cursor);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

	public static ArrayList<Table> findAll(Context ctx) {
		ArrayList<Table> tavoli = new ArrayList<Table>();
		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(true, "tavolo", Table.COLUMNS, null, null, null, null, null, null);

		while(cursor.moveToNext()) {
			tavoli.add(Table.fromCursor(cursor));
		}

		cursor.close();
		dbHelper.close();

		return tavoli;
	}

	public static ArrayList<Table> findAllActive(Context ctx) {
		ArrayList<Table> tavoli = new ArrayList<Table>();
		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Works like findAll but keeps only rows with Attivo=1, in query order.
		Cursor cursor = db.query(true, "tavolo", Table.COLUMNS, "Attivo=1", null, null, null, null, null);

		while(cursor.moveToNext()) {
			tavoli.add(Table.fromCursor(cursor));
		}

		cursor.close();
		dbHelper.close();

		return tavoli;
	}

	public static Table findByNumber(Context ctx, int tableNumber) {
		Table result = null;
		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The number is concatenated into the clause instead of being bound. As an int it renders
		// only as digits with an optional minus, so 7 gives "NumeroTavolo=7".
		Cursor cursor = db.query(true, "tavolo", Table.COLUMNS,
					"NumeroTavolo="+tableNumber, null, null, null, null, null);

		if(cursor.moveToNext()) {
			result = Table.fromCursor(cursor);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

}
