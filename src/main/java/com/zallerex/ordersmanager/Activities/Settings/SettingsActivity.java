/*
 * Shows and edits one user's settings: cover and service charges, character size, business
 * details, waiter name, menu and table flags, and a delivery-booking window. onCreate reads the
 * user id and starts a LoadSettingsTask with this activity, and populateViews copies a settings
 * snapshot into the form. Plus and minus handlers change the delivery times in 15-minute steps,
 * the order count in steps of 5, months within 1–12 and the service percentage within 0–40, all by
 * editing the shown text directly. btnSalvaClick validates, builds CoverSettings and
 * DeliverySettings from the views and runs a SaveSettingsTask, and onSettingsSaved handles the
 * outcome. onSaveInstanceState and onRestoreInstanceState mirror the form through matching Bundle
 * keys.
 */
package com.zallerex.ordersmanager.Activities.Settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.zallerex.ordersmanager.R;

import models.CoverSettings;
import models.DeliverySettings;

import app.print.KeyboardUtils;
import app.print.LayoutUtils;
import app.print.StringUtils;

import tasks.TaskRunner;

import settings.LoadSettingsTask;
import settings.SaveSettingsTask;

public class SettingsActivity extends AppCompatActivity {


	/**
	 * Set from the intent in onCreate, saved and restored under the "IdUtente" key, and passed to
	 * both the load and save tasks.
	 */
	private String userId;

	/**
	 * Hands the task, which holds this activity and userId, to a TaskRunner.
	 */
	private void loadSettings() {
		LoadSettingsTask settingsTask = new LoadSettingsTask(this, userId);
		new TaskRunner(settingsTask).run();
	}

	/**
	 * Checks only the cover cost and character size fields, the only free-text numeric fields that
	 * btnSalvaClick parses. Each failure adds one message line, and all failures are shown in a
	 * single long Toast. For example, if both are invalid the message builds as "A\nB\n" and is
	 * trimmed to "A\nB".
	 */
	private boolean validateFields() {
		boolean returnValue = true;
		String message = "";

		EditText edtCostoCoperto = findViewById(R.id.edtCostoCoperto);
		if (!StringUtils.isValidNumber(edtCostoCoperto.getText().toString())) {
			message += (getString(R.string.costo_coperto_non_valido) + "\n");
			returnValue = false;
		}

		EditText edtDimensioneCaratteri = findViewById(R.id.edtDimensioneCaratteri);
		if (!StringUtils.isValidNumber(edtDimensioneCaratteri.getText().toString())) {
			message += (getString(R.string.dimensione_caratteri_non_valida) + "\n");
			returnValue = false;
		}

		// Removes the trailing newline left by the last appended message.
		if (!message.isEmpty())
			message = message.substring(0, message.length() - 1);

		if (!returnValue)
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

		return returnValue;
	}

