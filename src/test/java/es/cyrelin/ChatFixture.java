package es.cyrelin;

// Shared by ChatTest and ChatUiTest: the chat screen started connected as a guest, and a second IRC
// client on the same server.

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import es.cyrelin.activity.ChatActivity;
import es.cyrelin.adapter.ChatMessageAdapter;
import es.cyrelin.adapter.ChatPagerAdapter;
import es.cyrelin.chat.ChatMessage;
import es.cyrelin.net.DeviceSecurityChecker;
import es.cyrelin.settings.PreferenceWriter;

import org.jibble.pircbot.PircBot;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class ChatFixture extends AppTest {

    private final List<Peer> peers = new ArrayList<>();

    /** A unique nick (max 30 chars) starting with the given prefix; 6 digits, under the 8 a channel line may hold. */
    protected static String nick(String prefix) {
        String n = prefix + (System.nanoTime() % 1000000L);
        return n.length() > 30 ? n.substring(0, 30) : n;
    }

    /** A unique channel name (less than 8 digits, which may not be sent in a channel). */
    protected static String chan(String prefix) {
        return "#" + prefix + (System.nanoTime() % 1000000L);
    }

    /**
     * Stores the guest preferences and sets Chatsi as MainActivity does for a guest with this nick,
     * then starts the chat with MainActivity's intent; returns once the status page shows the
     * connection.
     */
    protected ChatActivity connectedChat(final String nick) {
        final ChatActivity chat = startChat(nick);
        try {
            waitFor("connected as " + nick, 20000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return Chatsi.getInstance().getState() == 2
                            && pageShows(chat, "status", "Conectado como " + nick);
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", state " + Chatsi.getInstance().getState()
                    + ", status page " + pageLines(chat, "status"));
        }
        return chat;
    }

    /** As connectedChat, without waiting for the connection. */
    protected ChatActivity startChat(String nick) {
        return startChat(nick, "");
    }

    /**
     * As MainActivity starts the chat for this nick: a guest with an empty password, else an account
     * whose NickServ GHOST and IDENTIFY lines are queued.
     */
    protected ChatActivity startChat(String nick, String pass) {
        hostService();
        android.app.Application app = RuntimeEnvironment.getApplication();
        PreferenceWriter wr = new PreferenceWriter();
        wr.write(app, app.getString(R.string.key_auth), !pass.isEmpty());
        wr.write(app, app.getString(R.string.key_my_terms), true);
        wr.write(app, app.getString(R.string.key_my_age), true);
        wr.write(app, app.getString(R.string.key_my_nick), nick);
        wr.write(app, app.getString(R.string.key_my_pass), pass);
        wr.write(app, app.getString(R.string.key_first_chat), false);

        Chatsi myApp = Chatsi.getInstance();
        DeviceSecurityChecker checker = new DeviceSecurityChecker(app);
        myApp.setLoginNick(nick);
        myApp.setIdent(checker.getLoginCode());
        myApp.setRealName(checker.buildDeviceSignature());
        if (!pass.isEmpty()) {
            ArrayList<String> loginCommands = new ArrayList<>();
            loginCommands.add("PRIVMSG NICKSERV GHOST " + nick + " " + pass);
            loginCommands.add("PRIVMSG NICKSERV IDENTIFY " + nick + " " + pass);
            myApp.setLoginCommands(loginCommands);
        }
        Intent intent = new Intent(app, ChatActivity.class);
        myApp.setState(3);
        myApp.setAutoReconnect(true);
        intent.putExtra("connect", true);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    protected static EditText input(ChatActivity chat) {
        return chat.findViewById(R.id.input);
    }

    /** Types the text with the cursor at its end. */
    protected static void type(ChatActivity chat, String text) {
        input(chat).setText(text);
        input(chat).setSelection(text.length());
    }

    /** Types the text in the input line and presses send. */
    protected static void send(ChatActivity chat, String text) {
        input(chat).setText(text);
        chat.findViewById(R.id.fab_send).performClick();
    }

    protected static ChatPagerAdapter pages(ChatActivity chat) {
        return (ChatPagerAdapter) chat.getViewPager().getAdapter();
    }

    protected static boolean hasPage(ChatActivity chat, String name) {
        return pages(chat).indexOf(name) >= 0;
    }

    protected void select(ChatActivity chat, String page) {
        chat.getViewPager().setCurrentItem(pages(chat).indexOf(page));
        idle();
    }

    /** Joins the channel with /join and waits for its page. */
    protected void join(final ChatActivity chat, final String channel) {
        send(chat, "/join " + channel);
        waitFor("page " + channel, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hasPage(chat, channel);
            }
        });
    }

    /** The texts of the lines shown on the page of the given conversation (empty if no page). */
    protected static List<String> pageLines(ChatActivity chat, String name) {
        List<String> out = new ArrayList<>();
        ChatMessageAdapter adapter = pages(chat).getAdapter(name);
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                out.add(adapter.getMessage(i).buildText(chat).toString());
            }
        }
        return out;
    }

    /** True when a line of the page contains the text. */
    protected static boolean pageShows(ChatActivity chat, String name, String text) {
        for (String line : pageLines(chat, name)) {
            if (line.contains(text)) return true;
        }
        return false;
    }

    protected static ChatMessage line(ChatActivity chat, String page, String text) {
        for (int i = 0; i < pages(chat).getAdapter(page).getCount(); i++) {
            ChatMessage message = pages(chat).getAdapter(page).getMessage(i);
            if (message.buildText(chat).toString().contains(text)) return message;
        }
        throw new AssertionError("no line with " + text + " in " + pageLines(chat, page));
    }

    /** Waits until a line of the page contains the text. */
    protected void waitForLine(final ChatActivity chat, final String name, final String text) {
        waitFor("'" + text + "' on " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pageShows(chat, name, text);
            }
        });
    }

    /** The rows the list shows, rows on their way out left aside. */
    protected static List<View> rowViews(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAdapterPosition(list.getChildAt(i)) != RecyclerView.NO_POSITION) out.add(list.getChildAt(i));
        }
        return out;
    }

    protected static List<String> rows(RecyclerView list, int textId) {
        List<String> out = new ArrayList<>();
        for (View row : rowViews(list)) out.add(((TextView) row.findViewById(textId)).getText().toString());
        return out;
    }

    /** The text of the latest toast, the app's CustomToast (its own view) included. */
    protected String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        if (toast.getView() == null) return toast();
        return TextUtils.join(" ", texts(toast.getView()));
    }

    /** A second IRC client, connected with its own nick; disconnected after the test. */
    protected Peer peer(String nick) throws Exception {
        Peer peer = new Peer(nick);
        peers.add(peer);
        return peer;
    }

    /** A second client that joins the channel, once the chat shows it entering. */
    protected Peer peerIn(ChatActivity chat, String channel) throws Exception {
        Peer other = peer(nick("Otro"));
        other.joinChannel(channel);
        waitForLine(chat, channel, other.getNick() + " ha entrado en la sala");
        return other;
    }

    /** Waits until the peer has received a line containing the text. */
    protected void waitForPeer(final Peer peer, final String text) {
        waitFor("peer " + peer.getNick() + " to get '" + text + "'", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return peer.saw(text);
            }
        });
    }

    /** Returns once the server has handled every line the peer sent before (PING, then its PONG). */
    protected void sync(Peer peer) {
        String token = "sync" + System.nanoTime();
        peer.sendRawLine("PING :" + token);
        waitForPeer(peer, token);
    }

    @After
    public void disconnectPeers() {
        // Ends a login task that is waiting to retry
        if (service != null) service.get().disconnect();
        for (Peer peer : peers) {
            peer.disconnect();
            peer.dispose();
        }
    }

    /** Plain PircBot that keeps every line the server sends it. */
    public static class Peer extends PircBot {
        public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

        Peer(String nick) throws Exception {
            setName(nick);
            setLogin("peer");
            setMessageDelay(1);
            setEncoding("ISO-8859-1");
            connect("127.0.0.1", 10676);
        }

        @Override
        protected void handleLine(String line) {
            lines.add(line);
            super.handleLine(line);
        }

        /** Sends a PRIVMSG at once (PircBot's sendMessage goes through a delayed queue). */
        public void say(String target, String text) {
            sendRawLine("PRIVMSG " + target + " :" + text);
        }

        public boolean saw(String text) {
            synchronized (lines) {
                for (String line : lines) {
                    if (line.contains(text)) return true;
                }
            }
            return false;
        }
    }
}
