/*
 * Shows a list of nicks, each with its initial on a letter badge, and narrows the list through the
 * Filter while keeping the full list for later searches. names holds every nick and shownNames
 * holds the ones on screen. Both start as the same list, and each filter result replaces
 * shownNames with a new list. Binding, counting and taps all read shownNames, so a tapped position
 * maps to the nick that is visible and goes to the host's onUserSelected.
 */
package es.cyrelin.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import es.cyrelin.R;
import es.cyrelin.core.ChatScreen;
import es.cyrelin.views.RoundedLetterView;

import java.util.ArrayList;
import java.util.Random;

/**
 * The users dialog's list, like UserListAdapter but in a RecyclerView and filtered by the search
 * text. A tapped user goes to the activity's user selection.
 */
public class UserRecyclerAdapter extends RecyclerView.Adapter implements Filterable {

    private ChatScreen host;
    private RecyclerView recyclerView;
    private ArrayList<String> names;
    private ArrayList<String> shownNames;
    private static final int[] colors = {-37632, -2817799, -769226, -6543440, -10011977, -14064897, -15906911, -1871104,
            -11751600, -16743537, -8630785, -2817799, -16731905, -12627531, -8227049, -1086464, -689152, -5042417,
            -2080517};

    private View.OnClickListener userClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // NO_POSITION comes back for a view that is no longer bound to an item, such as one
            // being removed during a filter change, and such taps are ignored.
            int position = recyclerView.getChildAdapterPosition(view);
            if (position != RecyclerView.NO_POSITION) host.onUserSelected(shownNames.get(position));
        }
    };

    public UserRecyclerAdapter(Activity activity, ArrayList<String> names, RecyclerView recyclerView) {
        // The activity must implement ChatScreen, or this cast fails with a ClassCastException as
        // soon as the adapter is built.
        this.host = (ChatScreen) activity;
        this.names = names;
        // shownNames starts as the very list held in names, so the whole list is shown until the
        // first filter result arrives.
        this.shownNames = names;
        this.recyclerView = recyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_userlist, parent, false);
        view.setOnClickListener(userClickListener);
        return new UserHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        UserHolder holder = (UserHolder) viewHolder;
        String name = shownNames.get(position);
        holder.nameView.setText(name);
        // An empty name falls back to the letter "A".
        holder.letter.setTitleText(name.length() == 0 ? "A" : name.substring(0, 1).toUpperCase());
        // A new random entry is drawn on every bind, so a row's badge colour can change when it
        // scrolls back into view or the list is filtered again.
        holder.letter.setBackgroundColor(colors[new Random().nextInt(colors.length)]);
    }

    @Override
    public int getItemCount() {
        return shownNames.size();
    }

    /**
     * Keeps the names that contain the text, ignoring case.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The Filter runs this off the main thread. An empty text is contained in every
                // name, so it yields a new list holding all names.
                String text = constraint.toString().toLowerCase();
                ArrayList<String> found = new ArrayList<>();
                for (String name : names) {
                    if (name.toLowerCase().contains(text)) found.add(name);
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // This runs on the main thread. Only shownNames is swapped and the whole list is
                // redrawn, while names stays untouched for the next search.
                shownNames = (ArrayList<String>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    static class UserHolder extends RecyclerView.ViewHolder {

        RoundedLetterView letter;
        TextView nameView;

        UserHolder(View itemView) {
            super(itemView);
            letter = itemView.findViewById(R.id.letter);
            nameView = itemView.findViewById(R.id.username);
        }
    }
}
