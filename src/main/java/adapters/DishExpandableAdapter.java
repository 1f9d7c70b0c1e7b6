/*
 * Lists courses grouped by dish category in an expandable list, and adds a course to the current
 * order when its row is tapped. The category list supplies the groups. Each group's children are
 * the map entry under that category's name, looked up the same way in getChild and
 * getChildrenCount. A tap wraps the course in a new Dish with a generated id, the activity's user
 * id, the current time, one unit, serving order 1 and empty ingredient lists. That dish then goes
 * to activity.addPortata. Ids are plain positions, matching hasStableIds returning false.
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

import models.Course;
import models.Dish;
import models.DishCategory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DishExpandableAdapter extends BaseExpandableListAdapter {

    private final MainActivity activity;
    /**
     * Keyed by DishCategory name. Categories missing from the map render as empty groups.
     */
    private final HashMap<String, ArrayList<Course>> dishesByCategory;
    private final ArrayList<DishCategory> categories;
    private final int childLayoutId;

    public DishExpandableAdapter(MainActivity activity, int childLayoutId, ArrayList<DishCategory> categories, HashMap<String, ArrayList<Course>> dishesByCategory) {
        this.activity = activity;
        this.childLayoutId = childLayoutId;
        this.dishesByCategory = dishesByCategory;
        this.categories = categories;
    }

    private void addCourseToOrder(Course course, View view) {
        // A new Dish is built on each tap, so repeated taps on the same course yield separate
        // dishes with different ids.
        Dish dish = new Dish();

        dish.setCourse(course);
        dish.setId(IdGenerator.generate());
        dish.setCourseId(course.getId());
        dish.setUserId(this.activity.userId);
        // Both ingredient lists start empty, so the dish begins with no additions or removals.
        dish.setAddedIngredients(new ArrayList<>());
        dish.setRemovedIngredients(new ArrayList<>());
        dish.setPrinted(false);
        dish.setCreationDate(new Date());
        dish.setQuantity(1);
        dish.setServingOrder(1);

        this.activity.addPortata(dish);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Null when the category has no map entry; getChildrenCount returns zero for the same
        // case.
        ArrayList<Course> courses = dishesByCategory.get(categories.get(groupPosition).getName());

        if (courses != null) {
            return courses.get(childPosititon);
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

        // Relies on getChild finding a course list for this group.
        final Course course = (Course) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = activity
                    .getLayoutInflater();
            convertView = infalInflater.inflate(childLayoutId, parent, false);
        }

        // Replaced on each bind so a recycled row adds the course it currently shows.
        convertView.setOnClickListener(view -> addCourseToOrder(course, view));

        DishViewHolder holder = new DishViewHolder();
        holder.nameView = convertView.findViewById(R.id.txvNomePortata);
        holder.nameView.setText(course.getName());

        if (course.getImage() != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(course.getImage(), 0, course.getImage().length);
            Drawable resizedDrawable = new BitmapDrawable(this.activity.getResources(), BitmapUtils.resize(bitmap));
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
        } else {
            // A recycled row may still hold an earlier course's image, so it is cleared here.
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<Course> courses = dishesByCategory.get(categories.get(groupPosition).getName());

        if (courses != null) {
            return courses.size();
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
        DishCategory category = (DishCategory) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = this.activity.getLayoutInflater();
            // Same header layout and text id as the beverage adapter.
            convertView = inflater.inflate(R.layout.listview_portata_header_row,
                    parent, false);
        }

        TextView txvDishCategoria = convertView
                .findViewById(R.id.txvTipoPortata);
        txvDishCategoria.setTypeface(null,Typeface.BOLD);
        txvDishCategoria.setText(category.getName());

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

    private static class DishViewHolder {
        TextView nameView;
    }
}
