/*
 * Shows user names in a list, each with a round badge holding the first letter of the name on a
 * background color drawn at random from a fixed palette. The list of names passed in is kept by
 * reference and read by position in getView.
 */
package es.cyrelin.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.cyrelin.R;
import es.cyrelin.views.RoundedLetterView;

import java.util.ArrayList;
import java.util.Random;

public class UserListAdapter extends ArrayAdapter<String> {

    private Activity activity;
    private ArrayList<String> names = new ArrayList<>();
    /**
     * Color ints used as badge backgrounds; getView picks one at random from this array on each
     * call.
     */
    private static final int[] colors = {-37632, -2817799, -769226, -6543440, -10011977, -14064897, -15906911, -1871104,
            -11751600, -16743537, -8630785, -2817799, -16731905, -12627531, -8227049, -1086464, -689152, -5042417,
            -2080517};

    public UserListAdapter(Activity activity, ArrayList<String> names) {
        super(activity, android.R.layout.simple_list_item_1, names);
        this.names = names;
        this.activity = activity;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final String name = names.get(position);
        // A new Random is created on each call, so the color is not tied to the name and can
        // change whenever the row is redrawn.
        int color = colors[new Random().nextInt(colors.length)];

        UserHolder holder;
        if (convertView == null) {
            holder = new UserHolder();

            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.item_userlist, parent, false);

            holder.letter = convertView.findViewById(R.id.letter);
            holder.nameView = convertView.findViewById(R.id.username);


            convertView.setTag(holder);
        } else {
            holder = (UserHolder) convertView.getTag();
        }

        if (name != null){

            holder.nameView.setText(name);
            // An empty name shows "A" in the badge; otherwise the first character is upper-cased,
            // so "maria" gives "M".
            if (name.length() == 0){
                holder.letter.setTitleText("A");
            } else{
                String letter = name.substring(0, 1).toUpperCase();
                holder.letter.setTitleText(letter);
            }

            if (position%2 == 0){
                holder.letter.setBackgroundColor(color);
            }
            else{
                holder.letter.setBackgroundColor(color);
            }


        }

        return convertView;
    }

    /**
     * Caches the badge view and the name TextView of each inflated row so reused rows skip
     * findViewById.
     */
    private class UserHolder {

        RoundedLetterView letter;
        TextView nameView;
    }
}
