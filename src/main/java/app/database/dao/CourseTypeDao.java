package app.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import model.TipoPortataModel;
import storage.BevandaNotifier;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * DAO per query relative a TipoPortataModel.
 */
public class CourseTypeDao extends BevandaNotifier {

	public static TipoPortataModel findById(Context ctx, String id) {
		TipoPortataModel result = null;
		SQLiteOpenHelper dbHelper = BevandaNotifier.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Returns null when no row has this id. Each call opens the helper and closes it again.
		Cursor cursor = db.query(true, "tipoportata", TipoPortataModel.COLUMNS, "Id=?", new String[]{String.valueOf(id)}, null, null, null, null);

		if(cursor.moveToNext()) {
			result = TipoPortataModel.fromCursor(cursor);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

	public static ArrayList<TipoPortataModel> findAll(Context ctx) {
		ArrayList<TipoPortataModel> tipi = new ArrayList<TipoPortataModel>();
		SQLiteOpenHelper dbHelper = BevandaNotifier.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The list keeps the cursor order; no ORDER BY is given.
		Cursor cursor = db.query(true, "tipoportata", TipoPortataModel.COLUMNS, null, null, null, null, null, null);

		while(cursor.moveToNext()) {
			tipi.add(TipoPortataModel.fromCursor(cursor));
		}

		cursor.close();
		dbHelper.close();

		return tipi;
	}

	public static HashMap<String, TipoPortataModel> findAllAsMap(Context ctx) {
		HashMap<String, TipoPortataModel> tipi = new HashMap<String, TipoPortataModel>();
		TipoPortataModel tipoB;
		SQLiteOpenHelper dbHelper = BevandaNotifier.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// This uses the query overload without the distinct flag, unlike findAll. Rows with equal
		// ids overwrite each other in the map, so the last one read wins.
		Cursor cursor = db.query("tipoportata", TipoPortataModel.COLUMNS, null, null, null, null, null);

		while(cursor.moveToNext()) {
			tipoB = TipoPortataModel.fromCursor(cursor);
			tipi.put(tipoB.id(), tipoB);
		}

		cursor.close();
		dbHelper.close();

		return tipi;
	}

	public static TipoPortataModel findByDescription(Context ctx, String descrizione) {
		TipoPortataModel result = null;
		SQLiteOpenHelper dbHelper = BevandaNotifier.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// This is an exact match. If several rows share the description, only the first is
		// returned.
		Cursor cursor = db.query(true, "tipoportata", TipoPortataModel.COLUMNS, "Descrizione=?", new String[]{descrizione}, null, null, null, null);

		if(cursor.moveToNext()) {
			result = TipoPortataModel.fromCursor(cursor);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

}
