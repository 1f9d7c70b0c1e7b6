/*
 * Reads beverages from the bevanda table and builds each with Beverage.fromCursor, forwarding the
 * caller's beverage-category map unchanged. Every method opens a readable database from the
 * CatalogDatabase helper, queries Beverage.COLUMNS, converts the rows, and closes the cursor and
 * then the helper. Lookups by id or name give the first matching row or null. Searches and findAll
 * give an empty collection when no row matches.
 */
package app.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import models.Beverage;
import models.BeverageCategory;
import storage.CatalogDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * DAO per query relative a Beverage (bevande).
 */
public class DrinkDao extends CatalogDatabase {

	public static Beverage findById(Context ctx, String id, HashMap<String, BeverageCategory> tipi) {
		Beverage result = null;

		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Only the first row of the distinct result is read. A null id becomes the bound text
		// "null" via String.valueOf.
		Cursor cursor = db.query(true, "bevanda", Beverage.COLUMNS, "Id=?", new String[]{String.valueOf(id)}, null, null, null, null);

		if(cursor.moveToNext()) {
			result = Beverage.fromCursor(cursor, tipi);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

	public static HashMap<String, Beverage> findByIds(Context ctx, Set<String> ids, HashMap<String, BeverageCategory> tipi) {
		HashMap<String, Beverage> result = new HashMap<String, Beverage>();
		Beverage bev;
		// Lista (?,?,...) con un parametro per id
		StringBuilder sIds = new StringBuilder();
		ArrayList<String> args = new ArrayList<String>();
		for(String id : ids) {
			sIds.append(sIds.length()==0 ? "(?" : ",?");
			args.add(String.valueOf(id));
		}
		// An empty set writes "('')" rather than "()". This keeps the IN clause valid SQL with
		// zero bind arguments.
		sIds.append(sIds.length()==0 ? "('')" : ")");

		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("bevanda", Beverage.COLUMNS, "Id IN "+sIds, args.toArray(new String[0]), null, null, null);

		while(cursor.moveToNext()) {
			bev = Beverage.fromCursor(cursor, tipi);
			// Null results from fromCursor are dropped. Keying by getId means a repeated id keeps
			// the last row read.
			if(bev!=null) result.put(bev.getId(), bev);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

	public static ArrayList<Beverage> searchByName(Context ctx, String name, HashMap<String, BeverageCategory> tipi) {
		ArrayList<Beverage> bevande = new ArrayList<Beverage>();
		Beverage bev;
		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Wraps name in % for a substring match, so "cola" finds any Nome containing it. A % or _
		// typed in name is not escaped and behaves as a wildcard.
		Cursor cursor = db.query(true, "bevanda", Beverage.COLUMNS, "Nome like ?", new String[]{"%"+name+"%"}, null, null, null, null);

		while(cursor.moveToNext()) {
			bev = Beverage.fromCursor(cursor, tipi);
			if(bev!=null) bevande.add(bev);
		}

		cursor.close();
		dbHelper.close();

		return bevande;
	}

	/**
	 * Uses the same substring match as searchByName, restricted to active rows.
	 */
	public static ArrayList<Beverage> searchActiveByName(Context ctx, String name, HashMap<String, BeverageCategory> tipi) {
		ArrayList<Beverage> bevande = new ArrayList<Beverage>();
		Beverage bev;
		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Attivo=1
		Cursor cursor = db.query(true, "bevanda", Beverage.COLUMNS,
									"Nome like ? AND "+
									"Attivo=1", new String[]{"%"+name+"%"}, null, null, null, null);

		while(cursor.moveToNext()) {
			bev = Beverage.fromCursor(cursor, tipi);
			if(bev!=null) bevande.add(bev);
		}

		cursor.close();
		dbHelper.close();

		return bevande;
	}

	public static HashMap<String, Beverage> findAll(Context ctx, HashMap<String, BeverageCategory> tipi) {
		HashMap<String, Beverage> result = new HashMap<String, Beverage>();
		Beverage bev;

		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(true, "bevanda", Beverage.COLUMNS, null, null, null, null, null, null);

		while(cursor.moveToNext()) {
			bev = Beverage.fromCursor(cursor, tipi);
			// The whole table lands in a map keyed by getId. Rows that fromCursor turns into null
			// are left out.
			if(bev!=null) result.put(bev.getId(), bev);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

	public static Beverage findByName(Context ctx, String drinkName, HashMap<String, BeverageCategory> tipi) {
		Beverage result = null;
		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Exact equality on Nome rather than LIKE. With duplicate names, only the first row is
		// converted.
		Cursor cursor = db.query(true, "bevanda", Beverage.COLUMNS, "Nome=?", new String[]{drinkName}, null, null, null, null);

		if(cursor.moveToNext()) {
			result = Beverage.fromCursor(cursor, tipi);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

}
