package es.cyrelin.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.cyrelin.R;
import es.cyrelin.chat.MessageBuffer;
import es.cyrelin.core.ChatScreen;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tab strip adapter bound to the hosting activity, which must implement ChatScreen to move
 * the ViewPager and record open tabs.
 */
public class TabAdapter extends RecyclerView.Adapter {

    boolean enabled;
    private ArrayList<MessageBuffer> tabs;
    private ArrayList<MessageBuffer> dismissedTabs;
    private Activity activity;
    private ChatScreen host;
    /**
     * Index of the highlighted tab; it is not adjusted when tabs are removed, so it can point at
     * another tab afterwards.
     */
    int selected = 0;
    private Handler handler = new Handler();
    private HashMap<MessageBuffer, Runnable> pendingRemovals = new HashMap<>();

    public TabAdapter(Activity activity, ArrayList<MessageBuffer> values)
    {
        this.tabs = values;
        this.activity = activity;
        dismissedTabs = new ArrayList<>();
        try {
            // If the activity is not a ChatScreen it is finished and host stays null, so
            // later clicks would throw.
            this.host = (ChatScreen) this.activity;
        } catch(ClassCastException e) {
            activity.finish();
        }
    }


    public TabHolder createHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tab, parent, false);
        return new TabHolder(view);
    }

    public void markForRemoval(int position) {
        final MessageBuffer buffer = tabs.get(position);
        if (!dismissedTabs.contains(buffer)) {
            dismissedTabs.add(buffer);
            notifyItemChanged(position);
            Runnable pendingRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    // Finds the tab again by identity because positions may have shifted in the 3
                    // seconds; a tab that is already closed, or gone from a new list, is left.
                    if (tabs.contains(buffer)) closeTab(tabs.indexOf(buffer));
                }
            };
            handler.postDelayed(pendingRemovalRunnable, 3000);
            pendingRemovals.put(buffer, pendingRemovalRunnable);
        }
    }

    @SuppressLint({"RecyclerView", "SetTextI18n"})
    public void bindHolder(final TabHolder holder, final int position) {
        final MessageBuffer buffer = tabs.get(position);
        // El tipo 3 es la pestaña de estado, que no se puede cerrar
        if(buffer.getType() == MessageBuffer.STATUS){
            holder.name.setText("STATUS");
            holder.closeButton.setVisibility(View.GONE);
        }else{
            holder.name.setText(buffer.getName().toUpperCase());
            holder.closeButton.setVisibility(View.VISIBLE);
        }

        holder.icon.setBackgroundResource(buffer.getIconRes());
        if(buffer.getUnread() > 0){
            holder.notifications.setVisibility(View.VISIBLE);
            holder.notifications.setText(Integer.toString(buffer.getUnread()));
        }else{
            holder.notifications.setVisibility(View.GONE);
        }
        // Every bind repaints both the highlight and the visibility, because recycled holders keep
        // whatever state they had.
        if(position == selected)
            holder.layout.setBackgroundColor(activity.getResources().getColor(R.color.colorHint));
        else
            holder.layout.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
        if(dismissedTabs.contains(buffer))
            holder.layout.setVisibility(View.GONE);
        else {
            holder.layout.setVisibility(View.VISIBLE);
            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tab position is assumed to match the ViewPager page index; it is looked
                    // up at click time, as tabs before it may have closed since the bind.
                    host.getViewPager().setCurrentItem(tabs.indexOf(buffer));
                    selectTab(tabs.indexOf(buffer));
                }
            });
        }
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // La posición puede haber cambiado tras cerrar otras pestañas.
                    closeTab(tabs.indexOf(buffer));
                }catch(Exception ignored){}
            }
        });

    }

    /**
     * Replaces the list without notifying; callers must trigger a refresh themselves.
     */
    public void setTabs(ArrayList<MessageBuffer> tabs){
        this.tabs = tabs;
    }


    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Tells the host the tab is closed using its lower-cased name, then removes the row.
     */
    public void closeTab(int position) {
        MessageBuffer item = tabs.get(position);
        if(dismissedTabs.contains(item))
            dismissedTabs.remove(item);
        if (tabs.contains(item)) {
            tabs.remove(position);
            host.closeConversation(item.getName().toLowerCase(), false);
            notifyItemRemoved(position);
        }
    }

    /**
     * Indica si la pestaña en la posición indicada está actualmente marcada para eliminación
     */
    public boolean isMarked(int position) {
        MessageBuffer item = tabs.get(position);
        return dismissedTabs.contains(item);
    }

    public void selectTab(int position) {
        if(position != RecyclerView.NO_POSITION) {
            selected = position;
            // The full data-set refresh also redraws the old selection, which notifyItemChanged
            // alone would leave highlighted.
            this.notifyItemChanged(position);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount(){
        return tabs.size();
    }

    @Override
    @SuppressLint({"RecyclerView", "SetTextI18n"})
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TabHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    static class TabHolder extends RecyclerView.ViewHolder {

        public View root;
        RelativeLayout content;
        RelativeLayout layout;
        ImageView icon;
        TextView name;
        TextView notifications;
        ImageButton closeButton;

        public TabHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            this.content =  itemView.findViewById(R.id.tab_content);
            this.layout = itemView.findViewById(R.id.tab_layout);
            this.icon =  itemView.findViewById(R.id.tab_icon);
            this.name =  itemView.findViewById(R.id.tab_name);
            this.notifications =  itemView.findViewById(R.id.tab_notifications);
            this.closeButton = itemView.findViewById(R.id.tab_close);

        }

    }
}
