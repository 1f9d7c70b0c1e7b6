/*
 * Android activity that lists beverages under a live name filter and swaps in a form layout to add
 * a new beverage or edit an existing one. Two layouts alternate, the list (activity_add_bevanda)
 * and the form (add_bevanda), and the addLayout flag records which one is showing so the back
 * button and state saving can act on it. Saving validates the form, builds a Beverage and hands it
 * to a SaveRequest run by a TaskRunner, with this activity as the SaveListener whose
 * addEntity/editEntity write to CatalogDatabase and whose onAddResult/onEditResult return to the
 * list. Photos come from the camera or the gallery through two result launchers; the chosen file
 * path is held until save, when it is compressed into the entity.
 */
package com.zallerex.ordersmanager.Activities.Beverages;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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

import models.Beverage;
import models.BeverageCategory;

import listeners.SaveListener;

import entities.Entity;

import app.database.dao.DrinkDao;
import app.database.dao.DrinkTypeDao;

import adapters.BeverageArrayAdapter;

import app.print.BitmapUtils;
import app.print.IdGenerator;
import app.print.KeyboardUtils;
import app.print.LayoutUtils;
import app.print.StringUtils;

import preferences.PreferencesUtils;

import storage.CatalogDatabase;

import validators.EntityValidator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import tasks.SaveRequest;
import tasks.TaskRunner;
import tasks.SaveAction;

import comparators.BeverageTypeComparator;
import comparators.BevandaComparator;

public class AddBevandaActivity extends AppCompatActivity implements SaveListener {

    /**
     * Beverage being edited in the form; null means the form adds a new one, which is how
     * btnSalvaClick chooses ADD or EDIT and how validateForm tells a duplicate name from the
     * beverage's own name.
     */
    private Beverage currentBevanda;
    /**
     * Category map loaded on first use by getTipiBevandaMap and not reloaded afterwards while this
     * instance lives.
     */
    private HashMap<String, BeverageCategory> tipiBevandaCache;
    /**
     * File path of a photo just taken or picked; empty means none was chosen in this form session,
     * so buildBevanda keeps the stored image or falls back to a placeholder. It is cleared every
     * time a form opens or closes.
     */
    private String photoPath = "";
    /**
     * True while the form layout is on screen; onBackPressed uses it to return to the list, and
     * the instance-state methods use it to save and rebuild the form.
     */
    private boolean addLayout = false;
    /**
     * User id read from the launching intent and stamped only on newly created beverages.
     */
    private String userId;

    /**
     * Created once in setupListeners; later calls keep the existing launchers.
     */
    ActivityResultLauncher<Intent> addPhotoLauncher, pickPhotoLauncher;

    /**
     * Rebuilds the whole list adapter from a name search; it runs on every keystroke in the search
     * field, so each character typed triggers one DrinkDao query and a sort with
     * BevandaComparator.
     */
    private void refreshBevandeList() {
        EditText edtCercaBevande = findViewById(R.id.edtCercaBevande);
        // A missing search field falls back to an empty search string.
        String search = edtCercaBevande == null ? "" : edtCercaBevande.getText().toString();

        ArrayList<Beverage> beverages =
                DrinkDao.searchByName(this, search, getTipiBevandaMap());

        Collections.sort(beverages, new BevandaComparator());
        ListView lst = findViewById(R.id.lstBevande);
        lst.setAdapter(new BeverageArrayAdapter(this, R.layout.listview_edit_bevanda_row, beverages));
    }

