/*
 * Tests EntityValidator's path and field rules, plus two catalog storage cases that run under
 * Robolectric for an application context. The add case drives a SaveRequest with an inline
 * SaveListener. The listener's add hook inserts into the local catalog, and the outcome is read
 * from its onAddResult callback.
 */
package validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.dao.DrinkTypeDao;
import app.database.dao.TableDao;
import entities.Entity;
import listeners.SaveListener;
import models.Beverage;
import models.BeverageCategory;
import models.Table;
import storage.CatalogDatabase;
import tasks.SaveRequest;
import tasks.SaveAction;

/**
 * The rules under the catalog saves and deletes: what the validator accepts, the add that fails on
 * a taken id and still reports back, and the empty catalog of a newly registered account.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityValidatorTest {

    @Test
    public void pathsNeedTheirPrefixAndAnId() {
        // A path matches only when it starts with the prefix and has more after it. The bare
        // prefix, another prefix and null all fail.
        assertTrue(EntityValidator.matches("tavolo/42", "tavolo/"));
        assertFalse(EntityValidator.matches("tavolo/", "tavolo/"));
        assertFalse(EntityValidator.matches("portata/42", "tavolo/"));
        assertFalse(EntityValidator.matches(null, "tavolo/"));
    }

    @Test
    public void entitiesNeedAnIdAndTheirRequiredFields() {
        Table table = new Table();
        table.setId("t1");
        assertFalse(EntityValidator.isValid(table)); // number 0
        table.setNumber(3);
        assertTrue(EntityValidator.isValid(table));
        // An empty id fails even with a valid number, so the id rule covers empty strings as well
        // as a missing id.
        table.setId("");
        assertFalse(EntityValidator.isValid(table));

        Beverage beverage = new Beverage();
        beverage.setId("b1");
        beverage.setName("Acqua");
        assertFalse(EntityValidator.isValid(beverage)); // no type
        beverage.setIdTipo("bibite");
        assertTrue(EntityValidator.isValid(beverage));

        BeverageCategory category = new BeverageCategory();
        category.setId("c1");
        // A category with an id but no name is refused, and null returns false without throwing.
        assertFalse(EntityValidator.isValid(category));
        assertFalse(EntityValidator.isValid(null));
    }

    @Test
    public void addOfATakenIdReportsFalse() {
        Context context = RuntimeEnvironment.getApplication();
        BeverageCategory category = new BeverageCategory();
        category.setId("c1");
        category.setName("Vini");
        // The category is stored first under "c1", so the add below targets an id that is already
        // taken.
        CatalogDatabase.insert(context, category, "c1");
        // Starts at true so the assertion passes only if onAddResult really reports false.
        boolean[] result = {true};
        SaveListener listener = new SaveListener() {
            public boolean addEntity(Entity entity) {
                CatalogDatabase.insert(context, entity, entity.getId());
                return true;
            }
            public boolean editEntity(Entity entity) {
                return true;
            }
            public void onAddResult(boolean added) {
                result[0] = added;
            }
            public void onEditResult(boolean edited) {
            }
        };
        // The object returned by run() is run at once, so both stages happen here in order before
        // the checks.
        new SaveRequest(listener, SaveAction.ADD, category).run().run();
        assertFalse(result[0]);
        // Still one category, so the failed add wrote no second row.
        assertEquals(1, DrinkTypeDao.findAll(context).size());
    }

    @Test
    public void registrationEmptiesTheLocalCatalog() {
        Context context = RuntimeEnvironment.getApplication();
        Table table = new Table();
        table.setNumber(1);
        // The table is stored first, so the zero count shows clear removed an existing row.
        CatalogDatabase.insert(context, table, "t1");
        CatalogDatabase.clear(context);
        assertEquals(0, TableDao.findAll(context).size());
    }
}
