/*
 * Shows beverages grouped under category headers in an expandable list, and adds a beverage to the
 * current order when its row is tapped. Groups come from the category list, and children come from
 * the map entry keyed by the category's name, so getChild and getChildrenCount share the same
 * lookup. A tap builds a fresh BeverageOrderLine for one unit, stamped with a generated id, the
 * activity's user id and the current time. It then hands that line to the activity. Positions
 * double as ids, which is why hasStableIds returns false.
 */
package adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import app.print.BitmapUtils;
import app.print.IdGenerator;

import com.zallerex.ordersmanager.MainActivity;
import com.zallerex.ordersmanager.R;

import models.Beverage;
import models.BeverageCategory;
import models.BeverageOrderLine;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BeverageExpandableAdapter extends BaseExpandableListAdapter {

    private final MainActivity activity;
    /**
     * Keyed by category name. A category with no entry shows as an empty group instead of failing.
     */
    private final HashMap<String, ArrayList<Beverage>> beveragesByCategory;
    private final ArrayList<BeverageCategory> categories;
    private final int childLayoutId;

    public BeverageExpandableAdapter(MainActivity activity, int childLayoutId, ArrayList<BeverageCategory> categories, HashMap<String, ArrayList<Beverage>> beveragesByCategory) {
        this.childLayoutId = childLayoutId;
        this.activity = activity;
        this.beveragesByCategory = beveragesByCategory;
        this.categories = categories;
    }

    private void addBeverageToOrder(Beverage beverage, View view) {
        BeverageOrderLine line = new BeverageOrderLine();

        line.setBeverage(beverage);
        // Every tap creates a new line with its own id; this method does not look for an existing
        // line for the same beverage.
        line.setId(IdGenerator.generate());
        line.setBeverageId(beverage.getId());
        line.setUserId(this.activity.userId);
        line.setPrinted(false);
        line.setCreationDate(new Date());
        line.setQuantity(1);

        this.activity.addBeverage(line);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Returns null when the category has no entry in the map; getChildrenCount reports zero in
        // that same case.
        ArrayList<Beverage> beverages = beveragesByCategory.get(categories.get(groupPosition).getName());

        if (beverages != null) {
            return beverages.get(childPosititon);
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The position is the id, so ids shift when beverages are added or removed.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // The cast relies on the group having a beverage list, since getChild returns null
        // otherwise.
        final Beverage beverage = (Beverage) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = activity
                    .getLayoutInflater();
            convertView = infalInflater.inflate(childLayoutId, parent, false);
        }

        // Rebinding the listener each time keeps a reused row adding the beverage now shown in it.
        convertView.setOnClickListener(view -> addBeverageToOrder(beverage, view));

        BeverageViewHolder holder = new BeverageViewHolder();
        holder.nameView = convertView.findViewById(R.id.txvNomeBevanda);
        // Only the name is shown here, without the cost used in the catalog list.
        holder.nameView.setText(beverage.getName());

        if (beverage.getImage() != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(beverage.getImage(), 0, beverage.getImage().length);
            Drawable resizedDrawable = new BitmapDrawable(this.activity.getResources(), BitmapUtils.resize(bitmap));
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
        } else {
            // Clears any image a recycled row kept from the beverage it showed before.
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<Beverage> beverages = beveragesByCategory.get(categories.get(groupPosition).getName());

        if (beverages != null) {
            return beverages.size();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        BeverageCategory category = (BeverageCategory) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = this.activity.getLayoutInflater();
            // Headers reuse the same row layout and text view as the dish adapter.
            convertView = inflater.inflate(R.layout.listview_portata_header_row,
                    parent, false);
        }

        TextView txvBevandaCategoria = convertView
                .findViewById(R.id.txvTipoPortata);
        txvBevandaCategoria.setTypeface(null,Typeface.BOLD);
        txvBevandaCategoria.setText(category.getName());

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private static class BeverageViewHolder {
        TextView nameView;
    }
}
