/*
 * Drives the login, registration and licence checks of MainActivity under Robolectric, with the
 * accounts kept in the server database reached through Server.connect. Each test creates its own
 * account rows with random ids, so runs do not collide over usernames. Background work finishes on
 * TaskRunner's worker thread, so the tests poll with waitFor, which keeps running the main looper
 * until the posted callback has changed the screen.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zallerex.ordersmanager.MainActivity;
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
import java.sql.Timestamp;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.print.DateUtils;
import preferences.PreferencesUtils;
import tasks.Server;

/**
 * The account jobs run as a user would on a fresh install, against the local server database.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void registerRefusesMistakesAndTakenUsernameThenReachesMainScreen() throws Exception {
        // An account whose username the second attempt reuses, to draw the in-use refusal.
        String taken = newAccount(30 * DAY);
        // A fresh username: u followed by the first 12 hex digits of a random UUID with its dashes
        // removed.
        String username = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnSignIn).performClick();
        View btnSignIn = activity.findViewById(R.id.btnSignIn);

        // An empty username and differing passwords: both messages arrive in one toast, checked at
        // once without waiting, and the button stays enabled.
        fillSignIn(activity, "", "pass1", "pass2", username + "@example.com");
        btnSignIn.performClick();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast.contains(activity.getString(R.string.username_obbligatoria)));
        assertTrue(toast.contains(activity.getString(R.string.password_non_corrispondenti)));
        assertTrue(btnSignIn.isEnabled());

        fillSignIn(activity, taken, "pass1", "pass1", username + "@example.com");
        btnSignIn.performClick();
        // The in-use answer comes from the server through a background task, hence the wait for
        // the toast.
        waitFor(() -> activity.getString(R.string.username_o_email_gia_in_uso).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(btnSignIn.isEnabled());

        fillSignIn(activity, username, "pass1", "pass1", username + "@example.com");
        btnSignIn.performClick();
        // The toolbar appearing marks that the main screen is shown.
        waitFor(() -> activity.findViewById(R.id.toolbar) != null);
        String userId = PreferencesUtils.get(activity).getString(activity.getString(R.string.IdUtente), "");
        try (Connection connection = Server.connect(activity);
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT id, expiry_date - creation_date FROM accounts WHERE username = ?")) {
            statement.setString(1, username);
            try (ResultSet result = statement.executeQuery()) {
                assertTrue(result.next());
                assertEquals(userId, result.getString(1));
                // The stored id equals the one kept in the preferences, and the expiry lies 30
                // days after creation, which the database prints as the interval "30 days".
                assertEquals("30 days", result.getString(2));
            }
        }
    }

    @Test
    public void loginOnFreshInstallAfterAWrongPassword() throws Exception {
        String username = newAccount(30 * DAY);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.btnSelectLoginClick(null);
        View btnLogin = activity.findViewById(R.id.btnLogin);

        ((EditText) activity.findViewById(R.id.edtLoginUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.edtLoginPassword)).setText("wrong");
        btnLogin.performClick();
        // The button is disabled as soon as the login starts and enabled again by the failure
        // callback, so waiting for it marks the end of the attempt.
        assertFalse(btnLogin.isEnabled());
        waitFor(btnLogin::isEnabled);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.login_fallito)));

        ((EditText) activity.findViewById(R.id.edtLoginPassword)).setText("secret");
        btnLogin.performClick();
        waitFor(() -> activity.findViewById(R.id.toolbar) != null);
        assertEquals(username, PreferencesUtils.get(activity).getString(activity.getString(R.string.IdUtente), ""));
    }

    @Test
    public void expiredOrUnknownAccountOpensThePurchasePage() throws Exception {
        // Two cases: an account that expired a day ago and an id with no account row.
        for (String userId : new String[]{newAccount(-DAY), "unknown-" + UUID.randomUUID()}) {
            // commit() writes the user id synchronously, so the activity built next reads it at
            // start.
            PreferencesUtils.get(RuntimeEnvironment.getApplication()).edit()
                    .putString(RuntimeEnvironment.getApplication().getString(R.string.IdUtente), userId).commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The activity finishes and opens the purchase page as an ACTION_VIEW intent whose
            // address is formed from the user id.
            waitFor(activity::isFinishing);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(activity.getString(R.string.url_acquisto, userId), intent.getDataString());
        }
    }

    @Test
    public void threeDaysLeftWarnsAndTheAccountMenuShowsTheExpiry() throws Exception {
        // Three days less a minute: 259,140,000 ms, slightly under three days by the time the
        // activity checks, yet the warning reads 3.
        String userId = newAccount(3 * DAY - 60_000);
        PreferencesUtils.get(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.IdUtente), userId).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.toolbar) != null);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.licenza_in_scadenza, 3)));

        shadowOf(activity).clickMenuItem(R.id.action_account);
        TextView expiry = activity.findViewById(R.id.txvScadenzaLicenza);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.crdScadenzaLicenza).getVisibility());
        // The account menu shows the expiry card with the text built from DateUtils.formatExpiry
        // for 3 days in the short date format.
        assertEquals(activity.getString(R.string.scadenza_licenza,
                DateUtils.formatExpiry(3, activity.getString(R.string.date_format_short))), expiry.getText().toString());
    }

    /**
     * Stores an account with password "secret" whose expiry is expiresIn from now; its id and its
     * username are the same fresh value.
     */
    private static String newAccount(long expiresIn) throws Exception {
        // t followed by 12 hex digits from a random UUID; a negative expiresIn, as in the expiry
        // test, stores an expiry already past.
        String id = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        long now = System.currentTimeMillis();
        try (Connection connection = Server.connect(RuntimeEnvironment.getApplication());
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO accounts (id, username, password, email, creation_date, expiry_date) VALUES (?, ?, 'secret', ?, ?, ?)")) {
            statement.setString(1, id);
            statement.setString(2, id);
            statement.setString(3, id + "@example.com");
            statement.setTimestamp(4, new Timestamp(now));
            statement.setTimestamp(5, new Timestamp(now + expiresIn));
            statement.executeUpdate();
        }
        return id;
    }

    private static void fillSignIn(MainActivity activity, String username, String password, String confirm, String email) {
        ((EditText) activity.findViewById(R.id.edtLoginUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.edtLoginPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.edtLoginRipetiPassword)).setText(confirm);
        ((EditText) activity.findViewById(R.id.edtEmail)).setText(email);
    }

    /**
     * Checks the condition before each round, so one already true returns without running the
     * looper; otherwise it runs the queued main-thread work, sleeps 20 ms for the worker thread,
     * and fails with "timed out" after 10 seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
