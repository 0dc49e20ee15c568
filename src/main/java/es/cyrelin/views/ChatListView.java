/*
 * Watches the list's own scroll callbacks and turns each move made while a scroll is in progress
 * into onScrollUp or onScrollDown. The direction compares the first visible item's position and
 * its top offset with the values saved by the previous callback.
 */
package es.cyrelin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * The message list of a chat page; tells its ScrollListener which way the user scrolls it.
 */
public class ChatListView extends ListView {

    public interface ScrollListener {
        void onScrollUp();

        void onScrollDown();
    }

    private ScrollListener scrollListener;
    /**
     * The state starts idle, so callbacks before any scroll-state change report nothing.
     */
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    private int oldFirstVisibleItem;
    private int oldTop;

    public ChatListView(Context context) {
        super(context);
        init();
    }

    public ChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setOnDetectScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    private void init() {
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                scrollState = state;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View first = view.getChildAt(0);
                // An empty list has no child, so its top counts as 0.
                int top = first != null ? first.getTop() : 0;
                // Solo los desplazamientos del usuario; los mensajes nuevos también mueven la lista
                if (scrollListener != null && scrollState != SCROLL_STATE_IDLE) {
                    // A smaller first index, or the same item sitting lower (its top going from
                    // -40 to -10), means earlier items came into view, which counts as up. The
                    // opposite counts as down, and no change reports nothing.
                    if (firstVisibleItem < oldFirstVisibleItem
                            || (firstVisibleItem == oldFirstVisibleItem && top > oldTop)) {
                        scrollListener.onScrollUp();
                    } else if (firstVisibleItem > oldFirstVisibleItem
                            || (firstVisibleItem == oldFirstVisibleItem && top < oldTop)) {
                        scrollListener.onScrollDown();
                    }
                }
                // The position is saved on every callback, idle or not, so a reported move is
                // measured from the latest layout and not from before new messages arrived.
                oldFirstVisibleItem = firstVisibleItem;
                oldTop = top;
            }
        });
    }
}