	/**
	 * A null argument leaves its views unchanged, so a caller can fill in part of the form. Panels
	 * are only ever made VISIBLE here, so a disabled feature keeps whatever visibility the layout
	 * gives it.
	 */
	public void populateViews(CoverSettings coverSettings, Integer characterSize,
							  String businessName, String businessAddress,
							  String businessPhoneNumber, String waiter,
							  Boolean expandMenu, Boolean showTableNames,
							  Boolean scaleIngredientCost, DeliverySettings delivery) {

		if (coverSettings != null) {
			LayoutUtils.setChecked(findViewById(R.id.chkAbilitaCoperto), coverSettings.isCoverEnabled());
			if (coverSettings.isCoverEnabled()) {
				findViewById(R.id.txvCostoCoperto).setVisibility(View.VISIBLE);
				findViewById(R.id.edtCostoCoperto).setVisibility(View.VISIBLE);
			}

			LayoutUtils.setChecked(findViewById(R.id.chkAbilitaServizio), coverSettings.isServiceEnabled());
			if (coverSettings.isServiceEnabled()) {
				findViewById(R.id.lnrPercentualeServizio).setVisibility(View.VISIBLE);
			}

			// The cost is written even when the cover is disabled, so the hidden field still holds
			// a number. The percentage gets a " %" suffix, which the percent steppers and
			// btnSalvaClick strip before parsing.
			LayoutUtils.setText(findViewById(R.id.edtCostoCoperto), String.valueOf(coverSettings.getCoverCost()));
			LayoutUtils.setText(findViewById(R.id.txvPercentualeServizio), coverSettings.getServicePercent() + " %");
		}

		if (characterSize != null) {
			LayoutUtils.setText(findViewById(R.id.edtDimensioneCaratteri), String.valueOf(characterSize));
		}

		if (businessName != null) {
			LayoutUtils.setText(findViewById(R.id.edtNomeAttivita), businessName);
		}

		if (businessAddress != null) {
			LayoutUtils.setText(findViewById(R.id.edtIndirizzoAttivita), businessAddress);
		}

		if (businessPhoneNumber != null) {
			LayoutUtils.setText(findViewById(R.id.edtTelefonoAttivita), businessPhoneNumber);
		}

		if (waiter != null) {
			LayoutUtils.setText(findViewById(R.id.edtCameriere), waiter);
		}

		if (expandMenu != null) {
			LayoutUtils.setChecked(findViewById(R.id.chkEspandiMenu), expandMenu);
		}

		if (showTableNames != null) {
			LayoutUtils.setChecked(findViewById(R.id.chkVisualizzaNomiTavoli), showTableNames);
		}

		if (scaleIngredientCost != null) {
			LayoutUtils.setChecked(findViewById(R.id.chkScalaCostoIngrediente), scaleIngredientCost);
		}

		if (delivery != null) {
			LayoutUtils.setChecked(findViewById(R.id.chkAttivaServizioConsegne), delivery.isDeliveryEnabled());
			if (delivery.isDeliveryEnabled())
				findViewById(R.id.lnrServizioConsegne).setVisibility(View.VISIBLE);

			LayoutUtils.setText(findViewById(R.id.txvOraInizioPrenotazioni), delivery.getStartTime());
			LayoutUtils.setText(findViewById(R.id.txvOraFinePrenotazioni), delivery.getEndTime());
			// The order limit and month count are stored as ints and shown as text, and the
			// steppers parse that text back.
			LayoutUtils.setIntText(findViewById(R.id.txvNumeroOrdinazioni), delivery.getMaxOrders());
			LayoutUtils.setIntText(findViewById(R.id.txvNumeroMesi), delivery.getMaxMonths());

			LayoutUtils.setChecked(findViewById(R.id.chkLunedi), delivery.isMonday());
			LayoutUtils.setChecked(findViewById(R.id.chkMartedi), delivery.isTuesday());
			LayoutUtils.setChecked(findViewById(R.id.chkMercoledi), delivery.isWednesday());
			LayoutUtils.setChecked(findViewById(R.id.chkGiovedi), delivery.isThursday());
			LayoutUtils.setChecked(findViewById(R.id.chkVenerdi), delivery.isFriday());
			LayoutUtils.setChecked(findViewById(R.id.chkSabato), delivery.isSaturday());
			LayoutUtils.setChecked(findViewById(R.id.chkDomenica), delivery.isSunday());
		}
	}

	/**
	 * Called with the outcome of a save. It re-enables the save button that btnSalvaClick
	 * disabled. On success it leaves the screen; on failure it stays, so the user can retry with
	 * the form still filled in.
	 */
	public void onSettingsSaved(boolean result) {
		View btnSalva = findViewById(R.id.btnSalva);
		if (btnSalva != null)
			btnSalva.setEnabled(true);
		KeyboardUtils.hideKeyboard(this, getCurrentFocus());
		if (result) {
			Toast.makeText(getApplicationContext(), getString(R.string.impostazioni_salvate_con_successo), Toast.LENGTH_LONG).show();
			NavUtils.navigateUpFromSameTask(this);
		}
		else
			Toast.makeText(getApplicationContext(), getString(R.string.impostazioni_impossibile_salvare), Toast.LENGTH_LONG).show();
	}

