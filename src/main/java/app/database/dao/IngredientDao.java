/*
 * Reads ingredients from the ingrediente table, converting rows with Ingredient.fromCursor. Each
 * method opens a readable database from the CatalogDatabase helper, runs one query, and closes the
 * cursor and helper before returning. findById and findByDescription give the first match or null,
 * and the other two give a possibly empty list.
 */
package app.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import models.Ingredient;
import storage.CatalogDatabase;

import java.util.ArrayList;

/**
 * DAO per query relative a Ingredient.
 */
public class IngredientDao extends CatalogDatabase {

	public static Ingredient findById(Context ctx, String id) {
		Ingredient result = null;
		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// A null id is bound as the text "null" via String.valueOf. Only the first row is
		// converted.
		Cursor cursor = db.query(true, "ingrediente", Ingredient.COLUMNS, "Id=?", new String[]{String.valueOf(id)}, null, null, null, null);

		if(cursor.moveToNext()) {
			result = Ingredient.fromCursor(cursor);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

	public static ArrayList<Ingredient> searchByDescription(Context ctx, String descrizione) {
		ArrayList<Ingredient> ingredienti = new ArrayList<Ingredient>();
		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Substring match: "olio" becomes "%olio%". A % or _ inside the description is not escaped
		// and acts as a wildcard.
		Cursor cursor = db.query(true, "ingrediente", Ingredient.COLUMNS, "Descrizione like ?", new String[]{"%"+descrizione+"%"}, null, null, null, null);

		while(cursor.moveToNext()) {
			ingredienti.add(Ingredient.fromCursor(cursor));
		}

		cursor.close();
		dbHelper.close();

		return ingredienti;
	}

	public static ArrayList<Ingredient> findAllActive(Context ctx) {
		ArrayList<Ingredient> ingredienti = new ArrayList<Ingredient>();

		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		if(db!=null) {
			Cursor cursor = db.query(true, "ingrediente", Ingredient.COLUMNS, "Attivo=1", null, null, null, null, null);

			if(cursor!=null) {
				while(cursor.moveToNext()) {
					ingredienti.add(Ingredient.fromCursor(cursor));
				}

				cursor.close();
			}
		}

		dbHelper.close();

		return ingredienti;
	}

	public static Ingredient findByDescription(Context ctx, String descrizione) {
		Ingredient result = null;
		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Exact equality on Descrizione, unlike the LIKE in searchByDescription. Duplicates yield
		// the first row.
		Cursor cursor = db.query(true, "ingrediente", Ingredient.COLUMNS, "Descrizione=?", new String[]{descrizione}, null, null, null, null);

		if(cursor.moveToNext()) {
			result = Ingredient.fromCursor(cursor);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

}
