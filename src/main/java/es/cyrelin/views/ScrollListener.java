package es.cyrelin.views;

/**
 * Told of every scroll of an ObservableScrollView.
 */
public interface ScrollListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
