/*
 * Robolectric UI tests that drive a connected ChatActivity through real taps, menu items and
 * dialogs. They check both the screen and what other IRC clients see on the same server. Each test
 * first connects the app and usually joins channels or brings in Peer clients, then acts on the UI
 * and waits for server traffic or delayed UI work to settle. The private helpers at the top wrap
 * drawer navigation, row clicks, list dialogs, clipboard reads and advancing the paused main
 * looper. The preference stores are read and written through the shared application context, so a
 * store written directly in a test shows up in the next dialog opened.
 */
package es.cyrelin;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import es.cyrelin.activity.ChatActivity;
import es.cyrelin.activity.CuentaActivity;
import es.cyrelin.activity.MainActivity;
import es.cyrelin.activity.SettingsActivity;
import es.cyrelin.activity.SocialActivity;
import es.cyrelin.core.ChatsiService;
import es.cyrelin.settings.AppPreferences;
import es.cyrelin.settings.ChannelStore;
import es.cyrelin.settings.FavoriteStore;
import es.cyrelin.settings.IgnoreStore;
import es.cyrelin.settings.PreferenceWriter;
import es.cyrelin.widget.EmoticonSpan;

import org.jibble.pircbot.NickAlreadyInUseException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatUiTest extends ChatFixture {

    /**
     * Application context used for the favourite, ignore, channel and preference stores, the
     * clipboard service and the stopped-service check in the disconnect test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static void later(long millis) {
        // Moves the main looper's clock forward and runs each task that falls due in that span, so
        // delayed posts such as the 7000 ms wait before the login screen fire without real
        // sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Picks an item of the left drawer's menu, as a tap on it does. */
    private void nav(ChatActivity chat, int id) {
        NavigationView menu = chat.findViewById(R.id.main_menu);
        // Runs the item's handler as a tap would (flag 0, no special behaviour); the idle that
        // follows lets posted work such as a newly shown dialog run before the caller inspects it.
        menu.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Clicks the view of the row that shows the text. */
    private void clickRow(RecyclerView list, int textId, String text, int viewId) {
        // Relies on rows and rowViews listing the rows in the same order, so the index of the text
        // among the texts picks the matching row view; the text must be present.
        rowViews(list).get(rows(list, textId).indexOf(text)).findViewById(viewId).performClick();
        idle();
    }

    /** How many lines the peer got that contain both texts. */
    private static long count(Peer peer, String a, String b) {
        // The list is locked while it is streamed because it is shared with another thread that
        // may add lines meanwhile.
        synchronized (peer.lines) {
            // Both texts must occur in one line, e.g. ":nick!" together with " QUIT " matches only
            // the quit line that carries that nick as its prefix.
            return peer.lines.stream().filter(l -> l.contains(a) && l.contains(b)).count();
        }
    }

    /** The options of a list dialog (the toolbar's more menu). */
    private static List<String> options(Dialog dialog) {
        ListView list = ((AlertDialog) dialog).getListView();
        List<String> out = new ArrayList<>();
        // Each row is built fresh with a null convert view and all of its texts are collected, so
        // a row holding several text views adds several entries.
        for (int i = 0; i < list.getCount(); i++) {
            out.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    private void pick(Dialog dialog, String option) {
        ListView list = ((AlertDialog) dialog).getListView();
        // The option's index among the texts is used as the adapter position, which holds while
        // each row yields one text; the option must be listed.
        int i = options(dialog).indexOf(option);
        // The position is also passed as the item id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    private Dialog more(ChatActivity chat) {
        // The shadow delivers the toolbar's more item to the activity's options handler, which
        // shows the list dialog returned below.
        shadowOf(chat).clickMenuItem(R.id.more);
        idle();
        return latestDialog();
    }

    private void waitForDialog(final String text) {
        // Rechecked until it holds; requiring the latest dialog to be showing keeps an older,
        // dismissed dialog with the same text from passing.
        waitFor("dialog with " + text, () -> latestDialog() != null && latestDialog().isShowing()
                && dialogTexts().contains(text));
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Text of the primary clip's first item, where a copied line ends up.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Opens a private page with the user and asks for the profile from its more menu. */
    private void profileOf(ChatActivity chat, String nick) {
        send(chat, "/query " + nick);
        // Lets the private page open and become the selected page before the more menu is built,
        // since that menu's options depend on the page kind (see the toolbar test).
        idle();
        pick(more(chat), "Ver perfil");
    }

    @Test
    public void c10_searchButtonCompletesNicks() throws Exception {
        String channel = chan("comp");
        Peer carla = peer(nick("Carla"));
        // Both peers are in the channel before the app joins, so the nick list the app gets on
        // joining already holds them.
        carla.joinChannel(channel);
        sync(carla);
        Peer carmen = peer(nick("Carmen"));
        carmen.joinChannel(channel);
        sync(carmen);
        ChatActivity chat = connectedChat(nick("Comp"));
        join(chat, channel);

        // One match: the word at the cursor becomes the nick (without its @), with ": " at the start
        type(chat, "carl");
        click(chat, R.id.fab_search);
        assertEquals(carla.getNick() + ": ", input(chat).getText().toString());

        // Several: a dialog lists them, the one picked replaces the word
        type(chat, "hola CAR");
        click(chat, R.id.fab_search);
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        // Two nicks start with "CAR", giving the count line; the first is listed with "@" because
        // that peer opened the channel and the server made it operator.
        assertTrue(dialogTexts().contains("2 coincidencias"));
        ListView list = dialog.findViewById(R.id.searchlist);
        assertEquals("@" + carla.getNick(), list.getAdapter().getItem(0));
        assertEquals(carmen.getNick(), list.getAdapter().getItem(1));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Picking from the dialog replaces only the last word, keeps "hola " and adds a trailing
        // space instead of ": ".
        assertEquals("hola " + carmen.getNick() + " ", input(chat).getText().toString());
        assertFalse(dialog.isShowing());

        type(chat, "zzz");
        click(chat, R.id.fab_search);
        // With no match the typed text is left as it was and only a toast is shown.
        assertEquals("No hay coincidencias en esta sala.", toastText());
        assertEquals("zzz", input(chat).getText().toString());
        // Blank input takes a different branch and gets the hint toast instead.
        type(chat, "  ");
        click(chat, R.id.fab_search);
        assertEquals("Para autocompletar un nick debes escribir la/s letra/s inicial/es.", toastText());
    }

    @Test
    public void c11_emoticonPickerInsertsCodeShownAsImage() throws Exception {
        String me = nick("Emo");
        String channel = chan("emo");
        ChatActivity chat = connectedChat(me);
        join(chat, channel);
        Peer other = peerIn(chat, channel);

        click(chat, R.id.fab_emoticon);
        Dialog picker = latestDialog();
        GridView grid = picker.findViewById(R.id.emoView);
        // Count of faces before loading more; the first newly added item sits at index faces.
        int faces = grid.getAdapter().getCount();
        View more = picker.findViewById(R.id.load_button);
        more.performClick();
        // The load button hides itself once it has added the extra emoticons.
        assertEquals(View.GONE, more.getVisibility());
        assertTrue(grid.getAdapter().getCount() > faces);
        String code = (String) grid.getAdapter().getItem(faces);
        grid.performItemClick(grid.getAdapter().getView(faces, null, grid), faces, 0);
        assertFalse(picker.isShowing());
        // The chosen code is appended after a space and the picker closes.
        assertEquals(" " + code, input(chat).getText().toString());

        click(chat, R.id.fab_send);
        // The leading space reaches the server as part of the text, hence " : " followed by the
        // code in the peer's line.
        waitForPeer(other, "PRIVMSG " + channel + " : " + code);
        // The app's own sent line must render the code as an image, and so must a code arriving
        // from another client below.
        assertImage(line(chat, channel, code).buildText(chat), code);
        other.say(channel, "hola :)");
        waitForLine(chat, channel, "hola :)");
        assertImage(line(chat, channel, "hola :)").buildText(chat), ":)");
    }

    private static void assertImage(SpannableString text, String code) {
        // Only the first occurrence of the code is checked.
        int start = text.toString().indexOf(code);
        // getSpans returns spans that overlap the range, so the next checks require exactly one
        // span and that it covers exactly the code.
        EmoticonSpan[] spans = text.getSpans(start, start + code.length(), EmoticonSpan.class);
        // The full rendered text is the failure message, to show what was drawn.
        assertEquals(text.toString(), 1, spans.length);
        assertEquals(start, text.getSpanStart(spans[0]));
        assertEquals(start + code.length(), text.getSpanEnd(spans[0]));
        // The span must carry a loaded drawable, not just mark the range.
        assertNotNull(spans[0].getDrawable());
    }

    @Test
    public void c12_profileDialogAndLikes() {
        // One account is the profile owner and the other is the viewer; the app connects as the
        // viewer.
        String target = account(true);
        String me = account(false);
        ChatActivity chat = startChat(me, me.toLowerCase() + "1");
        waitForLine(chat, "status", "Conectado como " + me);

        profileOf(chat, target);
        waitFor("profile dialog", () -> latestDialog().findViewById(R.id.profile_title) != null);
        Dialog profile = latestDialog();
        List<String> shown = texts(profile.getWindow().getDecorView());
        // containsAll checks presence, not order; the nick is shown in upper case and the failure
        // message lists every text on screen.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(target.toUpperCase(), "Mujer, 30 años",
                "Soltero", "Hola a todo el chat", "0 Likes")));
        assertTrue(shown.toString(), shown.contains("ChileTalca"));

        profile.findViewById(R.id.like_button).performClick();
        // The first like goes to the profile service and is acknowledged by a toast, hence the
        // wait.
        waitFor("like sent", () -> "GRACIAS POR TU LIKE!".equals(toastText()));
        profile.findViewById(R.id.like_button).performClick();
        // A second like on the same profile is refused by the service.
        waitFor("second like refused", () -> "Ya le diste like a este perfil".equals(toastText()));
        // With the login flag cleared the like is refused locally: the assertion below reads the
        // toast at once without waiting.
        new PreferenceWriter().write(app, app.getString(R.string.key_auth), false);
        profile.findViewById(R.id.like_button).performClick();
        assertEquals("Necesitas iniciar sesión en tu cuenta para dar LIKES", toastText());

        // Pairs of nick and the dialog text expected for its profile state; the last nick gets a
        // suffix of 0 to 99999 from the clock so that it is unlikely to be registered.
        String[][] statuses = {{"Trol", "Este perfil ha sido SUSPENDIDO"},
                {"Pedro", "Este usuario está registrado pero no tiene perfil."},
                {"Paula", "Este perfil fue desactivado por el usuario."},
                {"Nadie" + System.nanoTime() % 100000, "Este usuario no está registrado."}};
        for (String[] status : statuses) {
            profileOf(chat, status[0]);
            // Each pass opens a new private page and asks for its profile from that page's more
            // menu.
            waitForDialog(status[1]);
        }
    }

    @Test
    public void c13_favouritesAndBlocksDialogs() throws Exception {
        ChatActivity chat = connectedChat(nick("Listas"));
        nav(chat, R.id.nav_favorites);
        // With empty stores the dialog shows its empty view and hides the list.
        assertEquals(View.VISIBLE, latestDialog().findViewById(R.id.fav_empty).getVisibility());
        assertEquals(View.GONE, latestDialog().findViewById(R.id.fav_list).getVisibility());
        nav(chat, R.id.nav_blocks);
        assertEquals(View.VISIBLE, latestDialog().findViewById(R.id.block_empty).getVisibility());

        FavoriteStore favourites = new FavoriteStore();
        favourites.addFavorite(app, "beto");
        favourites.addFavorite(app, "ana");
        favourites.addFavorite(app, "carla");
        nav(chat, R.id.nav_favorites);
        RecyclerView favList = latestDialog().findViewById(R.id.fav_list);
        assertEquals(View.GONE, latestDialog().findViewById(R.id.fav_empty).getVisibility());
        // Stored in lower case in insertion order beto, ana, carla, yet listed upper-cased and
        // sorted: ANA, BETO, CARLA.
        assertEquals(Arrays.asList("ANA", "BETO", "CARLA"), rows(favList, R.id.item_name));
        // The close button removes the row at once and also from the store, which keeps the
        // lower-case form.
        clickRow(favList, R.id.item_name, "ANA", R.id.item_close);
        assertEquals(Arrays.asList("BETO", "CARLA"), rows(favList, R.id.item_name));
        clickRow(favList, R.id.item_name, "CARLA", R.id.item_close);
        assertEquals(Arrays.asList("BETO"), rows(favList, R.id.item_name));
        // Two removals leave only the third entry stored.
        assertEquals(Arrays.asList("beto"), favourites.loadFavorites(app));

        IgnoreStore blocks = new IgnoreStore();
        blocks.addIgnore(app, "malo");
        blocks.addIgnore(app, "feo");
        blocks.addIgnore(app, "zafio");
        nav(chat, R.id.nav_blocks);
        RecyclerView blockList = latestDialog().findViewById(R.id.block_list);
        // Block list follows the same rules: malo, feo, zafio are shown as FEO, MALO, ZAFIO.
        assertEquals(Arrays.asList("FEO", "MALO", "ZAFIO"), rows(blockList, R.id.item_name));
        clickRow(blockList, R.id.item_name, "FEO", R.id.item_close);
        assertEquals(Arrays.asList("MALO", "ZAFIO"), rows(blockList, R.id.item_name));
        clickRow(blockList, R.id.item_name, "ZAFIO", R.id.item_close);
        assertEquals(Arrays.asList("MALO"), rows(blockList, R.id.item_name));
        assertEquals(Arrays.asList("malo"), blocks.loadIgnores(app));
    }

    @Test
    public void c14_tabsDrawerShowsUnreadSelectsAndCloses() throws Exception {
        String me = nick("Tabs");
        String first = chan("taba");
        String second = chan("tabb");
        String third = chan("tabc");
        ChatActivity chat = connectedChat(me);
        join(chat, first);
        join(chat, second);
        join(chat, third);
        Peer other = peer(nick("Otro"));
        other.joinChannel(first);
        waitForLine(chat, first, other.getNick() + " ha entrado en la sala");
        // Moving to status makes the first channel a background page, so the mention below counts
        // as unread.
        select(chat, "status");
        other.say(first, "hola " + me);
        waitForLine(chat, first, "hola " + me);
        TextView badge = chat.findViewById(R.id.fab_badge);
        // Here the badge reads 3 with three channel pages open and 0 once all three are closed
        // below, so status does not add to it.
        assertEquals("3", badge.getText().toString());

        badge.performClick();
        RecyclerView tabs = chat.findViewById(R.id.tab_list);
        // Tabs list status first, then channels in join order, upper-cased.
        assertEquals(Arrays.asList("STATUS", first.toUpperCase(), second.toUpperCase(), third.toUpperCase()), rows(tabs, R.id.tab_name));
        List<View> rows = rowViews(tabs);
        TextView unread = rows.get(1).findViewById(R.id.tab_notifications);
        assertEquals(View.VISIBLE, unread.getVisibility());
        // Only the first channel got a message, so its row shows 1 and the second hides its
        // counter.
        assertEquals("1", unread.getText().toString());
        assertEquals(View.GONE, rows.get(2).findViewById(R.id.tab_notifications).getVisibility());
        // The status tab has no close button, so it cannot be closed from here.
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.tab_close).getVisibility());

        clickRow(tabs, R.id.tab_name, first.toUpperCase(), R.id.tab_content);
        // Tapping a tab's content selects its page in the view pager.
        assertEquals(pages(chat).indexOf(first), chat.getViewPager().getCurrentItem());
        // Selecting the page clears its unread count, which happens asynchronously.
        waitFor("mention acknowledged", () -> Chatsi.getInstance().getChannel(first).getUnread() == 0);

        clickRow(tabs, R.id.tab_name, first.toUpperCase(), R.id.tab_close);
        // Closing the tab removes the page and its row and parts the channel, which the peer sees.
        assertFalse(hasPage(chat, first));
        assertEquals(Arrays.asList("STATUS", second.toUpperCase(), third.toUpperCase()), rows(tabs, R.id.tab_name));
        waitForPeer(other, "PART " + first);
        // a tab below the closed one still selects its own page
        clickRow(tabs, R.id.tab_name, second.toUpperCase(), R.id.tab_content);
        // After a removal the pages shift, so the expected position is looked up again rather than
        // fixed.
        assertEquals(pages(chat).indexOf(second), chat.getViewPager().getCurrentItem());
        clickRow(tabs, R.id.tab_name, second.toUpperCase(), R.id.tab_close);
        clickRow(tabs, R.id.tab_name, third.toUpperCase(), R.id.tab_close);
        assertFalse(hasPage(chat, second));
        assertTrue(hasPage(chat, "status"));
        assertEquals("0", badge.getText().toString());
        // The channel store keeps names without their first character; closed channels are no
        // longer saved.
        assertFalse(new ChannelStore().loadChannels(app).contains(first.substring(1)));
        assertFalse(new ChannelStore().loadChannels(app).contains(second.substring(1)));
    }

    @Test
    public void c15_leftDrawerHeaderMenuAndFooter() {
        String me = nick("Menu");
        ChatActivity chat = connectedChat(me);
        NavigationView drawer = chat.findViewById(R.id.main_menu);
        // The drawer header shows the connected nick.
        assertEquals(me, ((TextView) drawer.getHeaderView(0).findViewById(R.id.profileNick)).getText().toString());
        ImageView photo = drawer.getHeaderView(0).findViewById(R.id.profilePhoto);
        // Picasso's dispatcher hands its results on after a delay
        waitFor("header photo", () -> {
            // Each check advances the looper 300 ms so that the delayed result can be delivered
            // before the drawable is read.
            later(300);
            return photo.getDrawable() != null;
        });

        nav(chat, R.id.nav_changenick);
        assertNotNull(latestDialog().findViewById(R.id.nicktext));
        nav(chat, R.id.nav_channellist);
        // The channel list dialog appears only after the server's reply, hence the wait.
        waitFor("channel list", () -> latestDialog().findViewById(R.id.chanList) != null);
        ShadowActivity shadow = shadowOf(chat);
        nav(chat, R.id.nav_social);
        // Each check takes the next recorded intent, so they follow the order of the nav calls.
        assertEquals(SocialActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        nav(chat, R.id.nav_settings);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Settings and account screens are started for a result with request codes 1 and 2.
        assertEquals(1, settings.requestCode);
        nav(chat, R.id.nav_account);
        ShadowActivity.IntentForResult account = shadow.getNextStartedActivityForResult();
        assertEquals(CuentaActivity.class.getName(), account.intent.getComponent().getClassName());
        assertEquals(2, account.requestCode);

        AppPreferences prefs = new AppPreferences(app);
        ((SwitchCompat) drawer.findViewById(R.id.footer_query)).performClick();
        assertTrue(prefs.isQuery());
        assertTrue(toastText().startsWith("Has BLOQUEADO los mensajes privados."));
        ((SwitchCompat) drawer.findViewById(R.id.footer_notification)).performClick();
        assertFalse(prefs.isNotification());
        assertEquals("Has DESACTIVADO las notificaciones.", toastText());
        ((SeekBar) drawer.findViewById(R.id.footer_fontsize)).setProgress(26);
        assertEquals(26, prefs.getFontSize());
        assertEquals("Tamaño de fuente: 26", ((TextView) drawer.findViewById(R.id.footer_fontsize_text)).getText().toString());

        RatingBar rating = drawer.findViewById(R.id.rating);
        TextView ratingText = drawer.findViewById(R.id.ratingtext);
        assertEquals("¿Me Regalas 5?", ratingText.getText().toString());
        rating.setRating(3);
        // A rating below 5 is neither stored (stays 0) nor changes the prompt.
        assertEquals(0, prefs.getRating().intValue());
        assertEquals("¿Me Regalas 5?", ratingText.getText().toString());
        rating.setRating(5);
        assertEquals(5, prefs.getRating().intValue());
        assertEquals("Gracias!", ratingText.getText().toString());
        // A rating of 5 is stored, thanks the user and opens the app's page from the google_play
        // string with ACTION_VIEW.
        Intent store = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(string(R.string.google_play), store.getDataString());
    }

    @Test
    public void c16_toolbarCloseUsersAndMoreMenus() throws Exception {
        String channel = chan("barra");
        ChatActivity chat = connectedChat(nick("Barra"));
        join(chat, channel);
        Peer other = peer(nick("Otro"));
        // Stores keep nicks in lower case, so checks use the lower-cased nick.
        String query = other.getNick().toLowerCase();

        select(chat, "status");
        shadowOf(chat).clickMenuItem(R.id.users);
        // On status the users button only toasts, and close leaves the page open.
        assertTrue(toastText().endsWith("Ahora tienes seleccionado el Status."));
        shadowOf(chat).clickMenuItem(R.id.close);
        assertTrue(hasPage(chat, "status"));
        Dialog menu = more(chat);
        assertEquals(Arrays.asList("Desconectar", "Limpiar", "Listado de salas"), options(menu));
        pick(menu, "Limpiar");
        // Limpiar empties the page's lines.
        assertEquals(0, pageLines(chat, "status").size());

        select(chat, channel);
        shadowOf(chat).clickMenuItem(R.id.users);
        // On a channel page the users button opens the user list dialog.
        assertNotNull(latestDialog().findViewById(R.id.lista_usuarios));
        menu = more(chat);
        // A channel's menu swaps Desconectar for Cerrar and adds the user list.
        assertEquals(Arrays.asList("Cerrar", "Limpiar", "Usuarios conectados", "Listado de salas"), options(menu));
        pick(menu, "Cerrar");
        assertFalse(hasPage(chat, channel));

        send(chat, "/query " + other.getNick());
        idle();
        shadowOf(chat).clickMenuItem(R.id.users);
        assertTrue(toastText().endsWith("Ahora tienes seleccionado un Privado."));
        menu = more(chat);
        // A private page's menu adds profile, block and favourite actions.
        assertEquals(Arrays.asList("Cerrar", "Limpiar", "Ver perfil", "Bloquear", "Añadir favorito"), options(menu));
        pick(menu, "Añadir favorito");
        assertTrue(FavoriteStore.isFavorite(query, app));
        // Blocking ignores the nick and also closes its private page.
        pick(more(chat), "Bloquear");
        assertTrue(IgnoreStore.isIgnored(query, app));
        assertFalse(hasPage(chat, query));
        // Reopening a page for the ignored nick leaves it closeable with the toolbar's close
        // button.
        send(chat, "/query " + other.getNick());
        idle();
        shadowOf(chat).clickMenuItem(R.id.close);
        assertFalse(hasPage(chat, query));
    }

    @Test
    public void c17_kickedThenBanned() throws Exception {
        String me = nick("Echado");
        String channel = chan("echado");
        String name = channel.substring(1).toUpperCase();
        Peer op = peer(nick("Op"));
        op.joinChannel(channel);
        sync(op);
        ChatActivity chat = connectedChat(me);
        join(chat, channel);
        // Joining saves the channel name without its first character.
        assertTrue(new ChannelStore().loadChannels(app).contains(channel.substring(1)));

        op.kick(channel, me, "fuera");
        waitForDialog(string(R.string.dialog_kick_title));
        // The kick text is the resource string, a space, the channel name upper-cased without its
        // first character, ": " and the reason.
        assertTrue(dialogTexts().contains(string(R.string.dialog_kick_text) + " " + name + ": fuera"));
        // Being kicked closes the page and drops the channel from the saved list.
        assertFalse(hasPage(chat, channel));
        assertFalse(new ChannelStore().loadChannels(app).contains(channel.substring(1)));

        // The mask nick!*@* bans this nick from any user and host.
        op.ban(channel, me + "!*@*");
        sync(op);
        send(chat, "/join " + channel);
        waitForDialog(string(R.string.dialog_ban_title));
        assertTrue(dialogTexts().contains(string(R.string.dialog_ban_text) + ": " + name));
        // A refused join shows the ban dialog and is not saved.
        assertFalse(new ChannelStore().loadChannels(app).contains(channel.substring(1)));
    }

    @Test
    public void c17_killedByOperatorReconnectsOrGoesToLogin() throws Exception {
        String me = nick("Matado");
        ChatActivity chat = connectedChat(me);
        Peer oper = peer(nick("Oper"));
        oper.sendRawLine("OPER oper oper");
        // The app waits for numeric 381, the server's reply that OPER was accepted, before
        // killing.
        waitForPeer(oper, " 381 ");

        oper.sendRawLine("KILL " + me + " :por pruebas");
        waitForDialog("DESCONECTADO");
        // The reason line starts with "Motivo: " and includes the kill reason.
        assertTrue(dialogTexts().toString(), dialogTexts().stream().anyMatch(t -> t.startsWith("Motivo: ") && t.contains("por pruebas")));
        waitFor("disconnected", () -> Chatsi.getInstance().getState() == 0);
        // The negative button reconnects; status then holds two connect lines, the old one and the
        // new one.
        press(BUTTON_NEGATIVE);
        waitFor("connected again", () -> Chatsi.getInstance().isReady() && pageLines(chat, "status").stream()
                .filter(l -> l.contains("Conectado como " + me)).count() == 2);

        oper.sendRawLine("KILL " + me + " :otra vez");
        waitForDialog("DESCONECTADO");
        waitFor("disconnected", () -> Chatsi.getInstance().getState() == 0);
        // The positive button leads to login after the delay, with ISCLOSE set and the chat
        // finishing.
        press(BUTTON_POSITIVE);
        later(7000);
        Intent login = shadowOf(chat).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("ISCLOSE", false));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void c17_nickServNoticeAfterEnableAndOwnNickChange() throws Exception {
        String me = nick("Servido");
        ChatActivity chat = connectedChat(me);
        Peer nickServ = null;
        // Up to 51 tries 200 ms apart, as another run may hold the nick; the last failure is
        // rethrown.
        for (int i = 0; nickServ == null; i++) {
            try {
                nickServ = peer("NickServ");
            } catch (NickAlreadyInUseException e) {
                // another run of the tests has it now
                if (i == 50) throw e;
                Thread.sleep(200);
            }
        }
        nickServ.sendRawLine("NOTICE " + me + " :Aviso sin activar");
        // Before /enable a notice is only written to status, prefixed with the sender's nick.
        waitForLine(chat, "status", "NickServ - Aviso sin activar");

        send(chat, "/enable");
        nickServ.sendRawLine("NOTICE " + me + " :Este nick está registrado");
        // After /enable a notice shows as a dialog.
        waitForDialog("Este nick está registrado");
        // Its negative button opens the nick-change dialog, picked up as the latest dialog.
        press(BUTTON_NEGATIVE);
        Dialog nickDialog = latestDialog();
        String newNick = nick("Otro");
        ((EditText) nickDialog.findViewById(R.id.nicktext)).setText(newNick);
        nickDialog.findViewById(R.id.nickchange).performClick();
        waitFor("nick changed", () -> ("Tu nick ha sido cambiado a: " + newNick).equals(toastText()));
        NavigationView drawer = chat.findViewById(R.id.main_menu);
        // The drawer header follows the new nick.
        assertEquals(newNick, ((TextView) drawer.getHeaderView(0).findViewById(R.id.profileNick)).getText().toString());
    }

    @Test
    public void c18_disconnectAfterConfirmQuitsAndGoesToLogin() throws Exception {
        String me = nick("Adios");
        String channel = chan("adios");
        ChatActivity chat = connectedChat(me);
        join(chat, channel);
        Peer other = peerIn(chat, channel);

        nav(chat, R.id.nav_disconnect);
        assertTrue(dialogTexts().contains(string(R.string.dialog_disconnect_text)));
        // Declining the confirmation keeps the connection.
        press(BUTTON_NEGATIVE);
        assertTrue(Chatsi.getInstance().isReady());

        nav(chat, R.id.nav_disconnect);
        press(BUTTON_POSITIVE);
        // Confirming sends exactly one QUIT, which the peer in the channel sees.
        waitFor("QUIT", () -> count(other, ":" + me + "!", " QUIT ") == 1);
        assertTrue(dialogTexts().contains("Desconectando el chat... Espere por favor"));
        // After the delay the chat service is stopped and login starts with ISCLOSE, finishing the
        // chat.
        later(7000);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ChatsiService.class.getName(), stopped.getComponent().getClassName());
        Intent login = shadowOf(chat).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("ISCLOSE", false));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void c18_reconnectQuitsThenConnectsAfterThreeSeconds() throws Exception {
        String me = nick("Vuelvo");
        String channel = chan("vuelvo");
        ChatActivity chat = connectedChat(me);
        join(chat, channel);
        Peer other = peerIn(chat, channel);

        nav(chat, R.id.nav_reconnect);
        assertTrue(dialogTexts().contains("Reconectando... Espere por favor"));
        waitFor("QUIT", () -> count(other, ":" + me + "!", " QUIT ") == 1);
        // Reconnect quits first and waits until the socket is closed.
        waitFor("disconnected", () -> !chat.getBinder().getService().getConnection().isConnected());
        // At 2900 ms after that the chat is still not ready; by 3000 ms the waiting dialog is
        // gone.
        later(2900);
        assertFalse(Chatsi.getInstance().isReady());
        later(100);
        assertFalse(latestDialog().isShowing());
        // The peer joined after the first join: this is the join of the new connection
        waitFor("joined again", () -> count(other, ":" + me + "!", " JOIN :" + channel) == 1);
        assertTrue(Chatsi.getInstance().isReady());
    }

    @Test
    public void c19_longPressOnLineOpensLinkOrCopies() throws Exception {
        String channel = chan("copia");
        ChatActivity chat = connectedChat(nick("Copia"));
        join(chat, channel);
        Peer other = peer(nick("Otro"));
        other.joinChannel(channel);
        // The link is quoted inside the text, with upper-case letters that must survive.
        other.say(channel, "mira \"www.Ejemplo.com/Foto\"");
        other.say(channel, "solo texto");
        waitForLine(chat, channel, "solo texto");
        select(chat, channel);

        longPress(chat, channel, "mira \"www");
        // A line that holds a link opens a confirmation dialog on long press instead of copying at
        // once.
        assertTrue(dialogTexts().containsAll(Arrays.asList("LINK EXTERNO",
                "ATENCION: ¿Deseas abrir bajo tu propia responsabilidad este link con tu navegador externo?")));
        press(BUTTON_NEGATIVE);
        // Declining copies the whole line as nick, " : " and text, and toasts it.
        assertEquals(other.getNick() + " : mira \"www.Ejemplo.com/Foto\"", clipboard());
        assertEquals("Copiado al portapapeles: " + other.getNick() + " : mira \"www.Ejemplo.com/Foto\"", toastText());
        longPress(chat, channel, "mira \"www");
        press(BUTTON_POSITIVE);
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // the link alone, as written
        assertEquals("http://www.Ejemplo.com/Foto", view.getDataString());

        longPress(chat, channel, "solo texto");
        // A line without a link is copied straight away with no dialog.
        assertEquals(other.getNick() + " : solo texto", clipboard());
        assertEquals("Copiado al portapapeles: " + other.getNick() + " : solo texto", toastText());
    }

    /** Long-presses the line of the page's list that contains the text. */
    private void longPress(ChatActivity chat, String page, String text) {
        ViewGroup pager = chat.getViewPager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager holds the lists of several pages, so the one whose adapter belongs to this
            // page is chosen.
            if (pager.getChildAt(i) instanceof ListView
                    && ((ListView) pager.getChildAt(i)).getAdapter() == pages(chat).getAdapter(page)) {
                ListView list = (ListView) pager.getChildAt(i);
                // The position is the index of the line's rendered text among the page's lines.
                int position = pageLines(chat, page).indexOf(line(chat, page, text).buildText(chat).toString());
                // The listener is called directly with a null view and id 0, so it must work from
                // the position alone.
                list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
                idle();
                return;
            }
        }
        // Reached when no list of this page is among the pager's children.
        throw new AssertionError("no list for " + page);
    }
}
