/*
 * Exercises the community screen from its opening toast onward: the listing of a country in pages,
 * the link to the second page, the search by nick, a profile card's details, phrase toggle and
 * photo dialog, and the filter dialog. Listings are filled in after the calls that request them
 * return, so every check on the grids first waits with waitFor for a condition. nicks() reads the
 * adapter and card() reads the laid-out views, and card() waits until both agree on the nick.
 */
package es.cyrelin;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import es.cyrelin.activity.SocialActivity;
import es.cyrelin.chat.PaginationPage;
import es.cyrelin.chat.SocialProfile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SocialActivityTest extends AppTest {

    /**
     * Reads the adapter and not the views, so it also includes profiles that are not laid out.
     */
    private static List<String> nicks(GridView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            out.add(((SocialProfile) grid.getAdapter().getItem(i)).getNick());
        }
        return out;
    }

    /** Waits until the grid shows the nick's card; gives the card. */
    private View card(final SocialActivity social, final String nick) {
        final GridView grid = (GridView) social.findViewById(R.id.gridView);
        // Both parts are needed: getChildAt takes the adapter index, which only matches a child
        // while the grid has laid out that many rows from item 0.
        waitFor(nick + "'s card", () -> nicks(grid).contains(nick) && grid.getChildCount() > nicks(grid).indexOf(nick));
        return grid.getChildAt(nicks(grid).indexOf(nick));
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private String customToast() {
        // The toast has a custom view, so its text is read from R.id.text. Only the latest toast
        // is seen, so each check must follow the toast it expects.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private void search(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the search started by the positive button run before the caller waits on the
        // grid.
        idle();
    }

    @Test
    public void x1_listsTheCountryThenPagesSearchesAndFilters() {
        final SocialActivity social = Robolectric.setupActivity(SocialActivity.class);
        assertEquals("Conoce a todos los usuarios de nuestra comunidad!", customToast());
        final GridView grid = (GridView) social.findViewById(R.id.gridView);
        final GridView pages = (GridView) social.findViewById(R.id.gridPagination);

        // the country's listing in pages of five, then the second page through its link
        waitFor("the first page", () -> grid.getAdapter().getCount() == 5 && pages.getAdapter().getCount() > 1);
        assertEquals("Chile", ((SocialProfile) grid.getAdapter().getItem(0)).getLocation());
        assertTrue(((PaginationPage) pages.getAdapter().getItem(0)).isCurrent());
        // Link 1 is the second page. The wait that follows checks that link 1 has become the
        // current one.
        pages.performItemClick(pages.getChildAt(1), 1, 1);
        waitFor("the second page", () -> pages.getAdapter().getCount() > 1 && grid.getAdapter().getCount() > 0
                && ((PaginationPage) pages.getAdapter().getItem(1)).isCurrent());
        assertEquals("Chile", ((SocialProfile) grid.getAdapter().getItem(0)).getLocation());

        // nick search
        shadowOf(social).clickMenuItem(R.id.action_search);
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.searchText)).setText(" JAVI ");
        search(dialog);
        View javier = card(social, "Javier");
        // The adapter holds "Javier", while the card shows the nick in upper case.
        assertEquals("JAVIER", text(javier, R.id.perfil_nick));
        assertEquals("Hombre", text(javier, R.id.perfil_sexo));
        assertEquals("Separado", text(javier, R.id.perfil_estado));
        assertTrue(text(javier, R.id.perfil_likes).matches("\\d+ Likes"));
        // The count in the toast is compared with the adapter's size at this moment.
        assertEquals(nicks(grid).size() + " resultados encontrados", customToast());

        // the phrase shows and hides
        View phrase = javier.findViewById(R.id.perfil_frase);
        javier.findViewById(R.id.perfil_frase_show).performClick();
        assertEquals(View.VISIBLE, phrase.getVisibility());
        assertEquals("Aqui andamos", text(javier, R.id.perfil_frase));
        javier.findViewById(R.id.perfil_frase_show).performClick();
        assertEquals(View.GONE, phrase.getVisibility());

        // the photo opens in a dialog
        javier.findViewById(R.id.perfil_foto).performClick();
        assertTrue(latestDialog().isShowing());
        assertTrue(latestDialog().findViewById(R.id.imageview) != null);
        latestDialog().dismiss();

        // filter dialog: country, sex and order
        shadowOf(social).clickMenuItem(R.id.action_tune);
        AlertDialog filter = (AlertDialog) latestDialog();
        // The filter opens its own dialog instead of reusing the search dialog.
        assertNotSame(dialog, filter);
        select((Spinner) filter.findViewById(R.id.pais_spinner), "Mexico");
        select((Spinner) filter.findViewById(R.id.sexo_spinner), "Mujer");
        select((Spinner) filter.findViewById(R.id.orden_spinner), "Populares");
        search(filter);
        // The grid still holds the search results until the filtered listing arrives, so a nick
        // expected only in the new results is used as the signal.
        waitFor("the filtered listing", () -> nicks(grid).contains("Valeria"));
        // Only the page in the adapter is checked, so later pages are not covered.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            SocialProfile profile = (SocialProfile) grid.getAdapter().getItem(i);
            assertEquals("Mexico", profile.getLocation());
            assertEquals("Mujer", profile.getSex());
        }
    }

    private static void select(Spinner spinner, String label) {
        // Every matching entry is selected, so the last match wins. If no entry matches, the
        // selection stays as it was and the assertion fails.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i).toString())) spinner.setSelection(i);
        }
        assertEquals(label, spinner.getSelectedItem().toString());
    }
}
