/*
 * Lists the user's ingredients, filtered by a search box, and switches to a form for adding or
 * editing one, with a photo from the camera or the gallery. The activity swaps between a list
 * layout, wired up by setupListeners, and a form layout, entered through btnAddIngredienteClick or
 * editIngrediente, using setContentView. The fields ingrediente, photoPath and addMode carry state
 * across these swaps and across recreation through the saved-instance bundle. Saving validates the
 * form, builds an Ingredient and runs a SaveRequest through TaskRunner; addEntity and editEntity
 * write to CatalogDatabase, and onAddResult and onEditResult bring back the list. Camera and
 * gallery launches may first pass through runtime permission requests, whose request codes
 * onRequestPermissionsResult resolves.
 */
package com.zallerex.ordersmanager.Activities.AdditionalIngredients;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.zallerex.ordersmanager.R;

import models.Ingredient;

import listeners.SaveListener;

import entities.Entity;

import app.database.dao.IngredientDao;

import preferences.PreferencesUtils;

import storage.CatalogDatabase;

import validators.EntityValidator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import adapters.IngredientArrayAdapter;

import app.print.IdGenerator;
import app.print.BitmapUtils;
import app.print.KeyboardUtils;
import app.print.StringUtils;
import app.print.LayoutUtils;

import tasks.SaveAction;
import tasks.SaveRequest;
import tasks.TaskRunner;

import comparators.IngredientComparator;

public class AddIngredienteActivity extends AppCompatActivity implements SaveListener {

    /**
     * Registered lazily in setupListeners; the null checks there keep later calls, made after each
     * layout swap, from registering a second launcher.
     */
    ActivityResultLauncher<Intent> cameraLauncher;
    ActivityResultLauncher<Intent> galleryLauncher;

    private String userId;
    /**
     * An empty string means no new image was picked in this form session, so buildIngrediente
     * keeps the existing image or falls back to the placeholder.
     */
    private String photoPath = "";
    /**
     * Null while adding and set by editIngrediente; btnSalvaClick uses null to choose insert over
     * edit, and validateForm compares its id against name matches.
     */
    private Ingredient ingrediente;
    /**
     * True while the form layout is shown; onBackPressed and onSaveInstanceState branch on it, and
     * onRestoreInstanceState uses it to rebuild the form.
     */
    private boolean addMode = false;





    /**
     * On insert a new Ingredient gets a generated id and the current userId; on edit the loaded
     * ingrediente is changed in place, so the object saved is the one held in the field. Call it
     * only after validateForm, because the cost is parsed without a guard.
     */
    private Ingredient buildIngrediente(boolean isInsert) {
        Ingredient entity = isInsert ? new Ingredient() : ingrediente;
        if (isInsert) {
            entity.setId(IdGenerator.generate());
            entity.setUserId(userId);
        }

        // A newly picked photo always replaces the image; otherwise an existing image is kept, and
        // the placeholder is stored only when the entity has none.
        if (photoPath != null && !photoPath.isEmpty()) {
            Bitmap photo = BitmapFactory.decodeFile(photoPath);
            ExifInterface exif = null;
            try {
                // If the Exif data cannot be read, exif stays null and fixOrientation gets null,
                // as it does for the placeholder below.
                exif = new ExifInterface(photoPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Bitmap correctedPhoto = BitmapUtils.fixOrientation(photo, exif);

            // When no bitmap comes back, the entity keeps whatever image it already had.
            if (correctedPhoto != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The photo is stored as JPEG bytes at quality 80 inside the entity rather than as
                // a file path.
                correctedPhoto.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                entity.setImage(stream.toByteArray());
            }
        } else if (entity.getImage() == null) {
            Bitmap noImage = BitmapFactory.decodeResource(getResources(), R.mipmap.no_image);
            noImage = BitmapUtils.fixOrientation(noImage, null);

            if (noImage != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                noImage.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                entity.setImage(stream.toByteArray());
            }
        }

        entity.setActive(((CheckBox) findViewById(R.id.chkAttivo)).isChecked());
        entity.setVisibleToClient(((CheckBox) findViewById(R.id.chkVisibileACliente)).isChecked());
        // The date is reset on every save, edit included, so it records the last save rather than
        // the creation.
        entity.setDate(new Date());
        entity.setName(((EditText) findViewById(R.id.edtNome)).getText().toString());
        // The cost text parses as a double: validateForm checks it.
        entity.setCost(Double.parseDouble(((EditText) findViewById(R.id.edtCosto)).getText().toString()));

        return entity;
    }

    /**
     * Must run after every setContentView to the list layout, because the views are new each time
     * and need their watcher and contents again.
     */
    private void setupListeners() {
        ((EditText) findViewById(R.id.edtCercaIngredienti)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke reruns the search and installs a fresh adapter, so the list
                // always matches the current text.
                loadIngredients();
            }
            public void afterTextChanged(Editable s) {
            }
        });



        // Fills the list right away; after a layout swap the search box is empty.
        loadIngredients();

        if( cameraLauncher == null )
            cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onCameraResult);

