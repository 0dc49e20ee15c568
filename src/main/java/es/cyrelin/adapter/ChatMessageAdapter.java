/*
 * Keeps a bounded, in-order list of chat messages for a ListView and renders each one as a single
 * styled TextView. Messages come in through addMessage or addFromQueue, which both append, drop
 * the oldest entry once the list passes maxSize, and notify the view. getView reads font size and
 * text color from AppPreferences on every call, so a settings change shows on the next redraw.
 */
package es.cyrelin.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import es.cyrelin.R;
import es.cyrelin.chat.ChatMessage;
import es.cyrelin.settings.AppPreferences;

import java.util.ArrayDeque;
import java.util.LinkedList;

public class ChatMessageAdapter extends BaseAdapter {

    private final LinkedList<ChatMessage> messages;
    private final Context context;
    /**
     * Upper bound on kept messages: with 150, adding the 151st removes the one at index 0, so the
     * list stays at 150 entries.
     */
    private int maxSize = 150;
    private AppPreferences settings;

    ChatMessageAdapter(Context context) {
        this.context = context;
        messages = new LinkedList<>();
        settings = new AppPreferences(context);
    }

    public ChatMessage getMessage(int position) {
        return messages.get(position);
    }

    public void clear() {
        messages.clear();
        notifyDataSetChanged();
    }

    public void addMessage(ChatMessage message) {
        messages.add(message);
        if(messages.size() > maxSize)
            messages.remove(0);
        notifyDataSetChanged(); //to render the list we need to notify
    }

    /**
     * Takes only the head of the queue, read with getFirst so the queue keeps it; an empty queue
     * adds nothing but still notifies the view.
     */
    public void addFromQueue(ArrayDeque<ChatMessage> queue){
        if(queue.size() > 0){
            messages.add(queue.getFirst());
            if(messages.size() > maxSize)
                messages.remove(0);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int i) {
        return getMessage(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        MessageHolder holder;

        // Rows are recycled: a newly inflated view caches its TextView in a holder tag, and every
        // style property below is set again so nothing carries over from the message the view
        // showed before.
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_message, viewGroup, false);
            holder = new MessageHolder();
            holder.messageText = convertView.findViewById(R.id.item_message);
            convertView.setTag(holder);
        }else{
            holder = (MessageHolder) convertView.getTag();
        }

        holder.messageText.setLinksClickable(false);
        // Text size is 80% of the stored setting, so a setting of 20 gives 16sp; Color.parseColor
        // throws IllegalArgumentException if the stored color string is not one it recognizes.
        holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP,(float)(settings.getFontSize() * 0.8));
        holder.messageText.setTextColor(Color.parseColor(settings.getColorTexto()));
        holder.messageText.setTypeface(Typeface.SANS_SERIF);
        holder.messageText.setText(messages.get(i).buildText(context));


        return convertView;
    }


    private class MessageHolder {
        TextView messageText;

    }
}
