/*
 * Checks the dialog that picks added ingredients for a dish in table 1's order. The dialog should
 * list only active ingredients, sorted by name, and keep what was ticked across confirming,
 * reopening and a saved instance state. The test first ticks and confirms normally. It then blocks
 * the background runner with a task waiting on a latch, so the dialog's list cannot load. Saving
 * state and confirming in that window must still keep the earlier tick, which is checked after the
 * latch is released.
 */
package com.zallerex.ordersmanager;

import static com.zallerex.ordersmanager.OrdersTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import adapters.IngredientSelection;
import models.Ingredient;
import storage.CatalogDatabase;
import tasks.TaskRunner;

@RunWith(RobolectricTestRunner.class)
public class IngredientsDialogTest {

    @Test
    public void dialogListsActiveIngredientsSortedAndKeepsTheTicks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The user has no cover or service charge; smallMenu adds Mozzarella and Cipolla as active
        // ingredients.
        smallMenu(context, newUser(context, false, 0, false, 0));
        // Acciughe is stored without being marked active and without a cost, so the expected list
        // below leaves it out.
        Ingredient inactive = new Ingredient();
        inactive.setName("Acciughe");
        CatalogDatabase.insert(context, inactive, "acciughe");
        MainActivity activity = start(context);

        tile(activity, "1").performClick();
        TableOrderTest.addFromMenu(activity, 1, R.id.lstPortate, 1); // Margherita
        ListAdapter first = openAddedIngredients(activity);
        // Names are joined with a trailing space each; Cipolla comes first even though Mozzarella
        // was inserted first, so the list is sorted by name.
        assertEquals("Cipolla Mozzarella ", names(first, false));
        ((IngredientSelection) first.getItem(1)).setSelected(true);
        dialog(activity, "IngredientiDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm posts to the main looper before the dialog is reopened.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Mozzarella ", names(openAddedIngredients(activity), true));
        // Cancelling closes the dialog, so the next tap on the add control opens a fresh one.
        dialog(activity, "IngredientiDialogFragment").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Rotated, then saved, before the list has loaded (the runner is still busy): the ticks stay.
        CountDownLatch busy = new CountDownLatch(1);
        // This task holds the runner until the finally block counts the latch down, and its result
        // is an action that does nothing.
        new TaskRunner(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked because the task's body may not throw a
                // checked exception.
                throw new RuntimeException(e);
            }
            return () -> { };
        }).run();
        try {
            ((ViewGroup) activity.findViewById(R.id.grdPortate)).getChildAt(0).findViewById(R.id.ucPortataAdd).performClick();
            AlertDialog early = dialog(activity, "IngredientiDialogFragment");
            Bundle state = new Bundle();
            activity.getSupportFragmentManager().findFragmentByTag("IngredientiDialogFragment").onSaveInstanceState(state);
            // The saved state already holds the catalog id of the ingredient ticked earlier,
            // although the list has not loaded.
            assertEquals(Collections.singletonList("mozzarella"), state.getStringArrayList("IngredientiSelezionati"));
            early.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Releasing in finally keeps the runner from staying blocked if an assertion above
            // fails.
            busy.countDown();
        }
        // After the runner finishes, the tick confirmed on the unloaded dialog is still Mozzarella
        // alone.
        assertEquals("Mozzarella ", names(openAddedIngredients(activity), true));
    }

    /**
     * Taps the add control of the first dish in the order grid and returns the dialog's adapter
     * once it has at least one row. The list is filled in the background, so it waits for a
     * non-null, non-empty adapter.
     */
    private static ListAdapter openAddedIngredients(MainActivity activity) {
        ((ViewGroup) activity.findViewById(R.id.grdPortate)).getChildAt(0).findViewById(R.id.ucPortataAdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = dialog(activity, "IngredientiDialogFragment");
        ListView list = dialog.findViewById(R.id.lstIngredienti);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list.getAdapter();
    }

    /** The names in the dialog's list, only the ticked ones when ticked is true. */
    private static String names(ListAdapter adapter, boolean ticked) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            IngredientSelection item = (IngredientSelection) adapter.getItem(i);
            // With ticked false every row is kept; for example Cipolla and Mozzarella give
            // "Cipolla Mozzarella ".
            if (!ticked || item.getSelected()) names.append(item.getIngredient().getName()).append(' ');
        }
        return names.toString();
    }
}
