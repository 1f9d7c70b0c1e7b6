/*
 * Exercises the six catalog screens of tables, beverage types, dish types, beverages, dishes and
 * ingredients under Robolectric, checking both the toasts the user sees and the rows left in the
 * local database. The helpers tap through the UI as a user would: save and delete wait for the
 * next toast, since results come back from background tasks, and rowMenu opens a row's popup menu
 * and taps an item by id. Lists come out sorted by name or number, so the row positions used below
 * follow from the names added.
 */
package catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zallerex.ordersmanager.Activities.AdditionalIngredients.AddIngredienteActivity;
import com.zallerex.ordersmanager.Activities.Beverages.AddBevandaActivity;
import com.zallerex.ordersmanager.Activities.Dishes.AddPortataActivity;
import com.zallerex.ordersmanager.Activities.KindBeverages.AddTipoBevandaActivity;
import com.zallerex.ordersmanager.Activities.KindDishes.AddTipoPortataActivity;
import com.zallerex.ordersmanager.Activities.Tables.AddTavoloActivity;
import com.zallerex.ordersmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import app.database.dao.CourseDao;
import app.database.dao.CourseTypeDao;
import app.database.dao.DrinkDao;
import app.database.dao.DrinkTypeDao;
import app.database.dao.IngredientDao;
import app.database.dao.TableDao;
import models.BeverageCategory;
import models.Course;
import models.DishCategory;
import models.Ingredient;
import storage.CatalogDatabase;

