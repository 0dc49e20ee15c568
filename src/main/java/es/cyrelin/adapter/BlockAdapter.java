/*
 * Shows a list of names in a RecyclerView, each in upper case with a close button, and removes
 * them either at once or after a delay. A name put in the dismissed list has its row content
 * hidden until a task posted by scheduleRemoval removes it 3000 ms later. removeItem takes the
 * name out of both lists, tells the RecyclerView and drops it from IgnoreStore. Rows are looked up
 * again by name when a removal runs, since positions shift as other rows go.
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
import es.cyrelin.settings.IgnoreStore;

import java.util.ArrayList;
import java.util.HashMap;

public class BlockAdapter extends RecyclerView.Adapter {
	private ArrayList<String> items;
	private Handler handler = new Handler();
	/**
	 * Delayed removal tasks, keyed by name, filled by scheduleRemoval.
	 */
	private HashMap<String, Runnable> pendingRemovals = new HashMap<>();
	/**
	 * Names whose removal is scheduled; they are compared by value, so duplicate names share this
	 * state.
	 */
	private ArrayList<String> dismissed;
	boolean pending;
	private Activity activity;

	public BlockAdapter(Activity activity, ArrayList<String> items) {
		this.items = items;
		this.activity = activity;
		dismissed = new ArrayList<>();
	}

	@Override
	public BlockAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
		return new BlockAdapter.ItemHolder(v);
	}

	public String getItem(int position) {
		return items.get(position);
	}

	@SuppressLint({"RecyclerView", "SetTextI18n"})
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		BlockAdapter.ItemHolder holder = (ItemHolder) viewHolder;
		final String nameValue = items.get(position);
		holder.nameView.setText(nameValue.toUpperCase());
		// Rows are reused, so visibility must be set both ways, or a recycled row could stay
		// hidden for a name that is not dismissed.
		if (dismissed.contains(nameValue)) {
			holder.content.setVisibility(View.GONE);
		} else {
			holder.content.setVisibility(View.VISIBLE);
		}
		holder.closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// indexOf returns -1 if the name is already gone; items.get then throws and the
				// catch ignores the click.
				try {
					// La posición puede haber cambiado tras borrar otros elementos.
					removeItem(items.indexOf(nameValue));
				} catch (Exception ignored) {
				}
			}
		});
	}

	public boolean isPending() {
		return pending;
	}

	/**
	 * Example: with items [a, b, c], scheduleRemoval(2) hides c's row at once; if a is removed
	 * before 3000 ms pass, indexOf(c) is 1 when the task runs, so position 1 is removed.
	 */
	public void scheduleRemoval(int position) {
		final String item = items.get(position);
		if (!dismissed.contains(item)) {
			dismissed.add(item);
			notifyItemChanged(position);
			Runnable pendingRemovalRunnable = new Runnable() {
				@Override
				public void run() {
					removeItem(items.indexOf(item));
				}
			};
			handler.postDelayed(pendingRemovalRunnable, 3000);
			pendingRemovals.put(item, pendingRemovalRunnable);
		}
	}

	/**
	 * The dismissed mark is cleared first, so the same text added again later shows its content.
	 */
	public void removeItem(int position) {
		String item = items.get(position);
		if (dismissed.contains(item)) {
			dismissed.remove(item);
		}
		if (items.contains(item)) {
			items.remove(position);
			notifyItemRemoved(position);
			new IgnoreStore().removeIgnore(activity, item);
		}
	}
	
	public boolean isDismissed(int position){
		String item = items.get(position);
		return dismissed.contains(item);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	static class ItemHolder extends RecyclerView.ViewHolder {
		public View root;
		TextView nameView;
		RelativeLayout content;
		ImageButton closeButton;

		public ItemHolder(View itemView) {
			super(itemView);
			root = itemView;
			content = (RelativeLayout) itemView.findViewById(R.id.item_content);
			nameView = (TextView) itemView.findViewById(R.id.item_name);
			closeButton = (ImageButton) itemView.findViewById(R.id.item_close);
		}
	}
}
