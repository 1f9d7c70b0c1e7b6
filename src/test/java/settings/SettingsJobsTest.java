/*
 * Fills in every field of the settings screen for a random user, saves, and checks two of the
 * values in the device preferences. It then builds a fresh activity for the same user and expects
 * each value back. A second test enters a cover cost that is not a number and expects a toast and
 * no settings row on the server. open() builds the activity and waits for its startup load by
 * queuing a task that sets a flag. waitFor pumps the main looper until a condition holds or ten
 * seconds pass.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zallerex.ordersmanager.Activities.Settings.SettingsActivity;
import com.zallerex.ordersmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import preferences.PreferencesUtils;
import tasks.Server;

/**
 * The settings screen saves to the server and the device, and shows the saved values again.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own user. A settings row for
     * this id can only come from that test.
     */
    private final String userId = "s" + UUID.randomUUID();

    @Test
    public void everyFieldSavedIsShownWhenTheScreenIsReopened() throws Exception {
        SettingsActivity activity = open();
        text(activity, R.id.edtNomeAttivita).setText("Trattoria Da Mario");
        text(activity, R.id.edtIndirizzoAttivita).setText("Via Roma 1");
        text(activity, R.id.edtTelefonoAttivita).setText("0123456");
        text(activity, R.id.edtCameriere).setText("Luca");
        text(activity, R.id.edtDimensioneCaratteri).setText("14");
        // A checkbox click flips whatever state the screen loaded. Cover and service must read
        // checked after reopening, so this test relies on them loading unchecked.
        activity.findViewById(R.id.chkAbilitaCoperto).performClick();
        text(activity, R.id.edtCostoCoperto).setText("2.5");
        activity.findViewById(R.id.chkAbilitaServizio).performClick();
        // Two presses, which the reopened screen must show as "2 %".
        activity.btnPiuPercentualeServizioClick(null);
        activity.btnPiuPercentualeServizioClick(null);
        activity.findViewById(R.id.chkEspandiMenu).performClick();
        activity.findViewById(R.id.chkVisualizzaNomiTavoli).performClick();
        activity.findViewById(R.id.chkScalaCostoIngrediente).performClick();
        activity.findViewById(R.id.chkAttivaServizioConsegne).performClick();
        // One press on the start time and one on the end time. The reopened screen must show 00:15
        // and 23:30.
        activity.btnPiuInizioPrenotazioniClick(null);
        activity.btnMenoFinePrenotazioniClick(null);
        // One press each, which must come back as 10 orders and 2 months.
        activity.btnPiuNumeroOrdinazioniClick(null);
        activity.btnPiuNumeroMesiClick(null);
        activity.findViewById(R.id.chkMartedi).performClick();
        activity.findViewById(R.id.chkDomenica).performClick();
        // The test does not fix the starting state of these five toggles, so their state after the
        // clicks is recorded. That recorded state is what must survive the save.
        boolean expand = checked(activity, R.id.chkEspandiMenu);
        boolean names = checked(activity, R.id.chkVisualizzaNomiTavoli);
        boolean scale = checked(activity, R.id.chkScalaCostoIngrediente);
        boolean tuesday = checked(activity, R.id.chkMartedi);
        boolean sunday = checked(activity, R.id.chkDomenica);

        activity.findViewById(R.id.btnSalva).performClick();
        // The success toast is taken as the sign that the save has finished.
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.impostazioni_salvate_con_successo)));
        SharedPreferences pref = PreferencesUtils.get(activity);
        assertEquals("Luca", pref.getString("cameriere", ""));
        // The default is the opposite of the expected value, so a missing key fails instead of
        // matching by chance.
        assertEquals(expand, pref.getBoolean("espandiMenu", !expand));

        // A new activity instance shares no views with the first one, so every value it shows must
        // come from storage.
        SettingsActivity reopened = open();
        // The business name is used as the sign that the reopened screen's load has been applied.
        waitFor(() -> "Trattoria Da Mario".equals(text(reopened, R.id.edtNomeAttivita).getText().toString()));
        assertEquals("Via Roma 1", text(reopened, R.id.edtIndirizzoAttivita).getText().toString());
        assertEquals("0123456", text(reopened, R.id.edtTelefonoAttivita).getText().toString());
        assertEquals("Luca", text(reopened, R.id.edtCameriere).getText().toString());
        assertEquals("14", text(reopened, R.id.edtDimensioneCaratteri).getText().toString());
        assertTrue(checked(reopened, R.id.chkAbilitaCoperto));
        assertEquals("2.5", text(reopened, R.id.edtCostoCoperto).getText().toString());
        assertTrue(checked(reopened, R.id.chkAbilitaServizio));
        assertEquals("2 %", label(reopened, R.id.txvPercentualeServizio));
        assertEquals(expand, checked(reopened, R.id.chkEspandiMenu));
        assertEquals(names, checked(reopened, R.id.chkVisualizzaNomiTavoli));
        assertEquals(scale, checked(reopened, R.id.chkScalaCostoIngrediente));
        assertTrue(checked(reopened, R.id.chkAttivaServizioConsegne));
        assertEquals("00:15", label(reopened, R.id.txvOraInizioPrenotazioni));
        assertEquals("23:30", label(reopened, R.id.txvOraFinePrenotazioni));
        assertEquals("10", label(reopened, R.id.txvNumeroOrdinazioni));
        assertEquals("2", label(reopened, R.id.txvNumeroMesi));
        assertEquals(tuesday, checked(reopened, R.id.chkMartedi));
        assertEquals(sunday, checked(reopened, R.id.chkDomenica));
    }

    @Test
    public void anInvalidCoverCostIsRefused() throws Exception {
        SettingsActivity activity = open();
        text(activity, R.id.edtCostoCoperto).setText("due");
        activity.findViewById(R.id.btnSalva).performClick();
        // The toast text must match exactly, and the enabled button shows the save was stopped
        // before it began.
        assertEquals(activity.getString(R.string.costo_coperto_non_valido), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btnSalva).isEnabled());
        // The user is new to this instance, so any row found would have to come from the refused
        // save.
        try (Connection connection = Server.connect(activity);
             PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM settings WHERE user_id = ?")) {
            statement.setString(1, userId);
            try (ResultSet result = statement.executeQuery()) {
                assertFalse(result.next());
            }
        }
    }

    /**
     * Builds and sets up a SettingsActivity with the user id extra. It returns only after the
     * startup load has been waited for, so callers edit and read fields after the loaded values
     * are in place.
     */
    private SettingsActivity open() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        intent.putExtra(RuntimeEnvironment.getApplication().getString(R.string.IdUtente), userId);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The load task is queued before the screen is built; an empty task queued after it
        // reports back once the load has been handed on.
        boolean[] loaded = {false};
        // A one-element array lets the lambda set the flag, since a lambda can only capture
        // effectively final locals.
        new tasks.TaskRunner(() -> () -> loaded[0] = true).run();
        waitFor(() -> loaded[0]);
        return activity;
    }

    /**
     * The generic findViewById takes EditText from the return type, so an id whose view is of
     * another type throws ClassCastException here.
     */
    private static EditText text(SettingsActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static boolean checked(SettingsActivity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    private static String label(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks the condition first, then runs due main-looper tasks and sleeps 20 ms between checks.
     * It fails with "timed out" after 10 seconds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
