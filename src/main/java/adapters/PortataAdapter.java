/*
 * Shows a list of Course rows, each with its name, price and an optional thumbnail, and lets the
 * user edit or delete a row from a popup menu. Choosing edit hands the course back to the
 * activity. Choosing delete asks for confirmation and, on yes, runs a DeleteRequest through a
 * TaskRunner with this adapter as its DeletionCallback. The two callback methods are the other
 * side of that request: handlePath removes the stored record when the path passes the "portata/"
 * check, and onDeleteResult drops the course from the list and shows a toast. The items list is
 * the same list handed to ArrayAdapter, so removing from it changes the rows shown once
 * notifyDataSetChanged runs.
 */
package adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.zallerex.ordersmanager.Activities.Dishes.AddPortataActivity;
import com.zallerex.ordersmanager.R;

import models.Course;

import java.util.ArrayList;

import app.print.BitmapUtils;

import callbacks.DeletionCallback;

import tasks.TaskRunner;
import tasks.DeleteRequest;

import entities.Entity;

import storage.CatalogDatabase;

import validators.EntityValidator;

public class PortataAdapter extends ArrayAdapter<Course> implements DeletionCallback {

    /**
     * Serves as the Context for inflating rows, building dialogs and reading strings, and also
     * receives edit requests.
     */
    private final AddPortataActivity activity;
    private final int layoutId;
    /**
     * The same list the superclass holds; getView reads rows from it by position and
     * onDeleteResult removes from it.
     */
    private final ArrayList<Course> items;

    public PortataAdapter(AddPortataActivity activity, int layoutId, ArrayList<Course> items) {
        super(activity, layoutId, items);
        this.layoutId = layoutId;
        this.activity = activity;
        this.items = items;
    }

    /**
     * Passing this adapter as the callback is what routes the outcome back to onDeleteResult.
     */
    private void deletePortata(Course portata) {
        DeleteRequest request = new DeleteRequest(this, portata);
        new TaskRunner(request).run();
    }

    /**
     * A new popup is built on every tap and anchored to the tapped row's button, so it opens
     * beside that row.
     */
    private void showContextMenu(Button btnContextualMenu, Course portata, View v) {
        PopupMenu contextualMenu = new PopupMenu(
                activity, btnContextualMenu);
        MenuInflater inflater = contextualMenu.getMenuInflater();
        inflater.inflate(R.menu.contextual_delete_edit, contextualMenu.getMenu());
        contextualMenu.setOnMenuItemClickListener(
        new PopupMenu.OnMenuItemClickListener() {

            // Only the positive button deletes; the negative button shares this listener and does
            // nothing.
            private void confirmDelete(Course portata, DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    deletePortata(portata);
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.deleteItem) {
                    // One listener serves both dialog buttons, and confirmDelete tells them apart
                    // by which.
                    DialogInterface.OnClickListener dialogClickListener = (dialog,  which) -> confirmDelete(portata,  dialog,  which);

                    new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.conferma_cancellazione_portata))
                            .setPositiveButton(activity.getString(R.string.si), dialogClickListener)
                            .setNegativeButton(activity.getString(R.string.no), dialogClickListener).show();
                    // Returning true marks the click as handled by this listener.
                    return true;
                } else if (itemId == R.id.editItem) {
                    activity.showEditPortata(portata);
                    return true;
                }
                // Menu ids other than delete and edit are reported as not handled.
                return false;
            }
        });
        contextualMenu.show();
    }

    /**
     * Deletes the row only when data matches the "portata/" form, and returns that match result
     * to the caller.
     */
    @Override
    public boolean handlePath(String data) {
        boolean valid = EntityValidator.matches(data, "portata/");
        if (valid) {
            // The same data string is passed on unchanged as the record path, together with the
            // entity name.
            CatalogDatabase.delete(activity, data, "portata");
        }
        return valid;
    }

    @Override
    public void onDeleteResult(boolean success, Entity deletedEntity) {
        int toastMessage;
        if (success) {
            // The cast holds only if the request was built with a Course, as deletePortata does.
            // remove(Object) drops the first element equal to it, so it depends on Course's
            // equals; with no match the list is left unchanged.
            Course deletedCourse = (Course) deletedEntity;
            // Aggiorna la UI per riflettere l'eliminazione
            items.remove(deletedCourse);
            // Notifica l'adattatore del cambiamento dei dati
            this.notifyDataSetChanged();
            // Both outcomes end in a single long toast; only the message resource differs.
            toastMessage = (R.string.portata_cancellata_con_successo);
        } else {
            toastMessage = (R.string.errore_cancellazione_portata);
        }
        Toast.makeText(activity,
                activity.getString(toastMessage),
                Toast.LENGTH_LONG).show();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // position must be a valid index into items, since it is read directly and not through
        // getItem.
        Course course = items.get(position);

        // A recycled row is reused as it is; a new one is inflated only when none is given, and it
        // is not attached because the list attaches it.
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(layoutId, parent, false);
        }

        final PortataViewHolder holder = new PortataViewHolder();

        holder.nameView = convertView.findViewById(R.id.txvNomePortata);
        // The format string receives the name and the price as its two arguments.
        holder.nameView
                .setText(activity.getString(R.string.append_nome_costo_valuta,
                        course.getName(),
                        course.getPrice()));
        // The image bytes are decoded, resized and shown to the left of the text.
        if (course.getImage() != null) {
            Bitmap bmp = BitmapFactory.decodeByteArray(course.getImage(), 0, course.getImage().length);
            Drawable d = new BitmapDrawable(activity.getResources(), BitmapUtils.resize(bmp));
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(d,null, null, null);
        } else {
            // Clearing the drawable matters because a recycled row may still show the previous
            // course's image.
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        final Button btnContextualMenu = convertView.findViewById(R.id.btnContextualMenu);
        // The listener is replaced on each bind, so a recycled button opens the menu for the
        // course now shown.
        btnContextualMenu.setOnClickListener(v -> showContextMenu(btnContextualMenu, course, v));
        holder.menuButton = btnContextualMenu;
        convertView.setTag(holder);

        return convertView;
    }

    private static class PortataViewHolder {
        TextView nameView;
        Button menuButton;
    }

}