    /**
     * Precondition: validateForm has passed, because the cost is parsed without a guard and the
     * spinner selection is cast without a null check. A new beverage gets a fresh generated id and
     * the current user id; an edit mutates currentBevanda in place.
     */
    private Beverage buildBevanda(boolean isNew) {
        Beverage beverage;

        if (isNew) {
            beverage = new Beverage();
            beverage.setId(IdGenerator.generate());
            beverage.setIdUtente(userId);
        } else {
            beverage = currentBevanda;
        }

        // A new photo is decoded from its file, rotated by fixOrientation using its EXIF data, and
        // stored as JPEG at quality 80. If reading the EXIF data throws, exifInterface stays null
        // and is passed on as is; if the resulting bitmap is null, the image field is left
        // unchanged.
        if (photoPath != null && !photoPath.isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
            ExifInterface exifInterface = null;
            try {
                exifInterface = new ExifInterface(photoPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bitmap = app.print.BitmapUtils.fixOrientation(bitmap, exifInterface);
            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                beverage.setImage(baos.toByteArray());
            }
        } else if (beverage.getImage() == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.no_image);
            bitmap = app.print.BitmapUtils.fixOrientation(bitmap, null);
            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                beverage.setImage(baos.toByteArray());
            }
        }

        // The modification date is refreshed on every save, add or edit.
        beverage.setDataModifica(new Date());
        beverage.setIdTipo(((BeverageCategory) ((Spinner) findViewById(R.id.spnTipoBevanda)).getSelectedItem()).getId());
        beverage.setName(((EditText) findViewById(R.id.edtNome)).getText().toString());
        beverage.setDescrizione(((EditText) findViewById(R.id.edtDescrizione)).getText().toString());
        // validateForm checks that the cost is a number.
        beverage.setCosto(Double.parseDouble(((EditText) findViewById(R.id.edtCosto)).getText().toString()));
        beverage.setAttivo(((CheckBox) findViewById(R.id.chkAttivo)).isChecked());
        beverage.setVisibileACliente(((CheckBox) findViewById(R.id.chkVisibileACliente)).isChecked());
        beverage.setGestisciMagazzino(((CheckBox) findViewById(R.id.chkGestisciMagazzino)).isChecked());
        String sGiacenza = ((EditText) findViewById(R.id.edtGiacenzaMagazzino)).getText().toString();
        String sSoglia = ((EditText) findViewById(R.id.edtSogliaMagazzino)).getText().toString();
        // Empty stock fields leave the previous values in place, which for a new beverage are the
        // model's defaults. These fields are not checked by validateForm, so non-numeric text here
        // would make Integer.parseInt throw.
        if (!sGiacenza.isEmpty()) beverage.setGiacenzaMagazzino(Integer.parseInt(sGiacenza));
        if (!sSoglia.isEmpty()) beverage.setSogliaMagazzino(Integer.parseInt(sSoglia));

