/*
 * Shows a list of strings in a RecyclerView, each with a close button, and removes items either at
 * once or after a delay. markForRemoval marks an item, which makes bindHolder hide its content,
 * and posts a runnable that removes it 3 seconds later. removeItem clears the mark, drops the item
 * from the list passed to the constructor and removes the same string from FavoriteStore. Items
 * are tracked by string value, so equal strings share one mark.
 */
package es.cyrelin.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.cyrelin.R;
import es.cyrelin.settings.FavoriteStore;

import java.util.ArrayList;
import java.util.HashMap;

public class DismissibleListAdapter extends RecyclerView.Adapter {

    /**
     * Package-visible flag read only through isEnabled; nothing in this class sets it.
     */
    boolean enabled;
    private ArrayList<String> items;
    private ArrayList<String> markedItems;
    private Activity activity;
    private Handler handler = new Handler();
    /**
     * Keyed by the item string, so an equal string maps to the same entry; markForRemoval already
     * skips strings that are marked.
     */
    private HashMap<String, Runnable> pendingRemovals = new HashMap<>();

    public DismissibleListAdapter(Activity activity, ArrayList<String> values)
    {
        // The caller's list is kept by reference, so removals made here change it for the caller
        // too.
        this.items = values;
        this.activity = activity;
        markedItems = new ArrayList<>();
    }


    public ItemHolder createHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
        return new ItemHolder(view);
    }


    public String getItem(int position) {
        return items.get(position);
    }

    @SuppressLint({"RecyclerView", "SetTextI18n"})
    public void bindHolder(final ItemHolder holder, final int position) {
        final String item = items.get(position);
        holder.name.setText(item.toUpperCase());
        // A marked item keeps its row but its content is hidden until the delayed removal runs;
        // visibility is set both ways because holders are reused for other items.
        if(markedItems.contains(item))
            holder.content.setVisibility(View.GONE);
        else
            holder.content.setVisibility(View.VISIBLE);
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // La posición puede haber cambiado tras borrar otros elementos.
                    removeItem(items.indexOf(item));
                }catch(Exception ignored){}
            }
        });
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Marca o item e agenda sua remoção após 3 segundos
     * @param position Posição do item
     */
    public void markForRemoval(int position) {
        // A string that is already marked is left alone, so while it stays marked only one removal
        // is scheduled for it.
        final String item = items.get(position);
        if (!markedItems.contains(item)) {
            markedItems.add(item);
            notifyItemChanged(position);
            Runnable pendingRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    removeItem(items.indexOf(item));
                }
            };
            handler.postDelayed(pendingRemovalRunnable, 3000);
            // Entries are never taken out of this map, and nothing here cancels the
            // runnable.
            pendingRemovals.put(item, pendingRemovalRunnable);
        }
    }


    public void removeItem(int position) {
        // The mark is cleared before the item leaves the list so it does not outlive the item;
        // after removal the view is notified of that position and the string is removed from
        // FavoriteStore for this activity.
        String item = items.get(position);
        if(markedItems.contains(item))
            markedItems.remove(item);
        if (items.contains(item)) {
            items.remove(position);
            notifyItemRemoved(position);
            new FavoriteStore().removeFavorite(activity, item);
        }
    }

    /**
     * Indica si el elemento en la posición indicada está actualmente marcado para eliminación
     */
    public boolean isMarked(int position) {
        String item = items.get(position);
        return markedItems.contains(item);
    }

    @Override
    public int getItemCount(){
        return items.size();
    }

    @Override
    @SuppressLint({"RecyclerView", "SetTextI18n"})
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The adapter uses the raw RecyclerView.Adapter type, so the holder arrives as
        // RecyclerView.ViewHolder and is cast back to the ItemHolder built in createHolder.
        bindHolder((ItemHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    static class ItemHolder extends RecyclerView.ViewHolder {

        public View root;
        RelativeLayout content;
        TextView name;
        ImageButton closeButton;

        public ItemHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            this.content =  itemView.findViewById(R.id.item_content);
            this.name =  itemView.findViewById(R.id.item_name);
            this.closeButton =  itemView.findViewById(R.id.item_close);
        }

    }
}
