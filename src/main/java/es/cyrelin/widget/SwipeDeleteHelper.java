/*
 * Adds swipe-to-delete to a RecyclerView whose adapter is a BlockAdapter. An ItemTouchHelper
 * callback allows left and right swipes without dragging and paints a red band and a delete icon
 * behind the moving row. A completed swipe either schedules the row for removal when the adapter
 * is in pending mode, or removes it at once and passes its name to the ItemDeleteListener. The
 * listener is called directly in onSwiped, so setDeleteListener has to run before the first swipe
 * that removes a row outright.
 */
package es.cyrelin.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import es.cyrelin.R;
import es.cyrelin.adapter.BlockAdapter;

public class SwipeDeleteHelper {

	Activity activity;
	RecyclerView recyclerView;

	/**
	 * This receives the name of each row removed outright; rows only scheduled for removal are not
	 * reported through it.
	 */
	ItemDeleteListener listener;

	public interface ItemDeleteListener {
		void onItemDelete(String blockedName);
	}

	public SwipeDeleteHelper(Activity activity, RecyclerView recyclerView) {
		this.activity = activity;
		this.recyclerView = recyclerView;
	}

	public void enableSwipeDelete() {

		// No drag flags, so rows cannot be moved; the LEFT and RIGHT flags are what
		// super.getSwipeDirs returns for swipeable rows.
		ItemTouchHelper.SimpleCallback itemTouchCallback = new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

			Drawable deleteIcon;
			Drawable backgroundDrawable;
			int iconMargin;
			// This is true only after prepareResources loaded the icon. It is reset when the row
			// is drawn at dX 0, so each new swipe rebuilds the drawables.
			boolean iconPrepared;

			private void prepareResources() {
				backgroundDrawable = new ColorDrawable(Color.RED);
				deleteIcon = ContextCompat.getDrawable(activity, R.drawable.item_delete_white);
				if (deleteIcon != null) {
					Bitmap iconBmp = ((BitmapDrawable) deleteIcon).getBitmap();
					// The icon becomes a square of delete_icon_size by delete_icon_size, so the
					// drawing code takes its height to equal its width.
					iconBmp = Bitmap.createScaledBitmap(
                            iconBmp,
                            (int) activity.getResources().getDimension(
                                    R.dimen.delete_icon_size),
                            (int) activity.getResources().getDimension(
                                    R.dimen.delete_icon_size), true);
					deleteIcon = new BitmapDrawable(activity.getResources(),
							iconBmp);
					iconMargin = 10;
					iconPrepared = true;
				}
			}

			@Override
			public int getSwipeDirs(final RecyclerView recyclerView,
					final RecyclerView.ViewHolder viewHolder) {
				final int position = viewHolder.getAdapterPosition();
				BlockAdapter adapter = (BlockAdapter) recyclerView.getAdapter();
				// While pending mode is on, a row already dismissed cannot be swiped again; any
				// other row gets the default LEFT | RIGHT.
				if (adapter.isPending() && adapter.isDismissed(position)) {
					return 0;
				}
				return super.getSwipeDirs(recyclerView, viewHolder);
			}

			@Override
			public void onChildDraw(Canvas c, RecyclerView recyclerView,
					RecyclerView.ViewHolder viewHolder, float dX, float dY,
					int actionState, boolean isCurrentlyActive) {
				super.onChildDraw(c, recyclerView, viewHolder, dX, dY,
						actionState, isCurrentlyActive);
				View itemView = viewHolder.itemView;

				// skip holders without an adapter position
				if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
					return;
				}

				// The drawables are created on the first frame drawn after a reset rather than
				// when the callback is built.
				if (!iconPrepared) {
					prepareResources();
				}

				// reload the resources on the next swipe
				if (dX == 0) {
					iconPrepared = false;
				}

				if (dX > 0) {
					int itemRight = itemView.getRight();
					int itemLeft = itemView.getLeft();
					int itemTop = itemView.getTop();
					int itemBottom = itemView.getBottom();
					int itemHeight = itemBottom - itemTop;

					int intrinsicWidth = deleteIcon.getIntrinsicWidth();
					int intrinsicHeight = intrinsicWidth;

					// A right swipe fills red from the left edge to itemLeft + dX. For itemLeft 0
					// and dX 150 that is x 0 to 150, with the icon 10 px in from the left.
					backgroundDrawable.setBounds(itemLeft, itemTop,
							itemLeft + ((int) dX), itemBottom);
					backgroundDrawable.draw(c);

					// This centres the icon vertically. With a row 120 px high and an icon 48 px
					// high, top = itemTop + 36.
					int top = itemTop + (itemHeight - intrinsicHeight) / 2;
					int left = itemLeft + iconMargin;
					int right = itemLeft + iconMargin + intrinsicWidth;
					int bottom = top + intrinsicHeight;

					deleteIcon.setBounds(left, top, right, bottom);
					deleteIcon.draw(c);
					super.onChildDraw(c, recyclerView, viewHolder, dX, dY,
							actionState, isCurrentlyActive);
				}

				if (dX < 0) {

					int itemRight = itemView.getRight();
					int itemLeft = itemView.getLeft();
					int itemTop = itemView.getTop();
					int itemBottom = itemView.getBottom();
					int itemHeight = itemBottom - itemTop;

					int intrinsicWidth = deleteIcon.getIntrinsicWidth();
					int intrinsicHeight = intrinsicWidth;

					// A left swipe has negative dX, so the band runs from itemRight + dX to
					// itemRight. For itemRight 1080 and dX -200 that is x 880 to 1080.
					backgroundDrawable.setBounds(itemRight
							+ ((int) dX), itemTop,
							itemRight, itemBottom);
					backgroundDrawable.draw(c);

					int top = itemTop + (itemHeight - intrinsicHeight) / 2;
					// The icon sits against the right side, its right edge iconMargin (10 px)
					// inside the row.
					int left = itemRight - iconMargin - intrinsicWidth;
					int right = itemRight - iconMargin;
					int bottom = top + intrinsicHeight;

					deleteIcon.setBounds(left, top, right, bottom);
					deleteIcon.draw(c);
					super.onChildDraw(c, recyclerView, viewHolder, dX, dY,
							actionState, isCurrentlyActive);
				}
			}

			@Override
			public boolean onMove(RecyclerView recyclerView,
					RecyclerView.ViewHolder viewHolder,
					RecyclerView.ViewHolder target) {
				// Dragging is disabled by the zero drag flags, so a move is never accepted.
				return false;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder,
                                 int swipeDir) {
				if (swipeDir == ItemTouchHelper.RIGHT
                        || swipeDir == ItemTouchHelper.LEFT) {
					final int position = viewHolder.getAdapterPosition();
					BlockAdapter adapter = (BlockAdapter) recyclerView
							.getAdapter();
					// Pending mode decides between a removal that can still be undone and an
					// immediate one.
					boolean undoMode = adapter.isPending();
					// The name is read before remove, because afterwards the position may point at
					// another item or be out of range.
					String blockedName = adapter.getItem(position);
					// A scheduled row stays listed, so no listener call happens yet; only the
					// immediate branch reports the name.
					if (undoMode) {
						adapter.scheduleRemoval(position);
					} else {
						adapter.removeItem(position);
						listener.onItemDelete(blockedName);
					}
				}
			}
		};

		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
		itemTouchHelper.attachToRecyclerView(recyclerView);
	}

	public void setDeleteListener(ItemDeleteListener listener) {
		this.listener = listener;
	}
}
