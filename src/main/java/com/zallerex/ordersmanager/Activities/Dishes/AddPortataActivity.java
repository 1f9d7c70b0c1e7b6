/*
 * Manages the dish catalogue in one activity: the list layout shows dishes filtered by the search
 * box, and swapping in the add_portata layout turns the same screen into an add or edit form. The
 * portata field picks the mode: null means a new Course with a fresh id, while non-null means the
 * loaded Course is updated in place. Saving validates the form, builds the Course and passes a
 * SaveRequest to TaskRunner; addEntity or editEntity writes the dish, and onAddResult or
 * onEditResult then rebuilds the list layout. Camera and gallery picks arrive through two result
 * launchers. The photo path, the mode flag and the form fields survive recreation through
 * onSaveInstanceState and onRestoreInstanceState.
 */
package com.zallerex.ordersmanager.Activities.Dishes;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.zallerex.ordersmanager.R;

import models.Course;
import models.DishCategory;

import listeners.SaveListener;

import entities.Entity;

import app.database.dao.CourseDao;
import app.database.dao.CourseTypeDao;

import adapters.PortataAdapter;

import app.print.BitmapUtils;
import app.print.IdGenerator;
import app.print.KeyboardUtils;
import app.print.LayoutUtils;
import app.print.StringUtils;

import preferences.PreferencesUtils;

import storage.CatalogDatabase;

import validators.EntityValidator;

import tasks.SaveRequest;
import tasks.TaskRunner;
import tasks.SaveAction;

import comparators.CourseComparator;
import comparators.DishCategoryComparator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * Shows the searchable dish list and, in the same activity, swaps in a form layout to add or edit
 * one dish. Saves run through TaskRunner, which reports back through the
 * SaveListener callbacks.
 */
public class AddPortataActivity extends AppCompatActivity implements SaveListener {

    /**
     * Result goes to onCameraResult, which reads the photo path from preferences rather than from
     * the returned intent.
     */
    ActivityResultLauncher<Intent> cameraLauncher;
    /**
     * Result goes to onGalleryResult, which turns the returned content Uri into a file path.
     */
    ActivityResultLauncher<Intent> galleryLauncher;

    /**
     * Read from the intent in onCreate and set only on new dishes; edited dishes keep their owner.
     */
    private String userId;
    /**
     * Dish being edited; null on the list screen and in add mode. validateForm and btnSalvaClick
     * treat null as "add" and non-null as "edit".
     */
    private Course portata;

    /**
     * True whenever the form layout is showing, for both add and edit; onBackPressed uses it to
     * return to the list instead of closing the activity.
     */
    private boolean addMode = false;
    /**
     * Empty means no photo was picked in this form session, so buildPortataFromForm keeps the
     * stored image or falls back to the placeholder.
     */
    private String photoPath = "";

    // mappa di appoggio per evitare doppie query
    private HashMap<String, DishCategory> tipiPortata;

    // ================= LIFECYCLE =================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_portata);

        userId = getIntent().getStringExtra(getString(R.string.IdUtente));

