/*
 * Drives the settings screen through its visible rows, as a user would. Each step clicks a
 * preference row found by its title, answers the colour dialog or drags the font-size bar, and
 * then checks the value that landed in the default shared preferences. row() searches the
 * SettingsFragment's RecyclerView on every call, so it always sees whatever screen, top level or
 * nested, is currently in content_frame. The test ends by checking that back finishes the activity
 * with RESULT_OK, and that a newly created activity can still change a setting.
 */
package es.cyrelin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import es.cyrelin.activity.SettingsActivity;
import es.cyrelin.settings.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends AppTest {

    /**
     * The assertions read the default shared preferences of the test application, so they check
     * what the screen actually stored and not what its views display.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void s1_settingsAreStoredAndBackReturnsOk() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);

        // A dark background turns the text white, a light one dark grey.
        row(activity, "Color de fondo").performClick();
        pickColor("Azul oscuro");
        // The background colour is stored as an int but the text colour as a "#RRGGBB" string, so
        // each key must be read with the matching getter.
        assertEquals(0xFF0D47A1, prefs.getInt(string(R.string.key_color_background), 0));
        assertEquals("#FFFFFF", prefs.getString(string(R.string.key_color_texto), ""));
        assertTrue(texts(row(activity, "Color de fondo")).contains("Azul oscuro"));
        // The row is searched for again rather than reused, because row() idles and may return a
        // different view bound to the same preference.
        row(activity, "Color de fondo").performClick();
        pickColor("Amarillo claro");
        assertEquals(0xFFFFF9C4, prefs.getInt(string(R.string.key_color_background), 0));
        assertEquals("#414141", prefs.getString(string(R.string.key_color_texto), ""));

        // The font size is stored when the bar is let go, and its value shows beside it.
        SeekBar bar = (SeekBar) row(activity, "Tamaño de fuente").findViewById(android.support.v7.preference.R.id.seekbar);
        // The listener is taken from the shadow so that a user's drag can be replayed callback by
        // callback: start, a change flagged as fromUser, then stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // The bar's own progress is set to the value passed to onProgressChanged, so the listener
        // sees 30 whether it reads the argument or the bar.
        bar.setProgress(30);
        drag.onProgressChanged(bar, 30, true);
        drag.onStopTrackingTouch(bar);
        assertEquals(30, prefs.getInt(string(R.string.key_font_size), 0));
        assertTrue(texts(row(activity, "Tamaño de fuente")).contains("30"));

        row(activity, "Bloquear privados").performClick();
        // The default of false in this check means only the click can make it pass.
        assertTrue(prefs.getBoolean(string(R.string.key_query), false));

        // The nested screen of the display switches replaces the list.
        row(activity, "Mensajes que se muestran").performClick();
        row(activity, "Entradas").performClick();
        row(activity, "Baneos").performClick();
        // A default of true makes these checks fail unless each click really wrote false.
        assertFalse(prefs.getBoolean(string(R.string.key_show_join), true));
        assertFalse(prefs.getBoolean(string(R.string.key_show_bans), true));

        // Back is pressed while the nested screen is still showing, and the activity is still
        // expected to finish.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        SettingsActivity again = Robolectric.setupActivity(SettingsActivity.class);
        // The first click hits the row that opens the nested screen; the second hits the switch
        // with the same title inside it.
        row(again, "Notificaciones").performClick(); // the nested screen, then its switch
        row(again, "Notificaciones").performClick();
        assertFalse(prefs.getBoolean(string(R.string.key_notification), true));
    }

    /** Picks a colour by its name in the colour dialog. */
    private void pickColor(String name) {
        // Idling first lets the click's pending work run, so latestDialog() is the colour dialog.
        idle();
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertTrue(dialog.isShowing());
        int position = 0;
        while (!name.equals(dialog.getListView().getAdapter().getItem(position))) position++;
        dialog.getListView().performItemClick(null, position, position);
        idle();
        assertFalse(dialog.isShowing());
    }

    /** The shown row of the preference with the given title. */
    private android.view.View row(SettingsActivity activity, String title) {
        // Pending fragment transactions run first, so a nested screen opened by the last click is
        // the fragment found in content_frame.
        idle();
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        RecyclerView list = fragment.getListView();
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            // A RecyclerView only creates children for rows that are laid out, so each position is
            // scrolled into view and the current children are checked. The first child whose texts
            // contain the title wins.
            list.scrollToPosition(position);
            idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(title)) return list.getChildAt(i);
            }
        }
        // The failure lists every text in the list, which shows what was on screen instead.
        throw new AssertionError("no row " + title + " in " + texts(list));
    }
}