	// *********************************************************************************************
	// Gestori di eventi
	// *********************************************************************************************

	public void btnAnnullaClick(View view) {
		// Leaves without saving anything, which discards any unsaved edits.
		KeyboardUtils.hideKeyboard(this, getCurrentFocus());
		NavUtils.navigateUpFromSameTask(this);
	}

	/**
	 * Moves the end time back 15 minutes, but only while start is strictly before end, so end can
	 * reach start but never pass it. For example, start 10:00 with end 10:15 becomes 10:00, and
	 * further presses do nothing. The 00:00 guard stops the hour from going negative. Both times
	 * are expected as "HH:MM".
	 */
	public void btnMenoFinePrenotazioniClick(View view) {
		TextView txvOraInizioPrenotazioni = findViewById(R.id.txvOraInizioPrenotazioni);
		TextView txvOraFinePrenotazioni = findViewById(R.id.txvOraFinePrenotazioni);
		String[] oraFinePrenotazioni = txvOraFinePrenotazioni.getText().toString().split(":");
		String[] oraInizioPrenotazioni = txvOraInizioPrenotazioni.getText().toString().split(":");

		if (!(oraFinePrenotazioni[0].equals("00") && oraFinePrenotazioni[1].equals("00"))) {
			if (Integer.parseInt(oraInizioPrenotazioni[0]) < Integer.parseInt(oraFinePrenotazioni[0]) ||
					(Integer.parseInt(oraInizioPrenotazioni[0]) == Integer.parseInt(oraFinePrenotazioni[0]) &&
							Integer.parseInt(oraInizioPrenotazioni[1]) < Integer.parseInt(oraFinePrenotazioni[1]))) {
				String timeText;
				// A ":00" minute borrows an hour, so 12:00 becomes 11:45. Otherwise 15 is
				// subtracted, so 12:30 becomes 12:15, and %02d keeps two digits, so 12:15 becomes
				// 12:00.
				if (oraFinePrenotazioni[1].equals("00"))
					timeText = String.format("%02d", Integer.parseInt(oraFinePrenotazioni[0]) - 1) + ":45";
				else
					timeText = oraFinePrenotazioni[0] + ":" + String.format("%02d", Integer.parseInt(oraFinePrenotazioni[1]) - 15);
				txvOraFinePrenotazioni.setText(timeText);
			}
		}
	}

	/**
	 * Moving the start earlier cannot put it after the end, so unlike the end-time steppers this
	 * does not compare against the end time. Its only floor is 00:00.
	 */
	public void btnMenoInizioPrenotazioniClick(View view) {
		TextView txvOraInizioPrenotazioni = findViewById(R.id.txvOraInizioPrenotazioni);
		String[] oraInizioPrenotazioni = txvOraInizioPrenotazioni.getText().toString().split(":");

		if (!(oraInizioPrenotazioni[0].equals("00") && oraInizioPrenotazioni[1].equals("00"))) {
			// Rolls back to the previous hour: 08:00 becomes 07:45. The integer 45 turns into the
			// text "45" by string concatenation.
			if (oraInizioPrenotazioni[1].equals("00"))
				txvOraInizioPrenotazioni.setText(String.format("%02d", Integer.parseInt(oraInizioPrenotazioni[0]) - 1) + ":" + 45);
			else
				txvOraInizioPrenotazioni.setText(oraInizioPrenotazioni[0] + ":" + String.format("%02d", Integer.parseInt(oraInizioPrenotazioni[1]) - 15));
		}
	}

	/**
	 * Lower bound is 1 month; at 1 the press is ignored.
	 */
	public void btnMenoNumeroMesiClick(View view) {
		TextView txvNumeroMesi = findViewById(R.id.txvNumeroMesi);
		int numeroMesi = Integer.parseInt(txvNumeroMesi.getText().toString());
		if (numeroMesi > 1) {
			numeroMesi--;
			txvNumeroMesi.setText(String.valueOf(numeroMesi));
		}
	}

