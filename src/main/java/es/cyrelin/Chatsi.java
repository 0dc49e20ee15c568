/*
 * Holds app-wide chat state in one Application object: message buffers keyed by lowercased name,
 * the selected channel, login details and connection flags. Callers reach it through getInstance
 * and read or change it through plain getters and setters; nothing here talks to the network. The
 * constructor seeds the "status" buffer and selects it, so every new instance starts with that one
 * buffer.
 */
package es.cyrelin;

import android.app.Application;
import android.content.Context;

import es.cyrelin.chat.MessageBuffer;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Chatsi extends Application {

    /**
     * Assigned only by getInstance in this class; the constructor does not set it.
     */
    public static Chatsi instance;
    private static final int PORT = 9855;
    private static final String SERVER = "irc.server.example";
    /**
     * Insertion-ordered, so getChannelList lists buffers in the order first added, status first
     * unless removed; re-adding an existing key replaces the buffer but keeps its place.
     */
    private final LinkedHashMap<String, MessageBuffer> channels = new LinkedHashMap<>();
    /**
     * 0 means disconnected and 2 means ready, per isDisconnected and isReady; it is kept apart
     * from the connected flag.
     */
    private int state = 0;
    private String currentChannel = "";
    private String nickname, server, loginNick, ident, realName;
    private int port;
    private ArrayList<String> loginCommands;
    private boolean connected = false, autoReconnect = false, nickServEnabled = false;

    /**
     * Builds one through the constructor when the field is still null, so that first caller gets a
     * fresh instance holding only the status buffer.
     */
    public static Chatsi getInstance() {
        if (instance == null)
            instance = new Chatsi();
        return instance;
    }

    public Chatsi() {
        channels.put("status", new MessageBuffer.StatusBuffer("status"));
        currentChannel = "status";
    }

    public ArrayList<String> getLoginCommands() {
        return loginCommands;
    }

    public String getCurrentChannel() {
        return currentChannel;
    }

    public void setLoginCommands(ArrayList<String> loginCommands) {
        this.loginCommands = loginCommands;
    }

    public void setCurrentChannel(String currentChannel) {
        this.currentChannel = currentChannel;
    }

    /**
     * Keys are lowercased, so a buffer named "#Foo" is stored under "#foo" and found by
     * getChannel("#FOO"); a second buffer with that name in any case replaces the first.
     */
    public void addChannel(MessageBuffer buffer) {
        channels.put(buffer.getName().toLowerCase(), buffer);
    }

    public void removeChannel(String channel) {
        channels.remove(channel.toLowerCase());
    }

    public String getServer() {
        return SERVER;
    }

    // The argument is ignored; the fixed port is always used.
    public void setPort(int port) {
        this.port = PORT;
    }

    public int getState() {
        return state;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getIdent() {
        return ident;
    }

    public boolean isDisconnected() {
        return state == 0;
    }

    public String getRealName() {
        return realName;
    }

    public boolean isReady() {
        return state == 2;
    }

    public String getLoginNick() {
        return loginNick;
    }

    public MessageBuffer getChannel(String key) {
        return channels.get(key.toLowerCase());
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setLoginNick(String loginNick) {
        this.loginNick = loginNick;
    }

    public void setNickname(String nick) {
        this.nickname = nick;
    }

    // The argument is ignored; the fixed server is always used.
    public void setServer(String server) {
        this.server = SERVER;
    }

    public boolean isNickServEnabled() {
        return nickServEnabled;
    }

    public void setNickServEnabled(boolean nickServEnabled) {
        this.nickServEnabled = nickServEnabled;
    }

    /**
     * Returns a new list on each call, so callers can sort or change it without touching the map.
     */
    public ArrayList<MessageBuffer> getChannelList() {
        return new ArrayList<>(channels.values());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext because MultiDex.install needs the attached base
        // context.
        android.support.multidex.MultiDex.install(this);
    }
}
