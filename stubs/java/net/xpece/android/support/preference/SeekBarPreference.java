// Stand-in for SeekBarPreference of the net.xpece support-preference library (served by no
// registry): the support library's SeekBarPreference keeps the int; setInfo shows a text beside
// the bar (the stored value until then) and the setOnSeekBarChangeListener listener is told of the
// bar's moves.
package net.xpece.android.support.preference;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.preference.R;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends android.support.v7.preference.SeekBarPreference {

    private SeekBar.OnSeekBarChangeListener listener;
    private CharSequence text;
    private TextView textView;
    private boolean tracking;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInfo(CharSequence text) {
        this.text = text;
        if (textView != null) {
            textView.setText(text);
        }
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        textView = (TextView) holder.findViewById(R.id.seekbar_value);
        textView.setVisibility(View.VISIBLE);
        textView.setText(text != null ? text : String.valueOf(getValue()));
        SeekBar seekBar = (SeekBar) holder.findViewById(R.id.seekbar);
        // Replaces the support library's own bar listener, so the value is stored here, as that one
        // does: when the bar is let go, or on a move that is not a drag.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) listener.onProgressChanged(seekBar, progress, fromUser);
                if (fromUser && !tracking) store(seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
                if (listener != null) listener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking = false;
                if (listener != null) listener.onStopTrackingTouch(seekBar);
                store(seekBar);
            }
        });
    }

    private void store(SeekBar seekBar) {
        int value = getMin() + seekBar.getProgress();
        if (value != getValue() && callChangeListener(value)) {
            setValue(value);
        }
    }
}
