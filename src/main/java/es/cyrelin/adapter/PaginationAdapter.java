/*
 * Renders a list of page buttons from PaginationPage objects, hiding any page numbered 0 and
 * highlighting the current page. Callers read a page's URL through getUrl and either swap the
 * whole list with setPages or empty it with clearPages, which notifies the view through the base
 * clear.
 */
package es.cyrelin.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import es.cyrelin.R;
import es.cyrelin.chat.PaginationPage;

import java.util.ArrayList;

/**
 * The base ArrayAdapter keeps the list passed to the constructor, while setPages replaces the field;
 * count, items and views all come from the field.
 */
public class PaginationAdapter extends ArrayAdapter<PaginationPage> {

    private Activity activity;
    private ArrayList<PaginationPage> pages = new ArrayList<>();

    public PaginationAdapter(Activity activity, ArrayList<PaginationPage> pages) {
        super(activity, android.R.layout.simple_list_item_1, pages);
        this.activity = activity;
        this.pages = pages;
    }

    public String getUrl(int position){
        return pages.get(position).getUrl();
    }

    public void clearPages(){
        // The base adapter's list is the same object as pages only until setPages replaces it.
        pages.clear();
        clear();
    }

    /**
     * The new list is kept by reference, not copied, so changes the caller makes to it later
     * appear after the next notify.
     */
    public void setPages(ArrayList<PaginationPage> pages){
        this.pages = pages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public PaginationPage getItem(int position) {
        return pages.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PaginationPage page = pages.get(position);
        PaginationHolder holder;
        if (convertView == null) {
            holder = new PaginationHolder();

            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.item_pagination, parent, false);

            holder.pageContainer = convertView.findViewById(R.id.pagecontent);
            holder.pageButton = convertView.findViewById(R.id.page);


            convertView.setTag(holder);
        } else {
            holder = (PaginationHolder) convertView.getTag();
        }

        if (page != null){

            Integer number = page.getNumber();
            Boolean current = page.isCurrent();

            // Page number 0 hides the button. A recycled view gets its visibility and highlight
            // set again, so it keeps nothing from an earlier page.
            if(number.equals(0))
                holder.pageButton.setVisibility(View.GONE);
            else {
                holder.pageButton.setVisibility(View.VISIBLE);
                holder.pageButton.setText(String.valueOf(number));
            }

            if(current) {
                // The current page gets a colored container plus underline and fake-bold text.
                holder.pageContainer.setBackgroundColor(parent.getContext().getResources().getColor(R.color.colorMain2));
                // OR-ing each flag into the existing paint flags adds it without clearing any
                // other flag the button already has.
                holder.pageButton.setPaintFlags(holder.pageButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                holder.pageButton.setPaintFlags(holder.pageButton.getPaintFlags() |Paint.FAKE_BOLD_TEXT_FLAG);
            } else {
                holder.pageContainer.setBackgroundColor(Color.TRANSPARENT);
                // AND-ing with the inverse of both flags removes the highlight a recycled view may
                // still carry and leaves every other flag bit as it was.
                holder.pageButton.setPaintFlags(holder.pageButton.getPaintFlags() & ~(Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG));
            }


        }

        return convertView;
    }

    private class PaginationHolder {

        Button pageButton;
        LinearLayout pageContainer;
    }
}
