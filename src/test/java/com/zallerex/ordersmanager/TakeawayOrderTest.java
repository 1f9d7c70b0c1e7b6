/*
 * Covers takeaway orders on the order screen. Sending is refused until a table is chosen, and then
 * until a customer name is given. A full takeaway order is sent, listed, paid and recorded on the
 * server. The tests reuse addFromMenu and send from TableOrderTest and the helpers of
 * OrdersTestSupport.
 */
package com.zallerex.ordersmanager;

import static com.zallerex.ordersmanager.OrdersTestSupport.*;
import static com.zallerex.ordersmanager.TableOrderTest.addFromMenu;
import static com.zallerex.ordersmanager.TableOrderTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import tasks.Server;

@RunWith(RobolectricTestRunner.class)
public class TakeawayOrderTest {

    @Test
    public void sendingIsRefusedWithoutTableOrCustomerName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        smallMenu(context, newUser(context, false, 0, false, 0));
        MainActivity activity = start(context);

        // No table is selected yet, so send only shows a toast.
        send(activity);
        assertEquals(context.getString(R.string.selezionare_tavolo), ShadowToast.getTextOfLatestToast());

        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0).select();
        tile(activity, context.getString(R.string.tavolo_asporto)).performClick();
        send(activity);
        // With the takeaway tile chosen but no customer name, send is refused with another toast,
        // and the send button stays enabled.
        assertEquals(context.getString(R.string.digitare_nominativo_cliente), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btnInviaComanda).isEnabled());
    }

    @Test
    public void takeawayIsSentListedAndSettled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the same service and cover settings as the table test, which must not apply to a
        // takeaway.
        String userId = newUser(context, true, 2.0, true, 10);
        smallMenu(context, userId);
        MainActivity activity = start(context);
        String takeaway = context.getString(R.string.tavolo_asporto);

        tile(activity, takeaway).performClick();
        ((EditText) activity.findViewById(R.id.edtNominativoCliente)).setText("Mario Rossi");
        ((EditText) activity.findViewById(R.id.edtOraAsporto)).setText("19");
        ((EditText) activity.findViewById(R.id.edtMinutiAsporto)).setText("7");
        ((EditText) activity.findViewById(R.id.edtTelefonoAsporto)).setText("3331234567");
        ((EditText) activity.findViewById(R.id.edtIndirizzoAsporto)).setText("Via Roma 1");
        addFromMenu(activity, 1, R.id.lstPortate, 0); // Diavola
        addFromMenu(activity, 2, R.id.lstBevande, 0); // Acqua
        send(activity);

        // No service and no covers on a takeaway: 7.50 + 1.50
        await(() -> tileText(activity, takeaway, R.id.txvUcTavoloTotale).equals("9.0 €"));
        tile(activity, takeaway).performClick();
        await(() -> allText(activity.findViewById(R.id.lnrOrdinazione)).contains("9.0 €"));
        String list = allText(activity.findViewById(R.id.lnrOrdinazione));
        // The list must show the customer's name, the time built from hour 19 and minute 7 as
        // "19:07", the phone, the address and both items.
        for (String text : new String[]{"Mario Rossi", "19:07", "3331234567", "Via Roma 1", "Diavola", "Acqua"}) {
            assertTrue(text + " in " + list, list.contains(text));
        }

        click(activity, context.getString(R.string.paga));
        // Paying a takeaway is confirmed through its selection dialog. Afterwards the takeaway
        // tile has no total, and the grid has four tiles.
        dialog(activity, "SelezionaAsportoDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> grid(activity).getChildCount() == 4 && tileText(activity, takeaway, R.id.txvUcTavoloTotale).isEmpty());
        try (Connection connection = Server.connect(context);
             PreparedStatement statement = connection.prepareStatement("SELECT revenue FROM paid_bills WHERE user_id = ? AND kind = 'takeaway'")) {
            statement.setString(1, userId);
            try (ResultSet row = statement.executeQuery()) {
                assertTrue(row.next());
                // The stored revenue is 9.0, with no service or cover charge added.
                assertEquals(9.0, row.getDouble(1), 0.001);
            }
        }
    }
}
