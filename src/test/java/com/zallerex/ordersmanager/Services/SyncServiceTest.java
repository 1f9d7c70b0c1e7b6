/*
 * Checks that showing the main screen starts SyncService, and that the service carries the user's
 * local catalog to the server database. The test creates an account on the server and stores its
 * id in preferences. It writes a category, a dish, a table and two items whose type id points
 * nowhere into the local catalog, syncs, and reads the server tables filtered by that id. A second
 * round renames the dish and deletes the table locally before syncing again, so updates and
 * deletions are covered as well as inserts.
 */
package com.zallerex.ordersmanager.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zallerex.ordersmanager.MainActivity;
import com.zallerex.ordersmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import models.Beverage;
import models.Course;
import models.DishCategory;
import models.Table;
import preferences.PreferencesUtils;
import storage.CatalogDatabase;
import tasks.Server;

/**
 * Every time the main screen shows, the tablet's catalog of the user reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new random id per test instance, so every server query below, all filtered by user_id,
     * sees only this run's rows.
     */
    private final String userId = "y" + UUID.randomUUID();

    @Test
    public void tableAndDishFollowTheTabletToTheServer() throws Exception {
        try (Connection connection = Server.connect(app);
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO accounts (id, username, password, email, creation_date, expiry_date) VALUES (?, ?, 'secret', ?, now(), ?)")) {
            statement.setString(1, userId);
            statement.setString(2, userId);
            statement.setString(3, userId + "@example.com");
            // Sets expiry 30 days ahead: 30L * 24 * 60 * 60 * 1000 = 2,592,000,000 ms. The long
            // literal matters because that product exceeds the int maximum of 2,147,483,647 and
            // would overflow without it.
            statement.setTimestamp(4, new Timestamp(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000));
            statement.executeUpdate();
        }
        // commit() writes synchronously, so the user id is stored before the main screen is built.
        PreferencesUtils.get(app).edit().putString(app.getString(R.string.IdUtente), userId).commit();

        DishCategory category = new DishCategory();
        category.setId(UUID.randomUUID().toString());
        category.setUserId(userId);
        category.setName("Primi");
        CatalogDatabase.insert(app, category, category.getId());
        Course dish = new Course();
        dish.setId(UUID.randomUUID().toString());
        dish.setUserId(userId);
        dish.setCategoryId(category.getId());
        dish.setName("Carbonara");
        dish.setPrice(9.5);
        dish.setActive(true);
        dish.setDate(new Date());
        CatalogDatabase.insert(app, dish, dish.getId());
        Table table = new Table();
        table.setId(UUID.randomUUID().toString());
        table.setUserId(userId);
        table.setNumber(7);
        table.setActive(true);
        CatalogDatabase.insert(app, table, table.getId());
        // A dish and a beverage whose type was deleted are left out.
        Course orphan = new Course();
        orphan.setUserId(userId);
        orphan.setCategoryId("deleted");
        orphan.setName("Orfana");
        CatalogDatabase.insert(app, orphan, UUID.randomUUID().toString());
        Beverage orphanBeverage = new Beverage();
        orphanBeverage.setIdUtente(userId);
        orphanBeverage.setIdTipo("deleted");
        orphanBeverage.setName("Orfana");
        CatalogDatabase.insert(app, orphanBeverage, UUID.randomUUID().toString());

        openMainScreenAndSync();
        assertEquals("7", query("SELECT number FROM restaurant_tables WHERE user_id = ?"));
        // Only one course is expected: the dish, not the orphan whose category id matches no
        // stored category. Likewise no beverage reaches the server, since only the orphan beverage
        // was written.
        assertEquals("1", query("SELECT count(*) FROM courses WHERE user_id = ?"));
        assertEquals("0", query("SELECT count(*) FROM beverages WHERE user_id = ?"));
        assertEquals("Carbonara 9.5", query("SELECT name || ' ' || price FROM courses WHERE user_id = ?"));
        assertEquals("Primi", query("SELECT name FROM dish_categories WHERE user_id = ?"));

        dish.setName("Amatriciana");
        CatalogDatabase.update(app, dish, dish.getId());
        // Removing the table locally must become a deletion on the server, checked by the count
        // falling to 0 after the next sync.
        CatalogDatabase.delete(app, "tavolo/" + table.getId(), "tavolo");
        openMainScreenAndSync();
        assertEquals("0", query("SELECT count(*) FROM restaurant_tables WHERE user_id = ?"));
        assertEquals("Amatriciana 9.5", query("SELECT name || ' ' || price FROM courses WHERE user_id = ?"));
    }

    /**
     * Opens the main screen, runs the service it starts, and waits until the service stops itself.
     */
    private void openMainScreenAndSync() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.toolbar) != null);
        // Robolectric records services started by the activity instead of running them. The
        // recorded intent is therefore checked and then fed to a service built by hand; if none
        // was started, the intent is null and the test fails here.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), intent.getComponent().getClassName());
        SyncService service = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1).get();
        // The service counts as finished once it calls stopSelf; the queries run only after that.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /**
     * Binds the test's user id to the single placeholder and returns the first column of the first
     * row as text, or null when no row matches. count(*) always yields one row, so an empty table
     * reads as "0".
     */
    private String query(String sql) throws Exception {
        try (Connection connection = Server.connect(app);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, userId);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getString(1) : null;
            }
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 s. Each pass fails with "timed out" once the deadline has passed,
        // runs pending main-looper tasks so posted UI work progresses, then sleeps 20 ms to let
        // background threads move on.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