	/**
	 * Steps down by 5 while the value is above 5, so 10 becomes 5 and then further presses stop.
	 */
	public void btnMenoNumeroOrdinazioniClick(View view) {
		TextView txvNumeroOrdinazioni = findViewById(R.id.txvNumeroOrdinazioni);
		int numeroOrdinazioni = Integer.parseInt(txvNumeroOrdinazioni.getText().toString());
		if (numeroOrdinazioni > 5) {
			numeroOrdinazioni -= 5;
			txvNumeroOrdinazioni.setText(String.valueOf(numeroOrdinazioni));
		}
	}

	/**
	 * The label holds text like "12 %". The suffix is stripped before parsing, and the value never
	 * goes below 0.
	 */
	public void btnMenoPercentualeServizioClick(View view) {
		String valoreString = ((TextView) findViewById(R.id.txvPercentualeServizio)).getText().toString().replace(" %", "");
		int percentuale = Integer.parseInt(valoreString);
		if (percentuale > 0) {
			percentuale--;
			((TextView) findViewById(R.id.txvPercentualeServizio)).setText(percentuale + " %");
		}
	}

	/**
	 * Moving the end later cannot put it before the start, so only the 23:45 ceiling is checked.
	 * That ceiling keeps the hour from reaching 24.
	 */
	public void btnPiuFinePrenotazioniClick(View view) {
		TextView txvOraFinePrenotazioni = findViewById(R.id.txvOraFinePrenotazioni);
		String[] oraFinePrenotazioni = txvOraFinePrenotazioni.getText().toString().split(":");

		if (!(oraFinePrenotazioni[0].equals("23") && oraFinePrenotazioni[1].equals("45"))) {
			String timeText;
			// A ":45" minute rolls over to the next hour, so 09:45 becomes 10:00. Otherwise 15 is
			// added, so 09:15 becomes 09:30.
			if (oraFinePrenotazioni[1].equals("45"))
				timeText = String.format("%02d", Integer.parseInt(oraFinePrenotazioni[0]) + 1) + ":00";
			else
				timeText = oraFinePrenotazioni[0] + ":" + String.format("%02d", Integer.parseInt(oraFinePrenotazioni[1]) + 15);
			txvOraFinePrenotazioni.setText(timeText);
		}
	}

	/**
	 * Start can catch up to the end but never pass it. For example, start 17:45 with end 18:00
	 * becomes 18:00, and further presses do nothing until the end is moved later.
	 */
	public void btnPiuInizioPrenotazioniClick(View view) {
		TextView txvOraInizioPrenotazioni = findViewById(R.id.txvOraInizioPrenotazioni);
		TextView txvOraFinePrenotazioni = findViewById(R.id.txvOraFinePrenotazioni);
		String[] oraInizioPrenotazioni = txvOraInizioPrenotazioni.getText().toString().split(":");
		String[] oraFinePrenotazioni = txvOraFinePrenotazioni.getText().toString().split(":");

		// Se non siamo all'ultimo orario della giornata
		if (!(oraInizioPrenotazioni[0].equals("23") && oraInizioPrenotazioni[1].equals("45"))) {
			// Solo se l'ora di inizio è minore dell'ora di fine
			if (Integer.parseInt(oraInizioPrenotazioni[0]) < Integer.parseInt(oraFinePrenotazioni[0]) ||
					(Integer.parseInt(oraInizioPrenotazioni[0]) == Integer.parseInt(oraFinePrenotazioni[0]) &&
							Integer.parseInt(oraInizioPrenotazioni[1]) < Integer.parseInt(oraFinePrenotazioni[1]))) {
				String timeText;
				if (oraInizioPrenotazioni[1].equals("45"))
					timeText = String.format("%02d", Integer.parseInt(oraInizioPrenotazioni[0]) + 1) + ":00";
				else
					timeText = oraInizioPrenotazioni[0] + ":" + String.format("%02d", Integer.parseInt(oraInizioPrenotazioni[1]) + 15);
				txvOraInizioPrenotazioni.setText(timeText);
			}
		}
	}

