/*
 * Lists the options of a user menu, each a UserMenuItem with a name, an icon resource and an id.
 * Callers map a tapped position to an action through getActionId, while getItem returns only the
 * name string.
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
import es.cyrelin.chat.UserMenuItem;

import java.util.ArrayList;

public class UserOptionAdapter extends BaseAdapter{
    private Activity activity;
    private ArrayList<UserMenuItem> items;

    public UserOptionAdapter(Activity activity, ArrayList<UserMenuItem> items){
        this.activity = activity;
        this.items = items;
    }


    public String getName(int position){
        return items.get(position).getName();
    }

    /**
     * Positions follow the list passed to the constructor, which is kept by reference, so changes
     * to it shift which id a position returns.
     */
    public int getActionId(int position){return items.get(position).getId();}

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getName(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = activity.getLayoutInflater();
        UserMenuItem item = items.get(position);
        UserItemHolder holder;


        if (convertView == null) {
            holder = new UserItemHolder();
            // Inflated with no parent, so the root layout_ attributes of item_user are not
            // applied; the lint warning about this is suppressed on the method.
            convertView = inflater.inflate(R.layout.item_user, null);

            holder.name = convertView.findViewById(R.id.item_name);
            holder.icon = convertView.findViewById(R.id.item_icon);
            holder.line = convertView.findViewById(R.id.item_line);

            convertView.setTag(holder);
        } else {
            holder = (UserItemHolder) convertView.getTag();
        }
        // Name and icon are set on every call, so a recycled row shows only its current option.
        holder.name.setText(item.getName());
        holder.icon.setImageResource(item.getIconRes());
        // The divider line is hidden on every row, whether newly inflated or reused.
        holder.line.setVisibility(View.GONE);

        return convertView;
    }

    private class UserItemHolder {

        TextView name;
        ImageView icon;
        View line;
    }
}
