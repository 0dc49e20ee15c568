/*
 * Lists menu entries, each a NamedValue whose name becomes the label and whose int value is used
 * as an image resource for the icon. getItem returns the label string rather than the NamedValue,
 * and the item id is the position.
 */
package es.cyrelin.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.cyrelin.R;
import es.cyrelin.chat.NamedValue;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<NamedValue> items;

    public MenuAdapter(Activity activity, ArrayList<NamedValue> items){
        this.items = items;
        this.activity = activity;
    }


    public String getLabel(int position){
        return items.get(position).getName();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getLabel(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final NamedValue item = items.get(position);

        LayoutInflater inflater = activity.getLayoutInflater();
        MenuHolder holder;

        if (convertView == null) {
            holder = new MenuHolder();
            // Inflating with a null parent means the root layout_ attributes of item_menu are not
            // applied; the lint warning about this is suppressed on the method.
            convertView = inflater.inflate(R.layout.item_menu, null);

            holder.label = convertView.findViewById(R.id.ulabel);
            holder.icon = convertView.findViewById(R.id.uitem);
            convertView.setTag(holder);
        } else {
            holder = (MenuHolder) convertView.getTag();
        }

        // Label and icon are set on every call, so a recycled row shows only the current entry.
        holder.label.setText(item.getName());
        holder.icon.setImageResource(item.getValue());

        return convertView;
    }

    private class MenuHolder {
        TextView label;
        ImageView icon;
    }

}