	/**
	 * Upper bound is 12 months.
	 */
	public void btnPiuNumeroMesiClick(View view) {
		TextView txvNumeroMesi = findViewById(R.id.txvNumeroMesi);
		int numeroMesi = Integer.parseInt(txvNumeroMesi.getText().toString());
		if (numeroMesi < 12) {
			numeroMesi++;
			txvNumeroMesi.setText(String.valueOf(numeroMesi));
		}
	}

	/**
	 * Steps up by 5 while the value is below 100, so 95 becomes 100 and then further presses stop.
	 */
	public void btnPiuNumeroOrdinazioniClick(View view) {
		TextView txvNumeroOrdinazioni = findViewById(R.id.txvNumeroOrdinazioni);
		int numeroOrdinazioni = Integer.parseInt(txvNumeroOrdinazioni.getText().toString());
		if (numeroOrdinazioni < 100) {
			numeroOrdinazioni += 5;
			txvNumeroOrdinazioni.setText(String.valueOf(numeroOrdinazioni));
		}
	}

	/**
	 * Upper bound is 40 percent, matching the floor of 0 in the minus handler.
	 */
	public void btnPiuPercentualeServizioClick(View view) {
		String valoreString = ((TextView) findViewById(R.id.txvPercentualeServizio)).getText().toString().replace(" %", "");
		int percentuale = Integer.parseInt(valoreString);
		if (percentuale < 40) {
			percentuale++;
			((TextView) findViewById(R.id.txvPercentualeServizio)).setText(percentuale + " %");
		}
	}

	/**
	 * The button is disabled first so repeated taps cannot start more than one save. It is
	 * re-enabled here if validation fails, or by onSettingsSaved once the task reports back.
	 */
	public void btnSalvaClick(View view) {
		findViewById(R.id.btnSalva).setEnabled(false);

		if (validateFields()) {
			EditText edtDimensioneCaratteri = findViewById(R.id.edtDimensioneCaratteri);
			EditText edtNomeAttivita = findViewById(R.id.edtNomeAttivita);
			EditText edtIndirizzoAttivita = findViewById(R.id.edtIndirizzoAttivita);
			EditText edtTelefonoAttivita = findViewById(R.id.edtTelefonoAttivita);
			EditText edtCameriere = findViewById(R.id.edtCameriere);
			CheckBox chkVisualizzaNomiTavoli = findViewById(R.id.chkVisualizzaNomiTavoli);
			CheckBox chkScalaCostoIngrediente = findViewById(R.id.chkScalaCostoIngrediente);
			CheckBox chkEspandiMenu = findViewById(R.id.chkEspandiMenu);

			// Business fields use null when their view is not in the layout, and that null is
			// passed on to the save task. The delivery and cover views below are read without such
			// checks, so they must exist in the layout.
			Integer characterSize = edtDimensioneCaratteri != null ? Integer.valueOf(edtDimensioneCaratteri.getText().toString()) : null;
			String businessName = edtNomeAttivita != null ? edtNomeAttivita.getText().toString() : null;
			String businessAddress = edtIndirizzoAttivita != null ? edtIndirizzoAttivita.getText().toString() : null;
			String businessPhoneNumber = edtTelefonoAttivita != null ? edtTelefonoAttivita.getText().toString() : null;
			String waiter = edtCameriere != null ? edtCameriere.getText().toString() : null;
			Boolean expandMenu = chkEspandiMenu != null ? chkEspandiMenu.isChecked() : null;
			Boolean showTableNames = chkVisualizzaNomiTavoli != null ? chkVisualizzaNomiTavoli.isChecked() : null;
			Boolean scaleIngredientCost = chkScalaCostoIngrediente != null ? chkScalaCostoIngrediente.isChecked() : null;

			// The delivery values are read even when the delivery panel is hidden, so a disabled
			// service still saves its last window and days. The times are saved exactly as shown,
			// in "HH:MM" form.
			DeliverySettings deliverySettings = new DeliverySettings();
			deliverySettings.setDeliveryEnabled(((CheckBox) findViewById(R.id.chkAttivaServizioConsegne)).isChecked());
			deliverySettings.setStartTime(((TextView) findViewById(R.id.txvOraInizioPrenotazioni)).getText().toString());
			deliverySettings.setEndTime(((TextView) findViewById(R.id.txvOraFinePrenotazioni)).getText().toString());
			deliverySettings.setMaxOrders(Integer.parseInt(((TextView) findViewById(R.id.txvNumeroOrdinazioni)).getText().toString()));
			deliverySettings.setMaxMonths(Integer.parseInt(((TextView) findViewById(R.id.txvNumeroMesi)).getText().toString()));
			deliverySettings.setMonday(((CheckBox) findViewById(R.id.chkLunedi)).isChecked());
			deliverySettings.setTuesday(((CheckBox) findViewById(R.id.chkMartedi)).isChecked());
			deliverySettings.setWednesday(((CheckBox) findViewById(R.id.chkMercoledi)).isChecked());
			deliverySettings.setThursday(((CheckBox) findViewById(R.id.chkGiovedi)).isChecked());
			deliverySettings.setFriday(((CheckBox) findViewById(R.id.chkVenerdi)).isChecked());
			deliverySettings.setSaturday(((CheckBox) findViewById(R.id.chkSabato)).isChecked());
			deliverySettings.setSunday(((CheckBox) findViewById(R.id.chkDomenica)).isChecked());
			// The arguments are cover enabled, cover cost, service enabled and service percent, in
			// that order. The cost is parsed even when the cover is disabled, which is why
			// validateFields always checks it. The percent has its " %" suffix removed before
			// parsing.
			CoverSettings coverSettings = new CoverSettings(
					((CheckBox) findViewById(R.id.chkAbilitaCoperto)).isChecked(),
					Double.parseDouble(((EditText) findViewById(R.id.edtCostoCoperto)).getText().toString()),
					((CheckBox) findViewById(R.id.chkAbilitaServizio)).isChecked(),
					Integer.parseInt(((TextView) findViewById(R.id.txvPercentualeServizio)).getText().toString().replace(" %", ""))
			);

			SaveSettingsTask saveTask = new SaveSettingsTask(this, userId, coverSettings, characterSize,
					businessName, businessAddress, businessPhoneNumber, waiter, expandMenu, showTableNames, scaleIngredientCost, deliverySettings);
			new TaskRunner(saveTask).run();
		}
		else {
			findViewById(R.id.btnSalva).setEnabled(true);
		}
	}

