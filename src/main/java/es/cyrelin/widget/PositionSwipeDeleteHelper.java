/*
 * Adds swipe-to-close to a RecyclerView whose adapter is a TabAdapter. An ItemTouchHelper callback
 * allows left and right swipes but no dragging, and it blocks the first row and, in undo mode,
 * rows already marked. While a row moves it paints a red band and a delete icon behind it. A
 * finished swipe either marks the row for removal or closes the tab at once. The adapter is cast
 * at swipe time, so it must be a TabAdapter whenever a row can be swiped.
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
import es.cyrelin.adapter.TabAdapter;

public class PositionSwipeDeleteHelper {

	Activity activity;
	RecyclerView recyclerView;

	public PositionSwipeDeleteHelper(Activity activity, RecyclerView recyclerView) {
		this.activity = activity;
		this.recyclerView = recyclerView;
	}

	public void enableSwipeDelete() {

		// Zero drag flags turn off moving rows; LEFT | RIGHT is what super.getSwipeDirs hands back
		// for rows that may be swiped.
		ItemTouchHelper.SimpleCallback itemTouchCallback = new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

			Drawable deleteIcon;
			Drawable backgroundDrawable;
			int iconMargin;
			// This is set only when prepareResources managed to load the icon. It is cleared
			// whenever the row is drawn at rest (dX 0), so the next swipe builds the drawables
			// again.
			boolean iconPrepared;

			private void prepareResources() {
				backgroundDrawable = new ColorDrawable(Color.RED);
				deleteIcon = ContextCompat.getDrawable(activity, R.drawable.item_delete_white);
				if (deleteIcon != null) {
					Bitmap iconBmp = ((BitmapDrawable) deleteIcon).getBitmap();
					// The icon is scaled to a square with delete_icon_size on each side, which is
					// why the drawing code uses its width as its height too.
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
				int swipeFlags;
				// The row at adapter position 0 can never be swiped away.
				if (position == 0) {
					swipeFlags = 0;
				} else {
					TabAdapter adapter = (TabAdapter) recyclerView
							.getAdapter();
					// In undo mode, a row already marked for removal cannot be swiped a second
					// time.
					if (adapter.isEnabled() && adapter.isMarked(position)) {
						return 0;
					}
					swipeFlags = super.getSwipeDirs(recyclerView, viewHolder);
				}
				return swipeFlags;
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
				// callback is created.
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

					// On a right swipe the red band grows from the left edge by dX. With itemLeft
					// 0 and dX 150 it spans x 0 to 150, and the icon starts 10 px in from the left
					// edge.
					backgroundDrawable.setBounds(itemLeft, itemTop,
							itemLeft + ((int) dX), itemBottom);
					backgroundDrawable.draw(c);

					// This centres the icon vertically. For a 120 px row and a 48 px icon, top =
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

					// On a left swipe dX is negative, so itemRight + dX lies left of the right
					// edge. With itemRight 1080 and dX -200 the band spans x 880 to 1080.
					backgroundDrawable.setBounds(itemRight
							+ ((int) dX), itemTop,
							itemRight, itemBottom);
					backgroundDrawable.draw(c);

					int top = itemTop + (itemHeight - intrinsicHeight) / 2;
					// The icon is mirrored to the right side, ending iconMargin (10 px) before the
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
				// Dragging is off through zero drag flags, so no move is ever accepted.
				return false;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder,
                                 int swipeDir) {
				if (swipeDir == ItemTouchHelper.RIGHT
                        || swipeDir == ItemTouchHelper.LEFT) {
					final int position = viewHolder.getAdapterPosition();
					TabAdapter adapter = (TabAdapter) recyclerView
							.getAdapter();
					// With undo on, the row is only marked, so it stays listed and getSwipeDirs
					// blocks further swipes on it; otherwise the tab is closed at once.
					boolean undoMode = adapter.isEnabled();
					if (undoMode) {
						adapter.markForRemoval(position);
					} else {
						adapter.closeTab(position);
					}
				}
			}
		};

		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
		itemTouchHelper.attachToRecyclerView(recyclerView);
	}
}
