package es.cyrelin.views;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A NavigationView (header and menu) with a footer: the last child given in the layout, placed at
 * the bottom (layout_gravity bottom). The menu list ends above the footer.
 */
public class FooterNavigationView extends NavigationView {

    public FooterNavigationView(Context context) {
        super(context);
    }

    public FooterNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNavigationListener(OnNavigationItemSelectedListener listener) {
        setNavigationItemSelectedListener(listener);
    }

    public View getHeaderView() {
        return getHeaderView(0);
    }

    /**
     * A view of the header, the menu or the footer, by id.
     */
    public View findItemView(int id) {
        return findViewById(id);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // El primer hijo es la lista del menú; el último, el footer
        if (getChildCount() > 1) {
            View menu = getChildAt(0);
            int footerHeight = getChildAt(getChildCount() - 1).getMeasuredHeight();
            if (menu.getPaddingBottom() != footerHeight) {
                menu.setPadding(menu.getPaddingLeft(), menu.getPaddingTop(), menu.getPaddingRight(), footerHeight);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