	/**
	 * Shows or hides the cost label and field together. The keyboard is hidden when they are
	 * hidden, because the cost field may have had focus.
	 */
	public void chkAbilitaCopertoClick(View view) {
		if (((CheckBox) view).isChecked()) {
			findViewById(R.id.txvCostoCoperto).setVisibility(View.VISIBLE);
			findViewById(R.id.edtCostoCoperto).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.txvCostoCoperto).setVisibility(View.GONE);
			findViewById(R.id.edtCostoCoperto).setVisibility(View.GONE);
			KeyboardUtils.hideKeyboard(this, getCurrentFocus());
		}
	}

	/**
	 * Toggles the whole service-percent row. Hiding it does not change the stored percentage,
	 * which is still saved.
	 */
	public void chkAbilitaServizioClick(View view) {
		if (((CheckBox) view).isChecked()) {
			findViewById(R.id.lnrPercentualeServizio).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.lnrPercentualeServizio).setVisibility(View.GONE);
			KeyboardUtils.hideKeyboard(this, getCurrentFocus());
		}
	}

	/**
	 * Toggles the delivery panel. Its contents are kept and still saved while it is hidden.
	 */
	public void chkAttivaServizioConsegneClick(View view) {
		if (((CheckBox) view).isChecked()) {
			findViewById(R.id.lnrServizioConsegne).setVisibility(View.VISIBLE);
		}
		else
		{
			KeyboardUtils.hideKeyboard(this, getCurrentFocus());
			findViewById(R.id.lnrServizioConsegne).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extra's key is the text of the IdUtente string resource, so it must match the key
		// the launching code used.
		userId = getIntent().getStringExtra(getString(R.string.IdUtente));

		// The load task is started before the content view is set.
		loadSettings();

        setContentView(R.layout.activity_settings);
	}

	/**
	 * Each key must match the one used in onSaveInstanceState. Each checkbox is restored before
	 * its panel's visibility is set, because the visibility is derived from the restored checked
	 * state. Panels are only made VISIBLE here, never hidden.
	 */
	@Override
	public void onRestoreInstanceState(Bundle instanceState) {
		super.onRestoreInstanceState(instanceState);

		// Recupera le informazioni salvate
		if (instanceState.containsKey("IdUtente"))
			userId = instanceState.getString("IdUtente");

		LayoutUtils.restoreText(instanceState, "dimensioneCaratteri", findViewById(R.id.edtDimensioneCaratteri));
		LayoutUtils.restoreText(instanceState, "nomeAttivita", findViewById(R.id.edtNomeAttivita));
		LayoutUtils.restoreText(instanceState, "indirizzoAttivita", findViewById(R.id.edtIndirizzoAttivita));
		LayoutUtils.restoreText(instanceState, "telefonoAttivita", findViewById(R.id.edtTelefonoAttivita));
		LayoutUtils.restoreText(instanceState, "cameriere", findViewById(R.id.edtCameriere));
		LayoutUtils.restoreCheckBox(instanceState, "espandiMenu", findViewById(R.id.chkEspandiMenu));
		LayoutUtils.restoreCheckBox(instanceState, "visualizzaNomiTavoli", findViewById(R.id.chkVisualizzaNomiTavoli));
		LayoutUtils.restoreCheckBox(instanceState, "scalaCostoIngrediente", findViewById(R.id.chkScalaCostoIngrediente));
		LayoutUtils.restoreCheckBox(instanceState, "chkAbilitaCoperto", findViewById(R.id.chkAbilitaCoperto));
		if (((CheckBox) findViewById(R.id.chkAbilitaCoperto)).isChecked()) {
			findViewById(R.id.txvCostoCoperto).setVisibility(View.VISIBLE);
			findViewById(R.id.edtCostoCoperto).setVisibility(View.VISIBLE);
		}
		// Restored even if the cover is unchecked, so the hidden field keeps its value for a later
		// save.
		LayoutUtils.restoreText(instanceState, "costoCoperto", findViewById(R.id.edtCostoCoperto));
		LayoutUtils.restoreCheckBox(instanceState, "chkAbilitaServizio", findViewById(R.id.chkAbilitaServizio));
		if (((CheckBox) findViewById(R.id.chkAbilitaServizio)).isChecked())
			findViewById(R.id.lnrPercentualeServizio).setVisibility(View.VISIBLE);
		// Restores the full label text, including the " %" suffix that the steppers and
		// btnSalvaClick expect.
		LayoutUtils.restoreText(instanceState, "txvPercentualeServizio", findViewById(R.id.txvPercentualeServizio));
		LayoutUtils.restoreCheckBox(instanceState, "attivaServizioConsegne", findViewById(R.id.chkAttivaServizioConsegne));
		if (((CheckBox) findViewById(R.id.chkAttivaServizioConsegne)).isChecked())
			findViewById(R.id.lnrServizioConsegne).setVisibility(View.VISIBLE);
		// The stepper values are kept as their displayed text, so after restore they parse the
		// same way as before.
		LayoutUtils.restoreText(instanceState, "oraInizioPrenotazioni", findViewById(R.id.txvOraInizioPrenotazioni));
		LayoutUtils.restoreText(instanceState, "oraFinePrenotazioni", findViewById(R.id.txvOraFinePrenotazioni));
		LayoutUtils.restoreText(instanceState, "numeroOrdinazioni", findViewById(R.id.txvNumeroOrdinazioni));
		LayoutUtils.restoreText(instanceState, "numeroMesi", findViewById(R.id.txvNumeroMesi));
		LayoutUtils.restoreCheckBox(instanceState, "lunedi", findViewById(R.id.chkLunedi));
		LayoutUtils.restoreCheckBox(instanceState, "martedi", findViewById(R.id.chkMartedi));
		LayoutUtils.restoreCheckBox(instanceState, "mercoledi", findViewById(R.id.chkMercoledi));
		LayoutUtils.restoreCheckBox(instanceState, "giovedi", findViewById(R.id.chkGiovedi));
		LayoutUtils.restoreCheckBox(instanceState, "venerdi", findViewById(R.id.chkVenerdi));
		LayoutUtils.restoreCheckBox(instanceState, "sabato", findViewById(R.id.chkSabato));
		LayoutUtils.restoreCheckBox(instanceState, "domenica", findViewById(R.id.chkDomenica));
	}

	/**
	 * Saves every editable view under its own key, including the stepper labels, so state is kept
	 * across recreation. Any key added or renamed here must also be changed in
	 * onRestoreInstanceState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle instanceState) {
		super.onSaveInstanceState(instanceState);

		// Salva lo stato corrente dell'activity
		instanceState.putString("IdUtente", userId);

		LayoutUtils.saveText(instanceState, "dimensioneCaratteri", findViewById(R.id.edtDimensioneCaratteri));
		LayoutUtils.saveText(instanceState, "nomeAttivita", findViewById(R.id.edtNomeAttivita));
		LayoutUtils.saveText(instanceState, "indirizzoAttivita", findViewById(R.id.edtIndirizzoAttivita));
		LayoutUtils.saveText(instanceState, "telefonoAttivita", findViewById(R.id.edtTelefonoAttivita));
		LayoutUtils.saveText(instanceState, "cameriere", findViewById(R.id.edtCameriere));
		LayoutUtils.saveCheckBox(instanceState, "espandiMenu", findViewById(R.id.chkEspandiMenu));
		LayoutUtils.saveCheckBox(instanceState, "visualizzaNomiTavoli", findViewById(R.id.chkVisualizzaNomiTavoli));
		LayoutUtils.saveCheckBox(instanceState, "scalaCostoIngrediente", findViewById(R.id.chkScalaCostoIngrediente));
		LayoutUtils.saveCheckBox(instanceState, "chkAbilitaCoperto", findViewById(R.id.chkAbilitaCoperto));
		LayoutUtils.saveText(instanceState, "costoCoperto", findViewById(R.id.edtCostoCoperto));
		LayoutUtils.saveCheckBox(instanceState, "chkAbilitaServizio", findViewById(R.id.chkAbilitaServizio));
		LayoutUtils.saveText(instanceState, "txvPercentualeServizio", findViewById(R.id.txvPercentualeServizio));
		LayoutUtils.saveCheckBox(instanceState, "attivaServizioConsegne", findViewById(R.id.chkAttivaServizioConsegne));
		LayoutUtils.saveText(instanceState, "oraInizioPrenotazioni", findViewById(R.id.txvOraInizioPrenotazioni));
		LayoutUtils.saveText(instanceState, "oraFinePrenotazioni", findViewById(R.id.txvOraFinePrenotazioni));
		LayoutUtils.saveText(instanceState, "numeroOrdinazioni", findViewById(R.id.txvNumeroOrdinazioni));
		LayoutUtils.saveText(instanceState, "numeroMesi", findViewById(R.id.txvNumeroMesi));
		LayoutUtils.saveCheckBox(instanceState, "lunedi", findViewById(R.id.chkLunedi));
		LayoutUtils.saveCheckBox(instanceState, "martedi", findViewById(R.id.chkMartedi));
		LayoutUtils.saveCheckBox(instanceState, "mercoledi", findViewById(R.id.chkMercoledi));
		LayoutUtils.saveCheckBox(instanceState, "giovedi", findViewById(R.id.chkGiovedi));
		LayoutUtils.saveCheckBox(instanceState, "venerdi", findViewById(R.id.chkVenerdi));
		LayoutUtils.saveCheckBox(instanceState, "sabato", findViewById(R.id.chkSabato));
		LayoutUtils.saveCheckBox(instanceState, "domenica", findViewById(R.id.chkDomenica));
	}
}
