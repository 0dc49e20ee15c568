// Stand-in for the colour picker dialog of the net.xpece support-preference library (served by no
// registry): lists the ColorPreference's colours with their names; the one tapped is stored in the
// ColorPreference of the key, through its change listener.
package net.xpece.android.support.preference;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class XpColorPreferenceDialogFragment extends PreferenceDialogFragmentCompat {

    private int picked = -1;

    public static XpColorPreferenceDialogFragment newInstance(String key) {
        XpColorPreferenceDialogFragment fragment = new XpColorPreferenceDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        ColorPreference preference = (ColorPreference) getPreference();
        final int size = (int) (24 * getResources().getDisplayMetrics().density);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(builder.getContext(),
                android.R.layout.simple_list_item_single_choice, ColorPreference.NAMES) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                GradientDrawable swatch = new GradientDrawable();
                swatch.setColor(ColorPreference.COLORS[position]);
                swatch.setStroke(1, Color.GRAY);
                swatch.setSize(size, size);
                view.setCompoundDrawablesWithIntrinsicBounds(swatch, null, null, null);
                view.setCompoundDrawablePadding(size / 2);
                return view;
            }
        };
        builder.setSingleChoiceItems(adapter, preference.findIndexOfValue(preference.getColor()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                picked = which;
                XpColorPreferenceDialogFragment.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        ColorPreference preference = (ColorPreference) getPreference();
        if (positiveResult && picked >= 0) {
            int color = ColorPreference.COLORS[picked];
            if (preference.callChangeListener(color)) {
                preference.setColor(color);
            }
        }
    }
}
