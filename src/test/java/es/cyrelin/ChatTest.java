package es.cyrelin;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import es.cyrelin.activity.ChatActivity;
import es.cyrelin.chat.ChatMessage;
import es.cyrelin.chat.MessageBuffer;
import es.cyrelin.chat.NamedCount;
import es.cyrelin.core.ChatsiService;
import es.cyrelin.net.DeviceSecurityChecker;
import es.cyrelin.settings.ChannelStore;
import es.cyrelin.settings.FavoriteStore;
import es.cyrelin.settings.IgnoreStore;
import es.cyrelin.settings.PreferenceWriter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends ChatFixture {

    private final Application app = RuntimeEnvironment.getApplication();
    private PrintStream out;

    /** The lines the app's connection sends to the server, from PircBot's verbose log. */
    private ByteArrayOutputStream sentLines() {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        out = System.out;
        System.setOut(new PrintStream(sent, true));
        hostService().getConnection().setVerbose(true);
        return sent;
    }

    @After
    public void restoreOut() {
        if (out != null) System.setOut(out);
    }

    private void setting(int key, boolean value) {
        new PreferenceWriter().write(app, app.getString(key), value);
    }

    private Dialog usersDialog(ChatActivity chat, String channel) {
        select(chat, channel);
        shadowOf(chat).clickMenuItem(R.id.users);
        idle();
        return latestDialog();
    }

    /** Picks the user in the users dialog, then the option of the user menu. */
    private void userMenu(ChatActivity chat, String channel, String nick, String option) {
        Dialog users = usersDialog(chat, channel);
        RecyclerView list = users.findViewById(R.id.lista_usuarios);
        rowViews(list).get(rows(list, R.id.username).indexOf(nick)).performClick();
        idle();
        Dialog menu = latestDialog();
        assertEquals(nick, ((TextView) menu.findViewById(R.id.user_title)).getText().toString());
        ListView options = menu.findViewById(R.id.nicknamemenu);
        for (int i = 0; i < options.getCount(); i++) {
            View row = options.getAdapter().getView(i, null, options);
            if (texts(row).contains(option)) {
                options.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(option + " not in " + texts(menu.getWindow().getDecorView()));
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void c1_connectAsGuestJoinsStoredChannels() throws Exception {
        String nick = nick("Cone");
        String channel = chan("c1");
        new ChannelStore().addChannel(app, channel.substring(1));

        ChatActivity chat = startChat(nick);
        ChatsiService service = hostService();
        waitForLine(chat, "status", "Conectando...");
        assertEquals(11, shadowOf(service).getLastForegroundNotificationId());
        waitForLine(chat, "status", "Conectado como " + nick);
        waitFor("stored channel's page", () -> hasPage(chat, channel));

        Peer peer = peer(nick("Otro"));
        peer.sendRawLine("WHOIS " + nick);
        waitForPeer(peer, " 311 ");
        DeviceSecurityChecker checker = new DeviceSecurityChecker(app);
        String whois = null;
        for (String line : peer.lines) if (line.contains(" 311 ")) whois = line;
        assertTrue(whois, whois.contains(" " + nick + " ~" + checker.getLoginCode() + " "));
        // ngircd keeps the first 127 characters of the real name
        String realName = whois.substring(whois.indexOf(" :") + 2);
        assertTrue(whois, realName.length() > 100 && checker.buildDeviceSignature().startsWith(realName));
    }

    @Test
    public void c1_accountConnectSendsQueuedNickServLines() {
        String nick = nick("Cuenta");
        ByteArrayOutputStream sent = sentLines();
        ChatActivity chat = startChat(nick, "clave1");
        waitForLine(chat, "status", "Conectado como " + nick);
        waitFor("NickServ lines sent", () -> sent.toString().contains(">>>PRIVMSG NICKSERV IDENTIFY " + nick + " clave1"));
        assertTrue(sent.toString().contains(">>>PRIVMSG NICKSERV GHOST " + nick + " clave1"));
    }

    @Test
    public void c1_withoutNickConnectsAsGuestNumber() {
        ChatActivity chat = startChat("");
        waitFor("connected", () -> Chatsi.getInstance().isReady());
        String nick = chat.getBinder().getService().getConnection().getNick();
        assertTrue(nick, nick.matches("Invitado[0-9]{1,5}"));
        waitForLine(chat, "status", "Conectado como " + nick);
    }

    @Test
    public void c1_nickInUseShowsItsMessage() throws Exception {
        String nick = nick("Usado");
        peer(nick);
        ChatActivity chat = startChat(nick);
        waitForLine(chat, "status", string(R.string.login_error_nick, nick));
        assertFalse(Chatsi.getInstance().isReady());
    }

    @Test
    public void c2_joinMakesPageTabTopicAndStoresChannel() throws Exception {
        String channel = chan("c2");
        Peer op = peer(nick("Op"));
        op.joinChannel(channel);
        op.setTopic(channel, "Tema de prueba");
        sync(op);

        ChatActivity chat = connectedChat(nick("Sala"));
        join(chat, channel);
        waitForLine(chat, channel, "Tema: Tema de prueba");
        waitFor("page selected", () -> chat.getViewPager().getCurrentItem() == pages(chat).indexOf(channel));
        TabLayout tabs = chat.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(channel, tabs.getTabAt(1).getText().toString());
        assertEquals(Arrays.asList(channel.substring(1)), new ChannelStore().loadChannels(app));
    }

    @Test
    public void c3_linesBothWaysWithNickColour() throws Exception {
        String me = nick("Yo");
        String channel = chan("c3");
        ChatActivity chat = connectedChat(me);
        join(chat, channel);
        Peer other = peerIn(chat, channel);

        other.say(channel, "¡hola, ñandú!");
        waitForLine(chat, channel, other.getNick() + "  ¡hola, ñandú!");
        ChatMessage line = line(chat, channel, "ñandú");
        SpannableString text = line.buildText(chat);
        ForegroundColorSpan[] spans = text.getSpans(0, other.getNick().length(), ForegroundColorSpan.class);
        assertEquals(line.getNickColor(), spans[0].getForegroundColor());

        send(chat, "¿qué tal?");
        assertTrue(pageShows(chat, channel, me + "  ¿qué tal?"));
        assertEquals("", input(chat).getText().toString());
        waitForPeer(other, "PRIVMSG " + channel + " :¿qué tal?");
    }

    @Test
    public void c3_sendRules() throws Exception {
        String me = nick("Reglas");
        String channel = chan("c3r");
        ChatActivity chat = connectedChat(me);
        join(chat, channel);
        Peer other = peer(nick("Oper"));

        String longLine = new String(new char[201]).replace('\0', 'a');
        send(chat, longLine);
        assertEquals("Tu mensaje es demasiado largo, no puedes enviar más de 200 caracteres.", toastText());
        send(chat, "llama al 1234-5678");
        assertEquals("No puedes enviar más de 8 números por mensaje.", toastText());
        assertFalse(pageShows(chat, channel, "aaaa") || pageShows(chat, channel, "llama"));
        send(chat, "son 1234567");
        assertTrue(pageShows(chat, channel, me + "  son 1234567"));

        // In a private page 8 digits go
        send(chat, "/query " + other.getNick());
        idle();
        send(chat, "tel 12345678");
        waitForPeer(other, "PRIVMSG " + other.getNick() + " :tel 12345678");

        select(chat, "status");
        send(chat, "hola");
        assertTrue(pageShows(chat, "status", string(R.string.send_error_server)));

        other.sendRawLine("OPER oper oper");
        waitForPeer(other, " 381 ");
        other.sendRawLine("KILL " + me + " :pruebas");
        waitFor("disconnected", () -> Chatsi.getInstance().getState() == 0);
        select(chat, channel);
        send(chat, "sigo aquí");
        assertTrue(pageShows(chat, channel, string(R.string.send_error_disconnected)));
    }

    @Test
    public void c4_eventLinesFollowDisplaySettings() throws Exception {
        String channel = chan("c4");
        Peer op = peer(nick("Op"));
        op.joinChannel(channel);
        sync(op);
        ChatActivity chat = connectedChat(nick("Ve"));
        assertTrue(pageShows(chat, "status", "Bienvenido al chat."));
        join(chat, channel);

        Peer two = peer(nick("Dos"));
        two.joinChannel(channel);
        waitForLine(chat, channel, two.getNick() + " ha entrado en la sala");
        String oldNick = two.getNick();
        String newNick = nick("Tres");
        two.changeNick(newNick);
        waitForLine(chat, channel, oldNick + " ahora es " + newNick);
        op.kick(channel, newNick, "por pruebas");
        waitForLine(chat, channel, newNick + " ha sido expulsado por " + op.getNick() + " (por pruebas)");
        op.ban(channel, "malo!*@*");
        waitForLine(chat, channel, op.getNick() + " pone el modo +b malo!*@*");
        op.setMode(channel, "+m");
        waitForLine(chat, channel, op.getNick() + " pone el modo +m");
        two.joinChannel(channel);
        two.partChannel(channel);
        waitForLine(chat, channel, newNick + " ha salido de la sala");
        two.joinChannel(channel);
        two.quitServer("adios");
        waitForLine(chat, channel, newNick + " se ha desconectado (");
        assertTrue(pageLines(chat, channel).toString(), pageShows(chat, channel, "adios"));

        setting(R.string.key_show_join, false);
        setting(R.string.key_show_partquit, false);
        setting(R.string.key_show_changenick, false);
        setting(R.string.key_show_kicks, false);
        setting(R.string.key_show_bans, false);
        setting(R.string.key_show_info, false);
        Peer three = peer(nick("Cua"));
        String threeNick = three.getNick();
        three.joinChannel(channel);
        three.partChannel(channel);
        three.joinChannel(channel);
        String renamed = nick("Cin");
        three.changeNick(renamed);
        sync(three);
        op.kick(channel, renamed, "fuera");
        op.ban(channel, "otro!*@*");
        op.setMode(channel, "-m");
        op.say(channel, "fin");
        waitForLine(chat, channel, "fin");
        for (String line : pageLines(chat, channel)) {
            assertFalse(line, line.contains(threeNick) || line.contains(renamed) || line.contains("otro!") || line.contains("-m"));
        }
    }

    @Test
    public void c5_mentionMarksPageCountsAndNotifies() throws Exception {
        String me = nick("Men");
        String channel = chan("c5");
        ChatActivity chat = connectedChat(me);
        join(chat, channel);
        Peer other = peerIn(chat, channel);

        select(chat, "status");
        other.say(channel, "oye " + me.toLowerCase() + " ven");
        waitForLine(chat, channel, other.getNick() + "  oye " + me.toLowerCase() + " ven");
        assertEquals(0xFFF57900, line(chat, channel, "oye").buildText(chat)
                .getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        MessageBuffer buffer = Chatsi.getInstance().getChannel(channel);
        assertEquals(1, buffer.getUnread());
        Notification mention = notification(12);
        assertNotNull(mention);
        assertTrue(mention.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .contains(other.getNick() + ": oye"));

        select(chat, channel);
        waitFor("mention acknowledged", () -> buffer.getUnread() == 0 && notification(12) == null);

        // Looking at the page, a mention is no news
        other.say(channel, "otra vez " + me);
        waitForLine(chat, channel, "otra vez " + me);
        assertEquals(0, buffer.getUnread());
        assertNull(notification(12));
    }

    @Test
    public void c6_privateLineOpensQueryPage() throws Exception {
        ChatActivity chat = connectedChat(nick("Priv"));
        Peer other = peer(nick("Otro"));
        String page = other.getNick().toLowerCase();
        other.say(chat.getBinder().getService().getConnection().getNick(), "hola en privado");
        waitForLine(chat, page, other.getNick() + "  hola en privado");
        select(chat, page);
        send(chat, "hola de vuelta");
        waitForPeer(other, "PRIVMSG " + other.getNick() + " :hola de vuelta");
    }

    @Test
    public void c6_privateBlockAndBlockedUsers() throws Exception {
        String me = nick("Bloq");
        ChatActivity chat = connectedChat(me);
        setting(R.string.key_query, true);
        Peer stranger = peer(nick("Extra"));
        Peer blocked = peer(nick("Malo"));
        Peer friend = peer(nick("Amigo"));
        new IgnoreStore().addIgnore(app, blocked.getNick().toLowerCase());
        new FavoriteStore().addFavorite(app, friend.getNick().toLowerCase());

        stranger.say(me, "hola");
        waitFor("blocked private toast", () -> (stranger.getNick() + " quiere hablarte en privado. "
                + string(R.string.query_are_blocked)).equals(toastText()));
        blocked.say(me, "hola");
        sync(blocked);
        friend.say(me, "hola amigo");
        waitForLine(chat, friend.getNick().toLowerCase(), "hola amigo");
        assertFalse(hasPage(chat, stranger.getNick()));
        assertFalse(hasPage(chat, blocked.getNick()));

        send(chat, "/query " + stranger.getNick());
        assertEquals(string(R.string.query_are_blocked), toastText());
        assertFalse(hasPage(chat, stranger.getNick()));
        setting(R.string.key_query, false);
        send(chat, "/query " + stranger.getNick());
        idle();
        assertEquals(pages(chat).indexOf(stranger.getNick()), chat.getViewPager().getCurrentItem());
    }

    @Test
    public void c7_commands() throws Exception {
        String me = nick("Cmd");
        String channel = chan("c7");
        ChatActivity chat = connectedChat(me);
        join(chat, channel);
        Peer other = peerIn(chat, channel);

        send(chat, "/me saluda");
        waitForLine(chat, channel, me + "  saluda");
        waitForPeer(other, "PRIVMSG " + channel + " :\u0001ACTION");
        send(chat, "/notice " + other.getNick() + " aviso");
        waitForLine(chat, channel, other.getNick() + " - aviso");
        waitForPeer(other, "NOTICE " + other.getNick() + " :aviso");
        send(chat, "/enable");
        assertEquals("NickServ Activado!", toastText());
        send(chat, "/clear");
        assertEquals(0, pageLines(chat, channel).size());

        // a command without its argument, or a word only starting like one, opens the command dialog
        for (String bare : Arrays.asList("/join", "/query", "/notice", "/quit")) {
            send(chat, bare);
            assertTrue(bare, latestDialog().isShowing() && dialogTexts().contains(string(R.string.dialog_command_title)));
            latestDialog().dismiss();
        }
        send(chat, "/whois " + other.getNick());
        Dialog command = latestDialog();
        assertTrue(dialogTexts().contains(string(R.string.dialog_command_title)));
        ((EditText) command.findViewById(R.id.comando)).setText("/msg " + other.getNick() + " directo");
        ((android.support.v7.app.AlertDialog) command).getButton(BUTTON_POSITIVE).performClick();
        waitForPeer(other, "PRIVMSG " + other.getNick() + " :directo");

        send(chat, "/query " + other.getNick());
        idle();
        assertEquals(pages(chat).indexOf(other.getNick()), chat.getViewPager().getCurrentItem());
    }

    @Test
    public void c7_nickDialogValidatesAndChangesNick() throws Exception {
        String me = nick("Viejo");
        ByteArrayOutputStream sent = sentLines();
        ChatActivity chat = connectedChat(me);
        send(chat, "/nick");
        Dialog dialog = latestDialog();
        EditText nickText = dialog.findViewById(R.id.nicktext);
        TextView error = dialog.findViewById(R.id.nickerror);
        View change = dialog.findViewById(R.id.nickchange);
        nickText.setText("ab");
        change.performClick();
        assertEquals(string(R.string.validation_short_nickname), error.getText().toString());
        nickText.setText("1abc");
        change.performClick();
        assertEquals(string(R.string.validation_invalid_nickname), error.getText().toString());
        nickText.setText(" ");
        change.performClick();
        assertEquals(string(R.string.validation_blank_nickname), error.getText().toString());
        String newNick = nick("Nuevo");
        nickText.setText(newNick);
        ((CheckBox) dialog.findViewById(R.id.checkBox)).performClick();
        change.performClick();
        assertEquals("No tienes clave para este nick?", error.getText().toString());
        ((EditText) dialog.findViewById(R.id.passtext)).setText("clave1");
        change.performClick();
        assertFalse(dialog.isShowing());
        waitFor("nick changed", () -> newNick.equals(chat.getBinder().getService().getConnection().getNick()));
        assertEquals("Tu nick ha sido cambiado a: " + newNick, toastText());
        waitFor("IDENTIFY sent", () -> sent.toString().contains(">>>NS IDENTIFY " + newNick + " clave1"));
        assertTrue(sent.toString().contains(">>>NS GHOST " + newNick + " clave1"));
    }

    @Test
    public void c8_channelListSortedByUsersPickJoins() throws Exception {
        String big = chan("c8g");
        String small = chan("c8p");
        Peer a = peer(nick("Ana"));
        Peer b = peer(nick("Beto"));
        a.joinChannel(big);
        b.joinChannel(big);
        a.joinChannel(small);
        sync(a);
        sync(b);
        ChatActivity chat = connectedChat(nick("Lista"));

        send(chat, "/list");
        assertTrue(dialogTexts().contains("Cargando listado de salas..."));
        waitFor("channel list", () -> latestDialog().findViewById(R.id.chanList) != null);
        ListView list = latestDialog().findViewById(R.id.chanList);
        List<String> names = new ArrayList<>();
        int previous = Integer.MAX_VALUE;
        for (int i = 0; i < list.getCount(); i++) {
            NamedCount item = (NamedCount) list.getAdapter().getItem(i);
            assertTrue(item.getCount() <= previous);
            previous = item.getCount();
            names.add(item.getName());
        }
        assertTrue(names.indexOf(big) >= 0 && names.indexOf(big) < names.indexOf(small));
        int pick = names.indexOf(small);
        list.performItemClick(list.getAdapter().getView(pick, null, list), pick, pick);
        waitFor("picked channel's page", () -> hasPage(chat, small));

        String typed = chan("c8t");
        send(chat, "/list");
        waitFor("channel list", () -> latestDialog().findViewById(R.id.chanList) != null);
        ((EditText) latestDialog().findViewById(R.id.nameChannel)).setText(typed.substring(1));
        latestDialog().findViewById(R.id.joinChannel).performClick();
        waitFor("typed channel's page", () -> hasPage(chat, typed));
    }

    @Test
    public void c9_usersDialogSortedFilteredFavourites() throws Exception {
        String channel = chan("c9");
        Peer op = peer(nick("Zoe"));
        op.joinChannel(channel);
        sync(op);
        String me = nick("Mia");
        ChatActivity chat = connectedChat(me);
        join(chat, channel);
        Peer ana = peer(nick("ana"));
        Peer beto = peer(nick("Beto"));
        ana.joinChannel(channel);
        beto.joinChannel(channel);
        waitForLine(chat, channel, ana.getNick() + " ha entrado");
        waitForLine(chat, channel, beto.getNick() + " ha entrado");
        new FavoriteStore().addFavorite(app, ana.getNick().toLowerCase());
        new FavoriteStore().addFavorite(app, op.getNick().toLowerCase());

        Dialog users = usersDialog(chat, channel);
        assertTrue(dialogTexts().contains(channel.substring(1).toUpperCase() + " (4 conectados)"));
        RecyclerView all = users.findViewById(R.id.lista_usuarios);
        assertEquals(Arrays.asList("@" + op.getNick(), ana.getNick(), beto.getNick(), me), rows(all, R.id.username));

        ((SearchView) users.findViewById(R.id.search)).setQuery("BET", false);
        waitFor("filtered list", () -> rows(all, R.id.username).equals(Arrays.asList(beto.getNick())));
        ((SearchView) users.findViewById(R.id.search)).setQuery("", false);
        waitFor("whole list", () -> rows(all, R.id.username).size() == 4);

        TextView change = users.findViewById(R.id.change_list);
        assertEquals("Ver Favoritos (2)", change.getText().toString());
        change.performClick();
        RecyclerView favourites = users.findViewById(R.id.lista_favoritos);
        assertEquals(View.VISIBLE, favourites.getVisibility());
        assertEquals(Arrays.asList("@" + op.getNick(), ana.getNick()), rows(favourites, R.id.username));
        assertTrue(dialogTexts().contains(channel.substring(1).toUpperCase() + " (2 favoritos)"));

        favourites.getChildAt(1).performClick();
        idle();
        assertEquals(Arrays.asList("", ana.getNick(), string(R.string.user_query), string(R.string.user_profile),
                string(R.string.user_block), "Eliminar Favorito", string(R.string.user_reply)), dialogTexts());
    }

    @Test
    public void c9_userMenuActions() throws Exception {
        String channel = chan("c9m");
        String me = nick("Menu");
        ChatActivity chat = connectedChat(me);
        join(chat, channel);
        Peer beto = peer(nick("Beto"));
        beto.joinChannel(channel);
        waitForLine(chat, channel, beto.getNick() + " ha entrado");
        String nick = beto.getNick();
        String key = nick.toLowerCase();

        userMenu(chat, channel, nick, string(R.string.user_reply));
        assertEquals(nick + ": ", input(chat).getText().toString());

        userMenu(chat, channel, nick, string(R.string.user_block));
        assertTrue(IgnoreStore.isIgnored(key, app));
        assertEquals(string(R.string.blocked_add) + " " + key, toastText());
        waitForPeer(beto, "PRIVMSG " + nick + " :Te he bloqueado");
        userMenu(chat, channel, nick, string(R.string.user_unblock));
        assertFalse(IgnoreStore.isIgnored(key, app));

        userMenu(chat, channel, nick, string(R.string.user_favorite));
        assertTrue(FavoriteStore.isFavorite(key, app));
        userMenu(chat, channel, nick, "Eliminar Favorito");
        assertFalse(FavoriteStore.isFavorite(key, app));

        userMenu(chat, channel, nick, string(R.string.user_query));
        assertEquals(pages(chat).indexOf(key), chat.getViewPager().getCurrentItem());
    }
}
