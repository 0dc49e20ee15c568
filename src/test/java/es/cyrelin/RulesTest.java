/*
 * Covers rules beneath the screens. These are the state changes and pending-line queue of a
 * MessageBuffer registered with Chatsi, mention counting and the mention notification of
 * ChatsiService, the preference-backed channel, favourite and ignore stores, and the styled line
 * ChatMessage builds. Each test builds its objects directly on the Robolectric application instead
 * of going through an activity.
 */
package es.cyrelin;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import es.cyrelin.chat.ChatMessage;
import es.cyrelin.chat.MessageBuffer;
import es.cyrelin.core.ChatsiService;
import es.cyrelin.settings.ChannelStore;
import es.cyrelin.settings.FavoriteStore;
import es.cyrelin.settings.IgnoreStore;
import es.cyrelin.settings.PreferenceWriter;
import es.cyrelin.widget.EmoticonSpan;
import es.cyrelin.widget.RoundedBackgroundSpan;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules the jobs rest on that the screens' tests don't reach on their own. */
public class RulesTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void messageBufferStatesAndQueue() {
        MessageBuffer page = new MessageBuffer.ChannelBuffer("#Chile");
        Chatsi chatsi = new Chatsi();
        chatsi.addChannel(page);
        // Channel lookup ignores case: the page added as "#Chile" is found under "#CHILE".
        assertSame(page, chatsi.getChannel("#CHILE"));

        // a page being looked at stays selected while lines arrive, until it is left
        page.setState(MessageBuffer.CHANGED);
        // While the page is CHANGED, neither state 3 nor HIGHLIGHT replaces it; only IDLE clears
        // it.
        page.setState(3);
        page.setState(MessageBuffer.HIGHLIGHT);
        assertEquals(MessageBuffer.CHANGED, page.getState());
        page.setState(MessageBuffer.IDLE);
        // From IDLE the page takes state 3, and HIGHLIGHT then does not replace state 3.
        page.setState(3);
        assertEquals(3, page.getState());
        // HIGHLIGHT is only taken from IDLE
        page.setState(MessageBuffer.HIGHLIGHT);
        assertEquals(3, page.getState());
        page.setState(MessageBuffer.IDLE);
        page.setState(MessageBuffer.HIGHLIGHT);
        assertEquals(MessageBuffer.HIGHLIGHT, page.getState());
        // ITALIC only gives way to selection
        page.setState(MessageBuffer.ITALIC);
        page.setState(MessageBuffer.IDLE);
        assertEquals(MessageBuffer.ITALIC, page.getState());
        page.setState(MessageBuffer.CHANGED);
        assertEquals(MessageBuffer.CHANGED, page.getState());

