/*
 * Copies the catalog of the logged-in user from the local DAOs to the server in one pass.
 * onStartCommand reads the user id on the calling thread and hands copyCatalog to a TaskRunner.
 * Inside a single transaction, copyCatalog first deletes the user's rows from the six server
 * tables. It then batch-inserts each kind of row in a fixed order, tables first and ingredients
 * last, and commits once at the end. The Runnable returned to the runner calls stopSelf, so the
 * service ends after every attempt, whether the copy succeeded or failed.
 */
package com.zallerex.ordersmanager.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zallerex.ordersmanager.R;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;

import app.database.dao.CourseDao;
import app.database.dao.CourseTypeDao;
import app.database.dao.DrinkDao;
import app.database.dao.DrinkTypeDao;
import app.database.dao.IngredientDao;
import app.database.dao.TableDao;
import models.Beverage;
import models.BeverageCategory;
import models.Course;
import models.DishCategory;
import models.Ingredient;
import models.Table;
import preferences.PreferencesUtils;
import tasks.TaskRunner;
import tasks.Server;

/**
 * Copies the local catalog of the logged-in user (tables, dish types, dishes, beverage types,
 * beverages and ingredients) to the server's catalog tables, then stops. The user's rows on the
 * server are replaced in one transaction, so edits and deletions made on the tablet follow. The
 * copy runs on the background runner; a failed copy leaves the server rows as they were.
 */
