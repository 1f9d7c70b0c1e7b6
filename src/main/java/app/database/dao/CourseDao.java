/*
 * Reads courses from the portata table and builds each one with Course.fromCursor, passing the
 * caller's dish-category map straight through. Every method opens a readable database from the
 * CatalogDatabase helper and runs one query over Course.COLUMNS. It converts the rows, then closes
 * the cursor and the helper before returning. Single lookups give the first matching row or null,
 * and list and map lookups give an empty collection when nothing matches.
 */
package app.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import models.Course;
import models.DishCategory;
import storage.CatalogDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * DAO per query relative a Course (portate).
 */
public class CourseDao extends CatalogDatabase {

	/**
	 * Only the first row of the distinct result is read. String.valueOf turns a null id into the
	 * text "null", which is then bound as the parameter.
	 */
	public static Course findById(Context ctx, String id, HashMap<String, DishCategory> tipi) {
		Course result = null;
		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(true, "portata", Course.COLUMNS, "Id=?", new String[]{String.valueOf(id)}, null, null, null, null);

		if(cursor.moveToNext()) {
			result = Course.fromCursor(cursor, tipi);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

	public static HashMap<String, Course> findByIds(Context ctx, Set<String> ids,
			HashMap<String, DishCategory> tipi) {
		HashMap<String, Course> result = new HashMap<String, Course>();
		Course portata;
		// Lista (?,?,...) con un parametro per id
		StringBuilder sIds = new StringBuilder();
		ArrayList<String> args = new ArrayList<String>();
		for(String id : ids) {
			sIds.append(sIds.length()==0 ? "(?" : ",?");
			args.add(String.valueOf(id));
		}
		// With an empty set the builder is still empty here, so "('')" is written instead of "()".
		// This keeps the IN clause valid SQL while binding no arguments.
		sIds.append(sIds.length()==0 ? "('')" : ")");

		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("portata", Course.COLUMNS,
					"Id IN "+sIds, args.toArray(new String[0]), null, null, null);

		while(cursor.moveToNext()) {
			portata = Course.fromCursor(cursor, tipi);
			// Rows for which fromCursor returns null are skipped. The map is keyed by getId, so
			// two rows with the same id leave only the later one.
			if(portata!=null) result.put(portata.getId(), portata);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

	public static ArrayList<Course> searchByName(Context ctx, String name,
			HashMap<String, DishCategory> tipi) {
		ArrayList<Course> portate = new ArrayList<Course>();
		Course portata;
		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Substring search: "pasta" becomes "%pasta%". Any % or _ inside name is not escaped and
		// acts as a LIKE wildcard.
		Cursor cursor = db.query(true, "portata", Course.COLUMNS,
				"Nome like ?", new String[]{"%"+name+"%"}, null, null, null, null);

		while(cursor.moveToNext()) {
			portata = Course.fromCursor(cursor, tipi);
			if(portata!=null) portate.add(portata);
		}

		cursor.close();
		dbHelper.close();

		return portate;
	}

	/**
	 * Uses the same substring match as searchByName, limited to rows flagged active.
	 */
	public static ArrayList<Course> searchActiveByName(Context ctx, String name, HashMap<String, DishCategory> tipi) {
		ArrayList<Course> portate = new ArrayList<Course>();
		Course portata;
		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Attivo=1
		Cursor cursor = db.query(true, "portata", Course.COLUMNS,
				"Nome like ? AND "+
				"Attivo=1", new String[]{"%"+name+"%"}, null, null, null, null);

		while(cursor.moveToNext()) {
			portata = Course.fromCursor(cursor, tipi);
			if(portata!=null) portate.add(portata);
		}

		cursor.close();
		dbHelper.close();

		return portate;
	}

	public static HashMap<String, Course> findAll(Context ctx, HashMap<String, DishCategory> tipi) {
		HashMap<String, Course> result = new HashMap<String, Course>();
		Course portata;

		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(true, "portata", Course.COLUMNS, null, null, null, null, null, null);

		while(cursor.moveToNext()) {
			portata = Course.fromCursor(cursor, tipi);
			if(portata!=null) result.put(portata.getId(), portata);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

	public static Course findByName(Context ctx, String name, HashMap<String, DishCategory> tipi) {
		Course result = null;
		SQLiteOpenHelper dbHelper = CatalogDatabase.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Exact match on Nome, unlike the LIKE searches. If several rows share the name, only the
		// first is converted.
		Cursor cursor = db.query(true, "portata", Course.COLUMNS,
				"Nome=?", new String[]{name}, null, null, null, null);

		if(cursor.moveToNext()) {
			result = Course.fromCursor(cursor, tipi);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

}
