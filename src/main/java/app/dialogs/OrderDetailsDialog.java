/*
 * Shows an item's image, name and details in a read-only dialog stretched to the screen width. The
 * caller sets the three public fields before showing; for each one left unset, its view keeps the
 * layout's default.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zallerex.ordersmanager.R;

public class OrderDetailsDialog extends DialogFragment {

    public String details;
    public String name;
    public Bitmap image;

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = this.requireDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Resized in onStart, after the window exists, so the dialog fills the width and
                // wraps its height.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        FragmentActivity activity = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (activity != null) {
            View view = View.inflate(activity, R.layout.dialog_dettagli, null);
            builder.setView(view)
                    .setPositiveButton(R.string.ok, (dialog, which) -> this.dismissDialog(dialog, which));

            // Without an image the image view keeps whatever the layout sets.
            if (this.image != null) {
                ImageView imgDettagli = view.findViewById(R.id.imgDettagli);
                imgDettagli.setImageBitmap(this.image);
            }
            // The literal text "null" is treated like a missing value, so a name read as that
            // string is not shown.
            if (name != null && !name.equals("null") && !name.isEmpty()) {
                TextView txvNome = view.findViewById(R.id.txvNome);
                txvNome.setText(this.name);
            }
            if (details != null && !details.equals("null") && !details.isEmpty()) {
                TextView txvDettagli = view.findViewById(R.id.txvDettagli);
                txvDettagli.setText(this.details);
            }
        }
        return builder.create();
    }

    /**
     * The OK button just cancels the dialog; nothing is reported back.
     */
    private void dismissDialog(DialogInterface dialog, int which) {
        requireDialog().cancel();
    }

}