public class SyncService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing preference gives the empty string, which is treated below as having no
        // logged-in user. The id is read before the task starts, so the lambda captures a fixed
        // value.
        String userId = PreferencesUtils.get(this).getString(getString(R.string.IdUtente), "");
        new TaskRunner(() -> {
            // Without a user id nothing is copied, but the service is still stopped below.
            if (!userId.isEmpty()) {
                try {
                    copyCatalog(userId);
                } catch (Exception e) {
                    // Nothing is committed; the next start of the main screen tries again.
                }
            }
            // stopSelf(startId) stops the service only if no later start has arrived since this
            // one, so finishing this copy does not stop a service that was started again in the
            // meantime.
            return () -> stopSelf(startId);
        }).run();
        // If the system kills the process, the service is not recreated on its own; it runs again
        // only when it is started anew.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to the service; it can only be started.
        return null;
    }

    /**
     * The two type maps are read before connecting and serve twice: as the rows of the category
     * tables and as the lookup that CourseDao and DrinkDao use to resolve types.
     */
    private void copyCatalog(String userId) throws SQLException {
        HashMap<String, DishCategory> dishCategories = CourseTypeDao.findAllAsMap(this);
        HashMap<String, BeverageCategory> beverageCategories = DrinkTypeDao.findAllAsMap(this);

        try (Connection connection = Server.connect(this)) {
            // With auto-commit off, the deletes and inserts below become visible together at the
            // commit; until then the server keeps the old rows.
            connection.setAutoCommit(false);
            for (String table : new String[]{"restaurant_tables", "dish_categories", "courses",
                    "beverage_categories", "beverages", "ingredients"}) {
                // A table name cannot be a statement parameter, so it is joined in from the fixed
                // list above; only the user id is bound.
                try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + table + " WHERE user_id = ?")) {
                    delete.setString(1, userId);
                    delete.executeUpdate();
                }
            }

            // Each block below prepares one insert, adds one batch entry per row and sends them
            // all with executeBatch.
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO restaurant_tables (id, user_id, number, name, active, last_modified) VALUES (?, ?, ?, ?, ?, ?)")) {
                for (Table table : TableDao.findAll(this)) {
                    // Rows owned by any other user are skipped, so the server only receives the
                    // logged-in user's rows, each written with that user id.
                    if (!userId.equals(table.getUserId())) continue;
                    insert.setString(1, table.getId());
                    insert.setString(2, userId);
                    insert.setInt(3, table.getNumber());
                    insert.setString(4, table.getName());
                    insert.setBoolean(5, table.isActive());
                    // setObject with Types.TIMESTAMP lets the null that timestamp() returns for an
                    // undated row be sent as SQL NULL.
                    insert.setObject(6, timestamp(table.getDate()), Types.TIMESTAMP);
                    insert.addBatch();
                }
                insert.executeBatch();
            }

            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO dish_categories (id, user_id, name, last_modified) VALUES (?, ?, ?, ?)")) {
                for (DishCategory category : dishCategories.values()) {
                    if (!userId.equals(category.getUserId())) continue;
                    insert.setString(1, category.getId());
                    insert.setString(2, userId);
                    insert.setString(3, category.getName());
                    insert.setObject(4, timestamp(category.getLastModified()), Types.TIMESTAMP);
                    insert.addBatch();
                }
                insert.executeBatch();
            }

            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO courses (id, user_id, category_id, name, description, price, image, active, "
                            + "visible_to_customer, manage_stock, stock_quantity, stock_threshold, last_modified) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                // The dish lookup uses the same type map whose rows the dish_categories block has
                // just written.
                for (Course course : CourseDao.findAll(this, dishCategories).values()) {
                    if (!userId.equals(course.getUserId())) continue;
                    insert.setString(1, course.getId());
                    insert.setString(2, userId);
                    insert.setString(3, course.getCategoryId());
                    insert.setString(4, course.getName());
                    insert.setString(5, course.getDescription());
                    insert.setDouble(6, course.getPrice());
                    insert.setBytes(7, course.getImage());
                    insert.setBoolean(8, course.isActive());
                    insert.setBoolean(9, course.isVisibleToCustomer());
                    insert.setBoolean(10, course.isManageStock());
                    insert.setInt(11, course.getStockQuantity());
                    insert.setInt(12, course.getStockThreshold());
                    insert.setObject(13, timestamp(course.getDate()), Types.TIMESTAMP);
                    insert.addBatch();
                }
                insert.executeBatch();
            }

            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO beverage_categories (id, user_id, name, last_modified) VALUES (?, ?, ?, ?)")) {
                for (BeverageCategory category : beverageCategories.values()) {
                    if (!userId.equals(category.getUserId())) continue;
                    insert.setString(1, category.getId());
                    insert.setString(2, userId);
                    insert.setString(3, category.getName());
                    insert.setObject(4, timestamp(category.getLastModified()), Types.TIMESTAMP);
                    insert.addBatch();
                }
                insert.executeBatch();
            }

            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO beverages (id, user_id, category_id, name, description, price, image, active, "
                            + "visible_to_customer, manage_stock, stock_quantity, stock_threshold, last_modified) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                // Uses the same column order as the courses insert, with the beverage getters
                // filling the same thirteen positions.
                for (Beverage beverage : DrinkDao.findAll(this, beverageCategories).values()) {
                    if (!userId.equals(beverage.getIdUtente())) continue;
                    insert.setString(1, beverage.getId());
                    insert.setString(2, userId);
                    insert.setString(3, beverage.getIdTipo());
                    insert.setString(4, beverage.getName());
                    insert.setString(5, beverage.getDescrizione());
                    insert.setDouble(6, beverage.getCosto());
                    insert.setBytes(7, beverage.getImage());
                    insert.setBoolean(8, beverage.isAttivo());
                    insert.setBoolean(9, beverage.isVisibileACliente());
                    insert.setBoolean(10, beverage.isGestisciMagazzino());
                    insert.setInt(11, beverage.getGiacenzaMagazzino());
                    insert.setInt(12, beverage.getSogliaMagazzino());
                    insert.setObject(13, timestamp(beverage.getDataModifica()), Types.TIMESTAMP);
                    insert.addBatch();
                }
                insert.executeBatch();
            }

            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO ingredients (id, user_id, name, cost, image, active, visible_to_customer, last_modified) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
                // An empty description matches every ingredient, active or not.
                for (Ingredient ingredient : IngredientDao.searchByDescription(this, "")) {
                    if (!userId.equals(ingredient.getUserId())) continue;
                    insert.setString(1, ingredient.getId());
                    insert.setString(2, userId);
                    insert.setString(3, ingredient.getName());
                    insert.setDouble(4, ingredient.getCost());
                    insert.setBytes(5, ingredient.getImage());
                    insert.setBoolean(6, ingredient.isActive());
                    insert.setBoolean(7, ingredient.isVisibleToClient());
                    insert.setObject(8, timestamp(ingredient.getDate()), Types.TIMESTAMP);
                    insert.addBatch();
                }
                insert.executeBatch();
            }

            // This is the only commit; an exception anywhere above skips it, so none of the
            // deletes or inserts is committed.
            connection.commit();
        }
    }

    /**
     * Converts a java.util.Date to a JDBC Timestamp at the same millisecond, and null stays null;
     * for example, a table with no date gets NULL in last_modified.
     */
    private static Timestamp timestamp(Date date) {
        return date != null ? new Timestamp(date.getTime()) : null;
    }
}
