/*
 * Manages the list of beverage categories and a one-field form for adding or renaming a category.
 * It switches between the two by calling setContentView on the same activity instead of opening
 * another screen. The addMode flag records which layout is shown, and beverageKind holds the
 * category being edited, or null for a new one; both are kept across recreation through the
 * saved-state bundle. Saving validates the name, fills in the model and passes it to a TaskRunner
 * with this activity as the SaveListener, and the result callbacks go back to a reloaded list.
 */
package com.zallerex.ordersmanager.Activities.KindBeverages;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zallerex.ordersmanager.R;

import app.database.dao.DrinkTypeDao;

import app.print.IdGenerator;
import app.print.KeyboardUtils;
import app.print.LayoutUtils;
import app.print.StringUtils;

import adapters.TipoBevandaAdapter;

import models.BeverageCategory;

import listeners.SaveListener;

import entities.Entity;

import storage.CatalogDatabase;

import validators.EntityValidator;

import tasks.SaveRequest;
import tasks.TaskRunner;
import tasks.SaveAction;

import comparators.BeverageTypeComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class AddTipoBevandaActivity extends AppCompatActivity implements SaveListener
{
    /**
     * Read from the launching intent under the IdUtente string resource and set as the owner of
     * each new category.
     */
    private String userId;
    /**
     * True while the form layout is shown; back and cancel use it to return to the list instead of
     * closing the activity.
     */
    private boolean addMode = false;
    /**
     * Null means the form creates a new category; otherwise it holds the category being edited,
     * and only its id is saved across recreation.
     */
    private BeverageCategory beverageKind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_tipo_bevanda);

        userId = getIntent().getStringExtra(getString(R.string.IdUtente));

        populateList();
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.containsKey("IdUtente"))
            userId = savedInstanceState.getString("IdUtente");

        if (savedInstanceState.containsKey("addLayout"))
            addMode = savedInstanceState.getBoolean("addLayout");

        // Only the id was stored, so the category is loaded again through the DAO.
        final String idTipiBevanda = savedInstanceState.getString("IdTipoBevanda");

        if (idTipiBevanda != null && !idTipiBevanda.isEmpty()) {
            beverageKind = DrinkTypeDao.findById(getApplicationContext(), idTipiBevanda);
        }

        // The form layout has to be set before the text is restored, or the edit field would not
        // exist to receive it.
        if (addMode) {
            setContentView(R.layout.add_tipo_bevanda);
            LayoutUtils.restoreText(savedInstanceState, "tipoBevanda", this.findViewById(R.id.edtTipoBevanda));
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("IdUtente", userId);
        savedInstanceState.putBoolean("addLayout", addMode);

        if (addMode) {
            LayoutUtils.saveText(savedInstanceState, "tipoBevanda", this.findViewById(R.id.edtTipoBevanda));
        }

        if (beverageKind != null) {
            savedInstanceState.putString("IdTipoBevanda", beverageKind.getId());
        }
    }

    @Override
    public void onBackPressed() {
        if (addMode)
            showListLayout();
        else
            super.onBackPressed();
    }

    private void showListLayout() {
        KeyboardUtils.hideKeyboard(this, getCurrentFocus());
        addMode = false;
        setContentView(R.layout.activity_add_tipo_bevanda);
        populateList();
    }

    /**
     * Prefills the field with the current name and keeps the category, so the next save takes the
     * edit path.
     */
    public void showEditLayout(final BeverageCategory kind)
    {
        beverageKind = kind;
        addMode = true;

        setContentView(R.layout.add_tipo_bevanda);

        LayoutUtils.setText(this.findViewById(R.id.edtTipoBevanda), kind.getName());
    }

    public void btnAddTipoBevandaClick(View view) {
        // Clearing the category makes the next save an add, not an edit of the category opened
        // last.
        beverageKind = null;
        addMode = true;

        setContentView(R.layout.add_tipo_bevanda);

        final View edtTipoBevanda = findViewById(R.id.edtTipoBevanda);
        if (edtTipoBevanda != null) {
            edtTipoBevanda.requestFocus();
            KeyboardUtils.showKeyboard(this);
        }
    }

    public void btnAnnullaClick(View view) {
        showListLayout();
    }

    public void btnSalvaClick(final View view)
    {
        // Blocks repeated taps during a save; the button is enabled again here only when
        // validation fails, because both result callbacks replace the layout.
        this.findViewById(R.id.btnSalva).setEnabled(false);

        // This local shadows the field: add or edit is chosen by whether a category is loaded, not
        // by which layout is shown.
        final boolean addMode = (beverageKind == null);

        if (validateInput(addMode)) {
            if (addMode) {
                beverageKind = new BeverageCategory();
                beverageKind.setId(IdGenerator.generate());
                beverageKind.setUserId(userId);
            }

            // Both paths set the timestamp, so an edit also updates the last-modified date.
            beverageKind.setLastModified(new Date());
            beverageKind.setName(((EditText) findViewById(R.id.edtTipoBevanda)).getText().toString());

            final TaskRunner task;
            if (addMode) {
                final SaveRequest request = new SaveRequest(this, SaveAction.ADD, beverageKind);
                task = new TaskRunner(request);
            }
            else {
                final SaveRequest request = new SaveRequest(this, SaveAction.EDIT, beverageKind);
                task = new TaskRunner(request);
            }

            task.run();
        }
        else
            this.findViewById(R.id.btnSalva).setEnabled(true);
    }

    private boolean validateInput(final boolean addMode)
    {
        boolean ok = true;
        String feedback = "";

        // Controlla che sia stato inserito il nome del tipo di bevanda
        final String kindName = ((EditText) findViewById(R.id.edtTipoBevanda)).getText().toString();

        // A blank name fails at once, and the duplicate lookup is skipped.
        if (!StringUtils.isNotBlank(kindName)) {
            ok = false;
            feedback += getString(R.string.nome_tipobevanda_obbligatorio) + "\n";
        }

        // Controlla che non sia già presente nel database una tipoBevanda con lo stesso nome
        if (ok) {
            final Entity kindWithSameName = DrinkTypeDao.findByDescription(this,
                    ((EditText) findViewById(R.id.edtTipoBevanda)).getText().toString());

            if (addMode) {
                if (kindWithSameName != null) {
                    ok = false;
                    feedback += getString(R.string.tipobevanda_gia_presente) + "\n";
                }
            }
            else {
                // When editing, a match with the same id is the category itself, so saving an
                // unchanged name passes; only a different category with that name is rejected.
                if (kindWithSameName != null && !beverageKind.getId().equals(kindWithSameName.getId())) {
                    ok = false;
                    feedback += getString(R.string.tipobevanda_gia_presente) + "\n";
                }
            }
        }

        // Each message ends in a newline, and the last one is dropped so the toast has no trailing
        // blank line.
        if (!feedback.isEmpty())
            feedback = feedback.substring(0, feedback.length()-1);

        if (!ok)
            Toast.makeText(getApplicationContext(), feedback, Toast.LENGTH_LONG).show();

        return ok;
    }

    private void populateList() {
        final ArrayList<BeverageCategory> beverageKinds = DrinkTypeDao.findAll(this);
        Collections.sort(beverageKinds, new BeverageTypeComparator());

        // With no categories the adapter is not set, so the list in the newly set layout stays
        // empty.
        if (beverageKinds.size() > 0)
        {
            final ListView listView = findViewById(R.id.lstTipiBevande);
            listView.setAdapter(new TipoBevandaAdapter(this, R.layout.listview_edit_tipobevanda_row,
                    beverageKinds));
        }
    }

    @Override
    public void onAddResult(boolean addResult) {
        // On success or failure the form is closed and the list reloaded, so after a failed add
        // the typed name is not kept.
        Toast.makeText(getApplicationContext(), getString(addResult ?
                        R.string.tipobevanda_aggiunto_con_successo : R.string.impossibile_aggiungere_tipobevanda),
                Toast.LENGTH_LONG).show();

        addMode = false;

        KeyboardUtils.hideKeyboard(this, getCurrentFocus());
        setContentView(R.layout.activity_add_tipo_bevanda);

        populateList();
    }

    @Override
    public void onEditResult(boolean editResult) {
        Toast.makeText(getApplicationContext(), getString(editResult ?
                        R.string.tipobevanda_modificato_con_successo : R.string.errore_modifica_tipobevanda),
                Toast.LENGTH_LONG).show();

        addMode = false;

        KeyboardUtils.hideKeyboard(this, getCurrentFocus());
        setContentView(R.layout.activity_add_tipo_bevanda);

        populateList();
    }

    @Override
    public boolean addEntity(final Entity kind) {
        final BeverageCategory beverageKind = (BeverageCategory) kind;

        // A category is inserted only if it passes EntityValidator; the returned flag tells
        // whether the insert was made.
        final boolean insertOk = EntityValidator.isValid(beverageKind);
        if (insertOk)
            CatalogDatabase.insert(this, beverageKind, kind.getId());

        return insertOk;
    }

    @Override
    public boolean editEntity(final Entity kind) {
        final BeverageCategory beverageKind = (BeverageCategory) kind;

        // The update, keyed by the category id, likewise runs only when validation passes.
        final boolean editOk = EntityValidator.isValid(beverageKind);
        if (editOk)
            CatalogDatabase.update(this, beverageKind, kind.getId());

        return editOk;
    }
}