        if( galleryLauncher == null )
            galleryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onGalleryResult);
    }

    private void loadIngredients() {
        EditText edtCercaIngredienti = findViewById(R.id.edtCercaIngredienti);
        // Falls back to an empty search string when the current layout has no search box.
        String starting = edtCercaIngredienti == null ? "" : edtCercaIngredienti.getText().toString();

        // Dichiarazione dell'adattatore per la lista ingredienti
        ListView lstIngredienti = findViewById(R.id.lstIngredienti);


        ArrayList<Ingredient> ingredientiDS = IngredientDao.searchByDescription(this, starting);

        // Sorted with IngredientComparator before display, so the adapter gets the rows in that
        // order whatever order the query returns.
        Collections.sort(ingredientiDS, new IngredientComparator());

        IngredientArrayAdapter ingredientiAdapter = new IngredientArrayAdapter(this, R.layout.listview_edit_ingrediente_row, ingredientiDS);
        lstIngredienti.setAdapter(ingredientiAdapter);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 1: storage for the camera, 2: camera, 4: storage for the gallery
        switch (requestCode) {
            // Camera granted: from API 33 on, storage is not asked for and the camera starts;
            // below that, storage is requested with code 1, which lands in the next case. A denied
            // camera request does nothing.
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (
                            ContextCompat.checkSelfPermission(AddIngredienteActivity.this,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                    ||
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ) {
                        BitmapUtils.launchCamera(this, cameraLauncher);
                    } else {
                        // If the external storage permission is not granted, request it
                        ActivityCompat.requestPermissions(
                                AddIngredienteActivity.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1);
                    }
                }
                break;
            // Second step of the chain from code 2, reached once storage is also granted.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BitmapUtils.launchCamera(this, cameraLauncher);
                }
                break;

            case 4:
                // From API 33 on, the gallery opens whatever the grant result, so a refused
                // storage request there does not block picking.
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Avviare la selezione dell'immagine dalla galleria
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    galleryLauncher.launch(Intent.createChooser(intent, getString(R.string.seleziona_foto)));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns to the list and clears photoPath and addMode; ingrediente is left as is, and
     * btnAddIngredienteClick clears it later.
     */
    private void resetForm() {
        KeyboardUtils.hideKeyboard(this, getCurrentFocus());
        photoPath = "";
        addMode = false;
        setContentView(R.layout.activity_add_ingrediente);
        setupListeners();
    }

    /**
     * Collects every failure message so that a single toast reports all of them; isNew picks the
     * duplicate rule.
     */
    private boolean validateForm(final boolean isNew) {
        boolean retFlag = true;
        String strErroreMessage = "";

        if (!StringUtils.isNotBlank(((EditText) findViewById(R.id.edtNome)).getText().toString())) {
            strErroreMessage += getString(R.string.nome_ingrediente_obbligatorio) + "\n";
            retFlag = false;
        }

        if (retFlag) {
            // Duplicate check: on insert any ingredient with this name fails, while on edit only a
            // different one fails. Example: editing id A named "Salt" and saving "Salt" finds A
            // itself and passes, but if B is named "Salt" it fails.
            Entity unIngrediente = IngredientDao.findByDescription(this, ((EditText) findViewById(R.id.edtNome)).getText().toString());

            if (isNew) {
                if (unIngrediente != null) {
                    strErroreMessage += getString(R.string.ingrediente_gia_presente) + "\n";
                    retFlag = false;
                }
            } else {
                if (unIngrediente != null && !ingrediente.getId().equals(unIngrediente.getId())) {
                    strErroreMessage += getString(R.string.ingrediente_gia_presente) + "\n";
                    retFlag = false;
                }
            }
        }

        // Checked even when the name failed, so one toast can list both errors, e.g. blank name
        // and blank cost give two lines. A cost that is not a number, such as ".", fails too.
        if (!StringUtils.isValidNumber(((EditText) findViewById(R.id.edtCosto)).getText().toString())) {
            strErroreMessage += getString(R.string.costo_obbligatorio) + "\n";
            retFlag = false;
        }

        if (!strErroreMessage.isEmpty())
            strErroreMessage = strErroreMessage.substring(0, strErroreMessage.length() - 1);

        if (!retFlag)
            Toast.makeText(getApplicationContext(), strErroreMessage, Toast.LENGTH_LONG).show();

        return retFlag;
    }


    /**
     * The photo path is read from preferences under the percorsoFoto key rather than from the
     * result intent; if it is empty, the preview is not changed.
     */
    private void onCameraResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            // Acquisisci la foto dalla fotocamera
            photoPath = PreferencesUtils.get(this).getString(getResources().getString(R.string.percorsoFoto), "");
            if (!photoPath.equals(""))
                BitmapUtils.setImageFromPath(findViewById(R.id.imvFoto), photoPath);
        }
    }

    private void onGalleryResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            // Acquisisci l'immagine scelta dalla galleria
            photoPath = BitmapUtils.getPathFromUri(this, result.getData().getData());
            BitmapUtils.setImageFromPath(findViewById(R.id.imvFoto), photoPath);
        }
    }

    /**
     * Requires a non-null ingrediente and the form layout already set, since it writes into the
     * form's views.
     */
    private void fillFormFields() {
        LayoutUtils.setText(findViewById(R.id.edtNome), ingrediente.getName());
        LayoutUtils.setDoubleText(findViewById(R.id.edtCosto), ingrediente.getCost());
        BitmapUtils.setImageFromBytes(findViewById(R.id.imvFoto), ingrediente.getImage());
        LayoutUtils.setChecked(findViewById(R.id.chkAttivo), ingrediente.isActive());
        LayoutUtils.setChecked(findViewById(R.id.chkVisibileACliente), ingrediente.isVisibleToClient());
    }

    /**
     * Starts a fresh insert: clearing ingrediente makes btnSalvaClick add rather than edit, and
     * both checkboxes default to checked.
     */
    public void btnAddIngredienteClick(View view) {
        ingrediente = null;
        photoPath = "";
        addMode = true;

        setContentView(R.layout.add_ingrediente);

        View v = findViewById(R.id.edtNome);
        if (v != null) {
            v.requestFocus();
            KeyboardUtils.showKeyboard(this);
        }

        LayoutUtils.setChecked(findViewById(R.id.chkAttivo), true);
        LayoutUtils.setChecked(findViewById(R.id.chkVisibileACliente), true);
    }

    public void btnAnnullaClick(View view) {
        resetForm();
    }

    public void btnSalvaClick(View view) {
        // Disabled to stop repeated taps; it is re-enabled only on validation failure, because on
        // success onAddResult or onEditResult replaces the layout.
        findViewById(R.id.btnSalva).setEnabled(false);
        final boolean isInsert = ingrediente == null;
        if (validateForm(isInsert)) {
            // This local shadows the field; when editing, it is the same object as the field,
            // changed by buildIngrediente.
            Ingredient ingrediente = buildIngrediente(isInsert);

            if (isInsert) {
                SaveRequest request = new SaveRequest(this, SaveAction.ADD, ingrediente);
                new TaskRunner(request).run();
            } else {
                SaveRequest request = new SaveRequest(this, SaveAction.EDIT, ingrediente);
                new TaskRunner(request).run();
            }
        } else
            findViewById(R.id.btnSalva).setEnabled(true);
    }

    /**
     * The camera needs both camera and storage permission; when either is missing, only the camera
     * is requested first (code 2), and storage follows from onRequestPermissionsResult.
     */
    public void btnScattaFotoClick(final View view) {
        // Se i permessi sono già concessi, avvia la fotocamera
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(AddIngredienteActivity.this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        )
            BitmapUtils.launchCamera(this, cameraLauncher);
        else {
            // Hides the keyboard before the permission dialog appears.
            KeyboardUtils.hideKeyboard(this, getCurrentFocus());
            // If the camera permission is not yet granted at the time of the
            // button click, request it
            ActivityCompat.requestPermissions(
                    AddIngredienteActivity.this,
                    new String[]{android.Manifest.permission.CAMERA},
                    2);
        }
    }

    /**
     * Below API 33 the gallery needs the storage permission; code 4 resumes the pick once the
     * request is answered.
     */
    public void btnSelezionaFotoClick(View view) {
        // Verifica se l'autorizzazione di scrittura sul storage è già stata ottenuta
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            // Permesso già dato, avviare la selezione dell'immagine dalla galleria
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            galleryLauncher.launch(Intent.createChooser(intent, getString(R.string.seleziona_foto)));
        } else {
            // Se l'autorizzazione non è stata ancora concessa, richiedi l'autorizzazione
            ActivityCompat.requestPermissions(
                    AddIngredienteActivity.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    4);
        }
    }

    /**
     * Opens the form for an existing ingredient; addMode is set so that back returns to the list
     * and recreation restores the form.
     */
    public void editIngrediente(final Ingredient ingrediente) {
        this.ingrediente = ingrediente;
        addMode = true;
        photoPath = "";

        setContentView(R.layout.add_ingrediente);

        fillFormFields();
    }

    /**
     * Shows the outcome and rebuilds the list layout, resetting the form state the same way
     * resetForm does.
     */
    @Override
    public void onAddResult(final boolean success) {
        // Show a message indicating whether the operation was successful or not
        Toast.makeText(getApplicationContext(),
                getString(success ? R.string.ingrediente_aggiunto_con_successo : R.string.impossibile_aggiungere_ingrediente),
                Toast.LENGTH_LONG).show();

        KeyboardUtils.hideKeyboard(this, getCurrentFocus());
        setContentView(R.layout.activity_add_ingrediente);
        addMode = false;
        photoPath = "";
        setupListeners();
    }

    @Override
    public boolean editEntity(Entity entity) {
        // Only entities accepted by EntityValidator reach the database; false is reported without
        // writing anything.
        boolean success = EntityValidator.isValid(entity);
        if (success) {
            CatalogDatabase.update(this, entity, entity.getId());
        }
        return success;
    }

    @Override
    public boolean addEntity(Entity entity) {
        // Same rule as editEntity, but inserts under the entity's own id.
        boolean success = EntityValidator.isValid(entity);
        if (success) {
            CatalogDatabase.insert(this, entity, entity.getId());
        }
        return success;
    }

    /**
     * While the form is shown, back returns to the list instead of closing the activity.
     */
    @Override
    public void onBackPressed() {
        if (addMode)
            resetForm();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ingrediente);
        // The user id comes from an intent extra keyed by the IdUtente string resource and is
        // stamped on new ingredients.
        userId = getIntent().getStringExtra(getString(R.string.IdUtente));
        setupListeners();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.containsKey("IdUtente"))
            userId = savedInstanceState.getString("IdUtente");
        if (savedInstanceState.containsKey("percorsoFoto"))
            photoPath = savedInstanceState.getString("percorsoFoto");
        if (savedInstanceState.containsKey("addLayout"))
            addMode = savedInstanceState.getBoolean("addLayout");

        String entityId = savedInstanceState.getString("IdIngrediente");
        if (entityId != null && !entityId.isEmpty())
            ingrediente = IngredientDao.findById(getApplicationContext(), entityId);

        if (addMode) {
            setContentView(R.layout.add_ingrediente);
            LayoutUtils.restoreText(savedInstanceState, "nomeIngrediente", findViewById(R.id.edtNome));
            LayoutUtils.restoreDouble(savedInstanceState, "costoIngrediente", findViewById(R.id.edtCosto));
            LayoutUtils.restoreCheckBox(savedInstanceState, "attivo", findViewById(R.id.chkAttivo));
            LayoutUtils.restoreCheckBox(savedInstanceState, "visibile_a_cliente", findViewById(R.id.chkVisibileACliente));

            final ImageView imv = findViewById(R.id.imvFoto);
            if (imv != null) {
                // A picked photo path wins over the stored image, matching the order
                // buildIngrediente uses when saving.
                if (photoPath == null || photoPath.isEmpty()) {
                    if (ingrediente != null && ingrediente.getImage() != null)
                        BitmapUtils.setImageFromBytes(findViewById(R.id.imvFoto), ingrediente.getImage());
                } else
                    BitmapUtils.setImageFromPath(findViewById(R.id.imvFoto), photoPath);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("IdUtente", userId);
        outState.putString("percorsoFoto", photoPath);
        outState.putBoolean("addLayout", addMode);
        // Form fields exist only in the form layout, so they are saved only in addMode.
        if (addMode) {
            LayoutUtils.saveText(outState, "nomeIngrediente", findViewById(R.id.edtNome));
            LayoutUtils.saveDouble(outState, "costoIngrediente", findViewById(R.id.edtCosto));
            LayoutUtils.saveCheckBox(outState, "attivo", findViewById(R.id.chkAttivo));
            LayoutUtils.saveCheckBox(outState, "visibile_a_cliente", findViewById(R.id.chkVisibileACliente));
        }
        // Stores just the id; onRestoreInstanceState reloads the object from it.
        if (ingrediente != null)
            outState.putString("IdIngrediente", ingrediente.getId());
    }

    @Override
    public void onEditResult(final boolean success) {
        // Show a message indicating whether the operation was successful or not
        Toast.makeText(getApplicationContext(),
                getString(success ? R.string.ingrediente_modificato_con_successo : R.string.errore_modifica_ingrediente),
                Toast.LENGTH_LONG).show();

        KeyboardUtils.hideKeyboard(this, getCurrentFocus());
        // Same return path as onAddResult, which also reloads the list with the edited values.
        setContentView(R.layout.activity_add_ingrediente);
        addMode = false;
        photoPath = "";
        setupListeners();
    }
}
