/*
 * Shows a note editor prefilled with the current note. The save button forwards the text and the
 * cancel button discards it, and each hides the soft keyboard.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.print.KeyboardUtils;

import com.zallerex.ordersmanager.MainActivity;
import com.zallerex.ordersmanager.R;

/**
 * Edits the note of one dish item. The activity gets the text together with itemId and
 * targetView.
 */
public class OrderNoteDialog extends DialogFragment {

    public String itemId;
    public String note;
    public View targetView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Activity activity = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (activity != null) {
            View view = View.inflate(activity, R.layout.dialog_note, null);
            EditText input = view.findViewById(R.id.edtNote);
            builder.setView(view)
                    .setPositiveButton(R.string.salva, (dialog, which) -> this.saveNote(input, activity, view, dialog, which))
                    .setNegativeButton(R.string.annulla, (dialog, which) -> this.cancelNote(activity, view, dialog, which)
                    );

            // An existing note is shown for editing; a null or empty one leaves the field blank.
            if(this.note != null && !this.note.isEmpty()){
                input.setText(this.note);
            }
            input.requestFocus();
            // Opening the keyboard here lets the user type straight away; saveNote and cancelNote
            // hide it.
            KeyboardUtils.showKeyboard(activity);
        }
        return builder.create();
    }

    /**
     * Sends whatever is in the field, including an empty string, to onPortataNoteSaved; the
     * AlertDialog dismisses itself after a positive button click, so no explicit dismiss is needed
     * here.
     */
    private void saveNote(EditText input, Activity activity, View view, DialogInterface dialog, int id) {
        String note = input.getText().toString();
        ((MainActivity)activity).onPortataNoteSaved(this.itemId, note, this.targetView);
        KeyboardUtils.hideKeyboard(activity, view);
    }

    private void cancelNote(Activity activity, View view, DialogInterface dialog, int id) {
        KeyboardUtils.hideKeyboard(activity, view);
        requireDialog().cancel();
    }
}
