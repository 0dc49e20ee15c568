/*
 * Adds swipe-to-delete to a RecyclerView whose adapter is a DismissibleListAdapter. An
 * ItemTouchHelper callback permits left and right swipes but no dragging, and it paints a red band
 * with a delete icon behind the row as it slides. A completed swipe either marks the row when the
 * adapter's undo mode is on, or removes it and hands its text to the TextDeleteListener. The
 * listener is used directly, so it must be set through setDeleteListener before a row can be
 * removed outright.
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
import es.cyrelin.adapter.DismissibleListAdapter;

public class TextSwipeDeleteHelper {
	
	Activity activity;
	RecyclerView recyclerView;
	
	/**
	 * This is told the text of each row removed at once; rows only marked for removal do not reach
	 * it.
	 */
	TextDeleteListener listener;
	
	public interface TextDeleteListener {
		void onItemDelete(String name);
	}
	
	public TextSwipeDeleteHelper(Activity activity, RecyclerView recyclerView) {
		this.activity = activity;
		this.recyclerView = recyclerView;
	}

	public void enableSwipeDelete() {

		// Zero drag flags stop rows from being moved; the LEFT and RIGHT flags are what
		// super.getSwipeDirs hands back for rows allowed to swipe.
		ItemTouchHelper.SimpleCallback itemTouchCallback = new ItemTouchHelper.SimpleCallback(
				0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

			Drawable deleteIcon;
			Drawable backgroundDrawable;
			int iconMargin;
			// This becomes true only when prepareResources obtained the icon. It is cleared when
			// the row is drawn at rest (dX 0), so the next swipe loads fresh drawables.
			boolean iconPrepared;

			private void prepareResources() {
				backgroundDrawable = new ColorDrawable(Color.RED);
				deleteIcon = ContextCompat.getDrawable(activity, R.drawable.item_delete_white);
				if (deleteIcon != null) {
					Bitmap iconBmp = ((BitmapDrawable) deleteIcon).getBitmap();
					// The icon is scaled to delete_icon_size on both sides, so its intrinsic
					// height equals its width, which the drawing code relies on.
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
				DismissibleListAdapter adapter = (DismissibleListAdapter) recyclerView
						.getAdapter();
				// In undo mode, a row already marked for removal is locked against a second swipe.
				if (adapter.isEnabled() && adapter.isMarked(position)) {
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

				// The drawables are built on the first frame drawn after a reset, not when the
				// callback object is created.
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

					// A right swipe paints red from itemLeft to itemLeft + dX. For itemLeft 0 and
					// dX 150 the band covers x 0 to 150, and the icon starts 10 px from the left.
					backgroundDrawable.setBounds(itemLeft, itemTop,
							itemLeft + ((int) dX), itemBottom);
					backgroundDrawable.draw(c);

					// This centres the icon vertically. A 120 px row with a 48 px icon gives top =
					// itemTop + (120 - 48) / 2 = itemTop + 36.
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

					// On a left swipe dX is below zero, so the band spans itemRight + dX to
					// itemRight. For itemRight 1080 and dX -200 that is x 880 to 1080.
					backgroundDrawable.setBounds(itemRight
							+ ((int) dX), itemTop,
							itemRight, itemBottom);
					backgroundDrawable.draw(c);

					int top = itemTop + (itemHeight - intrinsicHeight) / 2;
					// The icon is placed at the right side, ending iconMargin (10 px) before the
					// row's right edge.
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
				// Dragging is off through the zero drag flags, so any move is refused.
				return false;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder,
                                 int swipeDir) {
				if (swipeDir == ItemTouchHelper.RIGHT
                        || swipeDir == ItemTouchHelper.LEFT) {
					final int position = viewHolder.getAdapterPosition();
					DismissibleListAdapter adapter = (DismissibleListAdapter) recyclerView
							.getAdapter();
					boolean undoMode = adapter.isEnabled();
					// The text is taken before removeItem, because afterwards the position can
					// refer to another row or lie past the end.
					String name = adapter.getItem(position);
					if (undoMode) {
						// A marked row stays listed and cannot be swiped again while undo mode
						// holds, and the listener is not called for it.
						adapter.markForRemoval(position);
					} else {
						adapter.removeItem(position);
						listener.onItemDelete(name);
					}
				}
			}
		};
		
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
		itemTouchHelper.attachToRecyclerView(recyclerView);
	}

	public void setDeleteListener(TextDeleteListener listener) {
		this.listener = listener;
	}
}
