package app.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import model.CourseModel;
import model.TipoPortataModel;
import storage.BevandaNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * DAO per query relative a CourseModel (portate).
 */
public class CourseDao extends BevandaNotifier {

	/**
	 * Each call opens the helper and closes it again. Returns null when no row matches; only the
	 * first row is read.
	 */
	public static CourseModel findById(Context ctx, String id, HashMap<String, TipoPortataModel> tipi) {
		CourseModel result = null;
		SQLiteOpenHelper dbHelper = BevandaNotifier.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(true, "portata", CourseModel.COLUMNS, "Id=?", new String[]{String.valueOf(id)}, null, null, null, null);

		if(cursor.moveToNext()) {
			result = CourseModel.fromCursor(cursor, tipi);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

	public static HashMap<String, CourseModel> findByIds(Context ctx, Set<String> ids,
			HashMap<String, TipoPortataModel> tipi) {
		HashMap<String, CourseModel> result = new HashMap<String, CourseModel>();
		CourseModel bev;
		// Lista (?,?,...) con un parametro per id
		StringBuilder sIds = new StringBuilder();
		ArrayList<String> args = new ArrayList<String>();
		for(String id : ids) {
			// For ids {a, b} this builds "(?,?)" with args {a, b}. Both come from the same loop,
			// so each placeholder lines up with its value.
			sIds.append(sIds.length()==0 ? "(?" : ",?");
			args.add(String.valueOf(id));
		}
		// An empty set would leave nothing after IN; the fixed literal list keeps the statement
		// well-formed with no args.
		sIds.append(sIds.length()==0 ? "('')" : ")");

		SQLiteOpenHelper dbHelper = BevandaNotifier.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("portata", CourseModel.COLUMNS,
					"Id IN "+sIds, args.toArray(new String[0]), null, null, null);

		while(cursor.moveToNext()) {
			bev = CourseModel.fromCursor(cursor, tipi);
			// Rows that fromCursor rejects are skipped. If two rows share an id, the last one read
			// wins.
			if(bev!=null) result.put(bev.id(), bev);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

	public static ArrayList<CourseModel> searchByName(Context ctx, String name,
			HashMap<String, TipoPortataModel> tipi) {
		ArrayList<CourseModel> bevande = new ArrayList<CourseModel>();
		CourseModel portata;
		SQLiteOpenHelper dbHelper = BevandaNotifier.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The name is wrapped in % for a substring match. SQLite LIKE ignores ASCII case by
		// default, and % or _ inside name act as wildcards.
		Cursor cursor = db.query(true, "portata", CourseModel.COLUMNS,
				"Nome like ?", new String[]{"%"+name+"%"}, null, null, null, null);

		while(cursor.moveToNext()) {
			portata = CourseModel.fromCursor(cursor, tipi);
			if(portata!=null) bevande.add(portata);
		}

		cursor.close();
		dbHelper.close();

		return bevande;
	}

	public static ArrayList<CourseModel> searchActiveByName(Context ctx, String name, HashMap<String, TipoPortataModel> tipi) {
		ArrayList<CourseModel> bevande = new ArrayList<CourseModel>();
		CourseModel portata;
		SQLiteOpenHelper dbHelper = BevandaNotifier.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Attivo=1
		Cursor cursor = db.query(true, "portata", CourseModel.COLUMNS,
				"Nome like ? AND "+
				"Attivo=1", new String[]{"%"+name+"%"}, null, null, null, null);

		while(cursor.moveToNext()) {
			portata = CourseModel.fromCursor(cursor, tipi);
			if(portata!=null) bevande.add(portata);
		}

		cursor.close();
		dbHelper.close();

		return bevande;
	}

	public static HashMap<String, CourseModel> findAll(Context ctx, HashMap<String, TipoPortataModel> tipi) {
		HashMap<String, CourseModel> result = new HashMap<String, CourseModel>();
		CourseModel portata;

		SQLiteOpenHelper dbHelper = BevandaNotifier.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The result is keyed by id, so rows with equal ids collapse to a single entry.
		Cursor cursor = db.query(true, "portata", CourseModel.COLUMNS, null, null, null, null, null, null);

		while(cursor.moveToNext()) {
			portata = CourseModel.fromCursor(cursor, tipi);
			result.put(portata.id(), portata);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

	public static CourseModel findByName(Context ctx, String drinkName, HashMap<String, TipoPortataModel> tipi) {
		CourseModel result = null;
		SQLiteOpenHelper dbHelper = BevandaNotifier.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Exact match on Nome; only the first matching row is returned.
		Cursor cursor = db.query(true, "portata", CourseModel.COLUMNS,
				"Nome=?", new String[]{drinkName}, null, null, null, null);

		if(cursor.moveToNext()) {
			result = CourseModel.fromCursor(cursor, tipi);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

}