        // pending lines come out in order, then none
        ChatMessage first = new ChatMessage("uno"), second = new ChatMessage("dos");
        // Pending lines form a first-in, first-out queue: first comes out before second, and
        // pollMessage gives null once it is empty.
        page.addMessage(first);
        page.addMessage(second);
        assertSame(first, page.pollMessage());
        assertTrue(page.hasMessages());
        assertSame(second, page.pollMessage());
        assertNull(page.pollMessage());
        assertFalse(page.hasMessages());
        // clearMessages drops lines that were never polled.
        page.addMessage(first);
        page.clearMessages();
        assertFalse(page.hasMessages());
    }

    @Test
    public void mentionsCountPerPageUntilAcknowledged() {
        ChatsiService service = hostService();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        MessageBuffer chile = new MessageBuffer.ChannelBuffer("#chile");
        MessageBuffer query = new MessageBuffer.QueryBuffer("ana");
        // Two mentions land on #chile and one on the query with ana, giving per-page unread counts
        // of 2 and 1 and a notification posted under id 12.
        service.addConversation(chile, "pepe: hola yo", false, false, false, true);
        service.addConversation(chile, "pepe: yo?", false, false, false, true);
        service.addConversation(query, "ana: yo", false, false, false, true);
        assertEquals(2, chile.getUnread());
        assertEquals(1, query.getUnread());
        assertNotNull(shadowOf(manager).getNotification(12));

        // Acknowledging a page zeroes only that page's count, and the notification stays while
        // another page still has unread mentions, even after a repeat acknowledgement.
        service.onStartCommand(ack("#chile"), 0, 0);
        assertEquals(0, chile.getUnread());
        assertEquals(1, query.getUnread());
        assertNotNull(shadowOf(manager).getNotification(12));
        service.onStartCommand(ack("#chile"), 0, 0);
        assertNotNull(shadowOf(manager).getNotification(12));

        // Once the last page with mentions is acknowledged, notification 12 is gone.
        service.onStartCommand(ack("ana"), 0, 0);
        assertEquals(0, query.getUnread());
        assertNull(shadowOf(manager).getNotification(12));
    }

    /**
     * The acknowledgement names the page by its title in an extra of the service intent.
     */
    private Intent ack(String page) {
        return new Intent(app, ChatsiService.class).setAction("es.cyrelin.service.ack_new_mentions")
                .putExtra("es.cyrelin.service.ack_convtitle", page);
    }

    @Test
    public void storesKeepWhatIsAddedUntilRemoved() {
        ChannelStore channels = new ChannelStore();
        // With nothing saved, loadChannels gives null rather than an empty list.
        assertNull(channels.loadChannels(app));
        channels.addChannel(app, "#chile");
        channels.addChannel(app, "#amigos");
        // Duplicates are kept and removal drops the first match: [#chile, #amigos, #chile] minus
        // "#chile" leaves [#amigos, #chile].
        channels.addChannel(app, "#chile");
        channels.removeChannel(app, "#chile");
        assertEquals(Arrays.asList("#amigos", "#chile"), channels.loadChannels(app));
        channels.removeChannel(app, "#chile");
        channels.removeChannel(app, "#amigos");
        // Removing every channel leaves an empty list, not null.
        assertTrue(channels.loadChannels(app).isEmpty());

        FavoriteStore favorites = new FavoriteStore();
        assertFalse(FavoriteStore.isFavorite("ana", app));
        favorites.addFavorite(app, "ana");
        favorites.addFavorite(app, "pepe");
        assertTrue(FavoriteStore.isFavorite("ana", app));
        // Favourites match case-sensitively, so "Ana" is not "ana".
        assertFalse(FavoriteStore.isFavorite("Ana", app));
        favorites.removeFavorite(app, "ana");
        assertFalse(FavoriteStore.isFavorite("ana", app));
        assertEquals(Arrays.asList("pepe"), favorites.loadFavorites(app));

        IgnoreStore ignores = new IgnoreStore();
        // Unlike the channel store, the ignore store gives an empty list when nothing is saved.
        assertTrue(ignores.loadIgnores(app).isEmpty());
        ignores.addIgnore(app, "troll");
        assertTrue(IgnoreStore.isIgnored("troll", app));
        assertFalse(IgnoreStore.isIgnored("pepe", app));
        ignores.removeIgnore(app, "troll");
        assertFalse(IgnoreStore.isIgnored("troll", app));
        assertTrue(ignores.loadIgnores(app).isEmpty());
    }

    @Test
    public void chatLineColoursTheNickAndShowsEmoticons() {
        // The nick comes first, followed by two spaces, and its colour and style spans cover
        // exactly characters 0 to 3.
        SpannableString line = new ChatMessage("hola :) (gato) :d xD", "ana").buildText(app);
        assertEquals("ana  hola :) (gato) :d xD", line.toString());
        ForegroundColorSpan[] colours = line.getSpans(0, line.length(), ForegroundColorSpan.class);
        assertEquals(1, colours.length);
        assertEquals(0, line.getSpanStart(colours[0]));
        assertEquals(3, line.getSpanEnd(colours[0]));
        assertEquals(1, line.getSpans(0, 3, StyleSpan.class).length);
        // codes are matched exactly, case included
        EmoticonSpan[] emoticons = line.getSpans(0, line.length(), EmoticonSpan.class);
        // Only ":)" and "(gato)" become emoticons, while ":d" and "xD" stay plain text.
        assertEquals(2, emoticons.length);
        assertEquals(":)", spanned(line, emoticons[0]));
        assertEquals("(gato)", spanned(line, emoticons[1]));

        // with the sender background setting the nick sits on a coloured box instead
        new PreferenceWriter().write(app, app.getString(R.string.key_sender_background), true);
        SpannableString boxed = new ChatMessage("hola", "ana").buildText(app);
        assertEquals(0, boxed.getSpans(0, boxed.length(), ForegroundColorSpan.class).length);
        assertEquals(1, boxed.getSpans(0, 3, RoundedBackgroundSpan.class).length);

        // an info line: its icon in front and its colour over the whole text
        ChatMessage info = new ChatMessage("Conectando...");
        info.setIconRes(R.drawable.a_info);
        info.setColor(0xFF729FCF);
        SpannableString shown = info.buildText(app);
        assertEquals("  Conectando...", shown.toString());
        assertEquals(" ", spanned(shown, shown.getSpans(0, shown.length(), EmoticonSpan.class)[0]));
        ForegroundColorSpan colour = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
        assertEquals(0xFF729FCF, colour.getForegroundColor());
        assertEquals(shown.length(), shown.getSpanEnd(colour) - shown.getSpanStart(colour));
    }

    /**
     * Returns the text a span covers, from its start to its end.
     */
    private static String spanned(SpannableString text, Object span) {
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }
}
