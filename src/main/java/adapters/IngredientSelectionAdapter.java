/*
 * Shows a checklist of ingredients, each row with a name, an optional scaled image and a checkbox.
 * The checkbox writes its state into the row's IngredientSelection. The items list itself
 * therefore records which ingredients are selected, and each rebind restores the box from it.
 */
package adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.print.BitmapUtils;

import com.zallerex.ordersmanager.R;

import java.util.ArrayList;

public class IngredientSelectionAdapter extends ArrayAdapter<IngredientSelection> {

    private final FragmentActivity activity;
    private final int itemLayoutId;
    /**
     * The same list ArrayAdapter uses, and the place where checkbox states are kept.
     */
    private final ArrayList<IngredientSelection> items;

    public IngredientSelectionAdapter(FragmentActivity activity, int itemLayoutId, ArrayList<IngredientSelection> items) {
        super(activity, itemLayoutId, items);
        this.itemLayoutId = itemLayoutId;
        this.activity = activity;
        this.items = items;
    }

    /**
     * Only the flag changes; the list is not redrawn.
     */
    private static void updateSelection(IngredientSelection selection, CompoundButton compoundButton, boolean selected) {
        selection.setSelected(selected);
    }

    @Override
    public View getView(int position, View cellaView, ViewGroup parent) {
        IngredientSelection selection = items.get(position);

        if (cellaView == null) {
            LayoutInflater inflater = this.activity.getLayoutInflater();
            cellaView = inflater.inflate(this.itemLayoutId, parent, false);
        }

        IngredientCheckHolder holder = new IngredientCheckHolder();
        holder.nameView = cellaView.findViewById(R.id.txvNomeIngrediente);
        holder.selectedCheckBox = cellaView.findViewById(R.id.chkSelezionato);

        // The listener is attached before setChecked, so restoring the box below writes into this
        // row's own item. In the other order, a recycled checkbox's old listener would copy the
        // value into the item that row showed before.
        holder.selectedCheckBox.setOnCheckedChangeListener((compoundButton, selected) -> updateSelection(selection, compoundButton, selected));

        holder.nameView.setText(selection.getIngredient().getName());
        holder.selectedCheckBox.setChecked(selection.getSelected());

        if (selection.getIngredient().getImage() != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(selection.getIngredient().getImage(), 0, selection.getIngredient().getImage().length);
            Drawable resizedDrawable = new BitmapDrawable(this.activity.getResources(), BitmapUtils.resize(bitmap));
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
        } else {
            // Clears an image left by the ingredient a recycled row showed earlier.
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        cellaView.setTag(holder);

        return cellaView;
    }

    private static class IngredientCheckHolder {
        TextView nameView;
        CheckBox selectedCheckBox;
    }
}
