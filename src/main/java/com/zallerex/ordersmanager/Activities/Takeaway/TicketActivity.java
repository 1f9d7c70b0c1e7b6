/*
 * Collects business and customer details for a takeaway ticket, saves the ticket with a background
 * request, then offers the resulting PNG through the system share sheet. onCreate reads the user
 * id from the launching intent and calls generateTicket, which starts the form loader and
 * registers the share launcher. fillForm takes the loaded values, and shareTicket takes the saved
 * image URI. Saving runs validateInput first, then a storage permission check; when permission has
 * to be requested, onRequestPermissionsResult resumes the save. The user id survives activity
 * recreation through the instance state bundle.
 */
package com.zallerex.ordersmanager.Activities.Takeaway;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zallerex.ordersmanager.R;

import models.TicketCounters;

import app.print.KeyboardUtils;
import app.print.LayoutUtils;
import app.print.StringUtils;

import savers.TicketSaveRequest;

import tasks.TaskRunner;

import loaders.TicketFormLoader;

public class TicketActivity extends AppCompatActivity {
  /**
   * Read from the intent extra named by the IdUtente string resource, and passed to both the
   * loader and the save request.
   */
  private String userId;
  ActivityResultLauncher<Intent> shareLauncher;

  private void generateTicket() {
    TicketFormLoader ticketRequest = new TicketFormLoader(this, userId);
    new TaskRunner(ticketRequest).run();

    // The null check keeps registration to one call, and registration happens here because
    // generateTicket runs from onCreate, before the activity is started as AndroidX requires;
    // shareTicket relies on this launcher being set.
    if (shareLauncher == null)
      shareLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onShareResult(result));
  }

  /**
   * Each empty required field appends its message on its own line, so all missing fields appear
   * together in one toast; the business phone is not checked.
   */
  private boolean validateInput() {
    boolean ok = true;
    String msg = "";

    if (!StringUtils.isNotEmpty(((EditText) findViewById(R.id.edtNomeAttivita)).getText().toString())) {
      msg += getString(R.string.digitare_nome_attivita) + "\n";
      ok = false;
    }
    if (!StringUtils.isNotEmpty(((EditText) findViewById(R.id.edtNomeCliente)).getText().toString())) {
      msg += getString(R.string.digitare_nome_cliente) + "\n";
      ok = false;
    }
    if (!StringUtils.isNotEmpty(((EditText) findViewById(R.id.edtTelefonoCliente)).getText().toString())) {
      msg += getString(R.string.digitare_telefono_cliente) + "\n";
      ok = false;
    }
    if (!StringUtils.isNotEmpty(((EditText) findViewById(R.id.edtIndirizzoCliente)).getText().toString())) {
      msg += getString(R.string.digitare_indirizzo_cliente) + "\n";
      ok = false;
    }

    if (!ok)
      Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

    return ok;
  }

  private void saveTicket() {
    // Disabled so a second tap cannot start another request while this one runs; shareTicket turns
    // it back on.
    findViewById(R.id.btnSalva).setEnabled(false);

    // The order and month counters are passed as the text currently shown in their TextViews, as
    // set by fillForm and the plus and minus buttons.
    TicketSaveRequest ticketRequest = new TicketSaveRequest(this, userId,
            ((EditText) findViewById(R.id.edtNomeAttivita)).getText().toString(),
            ((EditText) findViewById(R.id.edtTelefonoAttivita)).getText().toString(),
            ((EditText) findViewById(R.id.edtNomeCliente)).getText().toString(),
            ((EditText) findViewById(R.id.edtTelefonoCliente)).getText().toString(),
            ((EditText) findViewById(R.id.edtIndirizzoCliente)).getText().toString(),
            ((TextView) findViewById(R.id.txvNumeroOrdinazioni)).getText().toString(),
            ((TextView) findViewById(R.id.txvNumeroMesi)).getText().toString()
    );
    new TaskRunner(ticketRequest).run();
  }

  private void onShareResult(ActivityResult result) {
    // Only RESULT_OK shows the completion toast; a cancelled share shows nothing.
    if (result.getResultCode() == Activity.RESULT_OK) {
      Toast.makeText(getApplicationContext(), getString(R.string.operazione_completata), Toast.LENGTH_LONG).show();
    }
  }

  public void shareTicket(Uri uri) {
    findViewById(R.id.btnSalva).setEnabled(true);

    Intent shareIntent = new Intent(Intent.ACTION_SEND);

    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
    // Lets the app chosen in the share sheet read the content URI; the outcome comes back to
    // onShareResult.
    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    shareIntent.setType("image/png");

    shareLauncher.launch(shareIntent);
  }

  /**
   * Each argument is applied only when not null, so a missing value leaves the field as the layout
   * defines it.
   */
  public void fillForm(String nomeAttivita, String telefono, TicketCounters data) {
    if (nomeAttivita != null)
      LayoutUtils.setText(findViewById(R.id.edtNomeAttivita), nomeAttivita);
    if (telefono != null)
      LayoutUtils.setText(findViewById(R.id.edtTelefonoAttivita), telefono);
    if (data != null) {
      LayoutUtils.setIntText(findViewById(R.id.txvNumeroOrdinazioni), data.getOrders());
      LayoutUtils.setIntText(findViewById(R.id.txvNumeroMesi), data.getMonths());
    }
  }

  public void btnAnnullaClick(View view) {
    KeyboardUtils.hideKeyboard(this, getCurrentFocus());
    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  public void btnCondividiAppAsportoClick(View view) {
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_takeaway));
    shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.takeaway");
    startActivity(Intent.createChooser(shareIntent, getString(R.string.condividi_app_takeaway)));
  }

  public void btnMenoNumeroMesiClick(View view) {

    TextView tv = findViewById(R.id.txvNumeroMesi);
    // The counter text is parsed as an int, so it must hold digits only.
    int value = Integer.parseInt(tv.getText().toString());
    // Keeps the month count from going below 1: a value of 2 becomes 1, and 1 stays 1.
    if (value > 1) {
      value--;
      tv.setText(String.valueOf(value));
    }
  }

  public void btnMenoNumeroOrdinazioniClick(View view) {

    TextView tv = findViewById(R.id.txvNumeroOrdinazioni);
    int value = Integer.parseInt(tv.getText().toString());
    // Orders move in steps of 5 and never drop below 5: 10 becomes 5, and 5 stays 5.
    if (value > 5) {
      value -= 5;
      tv.setText(String.valueOf(value));
    }
  }

  public void btnPiuNumeroMesiClick(View view) {

    TextView tv = findViewById(R.id.txvNumeroMesi);
    int value = Integer.parseInt(tv.getText().toString());
    // Caps months at 12: 11 becomes 12, and further taps leave it at 12.
    if (value < 12) {
      value++;
      tv.setText(String.valueOf(value));
    }
  }

  public void btnPiuNumeroOrdinazioniClick(View view) {

    TextView tv = findViewById(R.id.txvNumeroOrdinazioni);
    int value = Integer.parseInt(tv.getText().toString());
    // The check comes before the increment, so 95 becomes 100 and 100 stays 100.
    if (value < 100) {
      value += 5;
      tv.setText(String.valueOf(value));
    }
  }

  public void btnSalvaClick(View view) {
    boolean validated = validateInput();
    if (validated) {
      // From Android 13 this permission is never granted to apps, so on those versions every save
      // goes through the permission request and continues in onRequestPermissionsResult.
      int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

      if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
        saveTicket();
      } else {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
      }
    }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ticket);

    userId = getIntent().getStringExtra(getString(R.string.IdUtente));

    generateTicket();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is not checked, so any permission result re-checks the permission and may
    // start a save.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Da Android 13 il permesso non viene più concesso, quindi il salvataggio procede comunque
    if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      saveTicket();
    }
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
        /*
          Di default Android ha già un metodo che ripristina i vari oggetti di setContentView
        */
    super.onRestoreInstanceState(savedInstanceState);
    // Reads the same key that onSaveInstanceState writes, so the user id is not lost when the
    // activity is recreated.
    if (savedInstanceState.containsKey("IdUtente"))
      userId = savedInstanceState.getString("IdUtente");
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
        /*
          Di default Android ha già un metodo che memorizza i vari oggetti di setContentView
        */
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putString("IdUtente", userId);
  }
}
