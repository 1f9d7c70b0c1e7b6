package app.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import model.TavoloModel;
import storage.BevandaNotifier;

import java.util.ArrayList;

/**
 * DAO per TavoloModel.
 */
public class TableDao extends BevandaNotifier {

	public static TavoloModel findById(Context ctx, String id) {
		TavoloModel result = null;
		SQLiteOpenHelper dbHelper = BevandaNotifier.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Returns null when no table has this id. The helper is closed before returning.
		Cursor cursor = db.query(true, "tavolo", TavoloModel.COLUMNS,
                                                "Id=?", new String[]{String.valueOf(id)}, null, null, null, null);

		if(cursor.moveToNext()) {
			result = TavoloModel.fromCursor(cursor);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

	public static ArrayList<TavoloModel> findAll(Context ctx) {
		ArrayList<TavoloModel> tavoli = new ArrayList<TavoloModel>();
		SQLiteOpenHelper dbHelper = BevandaNotifier.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(true, "tavolo", TavoloModel.COLUMNS, null, null, null, null, null, null);

		while(cursor.moveToNext()) {
			tavoli.add(TavoloModel.fromCursor(cursor));
		}

		cursor.close();
		dbHelper.close();

		return tavoli;
	}

	public static ArrayList<TavoloModel> findAllActive(Context ctx) {
		ArrayList<TavoloModel> tavoli = new ArrayList<TavoloModel>();
		SQLiteOpenHelper dbHelper = BevandaNotifier.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Only rows whose Attivo column is 1 are kept. The list follows the cursor order, with no
		// ORDER BY.
		Cursor cursor = db.query(true, "tavolo", TavoloModel.COLUMNS, "Attivo=1", null, null, null, null, null);

		while(cursor.moveToNext()) {
			tavoli.add(TavoloModel.fromCursor(cursor));
		}

		cursor.close();
		dbHelper.close();

		return tavoli;
	}

	public static TavoloModel findByNumber(Context ctx, int tableNumber) {
		TavoloModel result = null;
		SQLiteOpenHelper dbHelper = BevandaNotifier.getDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The int is written into the selection as digits, so no selectionArgs are passed. For 7
		// the clause is "NumeroTavolo=7".
		Cursor cursor = db.query(true, "tavolo", TavoloModel.COLUMNS,
					"NumeroTavolo="+tableNumber, null, null, null, null, null);

		// If several rows share the number, only the first row returned is used.
		if(cursor.moveToNext()) {
			result = TavoloModel.fromCursor(cursor);
		}

		cursor.close();
		dbHelper.close();

		return result;
	}

}
