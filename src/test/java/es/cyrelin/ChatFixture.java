package es.cyrelin;

// Shared by ChatTest and ChatUiTest: the chat screen started connected as a guest, and a second IRC
// client on the same server.

import android.content.Intent;

import es.cyrelin.activity.ChatActivity;
import es.cyrelin.adapter.ChatMessageAdapter;
import es.cyrelin.adapter.ChatPagerAdapter;
import es.cyrelin.net.DeviceSecurityChecker;
import es.cyrelin.settings.PreferenceWriter;

import org.jibble.pircbot.PircBot;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class ChatFixture extends AppTest {

    private final List<Peer> peers = new ArrayList<>();

    /** A unique nick (max 30 chars) starting with the given prefix. */
    protected static String nick(String prefix) {
        String n = prefix + (System.nanoTime() % 100000000L);
        return n.length() > 30 ? n.substring(0, 30) : n;
    }

    /**
     * Stores the guest preferences and sets Chatsi as MainActivity does for a guest with this nick,
     * then starts the chat with MainActivity's intent; returns once the status page shows the
     * connection.
     */
    protected ChatActivity connectedChat(final String nick) {
        final ChatActivity chat = startChat(nick);
        waitFor("connected as " + nick, 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Chatsi.getInstance().getState() == 2
                        && pageLines(chat, "status").contains("Conectado como " + nick);
            }
        });
        return chat;
    }

    /** As connectedChat, without waiting for the connection. */
    protected ChatActivity startChat(String nick) {
        hostService();
        android.app.Application app = RuntimeEnvironment.getApplication();
        PreferenceWriter wr = new PreferenceWriter();
        wr.write(app, app.getString(R.string.key_auth), false);
        wr.write(app, app.getString(R.string.key_my_terms), true);
        wr.write(app, app.getString(R.string.key_my_age), true);
        wr.write(app, app.getString(R.string.key_my_nick), nick);
        wr.write(app, app.getString(R.string.key_my_pass), "");
        wr.write(app, app.getString(R.string.key_first_chat), false);

        Chatsi myApp = Chatsi.getInstance();
        DeviceSecurityChecker checker = new DeviceSecurityChecker(app);
        myApp.setCountry(nick);
        myApp.setCity(checker.getLoginCode());
        myApp.setComment(checker.buildDeviceSignature());
        Intent intent = new Intent(app, ChatActivity.class);
        myApp.setState(3);
        myApp.setAlerts(true);
        intent.putExtra("connect", true);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /** The texts of the lines shown on the page of the given conversation (empty if no page). */
    protected static List<String> pageLines(ChatActivity chat, String name) {
        List<String> out = new ArrayList<>();
        ChatMessageAdapter adapter = ((ChatPagerAdapter) chat.getViewPager().getAdapter()).getAdapter(name);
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

    /** Waits until a line of the page contains the text. */
    protected void waitForLine(final ChatActivity chat, final String name, final String text) {
        waitFor("'" + text + "' on " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pageShows(chat, name, text);
            }
        });
    }

    /** A second IRC client, connected with its own nick; disconnected after the test. */
    protected Peer peer(String nick) throws Exception {
        Peer peer = new Peer(nick);
        peers.add(peer);
        return peer;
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

    @After
    public void disconnectPeers() {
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
