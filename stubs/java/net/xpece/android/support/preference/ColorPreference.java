// Stand-in for ColorPreference of the net.xpece support-preference library (served by no
// registry): keeps an int colour under its key, picked among a fixed set of named colours in the
// dialog XpColorPreferenceDialogFragment (SettingsActivity shows it when the preference is
// clicked).
package net.xpece.android.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

public class ColorPreference extends DialogPreference {

    static final int[] COLORS = {0xFFFFFFFF, 0xFFEEEEEE, 0xFFFFF9C4, 0xFFC8E6C9, 0xFFBBDEFB,
            0xFFF8BBD0, 0xFF616161, 0xFF0D47A1, 0xFF1B5E20, 0xFF000000};
    static final String[] NAMES = {"Blanco", "Gris claro", "Amarillo claro", "Verde claro",
            "Azul claro", "Rosa claro", "Gris oscuro", "Azul oscuro", "Verde oscuro", "Negro"};

    private int color;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stored colour. */
    public int getColor() {
        return color;
    }

    /** Index of the colour among the choices, or -1. */
    public int findIndexOfValue(int color) {
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == color) return i;
        }
        return -1;
    }

    /** Name of the colour, or null when it is not among the choices. */
    public CharSequence getNameForColor(int color) {
        int index = findIndexOfValue(color);
        return index < 0 ? null : NAMES[index];
    }

    public void setColor(int color) {
        this.color = color;
        persistInt(color);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // A stored colour is read with a null default.
        setColor(getPersistedInt(defaultValue == null ? color : (Integer) defaultValue));
    }
}