/**
 * The six catalog screens as a user drives them: add two items, refuse a duplicate and an empty
 * required field, edit one and delete one through the row's menu, search where the screen has it.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogScreensTest {

    @Test
    public void tablesScreen() {
        // With no tables yet, the new table's number field holds 1.
        AddTavoloActivity a = start(AddTavoloActivity.class);
        a.btnAddTavoloClick(null);
        assertEquals("1", text(a, R.id.edtNumeroTavolo));
        assertEquals(a.getString(R.string.tavolo_aggiunto_con_successo), save(a));
        // The second table is saved with its prefilled number; the duplicate refusal of 2 below
        // shows that number was 2.
        a.btnAddTavoloClick(null);
        type(a, R.id.edtNome, "Terrazza");
        assertEquals(a.getString(R.string.tavolo_aggiunto_con_successo), save(a));
        assertEquals(2, list(a, R.id.lstTavoli).getCount());

        a.btnAddTavoloClick(null);
        type(a, R.id.edtNumeroTavolo, "2");
        assertEquals(a.getString(R.string.numero_tavolo_gia_presente), save(a));
        // An empty number draws the required-field toast instead of the duplicate one.
        type(a, R.id.edtNumeroTavolo, "");
        assertEquals(a.getString(R.string.numero_tavolo_obbligatorio), save(a));
        a.btnAnnullaClick(null);

        // Row 0 is table 1, as the lookups after the edit confirm.
        rowMenu(list(a, R.id.lstTavoli), 0, R.id.editItem);
        type(a, R.id.edtNumeroTavolo, "5");
        assertEquals(a.getString(R.string.tavolo_modificato_con_successo), save(a));
        assertNull(TableDao.findByNumber(a, 1));
        assertNotNull(TableDao.findByNumber(a, 5));

        // Rows follow the table number, so after the edit row 1 holds the edited table and
        // Terrazza, number 2, is what remains.
        assertEquals(a.getString(R.string.tavolo_cancellato_con_successo), delete(list(a, R.id.lstTavoli), 1)); // 5
        assertEquals(1, list(a, R.id.lstTavoli).getCount());
        assertEquals("Terrazza", TableDao.findAll(a).get(0).getName());
    }

    @Test
    public void beverageTypesScreen() {
        AddTipoBevandaActivity a = start(AddTipoBevandaActivity.class);
        for (String name : new String[]{"Vini", "Birre"}) {
            a.btnAddTipoBevandaClick(null);
            type(a, R.id.edtTipoBevanda, name);
            assertEquals(a.getString(R.string.tipobevanda_aggiunto_con_successo), save(a));
        }
        // Vini is refused as already present, then an empty name as missing, both on the same open
        // form, which Annulla then closes.
        a.btnAddTipoBevandaClick(null);
        type(a, R.id.edtTipoBevanda, "Vini");
        assertEquals(a.getString(R.string.tipobevanda_gia_presente), save(a));
        type(a, R.id.edtTipoBevanda, "");
        assertEquals(a.getString(R.string.nome_tipobevanda_obbligatorio), save(a));
        a.btnAnnullaClick(null);

        // The list is in name order, so Birre, though added second, is row 0.
        rowMenu(list(a, R.id.lstTipiBevande), 0, R.id.editItem); // Birre
        type(a, R.id.edtTipoBevanda, "Bibite");
        assertEquals(a.getString(R.string.tipobevanda_modificato_con_successo), save(a));
        assertNull(DrinkTypeDao.findByDescription(a, "Birre"));

        // After the rename the rows read Bibite, Vini, so row 1 removes Vini.
        assertEquals(a.getString(R.string.tipobevanda_cancellato_con_successo), delete(list(a, R.id.lstTipiBevande), 1));
        assertEquals(1, list(a, R.id.lstTipiBevande).getCount());
        assertEquals("Bibite", DrinkTypeDao.findAll(a).get(0).getName());
    }

    @Test
    public void dishTypesScreen() {
        AddTipoPortataActivity a = start(AddTipoPortataActivity.class);
        for (String name : new String[]{"Pizze", "Antipasti"}) {
            a.btnAddTipoPortataClick(null);
            type(a, R.id.edtTipoPortata, name);
            assertEquals(a.getString(R.string.tipoportata_aggiunto_con_successo), save(a));
        }
        a.btnAddTipoPortataClick(null);
        type(a, R.id.edtTipoPortata, "Pizze");
        assertEquals(a.getString(R.string.tipoportata_gia_presente), save(a));
        type(a, R.id.edtTipoPortata, "");
        assertEquals(a.getString(R.string.nome_tipoportata_obbligatorio), save(a));
        a.btnAnnullaClick(null);

        // Antipasti sorts before Pizze, so Pizze is row 1.
        rowMenu(list(a, R.id.lstTipiPortate), 1, R.id.editItem); // Pizze
        type(a, R.id.edtTipoPortata, "Pizze bianche");
        assertEquals(a.getString(R.string.tipoportata_modificato_con_successo), save(a));
        assertNotNull(CourseTypeDao.findByDescription(a, "Pizze bianche"));

        // Row 0 is Antipasti, so only the renamed type is left.
        assertEquals(a.getString(R.string.tipoportata_cancellato_con_successo), delete(list(a, R.id.lstTipiPortate), 0));
        assertEquals(1, CourseTypeDao.findAll(a).size());
        assertEquals("Pizze bianche", CourseTypeDao.findAll(a).get(0).getName());
    }

    @Test
    public void beveragesScreen() {
        // A beverage type is put straight into the catalog with id bibite, so the form has a type
        // to assign.
        BeverageCategory bibite = new BeverageCategory();
        bibite.setName("Bibite");
        CatalogDatabase.insert(RuntimeEnvironment.getApplication(), bibite, "bibite");
        AddBevandaActivity a = start(AddBevandaActivity.class);
        for (String name : new String[]{"Acqua", "Aranciata"}) {
            a.btnAddBevandaClick(null);
            type(a, R.id.edtNome, name);
            type(a, R.id.edtCosto, "1.5");
            assertEquals(a.getString(R.string.bevanda_aggiunta_con_successo), save(a));
        }
        // Without a photo the beverage gets the placeholder image.
        assertNotNull(DrinkDao.findByName(a, "Acqua", DrinkTypeDao.findAllAsMap(a)).getImage());

        a.btnAddBevandaClick(null);
        type(a, R.id.edtNome, "Acqua");
        type(a, R.id.edtCosto, "1");
        // A second Acqua is refused even with a different cost.
        assertEquals(a.getString(R.string.bevanda_gia_presente), save(a));
        type(a, R.id.edtNome, "Chinotto");
        type(a, R.id.edtCosto, "");
        assertEquals(a.getString(R.string.costo_obbligatorio), save(a));
        // A lone decimal separator counts as no cost, like an empty field.
        type(a, R.id.edtCosto, ",");
        assertEquals(a.getString(R.string.costo_obbligatorio), save(a));
        a.btnAnnullaClick(null);

        // Rows are Acqua, Aranciata by name.
        rowMenu(list(a, R.id.lstBevande), 1, R.id.editItem); // Aranciata
        type(a, R.id.edtCosto, "2.5");
        assertEquals(a.getString(R.string.bevanda_modificata_con_successo), save(a));
        assertEquals(2.5, DrinkDao.findByName(a, "Aranciata", DrinkTypeDao.findAllAsMap(a)).getCosto(), 0.001);

        // The search ignores case: "ara" is not in "Aranciata" as written, only in its lower-case
        // form, and "Acqua" does not match at all.
        type(a, R.id.edtCercaBevande, "ara");
        assertEquals(1, list(a, R.id.lstBevande).getCount());
        // Clearing the search restores both rows, so row 0 is Acqua.
        type(a, R.id.edtCercaBevande, "");
        assertEquals(a.getString(R.string.bevanda_cancellata_con_successo), delete(list(a, R.id.lstBevande), 0));
        assertEquals(1, list(a, R.id.lstBevande).getCount());
        assertNull(DrinkDao.findByName(a, "Acqua", DrinkTypeDao.findAllAsMap(a)));
    }

    @Test
    public void dishesScreen() {
        DishCategory pizze = new DishCategory();
        pizze.setName("Pizze");
        // A dish type with id pizze is stored first so dishes have a category.
        CatalogDatabase.insert(RuntimeEnvironment.getApplication(), pizze, "pizze");
        AddPortataActivity a = start(AddPortataActivity.class);
        for (String name : new String[]{"Margherita", "Diavola"}) {
            a.btnAddPortataClick(null);
            type(a, R.id.edtNome, name);
            type(a, R.id.edtCosto, "6");
            assertEquals(a.getString(R.string.portata_aggiunta_con_successo), save(a));
        }
        a.btnAddPortataClick(null);
        type(a, R.id.edtNome, "Diavola");
        type(a, R.id.edtCosto, "7");
        assertEquals(a.getString(R.string.portata_gia_presente), save(a));
        // A name of only a space counts as missing.
        type(a, R.id.edtNome, " ");
        assertEquals(a.getString(R.string.nome_portata_obbligatorio), save(a));
        type(a, R.id.edtNome, "Marinara");
        type(a, R.id.edtCosto, ".");
        assertEquals(a.getString(R.string.costo_obbligatorio), save(a));
        a.btnAnnullaClick(null);

        // Diavola sorts before Margherita.
        rowMenu(list(a, R.id.lstPortate), 0, R.id.editItem); // Diavola
        type(a, R.id.edtNome, "Capricciosa");
        assertEquals(a.getString(R.string.portata_modificata_con_successo), save(a));
        assertNull(CourseDao.findByName(a, "Diavola", CourseTypeDao.findAllAsMap(a)));

        // marg matches Margherita regardless of case.
        type(a, R.id.edtCercaPortate, "marg");
        assertEquals(1, list(a, R.id.lstPortate).getCount());
        assertEquals(a.getString(R.string.portata_cancellata_con_successo), delete(list(a, R.id.lstPortate), 0));
        // The filter stays applied after the delete, so the list empties while the database keeps
        // Capricciosa, as the search for an empty name shows.
        assertEquals(0, list(a, R.id.lstPortate).getCount());
        assertEquals(1, CourseDao.searchByName(a, "", CourseTypeDao.findAllAsMap(a)).size());

        // A recycled row that showed a photo shows none for a dish without one.
        Course plain = new Course();
        // A dish stored without any image, under id diavola, to compare a row with a photo against
        // one without.
        plain.setCategoryId("pizze");
        plain.setName("Diavola");
        CatalogDatabase.insert(a, plain, "diavola");
        type(a, R.id.edtCercaPortate, "");
        // Clearing the search reloads the list, which takes the looper turns that await supplies
        // before both rows are there.
        await(() -> list(a, R.id.lstPortate).getCount() == 2);
        // Row 0, Capricciosa, has a photo; rebinding its view to row 1, the new Diavola, must
        // leave no drawable.
        assertNull(recycledPhoto(list(a, R.id.lstPortate), 0, 1, R.id.txvNomePortata));
    }

    @Test
    public void dishPhotoButtons() throws Exception {
        DishCategory pizze = new DishCategory();
        pizze.setName("Pizze");
        CatalogDatabase.insert(RuntimeEnvironment.getApplication(), pizze, "pizze");
        AddPortataActivity a = start(AddPortataActivity.class);
        a.btnAddPortataClick(null);
        type(a, R.id.edtNome, "Margherita");
        type(a, R.id.edtCosto, "6");

        // Camera: CAMERA is granted; the storage request that follows is not needed on SDK 35.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // The camera button asks for CAMERA; the test answers the request itself with request code
        // 2 and a grant.
        a.btnScattaFotoClick(null);
        a.onRequestPermissionsResult(2, new String[]{android.Manifest.permission.CAMERA},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        // The capture intent carries the output location where the camera would write the photo.
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertNotNull(capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
        // The photo path is kept in the preferences under percorsoFoto; writing a 6 × 4 PNG there
        // plays the camera's part.
        String path = preferences.PreferencesUtils.get(a).getString(a.getString(R.string.percorsoFoto), "");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            out.write(png(6, 4));
        }
        // Returning RESULT_OK makes the screen load that file, so the preview is 6 pixels wide.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(6, shown(a).getWidth());
        assertEquals(a.getString(R.string.portata_aggiunta_con_successo), save(a));
        byte[] stored = CourseDao.findByName(a, "Margherita", CourseTypeDao.findAllAsMap(a)).getImage();
        // The saved dish's image decodes to the same width of 6.
        assertEquals(6, android.graphics.BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());

        // Gallery: the storage request is refused on SDK 35 and the picker opens all the same.
        a.btnAddPortataClick(null);
        a.btnSelezionaFotoClick(null);
        // Request code 4 answers the gallery's storage request with a refusal.
        a.onRequestPermissionsResult(4, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        android.net.Uri uri = android.net.Uri.parse("content://media/external/images/media/7");
        // The picked item's content is a 5 × 7 PNG served by the shadow content resolver for that
        // uri.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(png(5, 7)));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // The preview now shows the picked image, 5 pixels wide.
        assertEquals(5, shown(a).getWidth());
    }

    /** A small real PNG image of the given size. */
    private static byte[] png(int width, int height) {
        // An empty ARGB_8888 bitmap compressed as PNG, so it decodes back to the requested size.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static android.graphics.Bitmap shown(Activity a) {
        // The preview bitmap of imvFoto; a drawable that is not a BitmapDrawable makes the cast
        // throw.
        return ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) a.findViewById(R.id.imvFoto)).getDrawable()).getBitmap();
    }

    @Test
    public void ingredientsScreen() {
        AddIngredienteActivity a = start(AddIngredienteActivity.class);
        for (String name : new String[]{"Mozzarella", "Cipolla"}) {
            a.btnAddIngredienteClick(null);
            type(a, R.id.edtNome, name);
            type(a, R.id.edtCosto, "0.5");
            assertEquals(a.getString(R.string.ingrediente_aggiunto_con_successo), save(a));
        }
        a.btnAddIngredienteClick(null);
        type(a, R.id.edtNome, "Cipolla");
        type(a, R.id.edtCosto, "1");
        assertEquals(a.getString(R.string.ingrediente_gia_presente), save(a));
        type(a, R.id.edtNome, "");
        type(a, R.id.edtCosto, "");
        // An empty name and an empty cost give both messages in one toast, joined by a newline,
        // name first.
        assertEquals(a.getString(R.string.nome_ingrediente_obbligatorio) + "\n" + a.getString(R.string.costo_obbligatorio), save(a));
        type(a, R.id.edtNome, "Basilico");
        type(a, R.id.edtCosto, ",");
        assertEquals(a.getString(R.string.costo_obbligatorio), save(a));
        a.btnAnnullaClick(null);

        // Cipolla sorts before Mozzarella, which is row 1.
        rowMenu(list(a, R.id.lstIngredienti), 1, R.id.editItem); // Mozzarella
        ((android.widget.CheckBox) a.findViewById(R.id.chkAttivo)).setChecked(false);
        assertEquals(a.getString(R.string.ingrediente_modificato_con_successo), save(a));
        // Unticking Attivo keeps Mozzarella in the catalog but out of the active list, leaving
        // only Cipolla active.
        assertEquals(1, IngredientDao.findAllActive(a).size());

        type(a, R.id.edtCercaIngredienti, "mozz");
        assertEquals(1, list(a, R.id.lstIngredienti).getCount());
        type(a, R.id.edtCercaIngredienti, "");
        // With the search cleared row 0 is Cipolla.
        assertEquals(a.getString(R.string.ingrediente_cancellato_con_successo), delete(list(a, R.id.lstIngredienti), 0));
        assertEquals(1, list(a, R.id.lstIngredienti).getCount());
        assertNull(IngredientDao.findByDescription(a, "Cipolla"));

        // A recycled row that showed a photo shows none for an ingredient without one.
        Ingredient plain = new Ingredient();
        plain.setName("Basilico");
        CatalogDatabase.insert(a, plain, "basilico");
        type(a, R.id.edtCercaIngredienti, "");
        await(() -> list(a, R.id.lstIngredienti).getCount() == 2);
        // Rows read Basilico, Mozzarella: Mozzarella's row, which shows a photo, is rebound to
        // Basilico, which has none.
        assertNull(recycledPhoto(list(a, R.id.lstIngredienti), 1, 0, R.id.txvNomeIngrediente));
    }

    /** The photo beside the row at position, bound into the row that showed the one at first. */
    private static Drawable recycledPhoto(ListView list, int first, int position, int textId) {
        // A fresh row for position first, built without a view to reuse; the assertion requires it
        // to show a left drawable, or the check below would prove nothing.
        View row = list.getAdapter().getView(first, null, list);
        assertNotNull(((TextView) row.findViewById(textId)).getCompoundDrawables()[0]);
        // getView is handed that row to reuse for position, and element 0 of getCompoundDrawables
        // is the left drawable it now carries.
        return ((TextView) list.getAdapter().getView(position, row, list).findViewById(textId)).getCompoundDrawables()[0];
    }

    private static <T extends Activity> T start(Class<T> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // Each screen is opened with the user id extra set to user1; setup() takes it through
        // create, start and resume.
        intent.putExtra(RuntimeEnvironment.getApplication().getString(R.string.IdUtente), "user1");
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static ListView list(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Taps Salva and returns the text of the toast that answers it: a refusal, or the task's result. */
    private static String save(Activity a) {
        // The toast count is taken before the tap so only a toast shown after it counts, even when
        // its text matches an earlier one.
        int shown = ShadowToast.shownToastCount();
        a.findViewById(R.id.btnSalva).performClick();
        return nextToast(shown);
    }

    /** Deletes the row through its menu and the confirmation dialog; returns the result toast. */
    private static String delete(ListView list, int position) {
        int shown = ShadowToast.shownToastCount();
        rowMenu(list, position, R.id.deleteItem);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button of the confirmation dialog carries out the delete; the toast that
        // follows reports its result.
        return nextToast(shown);
    }

    /** Opens the menu of the row at position and taps the item with the given id. */
    private static void rowMenu(ListView list, int position, int itemId) {
        // A new row view is built for the position, whatever is on screen, and its menu button
        // opens a popup.
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(R.id.btnContextualMenu).performClick();
        // Running the looper lets the popup show before its content is read.
        shadowOf(Looper.getMainLooper()).idle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the menu's ListView or a group holding it.
        ListView items = content instanceof ListView ? (ListView) content : findList((ViewGroup) content);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                // The looper is run again so the item's handler, such as the edit form or the
                // delete dialog, takes effect before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    /**
     * Depth-first search for the first ListView in the tree; null when there is none.
     */
    private static ListView findList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ListView) return (ListView) child;
            if (child instanceof ViewGroup && findList((ViewGroup) child) != null) return findList((ViewGroup) child);
        }
        return null;
    }

    private static String nextToast(int shown) {
        // Waits up to 10 seconds for a toast past the count taken before the action, then returns
        // the latest one's text.
        await(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main looper until the condition holds, while the runner works in the background. */
    static void await(BooleanSupplier condition) {
        // The looper is run before every check, so posted callbacks land first; between checks the
        // 20 ms sleep gives the worker thread time, and past 10,000 ms the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not reached");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted sleep ends the test as an unchecked exception, since await
                // declares none.
                throw new RuntimeException(e);
            }
        }
    }
}
