/*
 * Reads dish categories from the tipoportata table, building each with DishCategory.fromCursor and
 * no other lookup map. Each method opens a readable database from the CatalogDatabase helper, runs
 * one query, and closes the cursor and helper before returning. Single lookups give the first row
 * or null.
 */
package app.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import models.DishCategory;
import storage.CatalogDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * DAO per query relative a DishCategory.
 */
public class CourseTypeDao extends CatalogDatabase {

	public static DishCategory findById(Context ctx, String id) {
		DishCategory result = null;
		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Only the first row is converted. A null id is bound as the text "null" through
		// String.valueOf.
		Cursor cursor = db.query(true, "tipoportata", DishCategory.COLUMNS, "Id=?", new String[]{String.valueOf(id)}, null, null, null, null);

		if(cursor.moveToNext()) {
			result = DishCategory.fromCursor(cursor);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

	public static ArrayList<DishCategory> findAll(Context ctx) {
		ArrayList<DishCategory> tipi = new ArrayList<DishCategory>();
		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(true, "tipoportata", DishCategory.COLUMNS, null, null, null, null, null, null);

		while(cursor.moveToNext()) {
			tipi.add(DishCategory.fromCursor(cursor));
		}

		cursor.close();
		dbHelper.close();

		return tipi;
	}

	public static HashMap<String, DishCategory> findAllAsMap(Context ctx) {
		HashMap<String, DishCategory> tipi = new HashMap<String, DishCategory>();
		DishCategory tipo;
		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Unlike findAll, this query is not distinct. Rows are keyed by getId, so a repeated id
		// keeps only the last row read.
		Cursor cursor = db.query("tipoportata", DishCategory.COLUMNS, null, null, null, null, null);

		while(cursor.moveToNext()) {
			tipo = DishCategory.fromCursor(cursor);
			tipi.put(tipo.getId(), tipo);
		}

		cursor.close();
		dbHelper.close();

		return tipi;
	}

	public static DishCategory findByDescription(Context ctx, String descrizione) {
		DishCategory result = null;
		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Exact equality on Descrizione. When several categories share a description, the first
		// row returned wins.
		Cursor cursor = db.query(true, "tipoportata", DishCategory.COLUMNS, "Descrizione=?", new String[]{descrizione}, null, null, null, null);

		if(cursor.moveToNext()) {
			result = DishCategory.fromCursor(cursor);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

}
