package app.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import model.TipoBevandaModel;
import storage.BevandaNotifier;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * DAO per query relative a TipoBevandaModel.
 */
public class DrinkTypeDao extends BevandaNotifier {

	public static TipoBevandaModel findById(Context ctx, String id) {
		TipoBevandaModel result = null;
		SQLiteOpenHelper dbHelper = BevandaNotifier.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Returns null when no row has this id. Each call opens the helper and closes it again.
		Cursor cursor = db.query(true, "tipobevanda", TipoBevandaModel.COLUMNS, "Id=?", new String[]{String.valueOf(id)}, null, null, null, null);

		if(cursor.moveToNext()) {
			result = TipoBevandaModel.fromCursor(cursor);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

	public static ArrayList<TipoBevandaModel> findAll(Context ctx) {
		ArrayList<TipoBevandaModel> tipi = new ArrayList<TipoBevandaModel>();
		SQLiteOpenHelper dbHelper = BevandaNotifier.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The list keeps the cursor order; no ORDER BY is given.
		Cursor cursor = db.query(true, "tipobevanda", TipoBevandaModel.COLUMNS, null, null, null, null, null, null);

		while(cursor.moveToNext()) {
			tipi.add(TipoBevandaModel.fromCursor(cursor));
		}

		cursor.close();
		dbHelper.close();

		return tipi;
	}

	public static HashMap<String, TipoBevandaModel> findAllAsMap(Context ctx) {
		HashMap<String, TipoBevandaModel> tipi = new HashMap<String, TipoBevandaModel>();
		TipoBevandaModel tipoB;
		SQLiteOpenHelper dbHelper = BevandaNotifier.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The map is keyed by id, so rows with equal ids overwrite each other and the last one
		// read wins.
		Cursor cursor = db.query(true, "tipobevanda", TipoBevandaModel.COLUMNS, null, null, null, null, null, null);

		while(cursor.moveToNext()) {
			tipoB = TipoBevandaModel.fromCursor(cursor);
			tipi.put(tipoB.id(), tipoB);
		}

		cursor.close();
		dbHelper.close();

		return tipi;
	}

	public static TipoBevandaModel findByDescription(Context ctx, String descrizione) {
		TipoBevandaModel result = null;
		SQLiteOpenHelper dbHelper = BevandaNotifier.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// This is an exact, case-sensitive match. If several rows share the description, only the
		// first is returned.
		Cursor cursor = db.query(true, "tipobevanda", TipoBevandaModel.COLUMNS, "Descrizione=?", new String[]{descrizione}, null, null, null, null);

		if(cursor.moveToNext()) {
			result = TipoBevandaModel.fromCursor(cursor);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

}
