package com.zallerex.ordersmanager.Activities.Tables;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zallerex.ordersmanager.R;

import app.database.dao.TableDao;

import app.print.IdGenerator;
import app.print.KeyboardUtils;
import app.print.LayoutUtils;
import app.print.StringUtils;

import adapters.TavoloAdapter;

import models.Table;

import listeners.SaveListener;

import entities.Entity;

import storage.CatalogDatabase;

import validators.EntityValidator;

import tasks.SaveRequest;
import tasks.TaskRunner;
import tasks.SaveAction;

import qrcode.QrCodeTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import comparators.TableComparator;

/**
 * Shows the table list and an add/edit form in the same activity by swapping layouts with
 * setContentView; addMode records which layout is showing.
 */
public class AddTavoloActivity extends AppCompatActivity
    implements SaveListener {
  private String userId;
  /**
   * Is true whenever the add_tavolo form is showing, for edits as well as adds. Back handling and
   * saved state depend on it.
   */
  private boolean addMode = false;
  /**
   * A null table means the form creates a new table on save; a non-null table means the save edits
   * that table.
   */
  private Table table;

  private void loadTables() {
    /*
     Carica la listview dei tavoli.
     */
    ArrayList<Table> tables = TableDao.findAll(this);
    // btnAddTavoloClick uses this same comparator and takes the last element as the source of the
    // next number.
    Collections.sort(tables, new TableComparator());
    // On an empty list no adapter is set, so the list view keeps whatever the layout gives it.
    if (tables.size() > 0) {
      final TavoloAdapter adapter = new TavoloAdapter(this, R.layout.listview_edit_tavolo_row, tables);
      ListView lstTavoli = findViewById(R.id.lstTavoli);
      lstTavoli.setAdapter(adapter);
    }
  }

  private void resetForm() {
    /*
     Riporta la pagina allo stato iniziale.
     */
    KeyboardUtils.hideKeyboard(this, getCurrentFocus());
    addMode = false;
    // Inflating the layout again replaces every view, so typed form values are discarded.
    setContentView(R.layout.activity_add_tavolo);
    loadTables();
  }

  private boolean validateTable(boolean add) {
    /*
     Questo metodo controlla i campi digitati dall'utente.
     */
    boolean ok = true;
    String msg = "";

    // Short-circuiting means parseInt only runs on non-empty text of at most nine digits, which an
    // int holds. Zero and negative numbers are rejected.
    if (!StringUtils.isNotEmpty(((EditText) findViewById(R.id.edtNumeroTavolo)).getText().toString()) ||
        ((EditText) findViewById(R.id.edtNumeroTavolo)).length() > 9 ||
        Integer.parseInt(((EditText) findViewById(R.id.edtNumeroTavolo)).getText().toString()) <= 0) {
      msg += getString(R.string.numero_tavolo_obbligatorio) + "\n";
      ok = false;
    }

    // The duplicate lookup runs only after the number check has passed, so the parse here sees
    // text that was already accepted.
    if (ok) {
      Entity other = TableDao.findByNumber(this,
              Integer.parseInt(((EditText) findViewById(R.id.edtNumeroTavolo)).getText().toString()));

      if (other != null && add) {
        msg += getString(R.string.numero_tavolo_gia_presente) + "\n";
        ok = false;
      }

      // When editing, a match is allowed if it is the table being edited (same id), so the table
      // can keep its own number.
      if (other != null && !add) {
        if (!table.getId().equals(other.getId())) {
          msg += getString(R.string.numero_tavolo_gia_presente) + "\n";
          ok = false;
        }
      }
    }

    if (!msg.isEmpty()) {
      // Drops the trailing newline added after the last message.
      msg = msg.substring(0, msg.length() - 1);
    }

    if (!ok) {
      Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    return ok;
  }

  private void generateQrCode() {
    /*
     Avvia la generazione dei QrCode dei tavoli dell'utente.
     */
    findViewById(R.id.btnGeneraQrCode).setEnabled(false);

    QrCodeTask qrCodeTask = new QrCodeTask(this, userId);
    new TaskRunner(qrCodeTask).run();
  }

  private void fillForm() {
    LayoutUtils.setText(findViewById(R.id.edtNome), table.getName());
    LayoutUtils.setIntText(findViewById(R.id.edtNumeroTavolo), table.getNumber());
    LayoutUtils.setChecked(findViewById(R.id.chkAttivo), table.isActive());
  }

  /**
   * addMode is set here too, because it means "form visible". The non-null table makes
   * btnSalvaClick send an EDIT.
   */
  public void editTable(Table tavolo) {
    table = tavolo;
    addMode = true;
    setContentView(R.layout.add_tavolo);
    fillForm();
  }

  public void onOperationCompleted() {
    /*
     Questo metodo viene eseguito al termine della generazione dei QrCode.
     */
    if (findViewById(R.id.btnGeneraQrCode) != null) {
      findViewById(R.id.btnGeneraQrCode).setEnabled(true);

      Toast.makeText(getApplicationContext(), getString(R.string.operazione_completata), Toast.LENGTH_LONG).show();
    }
  }

  public void btnAddTavoloClick(View view) {
    // Clearing the field makes btnSalvaClick treat the next save as an add.
    table = null;

    addMode = true;
    setContentView(R.layout.add_tavolo);

    ArrayList<Table> tables = TableDao.findAll(this);
    // Suggests one more than the number of the last sorted table. For example, tables 1, 3 and 7
    // suggest 8, and no tables suggest 1.
    int n = 1;
    if (tables.size() > 0) {
      Collections.sort(tables, new TableComparator());
      // This local shadows the field, so the field stays null.
      Table table = tables.get(tables.size() - 1);
      n = table.getNumber();
      n++;
    }

    View edtNumeroTavolo = findViewById(R.id.edtNumeroTavolo);
    LayoutUtils.setText(edtNumeroTavolo, String.valueOf(n));
    if (edtNumeroTavolo != null)
      edtNumeroTavolo.requestFocus();
    LayoutUtils.setChecked(findViewById(R.id.chkAttivo), true);
  }

  public void btnAnnullaClick(View view) {
    resetForm();
  }

  public void btnGeneraQrCodeClick(View view) {
    /*
     Genera i QrCode dei tavoli; se serve, chiede prima il permesso di scrittura sulla memoria esterna.
     */
    int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

    // From API 33 onward the permission is not requested and generation starts at once.
    if (permissionCheck != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      // Request code 1 is the case handled in onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    } else {
      generateQrCode();
    }
  }

  public void btnMenuPdfClick(View view) {
    /*
     Apre una finestra del browser in cui sarà possibile scaricare il menu della digitalizzazione in formato PDF.
     */
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("https://www.digital-menu.example/menu/" + userId));
    startActivity(intent);
  }

  public void btnSalvaClick(View view) {
    /*
     Crea un thread di salvataggio in base alla modalità in cui si trova la pagina.
     */
    findViewById(R.id.btnSalva).setEnabled(false);

    boolean add = table == null;
    if (validateTable(add)) {
      if (add) {
        table = new Table();
        table.setId(IdGenerator.generate());
        table.setUserId(userId);
      }
      // The date is refreshed on every save, for edits as well as adds.
      table.setDate(new Date());
      table.setActive(((CheckBox) findViewById(R.id.chkAttivo)).isChecked());
      table.setNumber(Integer.parseInt(((EditText) findViewById(R.id.edtNumeroTavolo)).getText().toString()));
      table.setName(((EditText) findViewById(R.id.edtNome)).getText().toString());

      TaskRunner task;
      if (add) {
        SaveRequest saveRequest = new SaveRequest(this, SaveAction.ADD, table);
        task = new TaskRunner(
                saveRequest
        );
      } else {
        SaveRequest saveRequest = new SaveRequest(this, SaveAction.EDIT, table);
        task = new TaskRunner(
                saveRequest
        );
      }
      task.run();
    } else {
      findViewById(R.id.btnSalva).setEnabled(true);
    }
  }

  @Override
  public void onAddResult(boolean result) {
    /*
     Questo metodo viene chiamato al termine del salvataggio di un nuovo tavolo.
     Mostra l'esito, poi rimuove la modalità di aggiunta tavolo e visualizza il form
     iniziale.
     */
    Toast.makeText(getApplicationContext(), getString(result ? R.string.tavolo_aggiunto_con_successo : R.string.impossibile_aggiungere_tavolo),
            Toast.LENGTH_LONG).show();

    KeyboardUtils.hideKeyboard(this, getCurrentFocus());
    addMode = false;
    setContentView(R.layout.activity_add_tavolo);
    loadTables();
  }

  @Override
  public boolean addEntity(Entity entity) {
    /*
      Se il tavolo supera la validazione, lo salva insieme al suo id.
     */
    boolean result = false;
    Table tavolo = (Table) entity;
    boolean validated = EntityValidator.isValid(tavolo);
    if (validated) {
      CatalogDatabase.insert(this, tavolo, entity.getId());
      result = true;
    }
    return result;
  }

  @Override
  public boolean editEntity(Entity entity) {
    boolean result = false;
    Table tavolo = (Table) entity;
    boolean validated = EntityValidator.isValid(tavolo);
    if (validated) {
      CatalogDatabase.update(this, tavolo, entity.getId());
      result = true;
    }
    return result;
  }

  @Override
  public void onBackPressed() {
    /*
     Questo override del metodo serve per controllare se la pagina si trova nella modalità di
     aggiunta tavolo, se affermativo allora rimuove la modalità.
     */
    if (addMode) {
      resetForm();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_tavolo);
    // The extra's key comes from a string resource, while saved state uses the literal "IdUtente".
    userId = getIntent().getStringExtra(getString(R.string.IdUtente));
    loadTables();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    /*
      Questo override del metodo serve per controllare il risultato del permesso di scrittura
      sulla memoria esterna richiesto all'utente.
     */
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          generateQrCode();
        }
        return;
      }
    }
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    /*
     Ripristina tutti gli oggetti memorizzati nella memoria foreground all'interno di setContentView.
    */
    super.onRestoreInstanceState(savedInstanceState);
    if (savedInstanceState.containsKey("IdUtente"))
      userId = savedInstanceState.getString("IdUtente");

    if (savedInstanceState.containsKey("addLayout"))
      addMode = savedInstanceState.getBoolean("addLayout");

    // Only the id is kept, so the table is reloaded from the DAO. Changes made on screen come back
    // only through the form fields below.
    String id = savedInstanceState.getString("IdTavolo");
    if (id != null && !id.isEmpty()) {
      table = TableDao.findById(getApplicationContext(), id);
    }

    // Without this, the list layout from onCreate would stay even though the form was showing.
    if (addMode) {
      setContentView(R.layout.add_tavolo);
      LayoutUtils.restoreInt(savedInstanceState, "numeroTavolo", findViewById(R.id.edtNumeroTavolo));
      LayoutUtils.restoreText(savedInstanceState, "nome", findViewById(R.id.edtNome));
      LayoutUtils.restoreCheckBox(savedInstanceState, "attivo", findViewById(R.id.chkAttivo));
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    /*
     Memorizza tutti gli oggetti specificati nel body del metodo iniziando dalla memoria foreground.
    */
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putString("IdUtente", userId);
    savedInstanceState.putBoolean("addLayout", addMode);

    // The form views exist only in the add_tavolo layout, so fields are saved only in that mode.
    if (addMode) {
      LayoutUtils.saveText(savedInstanceState, "nome", findViewById(R.id.edtNome));
      LayoutUtils.saveInt(savedInstanceState, "numeroTavolo", findViewById(R.id.edtNumeroTavolo));
      LayoutUtils.saveCheckBox(savedInstanceState, "attivo", findViewById(R.id.chkAttivo));
    }
    // Nothing is stored for a new, unsaved table, so after restore the form still saves as an add.
    if (table != null) {
      savedInstanceState.putString("IdTavolo", table.getId());
    }
  }

  @Override
  public void onEditResult(boolean result) {
    /*
     Questo metodo viene chiamato al termine della modifica di un tavolo.
     Mostra l'esito, poi rimuove la modalità di aggiunta tavolo e visualizza il form
     iniziale.
     */
    Toast.makeText(getApplicationContext(), getString(result ? R.string.tavolo_modificato_con_successo : R.string.errore_modifica_tavolo),
            Toast.LENGTH_LONG).show();

    KeyboardUtils.hideKeyboard(this, getCurrentFocus());
    addMode = false;
    setContentView(R.layout.activity_add_tavolo);
    loadTables();
  }
}
