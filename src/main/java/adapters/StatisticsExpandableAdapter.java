/*
 * Shows statistics as an expandable list in which each group is a category string. Its children
 * are the StatisticsItems stored under that string in the map. Child rows show a description and a
 * quantity. Each group header shows the category followed by the total of its children's
 * quantities, summed again on every header bind. No click listeners are set on any row.
 */
package adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zallerex.ordersmanager.Activities.Statistics.StatisticsActivity;
import com.zallerex.ordersmanager.R;

import models.StatisticsItem;

import java.util.ArrayList;
import java.util.HashMap;

public class StatisticsExpandableAdapter extends BaseExpandableListAdapter {

    private final StatisticsActivity activity;
    private final HashMap<String, ArrayList<StatisticsItem>> itemsByCategory;
    /**
     * Group order comes from this list, and each string is also the map key for that group's
     * items.
     */
    private final ArrayList<String> categories;
    private final int childLayoutId;

    public StatisticsExpandableAdapter(StatisticsActivity activity, int childLayoutId, ArrayList<String> categories, HashMap<String, ArrayList<StatisticsItem>> itemsByCategory) {
        this.categories = categories;
        this.childLayoutId = childLayoutId;
        this.activity = activity;
        this.itemsByCategory = itemsByCategory;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // The category string itself is the key, so a category missing from the map yields null
        // here.
        ArrayList<StatisticsItem> items = itemsByCategory.get(categories.get(groupPosition));

        if (items != null) {
            return items.get(childPosititon);
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // Relies on the group having an item list, since getChild returns null otherwise.
        final StatisticsItem item = (StatisticsItem) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = activity
                    .getLayoutInflater();
            convertView = infalInflater.inflate(childLayoutId, parent, false);
        }

        StatisticsViewHolder holder = new StatisticsViewHolder();
        holder.descriptionView = convertView.findViewById(R.id.txvDescrizione);
        // Either text view may be absent from the child layout passed in, and then that value is
        // simply not shown.
        if (holder.descriptionView != null) {
            holder.descriptionView.setText(item.getDescription());
        }
        holder.quantityView = convertView.findViewById(R.id.txvQuantita);
        if (holder.quantityView != null) {
            // String.valueOf is needed because setText with a bare int would be taken as a string
            // resource id.
            holder.quantityView.setText(String.valueOf(item.getQuantity()));
        }

        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<StatisticsItem> items = itemsByCategory.get(categories.get(groupPosition));

        if (items != null) {
            return items.size();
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
        String category = (String) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = this.activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.listview_portata_header_row,
                    parent, false);
        }

        // Recomputed from the map on each bind. For example, items with quantities 2, 3 and 5
        // under category "A" give the header "A 10".
        int totalQuantity = 0;
        TextView txvCategoria = convertView
                .findViewById(R.id.txvTipoPortata);
        txvCategoria.setTypeface(null,Typeface.BOLD);

        ArrayList<StatisticsItem> items = itemsByCategory.get(category);
        // A category without an entry in the map shows a total of 0.
        if (items != null) {
            for (StatisticsItem item : items){
                totalQuantity = totalQuantity + item.getQuantity();
            }
        }

        txvCategoria.setText(category + " " + totalQuantity);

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

    private static class StatisticsViewHolder {
        TextView descriptionView;
        TextView quantityView;
    }
}