        // setupListeners also fills the list, so the list shows at once.
        setupListeners();
    }

    // ================= SETUP =================

    private void setupListeners() {
        // Runs after every inflation of the list layout, because each setContentView creates new
        // views that need the watcher attached again.
        EditText edt = findViewById(R.id.edtCercaPortate);
        edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change re-queries the database with the current filter.
                refreshPortateList();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // First fill, with whatever the search box holds, normally empty.
        refreshPortateList();

        // setupListeners runs again each time the list comes back, but AndroidX allows
        // registerForActivityResult only before the activity is started. The null guards keep
        // registration to the first call, from onCreate.
        if (cameraLauncher == null) {
            cameraLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onCameraResult
            );
        }

        if (galleryLauncher == null) {
            galleryLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onGalleryResult
            );
        }
    }

    // ================= DATA =================

    private void refreshPortateList() {
        EditText edtCerca = findViewById(R.id.edtCercaPortate);

        // A missing search box counts as an empty filter.
        String filtro = (edtCerca == null) ? "" : edtCerca.getText().toString();

        // Passes the cached category map, so the search does not load the categories again for
        // each refresh.
        ArrayList<Course> portate =
                CourseDao.searchByName(this, filtro, getTipiPortata());

        Collections.sort(portate, new CourseComparator());

        // A new adapter is built on every refresh instead of updating the old one.
        PortataAdapter adapter = new PortataAdapter(this, R.layout.listview_edit_portata_row, portate);
        ListView lst = findViewById(R.id.lstPortate);

        lst.setAdapter(adapter);
    }

    /**
     * Fills the category spinner and preselects the edited dish's category. It must run after the
     * add_portata layout is set, because it looks up spnTipoPortata.
     */
    private void loadTipiSpinner() {
        ArrayList<DishCategory> tipi =
                CourseTypeDao.findAll(this);

        Collections.sort(tipi, new DishCategoryComparator());

        ArrayAdapter<DishCategory> adapter =
                new ArrayAdapter<>(this, R.layout.spinner_item, tipi);

        Spinner spn = findViewById(R.id.spnTipoPortata);
        spn.setAdapter(adapter);

        // A new dish keeps the first category in sorted order as the default selection.
        if (portata != null) {
            selectSpinnerItem(spn, portata.getCategoryId());
        }
    }

    // ================= CORE =================

    private void resetLayout() {
        // Hides the keyboard while the focused view is still attached, before the layout swap
        // removes it.
        KeyboardUtils.hideKeyboard(this, getCurrentFocus());

        photoPath = "";
        addMode = false;

        // portata is left as it is here; btnAddPortataClick and showEditPortata each set it before
        // the form is shown again.
        setContentView(R.layout.activity_add_portata);
        setupListeners();
    }

    /**
     * Runs every check and joins all failures into one toast, one line each, instead of stopping
     * at the first. isAdd is true when no dish is loaded.
     */
    private boolean validateForm(boolean isAdd) {
        boolean ok = true;
        String msg = "";

        Spinner spn = findViewById(R.id.spnTipoPortata);
        if (StringUtils.isNull(spn.getSelectedItem())) {
            msg += getString(R.string.tipoportata_obbligatorio) + "\n";
            ok = false;
        }

        EditText edtNome = findViewById(R.id.edtNome);
        if (!StringUtils.isNotBlank(edtNome.getText().toString())) {
            msg += getString(R.string.nome_portata_obbligatorio) + "\n";
            ok = false;
        }

        // The duplicate-name query runs only when a category and a name are both present.
        if (ok) {
            Entity esiste = CourseDao.findByName(this, edtNome.getText().toString(), getTipiPortata());

            // When editing dish A named "Pizza", the lookup of "Pizza" finds A itself and the ids
            // match, so the save goes ahead. If it finds another dish B, the name is rejected.
            if (isAdd && esiste != null) {
                msg += getString(R.string.portata_gia_presente) + "\n";
                ok = false;
            } else if (!isAdd && esiste != null && !esiste.getId().equals(portata.getId())) {
                msg += getString(R.string.portata_gia_presente) + "\n";
                ok = false;
            }
        }

        // Cost must be a number here, such as "6" or "6.5". It is parsed later by
        // buildPortataFromForm.
        EditText edtCosto = findViewById(R.id.edtCosto);
        if (!StringUtils.isValidNumber(edtCosto.getText().toString())) {
            msg += getString(R.string.costo_obbligatorio) + "\n";
            ok = false;
        }

        // Drops the trailing newline, e.g. "X\nY\n" becomes "X\nY".
        if (!msg.isEmpty()) msg = msg.substring(0, msg.length() - 1);

        if (!ok) {
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }

        return ok;
    }

    // ================= HELPERS =================

    private HashMap<String, DishCategory> getTipiPortata() {
        // Loaded on first use and reused by every search, name lookup and restore in this activity
        // instance.
        if (this.tipiPortata == null) {
            this.tipiPortata = CourseTypeDao.findAllAsMap(this);
        }
        return this.tipiPortata;
    }

    private void onCameraResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            // Reads the path from the shared preferences entry keyed by the percorsoFoto string
            // resource.
            photoPath = PreferencesUtils.get(this).getString(
                    getResources().getString(R.string.percorsoFoto), "");

            // An empty stored path leaves the image view and the rest of the form as they were.
            if (!photoPath.equals("")) {
                BitmapUtils.setImageFromPath(findViewById(R.id.imvFoto), photoPath);
            }
        }
    }

    private void onGalleryResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();

            // Turning the Uri into a file path lets buildPortataFromForm decode the file and read
            // its EXIF data later.
            photoPath = BitmapUtils.getPathFromUri(this, data.getData());
            BitmapUtils.setImageFromPath(findViewById(R.id.imvFoto), photoPath);
        }
    }

    // ================= FOTO =================

    public void btnScattaFotoClick(View view) {
        // Controllare se l'applicazione ha i permessi per la fotocamera e la memoria
        if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            // Nascondere la tastiera
            KeyboardUtils.hideKeyboard(this, getCurrentFocus());

            // Request code 2 is handled in onRequestPermissionsResult. On a grant there, storage
            // permission is checked next, and asked for with code 1 if needed, before the camera
            // opens.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.CAMERA
                    },
                    2
            );
        } else {
            // Camera and storage are both granted, so the camera opens directly.
            BitmapUtils.launchCamera(this, cameraLauncher);
        }
    }

    /**
     * Request code 4 is handled in onRequestPermissionsResult, which opens the same chooser once
     * the permission result arrives.
     */
    public void btnSelezionaFotoClick(View view) {
        //Verifica i permessi dell'app
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent();

            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);

            // Avviare l'activity per selezionare l'immagine dalla galleria
            galleryLauncher.launch(Intent.createChooser(intent, getString(R.string.seleziona_foto)));
        } else {
            //Se l'app non ha i permessi necessari, richiedili
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    4);
        }
    }

    // ================= SAVE =================

    private Course buildPortataFromForm(boolean isAdd) {
        // The edit path changes the loaded Course object itself, so portata holds the form values
        // from here on, before the save runs.
        Course p = isAdd ? new Course() : portata;

        // Only new dishes get a generated id and the owner; edits keep both.
        if (isAdd) {
            p.setId(IdGenerator.generate());
            p.setUserId(userId);
        }

        // ================= FOTO =================

        if (photoPath != null && !photoPath.isEmpty()) {
            // A newly picked photo replaces any stored image: it is decoded from the file, rotated
            // by fixOrientation, then stored as JPEG bytes.
            Bitmap bitmap = BitmapFactory.decodeFile(photoPath);

            // exif stays null if reading the file fails, and fixOrientation is still called with
            // that null.
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(photoPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            bitmap = BitmapUtils.fixOrientation(bitmap, exif);

            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Quality 80 on the 0–100 JPEG scale; the bytes are stored on the Course.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                p.setImage(stream.toByteArray());
            }

        } else if (p.getImage() == null) {
            // No new photo and no stored image, so the placeholder mipmap is encoded the same way.
            // This gives the dish image bytes when that bitmap decodes.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.no_image);
            bitmap = BitmapUtils.fixOrientation(bitmap, null);

            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                p.setImage(stream.toByteArray());
            }
        }

        // ================= CAMPI =================

        p.setDate(new Date());

        Spinner spn = findViewById(R.id.spnTipoPortata);
        // validateForm has already rejected an empty selection, so the selected item is non-null
        // here.
        p.setCategoryId(((DishCategory) spn.getSelectedItem()).getId());

        p.setName(((EditText) findViewById(R.id.edtNome)).getText().toString());
        p.setDescription(((EditText) findViewById(R.id.edtDescrizione)).getText().toString());
        // The text already passed the isValidNumber check in validateForm; e.g. "6.5" becomes 6.5.
        p.setPrice(Double.parseDouble(((EditText) findViewById(R.id.edtCosto)).getText().toString()));

        p.setActive(((CheckBox) findViewById(R.id.chkAttivo)).isChecked());
        p.setVisibleToCustomer(((CheckBox) findViewById(R.id.chkVisibileACliente)).isChecked());
        p.setManageStock(((CheckBox) findViewById(R.id.chkGestisciMagazzino)).isChecked());

        String giacenza = ((EditText) findViewById(R.id.edtGiacenzaMagazzino)).getText().toString();
        String soglia = ((EditText) findViewById(R.id.edtSogliaMagazzino)).getText().toString();

        // An empty stock field leaves the value already on the Course untouched; any other text
        // goes through Integer.parseInt.
        if (!giacenza.isEmpty()) {
            p.setStockQuantity(Integer.parseInt(giacenza));
        }

        if (!soglia.isEmpty()) {
            p.setStockThreshold(Integer.parseInt(soglia));
        }

        return p;
    }

    public void btnSalvaClick(View view) {
        // The button is disabled first so a second tap cannot start another save. It is re-enabled
        // only when validation fails; on the save path the callbacks swap the layout away.
        findViewById(R.id.btnSalva).setEnabled(false);

        if (!validateForm(portata == null)) {
            findViewById(R.id.btnSalva).setEnabled(true);
            return;
        }

        // Uses the same portata == null test as validateForm, so validation and save always agree
        // on add versus edit.
        Course p = buildPortataFromForm(portata == null);

        if (portata == null) {
            SaveRequest req = new SaveRequest(this, SaveAction.ADD, p);
            new TaskRunner(req).run();
        } else {
            SaveRequest req = new SaveRequest(this, SaveAction.EDIT, p);
            new TaskRunner(req).run();
        }
    }

    // ================= UI =================

    private void populateForm() {
        // Needs portata to be non-null and the add_portata layout to be inflated.
        LayoutUtils.setText(findViewById(R.id.edtNome), portata.getName());
        LayoutUtils.setDoubleText(findViewById(R.id.edtCosto), portata.getPrice());
        LayoutUtils.setText(findViewById(R.id.edtDescrizione), portata.getDescription());

        BitmapUtils.setImageFromBytes(findViewById(R.id.imvFoto), portata.getImage());

        LayoutUtils.setChecked(findViewById(R.id.chkGestisciMagazzino), portata.isManageStock());
        // The stock section is made visible here only when the dish manages stock.
        if (portata.isManageStock()) {
            findViewById(R.id.lnrMagazzino).setVisibility(View.VISIBLE);
        }

        LayoutUtils.setIntText(findViewById(R.id.edtGiacenzaMagazzino), portata.getStockQuantity());
        LayoutUtils.setIntText(findViewById(R.id.edtSogliaMagazzino), portata.getStockThreshold());

        LayoutUtils.setChecked(findViewById(R.id.chkAttivo), portata.isActive());
        LayoutUtils.setChecked(findViewById(R.id.chkVisibileACliente), portata.isVisibleToCustomer());
    }

    /**
     * Linear search by category id; when no item matches, the spinner keeps its current selection.
     */
    private void selectSpinnerItem(Spinner spinner, String categoryId) {
        for (int i = 0; i < spinner.getCount(); i++) {
            DishCategory item = (DishCategory) spinner.getItemAtPosition(i);
            if (item.getId().equals(categoryId)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    // ================= EVENTI =================

    /**
     * Add a new dish
     */
    public void btnAddPortataClick(View view) {
        // Clearing portata sends validation and saving down the add path, and clearing photoPath
        // drops any photo left from an earlier form.
        portata = null;
        photoPath = "";

        addMode = true;

        setContentView(R.layout.add_portata);

        loadTipiSpinner();

        View focus = findViewById(R.id.edtNome);
        if (focus != null) {
            focus.requestFocus();
            KeyboardUtils.showKeyboard(this);
        }

        // New dishes start out active and visible to customers.
        LayoutUtils.setChecked(findViewById(R.id.chkAttivo), true);
        LayoutUtils.setChecked(findViewById(R.id.chkVisibileACliente), true);
    }

    public void btnAnnullaClick(View view) {
        resetLayout();
    }

    /**
     * Opens the form for an existing dish. addMode is set to true here too, so Back returns to the
     * list. loadTipiSpinner must run before populateForm so the spinner has items to preselect.
     */
    public void showEditPortata(Course p) {
        portata = p;
        addMode = true;
        photoPath = "";

        setContentView(R.layout.add_portata);

        loadTipiSpinner();
        populateForm();
    }

    public void chkGestisciMagazzinoClick(View view) {
        CheckBox chk = (CheckBox) view;

        if (chk.isChecked()) {
            // ================= MOSTRA SEZIONE MAGAZZINO =================

            findViewById(R.id.lnrMagazzino)
                    .setVisibility(View.VISIBLE);

            // ================= FOCUS GIACENZA =================

            View giacenza =
                    findViewById(R.id.edtGiacenzaMagazzino);

            // Moves focus into the stock quantity field as soon as the section appears.
            giacenza.requestFocus();
        } else {
            // ================= NASCONDI TASTIERA =================

            KeyboardUtils.hideKeyboard(
                    this,
                    getCurrentFocus()
            );

            // ================= NASCONDI SOLO SEZIONE =================

            findViewById(R.id.lnrMagazzino)
                    .setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // While the form is showing, Back returns to the list and does not close the activity.
        if (this.addMode) {
            this.resetLayout();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onEditResult(boolean result) {
        // The list layout comes back whatever the outcome, so on failure the entered form values
        // are lost.
        Toast.makeText(
                getApplicationContext(),
                result
                        ? getString(R.string.portata_modificata_con_successo)
                        : getString(R.string.errore_modifica_portata),
                Toast.LENGTH_LONG
        ).show();

        photoPath = "";

        addMode = false;

        KeyboardUtils.hideKeyboard(
                this,
                getCurrentFocus()
        );

        // Inflating the list layout again and calling setupListeners reloads the list, so the
        // edited dish shows its new values.
        setContentView(R.layout.activity_add_portata);

        setupListeners();
    }

    @Override
    public boolean editEntity(Entity entity) {
        // The Course is written only when EntityValidator accepts it; the return value is that
        // verdict.
        Course course = (Course) entity;

        boolean valid =
                EntityValidator.isValid(course);

        // The dish is written only when the edit passes validation.
        if (valid) {
            CatalogDatabase.update(
                    this,
                    course,
                    entity.getId()
            );
        }

        return valid;
    }

    @Override
    public void onAddResult(boolean result) {
        // Same return-to-list sequence as onEditResult, with the add messages.
        Toast.makeText(
                getApplicationContext(),
                result
                        ? getString(R.string.portata_aggiunta_con_successo)
                        : getString(R.string.impossibile_aggiungere_portata),
                Toast.LENGTH_LONG
        ).show();

        photoPath = "";

        addMode = false;

        KeyboardUtils.hideKeyboard(
                this,
                getCurrentFocus()
        );

        setContentView(R.layout.activity_add_portata);

        setupListeners();
    }

    @Override
    public boolean addEntity(Entity entity) {
        // Inserts under the id that buildPortataFromForm generated, and only when EntityValidator
        // accepts the dish.
        Course course = (Course) entity;

        boolean valid =
                EntityValidator.isValid(course);

        // The new dish is written only when it passes validation.
        if (valid) {
            CatalogDatabase.insert(
                    this,
                    course,
                    entity.getId()
            );
        }

        return valid;
    }

    // ================= STATE =================

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // These keys are the ones onRestoreInstanceState reads back.
        bundle.putString("IdUtente", userId);
        bundle.putString("percorsoFoto", photoPath);
        bundle.putBoolean("addLayout", this.addMode);

        // Form fields are saved only in addMode, because the list layout has none of these views.
        if (addMode) {
            // ================= TIPO PORTATA =================

            Spinner spnTipoPortata =
                    findViewById(R.id.spnTipoPortata);

            // The null checks cover a layout without the spinner and a spinner with no selection.
            if (spnTipoPortata != null) {
                DishCategory tp =
                        (DishCategory) spnTipoPortata.getSelectedItem();

                if (tp != null) {
                    bundle.putString("IdTipo", tp.getId());
                }
            }

            // ================= CAMPI FORM =================

            LayoutUtils.saveText(
                    bundle,
                    "nome",
                    findViewById(R.id.edtNome)
            );

            LayoutUtils.saveDouble(
                    bundle,
                    "costo",
                    findViewById(R.id.edtCosto)
            );

            LayoutUtils.saveText(
                    bundle,
                    "descrizione",
                    findViewById(R.id.edtDescrizione)
            );

            LayoutUtils.saveCheckBox(
                    bundle,
                    "gestisci_magazzino",
                    findViewById(R.id.chkGestisciMagazzino)
            );

            LayoutUtils.saveInt(
                    bundle,
                    "giacenza_magazzino",
                    findViewById(R.id.edtGiacenzaMagazzino)
            );

            LayoutUtils.saveInt(
                    bundle,
                    "soglia_alert_magazzino",
                    findViewById(R.id.edtSogliaMagazzino)
            );

            LayoutUtils.saveCheckBox(
                    bundle,
                    "attivo",
                    findViewById(R.id.chkAttivo)
            );

            LayoutUtils.saveCheckBox(
                    bundle,
                    "visibile_a_cliente",
                    findViewById(R.id.chkVisibileACliente)
            );
        }

        if (portata != null) {
            // Only the id is saved. The restore reloads the Course from the database, and the form
            // fields saved above bring back the unsaved edits.
            bundle.putString("IdPortata", portata.getId());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        // Runs after onCreate has already shown the list layout. The form is inflated again here
        // only if addMode was saved as true.
        super.onRestoreInstanceState(bundle);

        if (bundle.containsKey("IdUtente")) {
            userId = bundle.getString("IdUtente");
        }

        if (bundle.containsKey("percorsoFoto")) {
            photoPath = bundle.getString("percorsoFoto");
        }

        if (bundle.containsKey("addLayout")) {
            addMode = bundle.getBoolean("addLayout");
        }

        String id = bundle.getString("IdPortata");

        if (id != null && !id.isEmpty()) {
            // Reloaded through the category map so the restored Course matches what the list
            // shows.
            portata = CourseDao.findById(this.getApplicationContext(), id, getTipiPortata());
        }

        if (addMode) {
            setContentView(R.layout.add_portata);

            Spinner spn = findViewById(R.id.spnTipoPortata);

            if (spn != null) {
                // loadTipiSpinner preselects the dish's stored category. The saved IdTipo is
                // applied afterwards so the user's unsaved choice wins.
                loadTipiSpinner();

                if (bundle.containsKey("IdTipo")) {
                    selectSpinnerItem(spn, bundle.getString("IdTipo"));
                }
            }

            LayoutUtils.restoreText(bundle, "nome", findViewById(R.id.edtNome));
            LayoutUtils.restoreDouble(bundle, "costo", findViewById(R.id.edtCosto));
            LayoutUtils.restoreText(bundle, "descrizione", findViewById(R.id.edtDescrizione));
            LayoutUtils.restoreCheckBox(bundle, "gestisci_magazzino", findViewById(R.id.chkGestisciMagazzino));
            // The section's visibility is not stored in the bundle, so it is taken from the saved
            // checkbox state.
            if (bundle.getBoolean("gestisci_magazzino")) findViewById(R.id.lnrMagazzino).setVisibility(View.VISIBLE);
            LayoutUtils.restoreInt(bundle, "giacenza_magazzino", findViewById(R.id.edtGiacenzaMagazzino));
            LayoutUtils.restoreInt(bundle, "soglia_alert_magazzino", findViewById(R.id.edtSogliaMagazzino));

            LayoutUtils.restoreCheckBox(bundle, "attivo", findViewById(R.id.chkAttivo));
            LayoutUtils.restoreCheckBox(bundle, "visibile_a_cliente", findViewById(R.id.chkVisibileACliente));

            ImageView imageView = findViewById(R.id.imvFoto);

            if (imageView != null) {
                // A photo picked before recreation takes precedence over the dish's stored image
                // bytes.
                if (photoPath != null && !photoPath.isEmpty()) {
                    BitmapUtils.setImageFromPath(imageView, photoPath);
                } else if (portata != null && portata.getImage() != null) {
                    BitmapUtils.setImageFromBytes(imageView, portata.getImage());
                }
            }
        }
    }

    // ================= PERMISSIONS =================

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Camera request from btnScattaFotoClick. On Android 13 and later (TIRAMISU) the
            // storage permission is not checked before the camera opens.
            case 2: {
                // verifica se l'utente ha concesso il permesso
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Se il permesso è stato concesso, avvia l'activity per scattare la foto
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        BitmapUtils.launchCamera(this, cameraLauncher);
                    } else {
                        //E' necessario richiedere il permesso di accedere al disco interno
                        ActivityCompat.requestPermissions(
                                this,
                                new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                                1);
                    }
                }
                break;
            }

            // Storage request made from case 2 after the camera was granted; the camera opens only
            // if storage is granted too.
            case 1: {
                //Controlla se l'utente ha dato il permesso di WRITE_EXTERNAL_STORAGE
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Se il permesso è stato concesso, avvia l'activity per scattare la foto
                    BitmapUtils.launchCamera(this, cameraLauncher);
                }
                break;
            }

            // Gallery request from btnSelezionaFotoClick. On Android 13 and later the chooser
            // opens whatever the grant result.
            case 4: {
                //Controlla se l'utente ha dato il permesso di accedere alla memoria esterna
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)) {
                    Intent intent = new Intent();

                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);

                    // Avviare l'activity per selezionare l'immagine dalla galleria
                    galleryLauncher.launch(Intent.createChooser(intent, getString(R.string.seleziona_foto)));
                }
                break;
            }
        }
    }

}