        return beverage;
    }

    /**
     * Must run right after the list layout is set, since it looks up the search field and the list
     * view in it. The launchers are registered on the first call from onCreate, as
     * registerForActivityResult requires registration before the activity starts; the null checks
     * skip re-registration when the list is shown again.
     */
    private void setupListeners() {
        EditText edtCercaBevande = findViewById(R.id.edtCercaBevande);
        edtCercaBevande.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshBevandeList();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        refreshBevandeList();

        if (addPhotoLauncher == null) {
            addPhotoLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> onCameraResult(result));
        }
        if (pickPhotoLauncher == null) {
            pickPhotoLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> onGalleryResult(result));
        }
    }

    /**
     * Loads every category straight from DrinkTypeDao on each call rather than from the cache,
     * sorts it, and in edit mode preselects the beverage's current type; the adapter must be set
     * before selectSpinnerItem, which scans its items.
     */
    private void populateTipoSpinner() {
        ArrayList<BeverageCategory> types = DrinkTypeDao.findAll(this);
        Collections.sort(types, new BeverageTypeComparator());

        ArrayAdapter<BeverageCategory> spinnerArrayAdapter =
                new ArrayAdapter<>(this, R.layout.spinner_item, types);
        Spinner spinner = findViewById(R.id.spnTipoBevanda);
        spinner.setAdapter(spinnerArrayAdapter);

        if (currentBevanda != null)
            selectSpinnerItem(spinner, currentBevanda.getIdTipo());
    }

    /**
     * Leaves the form without saving: drops any chosen photo path, puts the list layout back and
     * rewires its search and launchers.
     */
    private void resetForm() {
        app.print.KeyboardUtils.hideKeyboard(this, getCurrentFocus());
        photoPath = "";
        addLayout = false;
        setContentView(R.layout.activity_add_bevanda);
        setupListeners();
    }

    /**
     * Collects every failing rule into one toast instead of stopping at the first. Each message is
     * added with a trailing newline, then the last newline is cut; for example an empty name plus
     * a cost of "abc" gives two lines separated by one newline. The duplicate-name lookup only
     * runs when type and name are both present.
     */
    private boolean validateForm(boolean isAdd) {
        String messaggio = "";
        boolean validato = true;

        if (StringUtils.isNull(((Spinner)findViewById(R.id.spnTipoBevanda)).getSelectedItem())) {
            validato = false;
            messaggio = getString(R.string.tipobevanda_obbligatorio) + "\n";
        }

        if (!StringUtils.isNotEmpty(((EditText) findViewById(R.id.edtNome)).getText().toString())) {
            validato = false;
            messaggio += getString(R.string.nome_bevanda_obbligatorio) + "\n";
        }

        // Editing may keep the beverage's own name: a match counts as a duplicate only when its id
        // differs from currentBevanda's id.
        if (validato) {
            Entity sameName = DrinkDao.findByName(this,
                    ((EditText) findViewById(R.id.edtNome)).getText().toString(), getTipiBevandaMap());
            if (isAdd) {
                if (sameName != null) {
                    validato = false;
                    messaggio += getString(R.string.bevanda_gia_presente) + "\n";
                }
            } else {
                if (sameName != null && !sameName.getId().equals(currentBevanda.getId())) {
                    validato = false;
                    messaggio += getString(R.string.bevanda_gia_presente) + "\n";
                }
            }
        }

        if (!StringUtils.isValidNumber(((EditText) findViewById(R.id.edtCosto)).getText().toString())) {
            validato = false;
            messaggio += getString(R.string.costo_obbligatorio) + "\n";
        }

        if (!messaggio.isEmpty())
            messaggio = messaggio.substring(0, messaggio.length() - 1);

        if (!validato)
            Toast.makeText(getApplicationContext(), messaggio, Toast.LENGTH_LONG).show();

        return validato;
    }

    /**
     * Lazy load: the first call queries DrinkTypeDao and later calls return the same map.
     */
    private HashMap<String, BeverageCategory> getTipiBevandaMap() {
        if (tipiBevandaCache == null)
            tipiBevandaCache = DrinkTypeDao.findAllAsMap(this);
        return tipiBevandaCache;
    }

    /**
     * The camera flow leaves the photo's path in shared preferences under the percorsoFoto key,
     * read back here. An empty stored value leaves the preview unchanged, and a cancelled capture
     * keeps whatever photoPath held before.
     */
    private void onCameraResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            SharedPreferences sharedPreferences = PreferencesUtils.get(this);
            photoPath = sharedPreferences.getString(getResources().getString(R.string.percorsoFoto), "");
            if (!photoPath.equals("")) {
                ImageView imvFoto = findViewById(R.id.imvFoto);
                app.print.BitmapUtils.setImageFromPath(imvFoto, photoPath);
            }
        }
    }

    /**
     * The returned content URI is turned into a file path because buildBevanda and the preview
     * both decode from a path.
     */
    private void onGalleryResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Uri uri = result.getData().getData();
            photoPath = app.print.BitmapUtils.getPathFromUri(this, uri);
            ImageView imvFoto = findViewById(R.id.imvFoto);
            app.print.BitmapUtils.setImageFromPath(imvFoto, photoPath);
        }
    }

    /**
     * Requires the form layout and currentBevanda to be set. The stock panel is only made visible
     * here; when stock tracking is off it keeps the layout's own visibility.
     */
    private void fillFormFields() {
        LayoutUtils.setText(findViewById(R.id.edtNome), currentBevanda.getName());
        LayoutUtils.setDoubleText(findViewById(R.id.edtCosto), currentBevanda.getCosto());
        LayoutUtils.setText(findViewById(R.id.edtDescrizione), currentBevanda.getDescrizione());
        app.print.BitmapUtils.setImageFromBytes(findViewById(R.id.imvFoto), currentBevanda.getImage());
        LayoutUtils.setChecked(findViewById(R.id.chkGestisciMagazzino), currentBevanda.isGestisciMagazzino());
        if (currentBevanda.isGestisciMagazzino())
            findViewById(R.id.lnrMagazzino).setVisibility(View.VISIBLE);
        LayoutUtils.setIntText(findViewById(R.id.edtGiacenzaMagazzino), currentBevanda.getGiacenzaMagazzino());
        LayoutUtils.setIntText(findViewById(R.id.edtSogliaMagazzino), currentBevanda.getSogliaMagazzino());
        LayoutUtils.setChecked(findViewById(R.id.chkAttivo), currentBevanda.isAttivo());
        LayoutUtils.setChecked(findViewById(R.id.chkVisibileACliente), currentBevanda.isVisibileACliente());
    }

    /**
     * Linear scan selecting the first category whose id equals value; with no match, or a null
     * value, the spinner keeps its current selection.
     */
    private void selectSpinnerItem(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((BeverageCategory) spinner.getItemAtPosition(i)).getId().equals(value)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Clearing currentBevanda is what makes a later save go down the ADD path; new beverages start
     * active and visible to the customer.
     */
    public void btnAddBevandaClick(View view) {
        currentBevanda = null;
        photoPath = "";
        addLayout = true;
        setContentView(R.layout.add_bevanda);
        populateTipoSpinner();

        View edtNome = findViewById(R.id.edtNome);
        if (edtNome != null) {
            edtNome.requestFocus();
            app.print.KeyboardUtils.showKeyboard(this);
        }

        LayoutUtils.setChecked(findViewById(R.id.chkAttivo), true);
        LayoutUtils.setChecked(findViewById(R.id.chkVisibileACliente), true);
    }

    public void btnAnnullaClick(View view) {
        resetForm();
    }

    public void btnSalvaClick(View view) {
        // Disabling the button blocks a second save while the task runs. It is re-enabled only
        // when validation fails. On success, onAddResult or onEditResult replaces the layout,
        // which removes the button.
        findViewById(R.id.btnSalva).setEnabled(false);
        // The two save branches differ only in the SaveAction handed to the request.
        boolean isNew = (currentBevanda == null);
        if (validateForm(isNew)) {
            Beverage bevanda = buildBevanda(isNew);
            if (isNew) {
                SaveRequest request = new SaveRequest(this, SaveAction.ADD, bevanda);
                new TaskRunner(request).run();
            } else {
                SaveRequest request = new SaveRequest(this, SaveAction.EDIT, bevanda);
                new TaskRunner(request).run();
            }
        } else {
            findViewById(R.id.btnSalva).setEnabled(true);
        }
    }

    /**
     * The camera needs both camera and storage permission. If either is missing, only CAMERA is
     * requested with code 2, and onRequestPermissionsResult then asks for storage with code 1
     * before opening the camera.
     */
    public void btnScattaFotoClick(View view) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            app.print.KeyboardUtils.hideKeyboard(this, getCurrentFocus());
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.CAMERA}, 2);
        } else {
            app.print.BitmapUtils.launchCamera(this, addPhotoLauncher);
        }
    }

    /**
     * Storage permission is requested with code 4, whose handler opens the same chooser once it is
     * granted, or directly on API 33 and above.
     */
    public void btnSelezionaFotoClick(View view) {
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            pickPhotoLauncher.launch(Intent.createChooser(i, getString(R.string.seleziona_foto)));
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
        }
    }

    /**
     * Opens the form for an existing beverage; populateTipoSpinner must run before fillFormFields
     * so the type selection has items to match against.
     */
    public void editBevanda(Beverage bevanda) {
        currentBevanda = bevanda;
        addLayout = true;
        photoPath = "";
        setContentView(R.layout.add_bevanda);
        populateTipoSpinner();
        fillFormFields();
    }

    /**
     * Toggles the stock panel; hiding it does not clear the stock fields, so buildBevanda still
     * reads whatever they hold.
     */
    public void chkGestisciMagazzinoClick(View view) {
        CheckBox chk = (CheckBox) view;
        if (chk.isChecked()) {
            findViewById(R.id.lnrMagazzino).setVisibility(View.VISIBLE);
            findViewById(R.id.edtGiacenzaMagazzino).requestFocus();
        } else {
            app.print.KeyboardUtils.hideKeyboard(this, getCurrentFocus());
            findViewById(R.id.lnrMagazzino).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the outcome and returns to a freshly built list, which queries the database again and
     * so includes the new beverage.
     */
    @Override
    public void onAddResult(boolean success) {
        Toast.makeText(getApplicationContext(),
                success ? getString(R.string.bevanda_aggiunta_con_successo) : getString(R.string.impossibile_aggiungere_bevanda),
                Toast.LENGTH_LONG).show();
        photoPath = "";
        addLayout = false;
        app.print.KeyboardUtils.hideKeyboard(this, getCurrentFocus());
        setContentView(R.layout.activity_add_bevanda);
        setupListeners();
    }

    /**
     * Same return to the list as after an add, with edit-specific messages.
     */
    @Override
    public void onEditResult(boolean success) {
        Toast.makeText(getApplicationContext(),
                success ? getString(R.string.bevanda_modificata_con_successo) : getString(R.string.errore_modifica_bevanda),
                Toast.LENGTH_LONG).show();
        photoPath = "";
        addLayout = false;
        app.print.KeyboardUtils.hideKeyboard(this, getCurrentFocus());
        setContentView(R.layout.activity_add_bevanda);
        setupListeners();
    }

    /**
     * Casts to Beverage, so any other entity type throws ClassCastException. Returns false when
     * EntityValidator rejects it and true once the insert has been called.
     */
    @Override
    public boolean addEntity(Entity entity) {
        Beverage bevanda = (Beverage) entity;
        if (EntityValidator.isValid(bevanda)) {
            CatalogDatabase.insert(this, bevanda, entity.getId());
            return true;
        }
        return false;
    }

    /**
     * Same pattern as addEntity, calling update on CatalogDatabase instead of insert.
     */
    @Override
    public boolean editEntity(Entity entity) {
        Beverage bevanda = (Beverage) entity;
        if (EntityValidator.isValid(bevanda)) {
            CatalogDatabase.update(this, bevanda, entity.getId());
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // In the form, back discards the edits and returns to the list instead of closing the
        // activity.
        if (addLayout) {
            resetForm();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bevanda);
        // The intent extra key is the IdUtente string resource, while saved state uses the literal
        // key "IdUtente".
        userId = getIntent().getStringExtra(getString(R.string.IdUtente));
        setupListeners();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 follows the camera request: on success it asks for storage with code 1 when
        // storage is missing below API 33, otherwise it opens the camera. Code 1 follows that
        // storage request, and code 4 the gallery request. A denial in any case does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.print.BitmapUtils.launchCamera(this, addPhotoLauncher);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    } else {
                        app.print.BitmapUtils.launchCamera(this, addPhotoLauncher);
                    }
                }
                break;
            case 4:
                // from API 33 the gallery is opened even without the storage permission
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ||
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Intent i = new Intent();
                    i.setType("image/*");
                    i.setAction(Intent.ACTION_GET_CONTENT);
                    pickPhotoLauncher.launch(Intent.createChooser(i, getString(R.string.seleziona_foto)));
                }
                break;
        }
    }

    /**
     * Runs after onCreate has already shown the list; in form mode it swaps in the form layout and
     * refills it from the bundle. currentBevanda is reloaded from the database by id, so the
     * unsaved field values come from the bundle and not from that entity.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey("IdUtente"))
            userId = savedInstanceState.getString("IdUtente");
        if (savedInstanceState.containsKey("percorsoFoto"))
            photoPath = savedInstanceState.getString("percorsoFoto");
        if (savedInstanceState.containsKey("addLayout"))
            addLayout = savedInstanceState.getBoolean("addLayout");

        String idBevanda = savedInstanceState.getString("IdBevanda");
        if (idBevanda != null && !idBevanda.isEmpty())
            currentBevanda = DrinkDao.findById(getApplicationContext(), idBevanda, getTipiBevandaMap());

        if (addLayout) {
            setContentView(R.layout.add_bevanda);
            Spinner tipoSpinner = findViewById(R.id.spnTipoBevanda);
            if (tipoSpinner != null) {
                populateTipoSpinner();
                // The saved type overrides the stored type preselected by populateTipoSpinner,
                // keeping a selection changed before recreation.
                if (savedInstanceState.containsKey("IdTipo"))
                    selectSpinnerItem(tipoSpinner, savedInstanceState.getString("IdTipo"));
            }
            LayoutUtils.restoreText(savedInstanceState, "nome", findViewById(R.id.edtNome));
            LayoutUtils.restoreDouble(savedInstanceState, "costo", findViewById(R.id.edtCosto));
            LayoutUtils.restoreText(savedInstanceState, "descrizione", findViewById(R.id.edtDescrizione));
            LayoutUtils.restoreCheckBox(savedInstanceState, "gestisci_magazzino", findViewById(R.id.chkGestisciMagazzino));
            // Restoring the checkbox state does not show the stock panel, so its visibility is set
            // here from the saved flag.
            if (savedInstanceState.getBoolean("gestisci_magazzino"))
                findViewById(R.id.lnrMagazzino).setVisibility(View.VISIBLE);
            LayoutUtils.restoreInt(savedInstanceState, "giacenza_magazzino", findViewById(R.id.edtGiacenzaMagazzino));
            LayoutUtils.restoreInt(savedInstanceState, "soglia_alert_magazzino", findViewById(R.id.edtSogliaMagazzino));
            LayoutUtils.restoreCheckBox(savedInstanceState, "attivo", findViewById(R.id.chkAttivo));
            LayoutUtils.restoreCheckBox(savedInstanceState, "visibile_a_cliente", findViewById(R.id.chkVisibileACliente));

            ImageView imvFoto = findViewById(R.id.imvFoto);
            if (imvFoto != null) {
                // A freshly chosen photo takes precedence over the beverage's stored image in the
                // preview.
                if (photoPath != null && !photoPath.isEmpty()) {
                    app.print.BitmapUtils.setImageFromPath(imvFoto, photoPath);
                } else if (currentBevanda != null && currentBevanda.getImage() != null) {
                    app.print.BitmapUtils.setImageFromBytes(imvFoto, currentBevanda.getImage());
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("IdUtente", userId);
        outState.putString("percorsoFoto", photoPath);
        outState.putBoolean("addLayout", addLayout);

        if (addLayout) {
            Spinner tipoSpinner = findViewById(R.id.spnTipoBevanda);
            if (tipoSpinner != null) {
                BeverageCategory cat = (BeverageCategory) tipoSpinner.getSelectedItem();
                if (cat != null)
                    outState.putString("IdTipo", cat.getId());
            }
            LayoutUtils.saveText(outState, "nome", findViewById(R.id.edtNome));
            LayoutUtils.saveDouble(outState, "costo", findViewById(R.id.edtCosto));
            LayoutUtils.saveText(outState, "descrizione", findViewById(R.id.edtDescrizione));
            LayoutUtils.saveCheckBox(outState, "gestisci_magazzino", findViewById(R.id.chkGestisciMagazzino));
            LayoutUtils.saveInt(outState, "giacenza_magazzino", findViewById(R.id.edtGiacenzaMagazzino));
            LayoutUtils.saveInt(outState, "soglia_alert_magazzino", findViewById(R.id.edtSogliaMagazzino));
            LayoutUtils.saveCheckBox(outState, "attivo", findViewById(R.id.chkAttivo));
            LayoutUtils.saveCheckBox(outState, "visibile_a_cliente", findViewById(R.id.chkVisibileACliente));
        }

        if (currentBevanda != null)
            outState.putString("IdBevanda", currentBevanda.getId());
    }
}
