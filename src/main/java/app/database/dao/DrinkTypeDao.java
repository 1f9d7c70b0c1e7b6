/*
 * Reads beverage categories from the tipobevanda table, each built by BeverageCategory.fromCursor.
 * Every method opens a readable database from the CatalogDatabase helper and runs a single query.
 * It closes the cursor and helper before returning, so nothing stays open between calls.
 */
package app.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import models.BeverageCategory;
import storage.CatalogDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * DAO per query relative a BeverageCategory.
 */
public class DrinkTypeDao extends CatalogDatabase {

	public static BeverageCategory findById(Context ctx, String id) {
		BeverageCategory result = null;
		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Returns the first row of the distinct result, or null. A null id is bound as "null"
		// through String.valueOf.
		Cursor cursor = db.query(true, "tipobevanda", BeverageCategory.COLUMNS, "Id=?", new String[]{String.valueOf(id)}, null, null, null, null);

		if(cursor.moveToNext()) {
			result = BeverageCategory.fromCursor(cursor);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

	public static ArrayList<BeverageCategory> findAll(Context ctx) {
		ArrayList<BeverageCategory> tipi = new ArrayList<BeverageCategory>();
		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Rows are appended in the order the query returns them, with no key, so the list keeps
		// every distinct row.
		Cursor cursor = db.query(true, "tipobevanda", BeverageCategory.COLUMNS, null, null, null, null, null, null);

		while(cursor.moveToNext()) {
			tipi.add(BeverageCategory.fromCursor(cursor));
		}

		cursor.close();
		dbHelper.close();

		return tipi;
	}

	public static HashMap<String, BeverageCategory> findAllAsMap(Context ctx) {
		HashMap<String, BeverageCategory> tipi = new HashMap<String, BeverageCategory>();
		BeverageCategory tipoB;
		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Distinct query keyed by getId: if two rows report the same id, the later one replaces
		// the earlier in the map.
		Cursor cursor = db.query(true, "tipobevanda", BeverageCategory.COLUMNS, null, null, null, null, null, null);

		while(cursor.moveToNext()) {
			tipoB = BeverageCategory.fromCursor(cursor);
			tipi.put(tipoB.getId(), tipoB);
		}

		cursor.close();
		dbHelper.close();

		return tipi;
	}

	public static BeverageCategory findByDescription(Context ctx, String descrizione) {
		BeverageCategory result = null;
		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Exact equality on Descrizione. The first matching row wins when descriptions repeat.
		Cursor cursor = db.query(true, "tipobevanda", BeverageCategory.COLUMNS, "Descrizione=?", new String[]{descrizione}, null, null, null, null);

		if(cursor.moveToNext()) {
			result = BeverageCategory.fromCursor(cursor);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

}
