/*
 * Runs the main chat screen. It binds to the background chat service and keeps a ViewPager of
 * conversation buffers in step with the shared static chat model. It also turns the user's input
 * into messages, slash commands and dialogs. Typed text goes through sendMessage, which either
 * logs the line into the current buffer and sends it through the service connection, or dispatches
 * a command. Service events arrive as Bundles in handleServiceBundle and as broadcasts caught by
 * the two registered receivers. Most dialog-showing methods call dismissDialogs first, and
 * onPause/onResume flip the model's connected flag while draining queued messages into the page
 * adapters.
 */
package es.cyrelin.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.method.TextKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import es.cyrelin.Chatsi;
import es.cyrelin.R;
import es.cyrelin.adapter.BlockAdapter;
import es.cyrelin.adapter.ChannelAdapter;
import es.cyrelin.adapter.ChatMessageAdapter;
import es.cyrelin.adapter.ChatPagerAdapter;
import es.cyrelin.adapter.DismissibleListAdapter;
import es.cyrelin.adapter.EmoticonAdapter;
import es.cyrelin.adapter.MenuAdapter;
import es.cyrelin.adapter.TabAdapter;
import es.cyrelin.adapter.UserListAdapter;
import es.cyrelin.adapter.UserRecyclerAdapter;
import es.cyrelin.adapter.UserOptionAdapter;
import es.cyrelin.chat.ChatIntents;
import es.cyrelin.chat.ChatMessage;
import es.cyrelin.chat.MessageBuffer;
import es.cyrelin.chat.NamedCount;
import es.cyrelin.chat.NamedValue;
import es.cyrelin.chat.UserMenuItem;
import es.cyrelin.chat.UserProfile;
import es.cyrelin.core.ChatConnection;
import es.cyrelin.core.ChatScreen;
import es.cyrelin.core.ChatHost;
import es.cyrelin.core.ChatsiService;
import es.cyrelin.core.ConversationReceiver;
import es.cyrelin.core.MessageHandler;
import es.cyrelin.core.SendReceiver;
import es.cyrelin.net.ChatActions;
import es.cyrelin.net.HttpFetcher;
import es.cyrelin.net.HttpPoster;
import es.cyrelin.net.PlayServicesChecker;
import es.cyrelin.settings.AppPreferences;
import es.cyrelin.settings.FavoriteStore;
import es.cyrelin.settings.IgnoreStore;
import es.cyrelin.settings.PreferenceWriter;
import es.cyrelin.views.ChatsiDrawerLayout;
import es.cyrelin.views.FirstRunDialog;
import es.cyrelin.views.FooterNavigationView;
import es.cyrelin.views.ObservableScrollView;
import es.cyrelin.views.ScrollListener;
import es.cyrelin.widget.BlurTransform;
import es.cyrelin.widget.CropCircleTransformation;
import es.cyrelin.widget.CustomToast;
import es.cyrelin.widget.EmoticonSource;
import es.cyrelin.widget.PositionSwipeDeleteHelper;
import es.cyrelin.widget.SwipeDeleteHelper;
import es.cyrelin.widget.TextSwipeDeleteHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity implements ServiceConnection,
        ChatHost, ChatScreen, MessageHandler {

    /**
     * Shared model holding the buffers, current channel, connection state and flags. onCreate
     * replaces this initial instance with the model's getInstance() result. Because the field is
     * static, it is reachable without an activity reference.
     */
    public static Chatsi chatsi = new Chatsi();
    //adapters
    private ArrayList<MessageBuffer> conversations;
    /**
     * Adapter of the latest autocomplete result list. The item click handler in showSearchResults
     * reads the chosen nick back from it, so it is reassigned each time that dialog opens.
     */
    private UserListAdapter searchAdapter;
    /**
     * Holds one page per open buffer, and its index order is the tab order. indexOf, getBuffer and
     * getAdapter translate between a buffer name, a pager position and that page's message
     * adapter; indexOf returns -1 for unknown names.
     */
    private ChatPagerAdapter pagerAdapter;
    /**
     * Backs the conversation list in the END-side drawer. badgeClickListener reloads it from the
     * model's buffer list before opening, and onPageSelected moves its highlight.
     */
    private TabAdapter tabAdapter;
    //widgets
    private Toolbar toolbar;
    private ImageView headerPhoto;
    private TextView headerNick;
    private ImageView headerBackground;
    private RecyclerView tabList;
    private ViewPager viewPager;
    private RelativeLayout backgroundLayout;
    private TabLayout tabLayout;
    /**
     * The single input box shared by sending, nick autocomplete, emoticon insertion and
     * reply-to-nick. Its text size is the font-size preference times 0.7.
     */
    private EditText inputText;
    private Button searchButton, sendButton, badgeButton, emoticonButton;
    //preferences
    private AppPreferences settings;
    /**
     * Kept as fields so onActivityResult can re-sync them with the stored preferences after the
     * settings screen returns.
     */
    private SwitchCompat notificationSwitch, querySwitch;
    private SeekBar fontSizeBar;
    private TextView fontSizeText;
    private RatingBar ratingBar;
    //conversation receiver
    private ConversationReceiver conversationReceiver;
    //send receiver
    private SendReceiver sendReceiver;
    //main menu
    private FooterNavigationView footerMenu;
    /**
     * The START drawer is toggled by the toolbar navigation icon and the END drawer by the badge
     * button. Both are locked closed in onCreate, so they open only through code, not by swiping.
     */
    private ChatsiDrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    //boolean disconnect
    private boolean disconnecting = false;
    //dialogs
    private AlertDialog disconnectDialog;
    /**
     * Each dialog lives in a field so dismissDialogs can close it and so its own button handlers
     * can dismiss it without a reference to the DialogInterface.
     */
    private AlertDialog userMenuDialog;
    private AlertDialog channelDialog;
    private AlertDialog profileDialog;
    private AlertDialog errorDialog;
    private AlertDialog nickConflictDialog;
    private AlertDialog alertDialog;
    private AlertDialog searchDialog;
    private AlertDialog nickDialog;
    private AlertDialog emoticonDialog;
    private AlertDialog userListDialog;
    private AlertDialog favoritesDialog;
    /**
     * Created and loaded by initAds. exitToMain shows it only if it has finished loading by the
     * time the exit delay ends.
     */
    private InterstitialAd interstitialAd;
    private AlertDialog reconnectDialog;
    // other
    private boolean nickHasPassword;
    private AlertDialog disconnectedDialog;
    private AlertDialog kickDialog;
    private AlertDialog banDialog;
    private AlertDialog commandDialog;
    private AlertDialog channelProgressDialog;
    private AlertDialog blockDialog;
    private AlertDialog disconnectProgressDialog;
    private AlertDialog statusMenuDialog;
    private AlertDialog channelMenuDialog;
    private AlertDialog queryMenuDialog;
    /**
     * Binder to the chat service, set in onServiceConnected and set to null only after a
     * deliberate disconnect. Most sending paths call getService().getConnection() on it without a
     * null check, so they expect the service to be bound.
     */
    private ChatConnection chatConnection;
    /**
     * Latest profile lookup. dismissDialogs cancels it, and a cancelled AsyncTask does not run
     * onPostExecute, so its profile is not delivered through deliverProfile.
     */
    private ProfileTask profileTask;
    /**
     * Maps footer drawer items to actions. The settings and account screens are started for result
     * with request codes 1 and 2, which onActivityResult uses to refresh the preferences or the
     * header avatar. Every item is reported as handled by returning true.
     */
    NavigationView.OnNavigationItemSelectedListener navigationListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.nav_changenick:
                    showNickChangeDialog();
                    break;
                case R.id.nav_channellist:
                    showChannelList();
                    break;
                case R.id.nav_disconnect:
                    disconnect();
                    break;
                case R.id.nav_blocks:
                    showBlockList();
                    break;
                case R.id.nav_favorites:
                    showFavorites();
                    break;
                case R.id.nav_reconnect:
                    reconnect();
                    break;
                case R.id.nav_social:
                    startActivity(new Intent(ChatActivity.this, SocialActivity.class));
                    break;
                case R.id.nav_settings:
                    startActivityForResult(new Intent(ChatActivity.this, SettingsActivity.class), 1);
                    break;
                case R.id.nav_account:
                    startActivityForResult(new Intent(ChatActivity.this, CuentaActivity.class), 2);
                    break;
                default:
                    break;
            }
            return true;
        }
    };
    /**
     * Checks only that some text exists. autoCompleteNick decides which word at the cursor or
     * selection is completed.
     */
    View.OnClickListener searchClickListener = new View.OnClickListener() {

        @Override
        @SuppressLint("RestrictedApi")
        public void onClick(View v) {
            String text = inputText.getText().toString();

            //comprobar texto para autocompletar
            String checkText = text.trim();
            // Whitespace-only input is refused here because it is trimmed first, so autocomplete
            // never runs with an empty needle from this button.
            if (checkText.equals("")) {
                new CustomToast(ChatActivity.this, "Para autocompletar un nick debes escribir la/s letra/s inicial/es.", R.drawable.a_warning).show();
            } else {
                autoCompleteNick();
            }
        }
    };
    /**
     * Sends the raw box contents. Validation and command dispatch all happen in sendMessage, which
     * also clears the box on success.
     */
    View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String input = inputText.getText().toString();
            sendMessage(input);
        }
    };
    View.OnClickListener emoticonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEmoticons();
        }
    };
    /**
     * Replaces the tab list with the model's current buffers on every click, before toggling the
     * END drawer. The drawer therefore shows buffers added since it was last opened.
     */
    View.OnClickListener badgeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            tabAdapter.setTabs(chatsi.getChannelList());
            tabAdapter.notifyDataSetChanged();

            if (!drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.openDrawer(Gravity.END);
            } else {
                drawerLayout.closeDrawer(Gravity.END);
            }

        }
    };
    /**
     * Keeps the model's current channel and buffer states aligned with the visible page. Only
     * onPageSelected has work to do.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {

            // Reads the pager's current item rather than the position argument to find the newly
            // shown buffer.
            int currentPosition = viewPager.getCurrentItem();
            ChatPagerAdapter adapter = (ChatPagerAdapter) viewPager.getAdapter();
            if (adapter != null) {

                MessageBuffer buffer = adapter.getBuffer(currentPosition);
                // The previous buffer is looked up by the model's current channel name before
                // setCurrentChannel overwrites it below, so it can be set back to IDLE.
                MessageBuffer oldBuffer = chatsi.getChannel(chatsi.getCurrentChannel());
                if (oldBuffer != null) {
                    oldBuffer.setState(MessageBuffer.IDLE);
                }

                // When the buffer has unread lines, the service is asked, via an explicit intent
                // carrying the conversation name, to acknowledge its mentions.
                if (buffer.getUnread() > 0) {
                    Intent intent = new Intent(ChatActivity.this, ChatsiService.class);
                    intent.setAction("es.cyrelin.service.ack_new_mentions");
                    intent.putExtra("es.cyrelin.service.ack_convtitle", buffer.getName());
                    startService(intent);

                }

                // The newly shown buffer becomes CHANGED and the model's current channel.
                // tabAdapter.selectTab then moves the drawer highlight to the same position.
                buffer.setState(MessageBuffer.CHANGED);
                //seleccionar buffer o canal actual
                chatsi.setCurrentChannel(buffer.getName());
                //actualizar adaptador para cambiar highlight
                tabAdapter.selectTab(currentPosition);
            }
        }
    };
    /**
     * Reacts only to ACTION_DOWN, so each key press acts once and the matching ACTION_UP passes
     * through unconsumed. Returning true for ENTER stops the EditText from handling that key
     * itself.
     */
    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            boolean consumed = false;
            // ENTER sends the box contents. The hardware SEARCH key opens the user list of the
            // current channel.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    String input = inputText.getText().toString();
                    sendMessage(input);
                    consumed = true;
                } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    showUsersOnline();
                    consumed = true;
                }
            }
            return consumed;
        }
    };

    /**
     * Builds a default request; the interstitial must finish loading before exitToMain can show
     * it.
     */
    private void requestAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Shows a blocking progress dialog and asks the server for the channel list. The reply arrives
     * later as a "chat_channel_list" bundle, whose handler dismisses this dialog and shows the
     * list.
     */
    private void showChannelList() {
        showChannelProgress();
        try {
            // Pauses the calling thread for 500 ms before the request is issued.
            Thread.sleep(500);
            //obtener listado de salas
            chatConnection.getService().getConnection().requestChannelList();
        } catch (Exception e) {
            // Any failure, such as an unbound service, closes the progress dialog so the screen is
            // not left blocked.
            dismissDialogs();
        }
    }

    @SuppressLint("SetTextI18n")
    private void showChannelProgress() {

        //Dialog
        dismissDialogs();
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.layout_dialog_progress, null);
        TextView text = (TextView) view.findViewById(R.id.message);
        text.setText("Cargando listado de salas...");
        channelProgressDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setCancelable(false)
                .setView(view)
                .create();

        channelProgressDialog.show();

    }

    /**
     * Loads the bundled default photo, cropped to a circle, with both memory and network caches
     * bypassed. It is used when there is no signed-in account.
     */
    private void loadHeaderPhoto() {
        Picasso picasso = Picasso.with(this);
        picasso.load(R.drawable.photo_default)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .transform(new CropCircleTransformation())
                .into(headerPhoto);
    }

    /**
     * Shows the tips once: the first-chat flag is written false right after the dialog is shown.
     */
    private void showFirstRunTips() {
        if (settings.isFirstChat()) {
            new FirstRunDialog(this).show();

            PreferenceWriter writer = new PreferenceWriter();
            writer.writeBoolean(this, getString(R.string.key_first_chat), false);
        }
    }

    /**
     * Both branches end with the model in state 1 and connect() called. When the state is 0,
     * auto-reconnect is also switched back on; otherwise the state passes through 0 first. Nothing
     * happens while the binder is null.
     */
    private void toggleConnection() {
        if (chatConnection != null) {
            if (chatsi.getState() == 0) {
                chatsi.setAutoReconnect(true);
                //activar modo conectando
                chatsi.setState(1);
                //activar conexion
                chatConnection.connect();

            } else {
                //desconectar
                chatsi.setState(0);
                //activar modo conectando
                chatsi.setState(1);
                //activar conexion
                chatConnection.connect();
            }
        }
    }

    /**
     * Keeps each nick of array1 once for every case-insensitive match in array2, in array1's
     * order. For example, ["Ana","bob"] and ["ANA","ana"] give ["Ana","Ana"]. It costs size1 ×
     * size2 comparisons.
     */
    public static ArrayList<String> intersectNicks(ArrayList<String> array1, ArrayList<String> array2) {
        ArrayList<String> intersection = new ArrayList<>();
        for (String nick : array1) {
            for (String otherNick : array2) {
                if (nick.equalsIgnoreCase(otherNick)) {
                    intersection.add(nick);
                }
            }
        }
        return intersection;

    }

    /**
     * Metodo encargado de procesar el envio de mensajes a un canal.
     */
    private void sendMessage(String text) {

        // Validates the box contents, then either logs and sends a plain line to the current
        // page's buffer or dispatches a slash command. Any open dialog is closed first. The input
        // is cleared only when the service is ready and a buffer exists; after a length, digit or
        // readiness refusal the text stays for editing.
        dismissDialogs();

        // obtener el buffer de la pagina actual
        MessageBuffer buffer = pagerAdapter.getBuffer(viewPager.getCurrentItem());
        // Only completely empty input is ignored. Whitespace-only text continues to the checks
        // below.
        if (!text.equals("") && !text.isEmpty()) {
            // comprobar tamaño linea
            int lineLength = text.length();
            // The limit is counted in chars: a 201-char line is refused with a toast, while a
            // 200-char line passes.
            if (lineLength > 200) {
                new CustomToast(this, "Tu mensaje es demasiado largo, no puedes enviar más de 200 caracteres.", R.drawable.a_warning).show();
            } else if (buffer.getType() == MessageBuffer.CHANNEL && text.replaceAll("\\D", "").length() >= 8) {
                // Reached when a channel message keeps 8 or more digits after every non-digit is
                // stripped, e.g. "llama 600 12 34 56" keeps 9 digits. Query and status buffers
                // skip this check.
                new CustomToast(this, "No puedes enviar más de 8 números por mensaje.", R.drawable.a_warning).show();
            } else {
                // While the model is not ready, nothing is sent. A warning line is added to the
                // model's current channel and flushed to that page's adapter instead.
                if (!chatsi.isReady()) {
                    // notificar error de envio
                    ChatMessage message = new ChatMessage(getString(R.string.send_error_disconnected));
                    message.setColor(-3407872);
                    message.setIconRes(R.drawable.a_warning);
                    // The warning goes to the buffer named by the model's current channel, which
                    // onPageSelected keeps equal to the visible page.
                    chatsi.getChannel(chatsi.getCurrentChannel()).addMessage(message);
                    // vaciar mensaje
                    flushPendingMessages(chatsi.getCurrentChannel());
                } else if (buffer != null) {

                    //no se trata de un comando
                    if (!text.trim().startsWith("/")) {

                        // Plain text is only sent from channel or query buffers. The status buffer
                        // receives a local error line instead.
                        if (buffer.getType() != MessageBuffer.STATUS) {

                            // The own line is added to the buffer under the connection's current
                            // nick before the send call, so it appears in the local log.
                            // flushPendingMessages then moves it into the page adapter.
                            String me = chatConnection.getService().getConnection().getCurrentNick();
                            //loggear mi mensaje
                            ChatMessage chatMessage = new ChatMessage(text, me);
                            buffer.addMessage(chatMessage);
                            //enviar mensaje al buffer o canal
                            chatConnection.getService().getConnection().sendMessage(buffer.getName(), text);

                        } else {

                            //el buffer o canal actual es de tipo status
                            ChatMessage message = new ChatMessage(getString(R.string.send_error_server));
                            message.setColor(-4285695);
                            message.setIconRes(R.drawable.a_warning);
                            buffer.addMessage(message);

                        }
                        // vaciar mensaje
                        flushPendingMessages(buffer.getName());

                    } else if (text.trim().toLowerCase().startsWith("/clear")) {

                        // Commands are matched by case-insensitive prefix on the trimmed text, and
                        // order matters: an earlier branch wins. For example "/clearall" is
                        // handled as /clear, and "/notice " is tested before the "/q" and "/j"
                        // aliases.
                        clearConversation(buffer.getName());

                    } else if (text.trim().toLowerCase().startsWith("/me")) {

                        //obtener buffer o canal actual
                        MessageBuffer channel = pagerAdapter.getBuffer(viewPager.getCurrentItem());

                        String currentChannel = channel.getName();
                        // Content is everything after the first three chars of the untrimmed text,
                        // so "/me saluda" yields " saluda" with its leading space.
                        String content = text.substring(3);
                        chatConnection.getService().getConnection().sendAction(currentChannel, content);

                        //loggear al buffer o canal
                        String me = chatConnection.getService().getConnection().getCurrentNick();
                        // The action is echoed locally as "nick content" with an info icon, since
                        // sendAction only transmits it.
                        ChatMessage message = new ChatMessage(me + " " + content);
                        message.setIconRes(R.drawable.a_info);
                        message.setColor(-6543440);
                        chatsi.getChannel(buffer.getName()).addMessage(message);

                        // The conversation-message broadcast lets the registered receivers pick up
                        // the new line for this buffer.
                        Intent intent = ChatIntents.create("es.cyrelin.conversation.message", buffer.getName());
                        chatConnection.getService().sendBroadcast(intent);


                    } else if (text.trim().toLowerCase().startsWith("/nick")) {

                        // "/nick" does not take an argument from the line; it only opens the nick
                        // change dialog.
                        showNickChangeDialog();

                    } else if (text.trim().toLowerCase().startsWith("/enable")) {

                        //activar NickServ
                        chatsi.setNickServEnabled(true);
                        // Only sets the model flag; nothing is sent to the server here.
                        new CustomToast(this, "NickServ Activado!", R.drawable.a_warning).show();

                    } else if (text.trim().toLowerCase().startsWith("/notice ")) {

                        //obtener el objetivo y contenido de la notice
                        String[] array = text.trim().substring(1).split(" ");
                        // The second space-separated token is the target. For "/notice bob hola"
                        // the split gives ["notice","bob","hola"].
                        String target = array[1];
                        // Skips the 8 chars of "/notice " plus the target. For "/notice bob hola",
                        // substring(3 + 8) is " hola", which trim turns into "hola".
                        String content = text.substring(target.length() + 8, text.length()).trim();
                        //enviar noticia
                        chatConnection.getService().getConnection().sendNotice(target, content);
                        //loggear mensaje
                        ChatMessage message = new ChatMessage(target + " - " + content);
                        message.setIconRes(R.drawable.a_ok);
                        message.setColor(-6543440);
                        chatsi.getChannel(buffer.getName()).addMessage(message);

                        Intent intent = ChatIntents.create("es.cyrelin.conversation.message", buffer.getName());
                        chatConnection.getService().sendBroadcast(intent);

                    } else if (text.trim().toLowerCase().startsWith("/query ") || text.trim().toLowerCase().startsWith("/q ")) {

                        //obtener el nick del privado
                        String[] array = text.trim().substring(1).split(" ");
                        // The nick is the second token; openPrivateQuery lowercases it and may
                        // refuse it when private messages are blocked.
                        String nick = array[1];
                        openPrivateQuery(nick);

                    } else if (text.trim().toLowerCase().startsWith("/join ") || text.trim().toLowerCase().startsWith("/j ")) {

                        //obtener nombre de la sala
                        String[] array = text.trim().substring(1).split(" ");
                        // The channel is the second token. joinChannel adds the "#" itself whether
                        // or not it was typed.
                        String channel = array[1];
                        // unirse a la sala
                        joinChannel(channel);

                    } else if (text.trim().toLowerCase().startsWith("/list") || text.trim().toLowerCase().startsWith("/l")) {

                        // Any remaining command beginning with /l, not only /list, opens the
                        // channel list.
                        showChannelList();

                    } else if (text.trim().startsWith("/")) {

                        // Every other slash command opens the raw command dialog. The typed line
                        // is cleared below and is not copied into that dialog.
                        showCommandDialog();

                    } else {

                        chatConnection.getService().getConnection().sendText(text);

                    }

                    // Empties the box, and TextKeyListener.clear also resets any pending shift or
                    // alt meta state kept in the text.
                    inputText.setText("");
                    TextKeyListener.clear(inputText.getText());
                }
            }
        }
    }

    private void insertNick(String nick) {

        int start = inputText.getSelectionStart();
        int end = inputText.getSelectionEnd();
        nick = stripNickPrefix(nick);
        //copiar contenido del nick
        String result = nick;
        // A start of 0 means the nick opens the message, which gets the "nick:" form used for
        // addressing someone.
        if (start == 0)
            result += ":";
        result += " ";
        inputText.getText().replace(start, end, result, 0, result.length());
        //actualizar cursor
        inputText.setSelection(start + result.length());
        // Clears any IME composing span so the keyboard does not keep editing the inserted text,
        // then refocuses the box.
        inputText.clearComposingText();
        inputText.requestFocus();

    }

    /**
     * Resolves a tapped nick by the type of the visible buffer. In a channel it must match exactly
     * one connected user, ignoring case and mode prefixes, to open the user menu. In a query it
     * loads the profile. In the status buffer, or for a null or empty nick, nothing happens.
     */
    private void handleNickSelection(final String nick) {

        if (nick != null && !nick.isEmpty()) {
            MessageBuffer buffer = pagerAdapter.getBuffer(viewPager.getCurrentItem());
            if (buffer.getType() == MessageBuffer.CHANNEL) {
                String[] userList = chatConnection.getService().getConnection().getChannelUsers(buffer.getName());
                if (userList != null) {
                    List<Integer> matches = new ArrayList<>();

                    //filtrar los usuarios y quitar los prefijos
                    for (int index = 0; index < userList.length; index++) {
                        // Compares ignoring case and one leading mode char, so "@Ana" in the list
                        // matches a tap on "ana".
                        if (stripNickPrefix(userList[index]).toLowerCase().equals(nick.toLowerCase()))
                            matches.add(index);
                    }

                    // Exactly one match opens the menu and zero shows "not connected". Two or more
                    // matches are left without any action.
                    if (matches.size() == 1)
                        //mostrar el menu del usuario
                        showUserMenu(nick);
                    else if (matches.size() == 0)
                        new CustomToast(this, getResources().getString(R.string.user_not_connected), R.drawable.a_warning).show();
                }

            } else if (buffer.getType() == MessageBuffer.QUERY) {
                // Posted to the UI thread so loadProfile, and the AsyncTask it starts, run from
                // the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //cargar perfil del usuario
                        loadProfile(nick);
                    }
                });
            }
        }
    }

    private void joinChannel(String channel) {

        // Normalizes the name so "#amigos" and "amigos" both join "#amigos".
        if (channel.startsWith("#")) {
            channel = channel.substring(1);
        }

        // Joins first, then stores names longer than 2 chars through ChatActions and refreshes the
        // users. Finally it selects position getCount(), which the ViewPager clamps to its last
        // page. Exceptions are only printed.
        try {
            chatConnection.getService().getConnection().joinChannel("#" + channel);
            Thread.sleep(500);
            //almacenar canal ingresado
            if (channel.length() > 2) {
                ChatActions chatActions = new ChatActions(this, this);
                chatActions.addChannel(channel);
                refreshUserList();
            }

            //seleccionar tab
            viewPager.setCurrentItem(pagerAdapter.getCount());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private String stripNickPrefix(String nick) {
        if (nick.startsWith("@") || nick.startsWith("+") || nick.startsWith("&") || nick.startsWith("~") || nick.startsWith("%")) {
            return nick.substring(1);
        }
        return nick;
    }

    /**
     * Parses HTML with FROM_HTML_MODE_LEGACY on Android N and later, and with the older
     * single-argument fromHtml before that. Both give the same legacy parsing.
     */
    @SuppressWarnings("deprecation")
    private static Spanned toSpanned(String original) {
        Spanned spanned;
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(original, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(original);
        }

        return spanned;
    }

    /**
     * sugerir nick que coincide con la palabra digitada por el usuario
     */
    private void autoCompleteNick() {
        // Finds the word to complete, matches it as a prefix of the current channel's users, and
        // either inserts the single match or lists several. Empty text and non-channel buffers do
        // nothing.
        String text = inputText.getText().toString();
        if (text.length() > 0) {
            String[] words = text.split("[\\s,.-]+");
            if (words.length > 0) {
                String last = words[words.length - 1];
                words[words.length - 1] = null;
                //obtener texto seleccionado
                int start = inputText.getSelectionStart();
                int end = inputText.getSelectionEnd();
                // Selection ends can come reversed when the user dragged backwards, so they are
                // swapped to keep start ≤ end for substring.
                if (start > end) {
                    int tmp = end;
                    end = start;
                    start = tmp;
                }
                //obtener palabra desde cursor
                String needle;
                boolean hasSelection = start != end;
                // With a selection, the selected text is the needle and no word boundaries are
                // searched.
                if (hasSelection) {
                    needle = text.substring(start, end);
                } else {
                    //obtener inicio palabra
                    while (--start > 0) {
                        // Walks left from just before the cursor to the nearest space. For "hola
                        // pe" with the cursor at 7, it stops at index 4.
                        if (text.charAt(start) == ' ') {
                            break;
                        }
                    }
                    // A cursor at 0 leaves start at -1 after the pre-decrement, so it is clamped
                    // to 0 before charAt.
                    start = start < 0 ? 0 : start;
                    if (text.charAt(start) == ' ') {
                        start++;
                    }
                    //obtener final palabra
                    end = text.indexOf(' ', start);
                    // Without another space the word runs to the end of the text. In "hola pe",
                    // start 5 and end 7 give the needle "pe".
                    end = end == -1 ? text.length() : end;
                    needle = text.substring(start, end);
                }

                //obtener buffer o canal actual
                MessageBuffer buffer = pagerAdapter.getBuffer(viewPager.getCurrentItem());
                //solo los canales tienen listado de usuarios
                String[] nicks;
                // Only channel buffers have a user list. Queries and status leave nicks null and
                // the method ends quietly.
                if (buffer.getType() == MessageBuffer.CHANNEL) {
                    nicks = chatConnection.getService().getConnection().getChannelUsers(buffer.getName());
                } else {
                    nicks = null;
                }
                if (nicks != null) {
                    List<Integer> matches = new ArrayList<>();
                    //buscar los primeros caracteres de las coincidencias
                    for (int i = 0; i < nicks.length; i++) {
                        // Prefix match ignores case and one mode char, so the needle "pe" matches
                        // "@Pedro".
                        if (stripNickPrefix(nicks[i]).toLowerCase().startsWith(needle.toLowerCase())) {
                            matches.add(i);
                        }
                    }
                    //datos que coinciden
                    if (matches.size() == 1) {
                        // The word is selected first so insertNick replaces it instead of
                        // inserting beside it.
                        inputText.setSelection(start, end);
                        //copiar contenido del nick
                        insertNick(nicks[matches.get(0)]);
                    } else if (matches.size() > 0) {
                        //leer coincidencias
                        String[] results = new String[matches.size()];
                        // Copies the matched nicks, mode prefixes included, into an array for the
                        // result dialog.
                        int index = 0;
                        for (int i : matches) {
                            results[index++] = nicks[i];
                        }
                        //seleccionar textos actuales
                        inputText.setSelection(start, end);
                        //mostrar listado de coincidencias
                        showSearchResults(results);
                    }else{
                        // Shown when the channel has users but none starts with the needle.
                        new CustomToast(this, "No hay coincidencias en esta sala.", R.drawable.a_info).show();
                    }
                }
            }
        }
    }

    /**
     * Lets the user type a raw server line. On send, leading "/msg" or "msg" is rewritten to
     * PRIVMSG and leading slashes are dropped before sendRaw.
     */
    private void showCommandDialog() {
        dismissDialogs();
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.layout_command, null);
        final EditText commandInput = (EditText) view.findViewById(R.id.comando);

        commandDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle(getResources().getString(R.string.dialog_command_title))
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String text = commandInput.getText().toString();

                        // limpiar expresiones comunes a comandos privados
                        while (text.toLowerCase().startsWith("/msg")) {
                            // "/msg bob hola" becomes "PRIVMSG " + " bob hola", keeping the
                            // original space after "msg".
                            text = "PRIVMSG " + text.substring(4);
                        }
                        // Strips every leading slash, so "//join #x" is sent as "join #x".
                        while (text.startsWith("/")) {
                            text = text.substring(1);
                        }
                        // Catches "msg" left after slash stripping, e.g. "/ msg" cases aside, "msg
                        // bob hi" becomes "PRIVMSG  bob hi".
                        while (text.toLowerCase().startsWith("msg")) {
                            text = "PRIVMSG " + text.substring(3);
                        }

                        //enviar comando
                        chatConnection.getService().getConnection().sendRaw(text);
                        // The dialog is dismissed only after sendRaw returns; an exception there
                        // would leave it open.
                        commandDialog.dismiss();

                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        commandDialog.cancel();
                    }
                }).create();

        commandDialog.show();
    }

    /**
     * Creates a new interstitial with the unit id from resources and starts loading it. disconnect
     * and the disconnected dialog call it before exitToMain looks for a loaded ad.
     */
    private void initAds() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.ad_mob2));
        requestAd();
    }

    /**
     * Returns the pager that other collaborators use to read or change the visible conversation.
     */
    @Override
    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Handles a Bundle sent through the service. Each known key is checked independently and in
     * this fixed order, so one bundle can trigger several actions. A null bundle is ignored.
     */
    @Override
    public void handleServiceBundle(Bundle extras) {

        if (extras != null) {

            //manejar bundles
            if (extras.containsKey("chat_select_nick")) {
                String nick = extras.getString("chat_select_nick");
                handleNickSelection(nick);
            }
            // The gline case shows the disconnected dialog with the reason from
            // "chat_gline_reason".
            if (extras.containsKey("chat_glined")) {
                String reason = extras.getString("chat_gline_reason");
                showDisconnectedDialog(reason);
            }
            // Kick and ban both remove the stored channel inside their dialog methods. The kick
            // also closes the conversation page.
            if (extras.containsKey("chat_kick")) {
                String channel = extras.getString("chat_kick_chan");
                String reason = extras.getString("chat_kick_reason");
                showKickDialog(channel, reason);
            }
            if (extras.containsKey("chat_ban")) {
                String channel = extras.getString("chat_ban_chan");
                showBanDialog(channel);
            }
            if (extras.containsKey("chat_snack")) {
                String message = extras.getString("chat_snack_mje");
                new CustomToast(this, message, R.drawable.a_ok).show();
            }
            if (extras.containsKey("chat_login")) {
                String message = extras.getString("chat_login_mje");
                new CustomToast(this, message, R.drawable.a_info).show();
            }
            if (extras.containsKey("chat_nickserv")) {
                String message = extras.getString("chat_nickserv_mje");
                showNickServDialog(message);
            }
            // Besides the toast, the drawer header nick is updated to the new nick.
            if (extras.containsKey("chat_changenick")) {
                String newNick = extras.getString("chat_changenick_mje");
                new CustomToast(this, "Tu nick ha sido cambiado a: " + newNick, R.drawable.a_ok).show();
                headerNick.setText(newNick);
            }
            if (extras.containsKey("chat_alert")) {
                String message = extras.getString("chat_alert_mje");
                showAlertDialog(message);
            }
            // The reply to showChannelList: closes its progress dialog and shows the list sorted
            // by count.
            if (extras.containsKey("chat_channel_list")) {
                dismissDialogs();
                ArrayList<NamedCount> channels = extras.getParcelableArrayList("chat_channel_item");
                showChannelListDialog(channels);
            }
            if (extras.containsKey("chat_query")) {
                String message = extras.getString("chat_query_mje");
                new CustomToast(this, message, R.drawable.a_info).show();
            }
            // The URL is trimmed before opening; a missing value is skipped.
            if (extras.containsKey("chat_url")) {
                String url = extras.getString("chat_url");
                if(url != null){
                    ChatActions chatActions = new ChatActions(this, this);
                    url = url.trim();
                    chatActions.openLink(url , "");
                }
            }
            // A topic line goes into the named buffer and is flushed to its page at once. The
            // channel must exist in the model, since getChannel's result is used directly.
            if (extras.containsKey("chat_topic")) {
                String message = extras.getString("chat_topic_mje");
                String channel = extras.getString("chat_topic_chan");
                ChatMessage info_message = new ChatMessage(message);
                chatsi.getChannel(channel).addMessage(info_message);
                // guardar mensaje
                flushPendingMessages(channel);
            }
            if (extras.containsKey("chat_list_clear")) {
                String channel = extras.getString("chat_list_clear");
                clearConversation(channel);
            }
            // Closes the page and moves the pager one tab left. Unknown names are skipped by the
            // null check.
            if (extras.containsKey("chat_list_close")) {
                String channel = extras.getString("chat_list_close");
                MessageBuffer buffer = chatsi.getChannel(channel);
                if (buffer != null) {
                    closeConversation(chatsi.getChannel(channel).getName(), true);
                }
            }
            if (extras.containsKey("chat_list_block")) {
                String nick = extras.getString("chat_list_block");
                ChatActions chatActions = new ChatActions(this, this);
                chatActions.blockUser(nick);
            }
            if (extras.containsKey("chat_list_profile")) {
                String nick = extras.getString("chat_list_profile");
                loadProfile(nick);
            }
            // A private message for a conversation without a buffer creates a QueryBuffer, adds it
            // to model and pager, and announces it. The message is then queued and announced for
            // the receivers.
            if (extras.containsKey("chat_newquery")) {
                String channel = extras.getString("chat_newquery");
                ChatMessage message = (ChatMessage) extras.getSerializable("chat_newquery_mje");

                // An existing buffer is reused, so repeated messages from one nick land in one
                // conversation.
                MessageBuffer box = chatsi.getChannel(channel);
                if (box == null) {
                    box = new MessageBuffer.QueryBuffer(channel);
                    chatsi.addChannel(box);
                    pagerAdapter.addBuffer(box);
                    //notificar intent que se agrego un nuevo buffer o canal
                    Intent intentNew = ChatIntents.create("es.cyrelin.conversation.new", channel);
                    chatConnection.getService().sendBroadcast(intentNew);
                }
                // añadir el mensaje al buffer o canal
                box.addMessage(message);
                //notificar intent que llego un nuevo mensaje
                Intent intentMsg = ChatIntents.create("es.cyrelin.conversation.message", channel);
                chatConnection.getService().sendBroadcast(intentMsg);

            }
        }
    }

    /**
     * Maps the profile status to an outcome. Status 1 opens the profile dialog; 0, 2, 3, 4, 5 and
     * 6 each show an error text, with 2 and 5 sharing the same text. Any other status shows
     * nothing.
     */
    public void showProfileResult(UserProfile result) {

        dismissDialogs();
        int status = result.getStatus();

        // Status values are compared as plain ints returned by the profile service.
        if (status == 6) {

            showErrorDialog("Este usuario no está registrado.");

        } else if (status == 1) {

            try {

                // Any exception while building the profile dialog is shown as a long toast instead
                // of ending the activity.
                showProfileDialog(result);

            } catch (Exception e) {

                Toast.makeText(this, "ERROR: " + e + " , por favor, reporta este error!", Toast.LENGTH_LONG).show();
            }

        } else if (status == 2) {

            showErrorDialog("Este perfil fue desactivado por el usuario.");

        } else if (status == 3) {

            showErrorDialog("Este perfil ha sido SUSPENDIDO");

        } else if (status == 4) {

            showErrorDialog("Este usuario está registrado pero no tiene perfil.");

        } else if (status == 5) {

            showErrorDialog("Este perfil fue desactivado por el usuario.");

        } else if (status == 0) {

            showErrorDialog("Hubo un error al cargar el perfil.");

        }
    }

    /**
     * Entry point for nick taps from message views; same resolution as handleNickSelection.
     */
    @Override
    public void onNickSelected(String nick) {
        handleNickSelection(nick);
    }

    /**
     * An empty target selects the given position. Otherwise the target's pager index is used and
     * the position is ignored, as openPrivateQuery does with selectTab(nick, 0).
     */
    public void selectTab(String target, int position) {
        if (target.isEmpty()) {
            viewPager.setCurrentItem(position);
        } else {
            viewPager.setCurrentItem(pagerAdapter.indexOf(target));
        }
        final Handler handler = new Handler();
        // 200 ms later the TabLayout's selected tab is selected again, once the pager change has
        // been applied.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TabLayout.Tab tab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
                if (tab != null) {
                    tab.select();
                }
            }
        }, 200);
    }

    /**
     * Removes the stored channel, closes its page without moving tabs, and shows a non-cancelable
     * notice with the reason.
     */
    public void showKickDialog(String channel, String reason) {
        //borrar si exista el canal
        ChatActions chatActions = new ChatActions(this, this);
        chatActions.removeChannel(channel);
        dismissDialogs();
        //cerrar conversation
        closeConversation(channel, false);
        //Dialog
        String channelName = channel.substring(1).toUpperCase();
        // The title drops the first char and upper-cases the rest, so "#amigos" shows as "AMIGOS".
        // An empty channel name would throw at substring(1).
        kickDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle(getResources().getString(R.string.dialog_kick_title))
                .setMessage(getResources().getString(R.string.dialog_kick_text) + " " + channelName + ": " + reason)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        kickDialog.dismiss();
                    }
                }).create();

        kickDialog.show();

    }

    /**
     * Lowercases and trims the target to find its page. If found, it asks the service to
     * acknowledge the conversation's mentions and, for channel buffers, calls closeQuery and drops
     * the stored channel. Then it removes the page and model entry unless the buffer is STATUS,
     * and optionally steps one tab left.
     */
    @Override
    public void closeConversation(String target, boolean shiftTab) {
        dismissDialogs();
        // Pager lookups use the lowercased name, so mixed-case callers still find pages created
        // with lowercase names.
        target = target.toLowerCase().trim();
        int index = pagerAdapter.indexOf(target);
        MessageBuffer thisBox = pagerAdapter.getBuffer(index);

        // A name not in the pager skips all closing steps.
        if (index != -1) {
            Intent intent = new Intent(this, ChatsiService.class);
            intent.setAction("es.cyrelin.service.ack_new_mentions");
            intent.putExtra("es.cyrelin.service.ack_convtitle", target);
            startService(intent);

            // Channel buffers are also removed from the stored channel list, so they are not kept
            // as saved channels.
            if (thisBox.getType() == MessageBuffer.CHANNEL) {
                chatConnection.getService().getConnection().closeQuery(target);
                ChatActions chatActions = new ChatActions(this, this);
                chatActions.removeChannel(target);
            }

            // The status buffer is never removed here, and removal needs at least one buffer in
            // the model.
            if (thisBox.getType() != MessageBuffer.STATUS) {
                if (chatsi.getChannelList().size() > 0) {
                    pagerAdapter.removeAt(index);
                    chatsi.removeChannel(target);
                    updateBadge();
                }
            }
            // Moves to the tab left of the closed one. Closing index 2 selects index 1.
            if (shiftTab) {
                viewPager.setCurrentItem(index - 1);
            }
        }
    }

    /**
     * Shows the channel's users with live search, plus a second list of connected favorites. The
     * button swaps between the two lists and updates the title count.
     */
    @SuppressLint("SetTextI18n")
    public void showUserList(String selectedChannel, String[] selectedUsers) {

        dismissDialogs();
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.layout_userlist, null);

        ArrayList<String> usuarios_conectados = new ArrayList<>();
        //obtener lista de favoritos
        Arrays.sort(selectedUsers, String.CASE_INSENSITIVE_ORDER);
        // selectedUsers is sorted in place first, so the caller's array is reordered as well.
        ArrayList<String> original_usuarios = new ArrayList<>(Arrays.asList(selectedUsers));
        FavoriteStore favStore = new FavoriteStore();
        ArrayList<String> favDb = favStore.loadFavorites(ChatActivity.this);
        ArrayList<String> favs = new ArrayList<>();
        //copiar nombres de los usuarios conectados favoritos
        for (String nick : original_usuarios) {
            // Each connected nick is kept once for every stored favorite it equals, ignoring case
            // and one mode char.
            for(String favNick : favDb) {
                if(favNick.equalsIgnoreCase(stripNickPrefix(nick)))
                favs.add(nick);
            }
        }
        TextView title = (TextView) view.findViewById(R.id.title);
        RecyclerView usuarios_view = (RecyclerView) view.findViewById(R.id.lista_usuarios);
        final RecyclerView favorites_view = (RecyclerView) view.findViewById(R.id.lista_favoritos);

        final UserRecyclerAdapter usuarios_adapter = new UserRecyclerAdapter(ChatActivity.this, original_usuarios, usuarios_view);
        final Button changeButton = (Button) view.findViewById(R.id.change_list);
        final SearchView searchView = (SearchView) view.findViewById(R.id.search);
        // Filtering runs on every keystroke. Submit returns false so the SearchView keeps its
        // default action.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // incomming newText has latest string inside it
                usuarios_adapter.getFilter().filter(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, linearLayoutManager.getOrientation());
        usuarios_view.setLayoutManager(linearLayoutManager);
        usuarios_view.setVerticalScrollBarEnabled(true);
        usuarios_view.addItemDecoration(itemDecoration);
        usuarios_view.setAdapter(usuarios_adapter);
        usuarios_view.setHasFixedSize(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The channel name loses its first char, usually "#", and is upper-cased. "#chile"
            // with 40 users shows "CHILE (40 conectados)".
            title.setText(Html.fromHtml("<b>" + selectedChannel.toUpperCase().substring(1) + "</b>" + " (" + selectedUsers.length + " conectados)", Html.FROM_HTML_MODE_LEGACY));
        } else {
            title.setText(Html.fromHtml("<b>" + selectedChannel.toUpperCase().substring(1) + "</b>" + " (" + selectedUsers.length + " conectados)"));
        }
        // The button's count is the number of favorite matches found above, before any
        // intersection.
        changeButton.setText("Ver Favoritos (" + favs.size() + ")");
        changeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // favorites_view starts GONE in the layout when this branch runs first; each click
                // swaps the visible list and the title count.
                if(favorites_view.getVisibility() == View.GONE) {
                    usuarios_view.setVisibility(View.GONE);
                    favorites_view.setVisibility(View.VISIBLE);
                    changeButton.setText("Ver Todos");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        title.setText(Html.fromHtml("<b>" + selectedChannel.toUpperCase().substring(1) + "</b>" + " (" + favs.size() + " favoritos)", Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        title.setText(Html.fromHtml("<b>" + selectedChannel.toUpperCase().substring(1) + "</b>" + " (" + favs.size() + " favoritos)"));
                    }

                } else {
                    usuarios_view.setVisibility(View.VISIBLE);
                    favorites_view.setVisibility(View.GONE);
                    changeButton.setText("Ver Favoritos (" + favs.size() + ")");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        title.setText(Html.fromHtml("<b>" + selectedChannel.toUpperCase().substring(1) + "</b>" + " (" + selectedUsers.length + " conectados)", Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        title.setText(Html.fromHtml("<b>" + selectedChannel.toUpperCase().substring(1) + "</b>" + " (" + selectedUsers.length + " conectados)"));
                    }
                }
            }
        });

        // Without favorites the toggle button is hidden and the favorites RecyclerView is never
        // given an adapter.
        if (favs.isEmpty()) {
            changeButton.setVisibility(View.GONE);
        } else {
            // Builds the favorites list from connected users that appear in favs, sorted
            // case-insensitively.
            usuarios_conectados = intersectNicks(original_usuarios, favs);
            changeButton.setVisibility(View.VISIBLE);
            //ordenar los favoritos conectados
            Collections.sort(usuarios_conectados, String.CASE_INSENSITIVE_ORDER);
            UserRecyclerAdapter favorites_adapter = new UserRecyclerAdapter(ChatActivity.this, usuarios_conectados, favorites_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            favorites_view.setLayoutManager(layoutManager);
            favorites_view.setVerticalScrollBarEnabled(true);
            favorites_view.addItemDecoration(itemDecoration);
            favorites_view.setAdapter(favorites_adapter);
            favorites_view.setHasFixedSize(true);

        }

        userListDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setView(view).setCancelable(true).create();

        userListDialog.show();
    }

    /**
     * Lists server channels sorted by user count, highest first, and offers a name box with
     * suggestion names. Both a tap on a row and the join button call joinChannel and close the
     * dialog.
     */
    @SuppressLint("InflateParams")
    public void showChannelListDialog(ArrayList<NamedCount> result) {
        dismissDialogs();

        //crear listado de sugerencias
        String[] channel_suggestions = new String[]{"Adultos", "Amigos", "Amor", "Argentina", "Ayuda", "Caribe", "Tertulia", "Chile", "Colombia", "Encuentros", "España", "Hot", "Latinos", "Lesbianas", "Mexico", "Peru", "Preguntados", "Usa", "Venezuela"};

        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.layout_chanlist, null);
        ListView channelList = (ListView) view.findViewById(R.id.chanList);

        // ordenar de mayor a menor cantidad
        Collections.sort(result, new Comparator() {

            // Arguments are swapped to sort in descending order: counts 5, 40, 12 become 40, 12,
            // 5.
            public int compareCounts(NamedCount o1, NamedCount o2) {
                return Integer.valueOf(o2.getCount()).compareTo(o1.getCount());
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareCounts((NamedCount) o1, (NamedCount) o2);
            }
        });

        final ChannelAdapter adapter = new ChannelAdapter(this, result);
        channelList.setAdapter(adapter);

        // The adapter supplies the channel name at the tapped position.
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String channel = adapter.getChannelName(position);
                joinChannel(channel);
                channelDialog.dismiss();
            }
        });

        final AutoCompleteTextView channelName = (AutoCompleteTextView) view.findViewById(R.id.nameChannel);
        ArrayAdapter<String> chanAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line,
                channel_suggestions);
        channelName.setAdapter(chanAdapter);
        Button joinChannel = (Button) view.findViewById(R.id.joinChannel);
        joinChannel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String str = channelName.getText().toString().trim();
                // The name must have more than 2 chars after trimming; "ab" is ignored and the
                // dialog stays open.
                if (!str.trim().equals("") && !str.trim().equals(" ") && !str.isEmpty()) {
                    if (str.trim().length() > 2) {
                        joinChannel(str);
                        channelDialog.dismiss();
                    }
                }
            }
        });

        channelDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setView(view).setCancelable(true).create();

        channelDialog.show();
    }

    /**
     * Shows several autocomplete matches sorted case-insensitively. Tapping one inserts it over
     * the selected word through insertNick and closes the dialog.
     */
    @SuppressLint("SetTextI18n")
    public void showSearchResults(String[] results) {
        dismissDialogs();
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.layout_search, null);
        TextView title = (TextView) view.findViewById(R.id.searchtitle);
        final ListView usersList = (ListView) view.findViewById(R.id.searchlist);

        // The array is sorted in place and the list copy is sorted again, so both show the same
        // order.
        Arrays.sort(results, String.CASE_INSENSITIVE_ORDER);
        final ArrayList<String> nicks = new ArrayList<>(Arrays.asList(results));
        Collections.sort(nicks, String.CASE_INSENSITIVE_ORDER);

        String number = Integer.toString(results.length);
        searchAdapter = new UserListAdapter(this, nicks);
        usersList.setAdapter(searchAdapter);
        title.setText(number + " coincidencias");

        usersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Reads the nick from searchAdapter and strips one mode char before insertNick,
                // which strips one more if present.
                String nick_search = searchAdapter.getItem(position);
                insertNick(stripNickPrefix(nick_search));
                searchDialog.dismiss();
            }
        });

        searchDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setView(view).setCancelable(true).create();

        searchDialog.show();
    }

    /**
     * Returns the service binder, which may be null before binding or after a deliberate
     * disconnect.
     */
    @Override
    public ChatConnection getBinder() {
        return chatConnection;
    }

    /**
     * Builds a full-screen profile view from the parsed profile: labels with icons, phrase, likes,
     * emoticon and a photo loaded without caches. Buttons open a private chat, add a favorite,
     * send a like or close.
     */
    @SuppressLint({"InflateParams", "SetTextI18n"})
    protected void showProfileDialog(UserProfile result) {

        // Only the previous profile dialog is closed here; other dialogs stay open.
        if (profileDialog != null && profileDialog.isShowing()) {
            profileDialog.dismiss();
        }

        // desarmar el json del result
        final String nick = result.getNick();
        final String country = result.getCountry();
        final String city = result.getCity();
        String sex = result.getSex();
        String edad = result.getAge();
        final String photoUrl = result.getPhotoUrl();
        String datingStatus = result.getDatingStatus();
        String frase = result.getPhrase();
        String emoticonName = result.getEmoticon();
        final String last = result.getSignupDate();
        int ratingNumber = result.getRating();

        // An age of "anonimo" in any case, or empty, is left out. "25" becomes ", 25 años" for the
        // gender line.
        if (edad.toLowerCase().equals("Anonimo".toLowerCase()) || edad.isEmpty() || edad.equals("")) {
            edad = "";
        } else {
            edad = ", " + edad + " años";
        }


        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.layout_profile, null);
        final LinearLayout parent_layout = (LinearLayout) view.findViewById(R.id.profile_root);
        final ObservableScrollView scrollView = (ObservableScrollView) view.findViewById(R.id.profile_content);
        final ImageView avatar = (ImageView) view.findViewById(R.id.profile_photo);
        ImageView icon = (ImageView) view.findViewById(R.id.profile_emoticon);
        final TextView like_text = (TextView) view.findViewById(R.id.like_number);
        final ImageView like = (ImageView) view.findViewById(R.id.like_button);
        TextView phrase = (TextView) view.findViewById(R.id.profile_comments);
        TextView gender = (TextView) view.findViewById(R.id.profile_gender);
        TextView location = (TextView) view.findViewById(R.id.profile_ubication);
        TextView dating = (TextView) view.findViewById(R.id.profile_dating);
        TextView last_login = (TextView) view.findViewById(R.id.profile_time);
        TextView profileName = (TextView) view.findViewById(R.id.profile_title);
        final ImageButton fav = (ImageButton) view.findViewById(R.id.profile_fav);
        final ImageButton message_button = (ImageButton) view.findViewById(R.id.profile_message);
        ImageButton profileClose = (ImageButton) view.findViewById(R.id.profile_close);

        // ACCIONES DE LOS PULSADORES
        profileClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileDialog.dismiss();
            }
        });

        message_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The private chat uses the lowercased nick, matching how query buffers are named.
                openPrivateQuery(nick.toLowerCase());
                profileDialog.dismiss();
            }
        });

        fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActions chatActions = new ChatActions(ChatActivity.this, ChatActivity.this);
                // Favorites are stored lowercased, and the user list is refreshed so favorite
                // marks update.
                chatActions.addFavorite(nick.toLowerCase());
                refreshUserList();
                profileDialog.dismiss();
            }
        });

        // NICK PERFIL
        profileName.setText(nick.toUpperCase());

        // Iconos de info usuario
        Drawable sexo = null;
        Drawable ubicacion = null;
        Drawable estado = null;
        Drawable alta = null;

        try {
            sexo = android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.p_sexo);
            ubicacion = android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.p_ubicacion);
            estado = android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.p_estado);
            alta = android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.p_alta);
        } catch (Exception e) {
        }

        // Icons are applied only if all four drawables loaded. Each is scaled to 40% of the first
        // icon's intrinsic height, e.g. 100 px becomes 40 px square.
        if (sexo != null && ubicacion != null && estado != null && alta != null) {
            // setbounds: Lista de iconos
            int tamano_iconos = (int) (sexo.getIntrinsicHeight() * .4);
            sexo.setBounds(0, 0, tamano_iconos, tamano_iconos);
            ubicacion.setBounds(0, 0, tamano_iconos, tamano_iconos);
            estado.setBounds(0, 0, tamano_iconos, tamano_iconos);
            alta.setBounds(0, 0, tamano_iconos, tamano_iconos);

            // setcompounddrawables: Colocar iconos
            gender.setCompoundDrawables(sexo, null, null, null);
            location.setCompoundDrawables(ubicacion, null, null, null);
            dating.setCompoundDrawables(estado, null, null, null);
            last_login.setCompoundDrawables(alta, null, null, null);

        }

        // FRASE DEL PERFIL
        if (frase.isEmpty() || frase.length() <= 5) {
            phrase.setVisibility(View.GONE);
        } else {
            phrase.setVisibility(View.VISIBLE);
            phrase.setText(toSpanned(frase));
        }


        // ESTADISTICAS DE USUARIO
        gender.setText(toSpanned(sex + edad));
        // Country is bold and the city follows without a separator; both pass through the HTML
        // parser.
        location.setText(toSpanned("<b>" + country + "</b>" + city));
        dating.setText(datingStatus);
        last_login.setText(last.trim());

        scrollView.setScrollViewListener(new ScrollListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                // The photo moves at 70% of the scroll, so scrolling 100 px shifts it 70 px for a
                // parallax effect.
                float parallax = y * 0.7f;
                avatar.setTranslationY(parallax);
            }
        });

        // LIKES
        like_text.setText(toSpanned("<b>" + ratingNumber + "</b>" + " Likes"));
        // The like icon is dimmed at once; sendLike decides whether a request is actually sent.
        like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                like.setAlpha(0.7f);
                sendLike(nick);
            }
        });

        // EMOTICON USUARIO
        icon.setBackgroundResource(getResources().getIdentifier("i_" + emoticonName.toLowerCase(), "drawable", getPackageName()));
        // getIdentifier above returns 0 when no "i_" + name drawable exists, which leaves the
        // emoticon without a background. The photo load and layout hook are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final Picasso imgLoad = Picasso.with(ChatActivity.this);
                imgLoad.load(photoUrl)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .placeholder(R.drawable.photo_default)
                        .into(avatar, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                // The content scroll view is made visible whether the photo loads
                                // or fails, so a failed photo still shows the profile.
                                scrollView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError() {
                                scrollView.setVisibility(View.VISIBLE);

                            }
                        });

                // ESTIRAR FOTO DE USUARIO
                parent_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The layout listener is removed on its first call, using the pre-Jelly
                        // Bean method name on older devices.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            parent_layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            parent_layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        // Sets the photo height to the root's measured width, giving a square
                        // photo across the full width.
                        int width = parent_layout.getMeasuredWidth();
                        ViewGroup.LayoutParams params = avatar.getLayoutParams();
                        params.height = width;

                    }
                });
                avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);

            }
        });

        // Shown before the window size is set, because getWindow layout changes apply to the
        // created dialog window.
        profileDialog = new AlertDialog.Builder(this, R.style.ProfileTheme)
                .setCancelable(true).setView(view).create();
        profileDialog.show();

        Window window = profileDialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

    }

    /**
     * Opens the first URL found in the text. When none is found, the whole text is copied to the
     * clipboard instead.
     */
    @Override
    public void openLink(String content) {

        ChatActions chatActions = new ChatActions(this, this);
        String string_url = ChatActions.extractUrl(content);

        if (string_url != null) {
            string_url = string_url.trim();
            chatActions.openLink(string_url, content);
        } else {
            ChatActions.copyToClipboard(content, this);
        }
    }
    /**
     * Opens the START drawer if closed, otherwise closes it; the toolbar navigation icon calls
     * this.
     */
    public void toggleLeftDrawer() {

        if (!drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.openDrawer(Gravity.START);
        } else {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Closes the user list if open, then resolves the nick without its mode char through
     * handleNickSelection.
     */
    @Override
    public void onUserSelected(String nick) {
        if (userListDialog != null && userListDialog.isShowing()) {
            userListDialog.dismiss();
        }
        nick = stripNickPrefix(nick);
        handleNickSelection(nick);
    }

    /**
     * Shows one less than the model's buffer count: three buffers display "2". It also refreshes
     * the pager.
     */
    @SuppressLint("SetTextI18n")
    public void updateBadge() {
        badgeButton.setText("" + (chatsi.getChannelList().size() - 1));
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * With private messages blocked in settings, only favorites can be opened. Otherwise the
     * lowercased nick gets a QueryBuffer if missing, which is announced by broadcast, and its tab
     * is selected.
     */
    public void openPrivateQuery(String nick) {

        ChatActions chatActions = new ChatActions(ChatActivity.this, ChatActivity.this);
        // The favorite check uses the trimmed, lowercased nick, matching how favorites are stored.
        if (settings.isQuery() && !chatActions.isFavorite(nick.trim().toLowerCase())) {
            new CustomToast(this, getResources().getString(R.string.query_are_blocked), R.drawable.a_warning).show();
        } else {
            nick = nick.toLowerCase();
            if (chatsi.getChannel(nick) == null) {
                MessageBuffer box = new MessageBuffer.QueryBuffer(nick);
                chatsi.addChannel(box);
                pagerAdapter.addBuffer(box);
                //notificar que se creo un nuevo canal
                Intent intent = ChatIntents.create("es.cyrelin.conversation.new", nick);
                chatConnection.getService().sendBroadcast(intent);
                //selecionar TAB
                selectTab(nick, 0);
            } else {
                //selecionar TAB
                selectTab(nick, 0);
            }
            updateBadge();
        }
    }

    /**
     * Lists stored favorites sorted case-insensitively. A swipe removes one from storage,
     * refreshes the adapter and asks the server for fresh user lists.
     */
    public void showFavorites() {
        //limpiar dialogs
        dismissDialogs();
        //refrescar usuarios
        refreshUserList();
        //obtener listado de favoritos
        final FavoriteStore favStore = new FavoriteStore();
        final ArrayList<String> favoritos = favStore.loadFavorites(ChatActivity.this);
        //ordenar lista para mostrar en el interface
        Collections.sort(favoritos, String.CASE_INSENSITIVE_ORDER);
        //cargar dialogo
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.layout_fav, null);

        RecyclerView listView = (RecyclerView) view.findViewById(R.id.fav_list);
        //contenido si no hay favoritos
        TextView emptyView = (TextView) view.findViewById(R.id.fav_empty);

        final DismissibleListAdapter listAdapter = new DismissibleListAdapter(this, favoritos);

        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(listAdapter);
        listView.setHasFixedSize(true);

        TextSwipeDeleteHelper helper = new TextSwipeDeleteHelper(ChatActivity.this, listView);
        helper.enableSwipeDelete();
        // The swipe helper passes the swiped text, which is removed from storage. The adapter is
        // then notified to redraw.
        helper.setDeleteListener(new TextSwipeDeleteHelper.TextDeleteListener() {
            @Override
            public void onItemDelete(final String item) {

                favStore.removeFavorite(ChatActivity.this, item);
                //actualizar adaptador
                listAdapter.notifyDataSetChanged();
                refreshUserList();
            }
        });

        // With no favorites the empty message replaces the list.
        if (favoritos.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        favoritesDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setView(view).setCancelable(true).create();

        favoritesDialog.show();

    }

    /**
     * Adds a page for a model buffer that has none yet. Existing pages are left as they are.
     */
    @Override
    public void ensureConversationTab(String target) {
        dismissDialogs();
        int index = pagerAdapter.indexOf(target);
        if (index == -1) {
            addConversationTab(target);
        }
    }

    /**
     * Same flow as showFavorites, over the stored ignore list: a swipe unblocks the user in
     * storage and refreshes.
     */
    public void showBlockList() {
        //limpiar dialogs
        dismissDialogs();
        //refrescar usuarios
        refreshUserList();
        //obtener listado de usuarios en la lista negra
        final IgnoreStore ignoreStore = new IgnoreStore();
        final ArrayList<String> bloqueados = ignoreStore.loadIgnores(ChatActivity.this);
        //ordenar lista para mostrar en el interface
        Collections.sort(bloqueados, String.CASE_INSENSITIVE_ORDER);
        //cargar dialogo
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.layout_block, null);

        RecyclerView listView = (RecyclerView) view.findViewById(R.id.block_list);
        TextView emptyView = (TextView) view.findViewById(R.id.block_empty);

        final BlockAdapter listAdapter = new BlockAdapter(this, bloqueados);

        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(listAdapter);
        listView.setHasFixedSize(true);

        SwipeDeleteHelper helper = new SwipeDeleteHelper(ChatActivity.this, listView);
        helper.enableSwipeDelete();
        helper.setDeleteListener(new SwipeDeleteHelper.ItemDeleteListener() {
            @Override
            public void onItemDelete(final String item) {

                ignoreStore.removeIgnore(ChatActivity.this, item);
                //actualizar adaptador
                listAdapter.notifyDataSetChanged();
                refreshUserList();
            }
        });

        if (bloqueados.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        blockDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setView(view).setCancelable(true).create();

        blockDialog.show();

    }

    /**
     * Adds the model buffer for target to the pager and updates the badge. For channel buffers,
     * when the model holds more than one buffer, the new last page is selected.
     */
    public void addConversationTab(String target) {

        int index = pagerAdapter.indexOf(target);
        if (index != 1) {
            pagerAdapter.addBuffer(chatsi.getChannel(target));
            if (chatsi.getChannel(target).getType() == MessageBuffer.CHANNEL) {
                if (chatsi.getChannelList().size() > 1) {
                    selectTab("", pagerAdapter.getCount() - 1);
                }
            }
            updateBadge();
        }
    }

    /**
     * Shows the first emoticon set in a grid. The load button appends the rest once and hides
     * itself, and a tap appends " " + name to the input and closes the dialog.
     */
    @SuppressLint("InflateParams")
    public void showEmoticons() {

        dismissDialogs();
        //cargar emoticonos de inmediatamente
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.layout_emoticon, null);
        final ArrayList emoticons = new ArrayList<>();
        EmoticonSource emoticonSource = new EmoticonSource();
        emoticons.addAll(emoticonSource.getEmoticons());
        final EmoticonAdapter emoticonAdapter = new EmoticonAdapter(this, emoticons);
        GridView grid = (GridView) view.findViewById(R.id.emoView);
        final Button load_b = (Button) view.findViewById(R.id.load_button);
        // loadMore appends to the same list the adapter shows, so notifyDataSetChanged is enough
        // to display the new items.
        load_b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EmoticonSource emoticonSource = new EmoticonSource();
                emoticons.addAll(emoticonSource.loadMore());
                emoticonAdapter.notifyDataSetChanged();
                load_b.setVisibility(View.GONE);

            }
        });
        grid.setAdapter(emoticonAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The emoticon name goes after a space at the end of the text, and the cursor
                // moves to the end.
                String message = inputText.getText().toString() + " " + emoticonAdapter.getEmoticonName(position);
                inputText.setText(message);
                inputText.setSelection(inputText.getText().length());
                emoticonDialog.dismiss();
            }
        });
        emoticonDialog = new AlertDialog.Builder(this, R.style.EmoticonDialog)
                .setView(view).create();

        emoticonDialog.show();
    }

    /**
     * Moves every queued message of the named buffer into its page adapter. Nothing happens when
     * the buffer or its page adapter is missing.
     */
    @Override
    public void flushPendingMessages(String target) {

        MessageBuffer incomming = chatsi.getChannel(target);
        if (incomming != null) {

            ChatMessageAdapter adapter = pagerAdapter.getAdapter(target);
            if (adapter != null) {
                //loggear todos los mensajes en cola
                while (incomming.hasMessages()) {
                    // Polling until hasMessages is false empties the queue. A null poll stops
                    // early and leaves the rest queued.
                    ChatMessage message = incomming.pollMessage();
                    if (message == null) {
                        return;
                    }
                    //notificar cambios
                    adapter.addMessage(message);
                    // The buffer state follows the kind of each moved message, so the last message
                    // decides the final state.
                    incomming.setState(message.getKind() == 1 ? 5 : 3);

                }
            }
        }
    }

    /**
     * Validates a new nick and an optional password, then sends a ghost request, the nick change
     * and an identify request, in that order. Errors are shown inline and keep the dialog open.
     */
    public void showNickChangeDialog() {

        dismissDialogs();
        //cargar dialog
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.layout_nick, null);
        final EditText newNick = (EditText) view.findViewById(R.id.nicktext);
        final EditText passNick = (EditText) view.findViewById(R.id.passtext);
        final TextView nickError = (TextView) view.findViewById(R.id.nickerror);
        CheckBox nickCheck = (CheckBox) view.findViewById(R.id.checkBox);
        Button nickChange = (Button) view.findViewById(R.id.nickchange);

        // The checkbox shows or hides the password box and records in nickHasPassword whether a
        // password is required.
        nickCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passNick.getVisibility() == View.GONE) {
                    passNick.setVisibility(View.VISIBLE);
                    nickHasPassword = true;
                } else {
                    passNick.setVisibility(View.GONE);
                    nickHasPassword = false;
                }
            }
        });
        nickChange.setOnClickListener(new View.OnClickListener() {

            @Override
            @SuppressLint("SetTextI18n")
            public void onClick(View v) {
                String nick = newNick.getText().toString().trim();
                String password = passNick.getText().toString().trim();

                // The first char must be a letter or underscore. Later chars may be letters,
                // digits or ^ - ` [ ] { } | _ \, so "pedro_3" passes and "3pedro" fails.
                Pattern pattern = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9^\\-`\\[\\]{}|_\\\\]*$");

                // Checks run in order and show the first failure: a missing required password, a
                // blank nick, fewer than 3 chars after trimming, then the pattern.
                if (nickHasPassword && password.trim().isEmpty()) {
                    nickError.setText("No tienes clave para este nick?");
                    nickError.setVisibility(View.VISIBLE);
                } else if (nick.trim().isEmpty()) {
                    nickError.setText(getResources().getString(R.string.validation_blank_nickname));
                    nickError.setVisibility(View.VISIBLE);
                } else if (nick.trim().equals("")) {
                    nickError.setText(getResources().getString(R.string.validation_blank_nickname));
                    nickError.setVisibility(View.VISIBLE);
                } else if (nick.trim().length() < 3) {
                    nickError.setText(getResources().getString(R.string.validation_short_nickname));
                    nickError.setVisibility(View.VISIBLE);
                } else if (nick.trim().equals(" ")) {
                    nickError.setText(getResources().getString(R.string.validation_blank_nickname));
                    nickError.setVisibility(View.VISIBLE);
                } else if (!pattern.matcher(nick).matches()) {
                    nickError.setText(getResources().getString(R.string.validation_invalid_nickname));
                    nickError.setVisibility(View.VISIBLE);
                } else {

                    // The ghost request comes before changeNick so the nick can be freed first;
                    // identify comes after, once the nick is taken.
                    if (!password.isEmpty() && !password.equals("")) {
                        chatConnection.getService().getConnection().sendRaw("NS GHOST " + nick + " " + password);
                    }

                    chatConnection.getService().getConnection().changeNick(nick);

                    if (!password.isEmpty() && !password.equals("")) {
                        chatConnection.getService().getConnection().sendRaw("NS IDENTIFY " + nick + " " + password);
                    }

                    nickDialog.dismiss();
                }
            }
        });
        nickDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setView(view).setCancelable(true).create();

        nickDialog.show();
    }

    /**
     * Shows actions for a nick. Block/unblock and add/remove-favorite choose their entry from the
     * stored state, and the numeric id of each entry selects the action on tap.
     */
    public void showUserMenu(final String nick) {
        //limpiar dialogs
        dismissDialogs();

        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.layout_user, null);
        TextView nick_title = (TextView) view.findViewById(R.id.user_title);
        nick_title.setText(nick);

        //opciones diponibles
        final ArrayList<UserMenuItem> options = new ArrayList<>();
        // Ids: 10 private chat, 11 profile, 12 block, 13 unblock, 14 reply, 15 add favorite, 16
        // remove favorite.
        options.add(new UserMenuItem(getResources().getString(R.string.user_query), R.drawable.item_message, 10));
        options.add(new UserMenuItem(getResources().getString(R.string.user_profile), R.drawable.item_account, 11));
        //obtener listado de ignorados
        ChatActions chatActions = new ChatActions(this, this);
        // Blocked state is read with the trimmed, lowercased nick, as stored by ChatActions.
        if (!chatActions.isBlocked(nick.trim().toLowerCase())) {
            options.add(new UserMenuItem(getResources().getString(R.string.user_block), R.drawable.item_block, 12));
        } else {
            options.add(new UserMenuItem(getResources().getString(R.string.user_unblock), R.drawable.item_block, 13));
        }
        if (!chatActions.isFavorite(nick.trim().toLowerCase())) {
            options.add(new UserMenuItem(getResources().getString(R.string.user_favorite), R.drawable.item_star, 15));
        } else {
            options.add(new UserMenuItem("Eliminar Favorito", R.drawable.item_star, 16));
        }
        options.add(new UserMenuItem(getResources().getString(R.string.user_reply), R.drawable.item_add, 14));
        //adaptador de acciones
        ListView option_menu = (ListView) view.findViewById(R.id.nicknamemenu);
        final UserOptionAdapter adapter = new UserOptionAdapter(this, options);
        option_menu.setAdapter(adapter);
        option_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                //ejecutar la acción
                int action = adapter.getActionId(position);
                // Before openPrivateQuery, the UI thread is paused for 500 ms.
                if (action == 10) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    openPrivateQuery(nick.trim().toLowerCase());
                }
                if (action == 11) {
                    loadProfile(nick.trim().toLowerCase());
                }
                if (action == 12) {
                    ChatActions chatActions = new ChatActions(ChatActivity.this, ChatActivity.this);
                    chatActions.blockUser(nick.trim().toLowerCase());
                    // Blocking also closes any open conversation with that nick, without moving
                    // tabs.
                    closeConversation(nick.trim().toLowerCase(), false);
                    refreshUserList();
                }
                if (action == 13) {
                    ChatActions chatActions = new ChatActions(ChatActivity.this, ChatActivity.this);
                    chatActions.unblockUser(nick.trim().toLowerCase());
                    refreshUserList();
                }
                if (action == 15) {
                    ChatActions chatActions = new ChatActions(ChatActivity.this, ChatActivity.this);
                    chatActions.addFavorite(nick.trim().toLowerCase());
                    refreshUserList();
                }
                if (action == 16) {
                    ChatActions chatActions = new ChatActions(ChatActivity.this, ChatActivity.this);
                    chatActions.removeFavorite(nick.trim().toLowerCase());
                    refreshUserList();
                }
                // Reply puts the nick into the input through insertNick, adding "nick: " at the
                // start of the line.
                if (action == 14) {
                    insertNick(nick);
                }
                userMenuDialog.dismiss();
            }
        });

        userMenuDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setView(view).setCancelable(true).create();

        userMenuDialog.show();
    }

    /**
     * Menu for the status buffer. Item positions 0, 1, 2 in the switch must stay in the order the
     * options are added.
     */
    public void showStatusMenu() {
        dismissDialogs();
        MessageBuffer buffer = pagerAdapter.getBuffer(viewPager.getCurrentItem());
        final String channel = buffer.getName().toLowerCase();
        //opciones diponibles
        final ArrayList<NamedValue> options = new ArrayList<>();
        // The adapter wraps the list, so options added after construction are still shown.
        MenuAdapter adapter = new MenuAdapter(this, options);
        options.add(new NamedValue("Desconectar", R.drawable.menu_power));
        options.add(new NamedValue("Limpiar", R.drawable.menu_clean));
        options.add(new NamedValue("Listado de salas", R.drawable.menu_list));

        statusMenuDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setCancelable(true).setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        //ejecutar la acción
                        switch (item) {
                            case 0:
                                disconnect();
                                break;
                            case 1:
                                clearConversation(channel);
                                break;
                            case 2:
                                showChannelList();
                                break;
                        }
                        statusMenuDialog.dismiss();
                    }
                }).create();

        statusMenuDialog.show();
    }

    /**
     * Non-cancelable. Accept leaves locally, without sending a quit, and loads a new ad; reconnect
     * goes through toggleConnection.
     */
    public void showDisconnectedDialog(String reason) {
        dismissDialogs();
        disconnectedDialog = new AlertDialog.Builder(ChatActivity.this, R.style.MyAlertDialogStyle)
                .setTitle("DESCONECTADO").setMessage("Motivo: " + reason)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        disconnectedDialog.dismiss();
                        logoutLocal();
                        initAds();
                    }
                }).setNegativeButton(getResources().getString(R.string.reconnect), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        disconnectedDialog.dismiss();
                        toggleConnection();
                    }
                }).create();

        disconnectedDialog.show();
    }

    /**
     * Menu for a channel page. Positions 0 to 3 map to close, clear, user list and channel list in
     * the order added.
     */
    public void showChannelMenu() {
        dismissDialogs();
        MessageBuffer buffer = pagerAdapter.getBuffer(viewPager.getCurrentItem());
        final String channel = buffer.getName().toLowerCase();
        //opciones disponibles
        final ArrayList<NamedValue> options = new ArrayList<>();
        MenuAdapter adapter = new MenuAdapter(this, options);
        options.add(new NamedValue("Cerrar", R.drawable.menu_close));
        options.add(new NamedValue("Limpiar", R.drawable.menu_clean));
        options.add(new NamedValue("Usuarios conectados", R.drawable.menu_users));
        options.add(new NamedValue("Listado de salas", R.drawable.menu_list));

        channelMenuDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setCancelable(true).setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        //ejecutar la acción
                        switch (item) {
                            case 0:
                                closeConversation(channel, true);
                                break;
                            case 1:
                                clearConversation(channel);
                                break;
                            case 2:
                                showUsersOnline();
                                break;
                            case 3:
                                showChannelList();
                                break;
                        }
                        channelMenuDialog.dismiss();
                    }
                }).create();

        channelMenuDialog.show();
    }

    /**
     * Removes the stored channel and shows a non-cancelable notice. The channel's page is left
     * open.
     */
    public void showBanDialog(String channel) {

        //borrar canal
        ChatActions chatActions = new ChatActions(this, this);
        chatActions.removeChannel(channel);
        dismissDialogs();
        //Dialog
        String channelName = channel.substring(1).toUpperCase();
        banDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle(getResources().getString(R.string.dialog_ban_title))
                .setMessage(getResources().getString(R.string.dialog_ban_text) + ": " + channelName)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        banDialog.dismiss();
                    }
                }).create();

        banDialog.show();

    }

    /**
     * Menu for a query page, whose buffer name is the nick. Positions 0 to 4 map to close, clear,
     * profile, block and favorite in the order added.
     */
    public void showQueryMenu() {
        dismissDialogs();
        MessageBuffer buffer = pagerAdapter.getBuffer(viewPager.getCurrentItem());
        final String channel = buffer.getName().toLowerCase();

        //opciones disponibles
        final ArrayList<NamedValue> options = new ArrayList<>();
        MenuAdapter adapter = new MenuAdapter(this, options);
        options.add(new NamedValue("Cerrar", R.drawable.menu_close));
        options.add(new NamedValue("Limpiar", R.drawable.menu_clean));
        options.add(new NamedValue("Ver perfil", R.drawable.menu_account));
        options.add(new NamedValue("Bloquear", R.drawable.menu_block));
        options.add(new NamedValue("Añadir favorito", R.drawable.menu_star));


        queryMenuDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setCancelable(true).setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        //ejecutar la acción
                        switch (item) {
                            case 0:
                                closeConversation(channel, true);
                                break;
                            case 1:
                                clearConversation(channel);
                                break;
                            case 2:
                                loadProfile(channel);
                                break;
                            case 3:
                                // Block also closes the conversation and shifts one tab left, then
                                // refreshes the users.
                                ChatActions chatActions = new ChatActions(ChatActivity.this, ChatActivity.this);
                                chatActions.blockUser(channel);
                                closeConversation(channel, true);
                                refreshUserList();
                                break;
                            case 4:
                                ChatActions chatActions2 = new ChatActions(ChatActivity.this, ChatActivity.this);
                                chatActions2.addFavorite(channel);
                                refreshUserList();
                                break;
                        }
                        queryMenuDialog.dismiss();
                    }
                }).create();

        queryMenuDialog.show();
    }

    /**
     * Offers either acknowledging the message or going straight to the nick change dialog.
     */
    public void showNickServDialog(String alertMsg) {
        dismissDialogs();
        nickConflictDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(alertMsg).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        nickConflictDialog.dismiss();
                    }
                }).setNegativeButton("Cambiar Nick", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        nickConflictDialog.dismiss();
                        showNickChangeDialog();
                    }
                }).create();

        nickConflictDialog.show();
    }

    /**
     * Non-cancelable wait shown during exitToMain's 7 second delay; that delayed task dismisses
     * it.
     */
    @SuppressLint("SetTextI18n")
    public void showDisconnectProgress() {

        dismissDialogs();
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.layout_dialog_progress, null);
        TextView texto = (TextView) view.findViewById(R.id.message);
        texto.setText("Desconectando el chat... Espere por favor");
        disconnectProgressDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setCancelable(false).setView(view).create();
        disconnectProgressDialog.show();
    }

    /**
     * An empty message shows nothing and leaves other dialogs open.
     */
    public void showAlertDialog(String message) {

        if (!message.isEmpty()) {
            dismissDialogs();
            //Dialog
            alertDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            alertDialog.dismiss();
                        }
                    }).create();

            alertDialog.show();
        }
    }

    /**
     * Asks for confirmation before logout. An ad load starts while the dialog is shown, so it has
     * until the end of exitToMain's delay to finish.
     */
    public void disconnect() {
        dismissDialogs();
        disconnectDialog = new AlertDialog.Builder(ChatActivity.this, R.style.MyAlertDialogStyle)
                .setMessage(getResources().getString(R.string.dialog_disconnect_text))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        disconnectDialog.dismiss();
                        logout();
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        disconnectDialog.dismiss();
                    }
                }).create();

        disconnectDialog.show();
        initAds();
    }

    /**
     * Empties the model buffer and its page adapter. An unknown name does nothing.
     */
    public void clearConversation(String target) {
        //obtener buffer
        MessageBuffer buffer = chatsi.getChannel(target);
        if (buffer != null) {
            buffer.clearAll();
            //obtener adapter y limpiar mensajes o datos
            pagerAdapter.getAdapter(buffer.getName()).clear();
        }
    }

    /**
     * Marks the exit as deliberate so onServiceDisconnected does not reconnect, turns off
     * auto-reconnect, sets state 0, quits the server connection and starts the delayed exit.
     */
    public void logout() {
        dismissDialogs();
        disconnecting = true;
        chatsi.setAutoReconnect(false);
        chatsi.setState(0);
        chatConnection.getService().getConnection().quit();
        exitToMain();
    }

    /**
     * Starts a new lookup each time. dismissDialogs cancels the previous task.
     */
    public void loadProfile(final String nick) {

        profileTask = new ProfileTask();
        profileTask.execute(new String[]{nick});
    }

    /**
     * Same as logout but sends no quit and leaves the model state unchanged; it is used after the
     * server already ended the session.
     */
    public void logoutLocal() {
        dismissDialogs();
        disconnecting = true;
        chatsi.setAutoReconnect(false);
        exitToMain();
    }

    /**
     * Replaces only a previous error dialog; other dialogs stay open.
     */
    public void showErrorDialog(String message) {
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        errorDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        errorDialog.dismiss();
                    }
                }).create();

        errorDialog.show();
    }

    /**
     * Requests 1 and 2 come from the drawer menu: 1 re-syncs the footer controls and font from
     * preferences, and 2 reloads the avatar when signed in. Request 3 carries a nick and action id
     * (10 chat, 15 favorite) in the returned intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // A cancelled result skips every branch, including request 3.
        if (resultCode != RESULT_CANCELED) {
            //RESULTADO CONFIGURACION
            if (requestCode == 1) {
                //actualizar todas las preferencias
                runOnUiThread(new Runnable() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {

                        backgroundLayout.setBackgroundColor(settings.getColorBackground());
                        querySwitch.setChecked(settings.isQuery());
                        notificationSwitch.setChecked(settings.isNotification());
                        fontSizeBar.setProgress(settings.getFontSize());
                        fontSizeText.setText("Tamaño de fuente: " + settings.getFontSize());
                        // The input uses 70% of the stored font size: 20 becomes 14 sp.
                        inputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) (settings.getFontSize() * 0.7));

                    }
                });

            }

            //RESULTADO CUENTA
            if (requestCode == 2) {
                // Only a signed-in account reloads the avatar; after signing out the header keeps
                // its current image.
                if (settings.isAuth()) {
                    loadAvatar();
                }
            }
            //RESULTADO PERFIL DE USUARIO
            if (intent != null) {
                // Only a non-null intent carries the nick and action for request 3.
                if (requestCode == 3) {

                    String nick_profile = intent.getStringExtra("chat_user");
                    int action = intent.getIntExtra("chat_action", 0);

                    if (action == 10) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        openPrivateQuery(nick_profile);
                    }
                    if (action == 15) {
                        ChatActions chatActions = new ChatActions(this, this);
                        chatActions.addFavorite(nick_profile.trim().toLowerCase());
                        refreshUserList();
                    }
                }
            }
        }
    }

    /**
     * Closes an open drawer first, END before START. With both closed it goes to the home screen
     * instead of finishing, so the activity and its binding stay alive.
     */
    @Override
    public void onBackPressed() {

        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            goHome();
        }
    }

    /**
     * Forwards configuration changes to the drawer toggle so its icon state stays correct.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Wires the model, preferences, toolbar, drawers, tab list, input, pager and buttons. It then
     * registers the broadcast receivers and starts and binds the chat service, and finally shows
     * first-run tips and the header nick and photo.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the static field's initial object with the model singleton, so all activities
        // share one model.
        chatsi = Chatsi.getInstance();
        settings = new AppPreferences(this);
        conversations = new ArrayList<>();

        //cargar layout
        setContentView(R.layout.layout_chat);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The navigation icon toggles the START drawer directly instead of going through the
        // drawer toggle.
        if (getSupportActionBar() != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.app_name);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.toolbar_menu);
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleLeftDrawer();
                }
            });
        }

        //layout de background
        backgroundLayout = (RelativeLayout) findViewById(R.id.background_chat);
        backgroundLayout.setBackgroundColor(settings.getColorBackground());

        //menu principal izquierda
        drawerLayout = (ChatsiDrawerLayout) findViewById(R.id.drawer_chat);
        drawerLayout.isDrawerVisible(Gravity.START);
        drawerLayout.isDrawerVisible(Gravity.END);
        // Zero string ids are passed for the accessibility texts. The listener is added with the
        // API method matching the platform level.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawerLayout.setDrawerListener(drawerToggle);
        } else {
            drawerLayout.addDrawerListener(drawerToggle);
        }
        // menus laterales bloqueados cerrados
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        //inicializar el footer
        footerMenu = (FooterNavigationView) findViewById(R.id.main_menu);
        footerMenu.setNavigationListener(navigationListener);

        View header = footerMenu.getHeaderView();
        headerNick = (TextView) header.findViewById(R.id.profileNick);
        headerNick.setShadowLayer(2, -2, 2, Color.BLACK);
        headerPhoto = (ImageView) header.findViewById(R.id.profilePhoto);
        headerBackground = (ImageView) header.findViewById(R.id.profileBackground);

        //listado de tabs
        tabList = (RecyclerView) findViewById(R.id.tab_list);
        // The tab list starts with an empty list; badgeClickListener fills it from the model.
        tabAdapter = new TabAdapter(this, conversations);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(tabList.getContext(), linearLayoutManager.getOrientation());
        tabList.setLayoutManager(linearLayoutManager);
        tabList.setVerticalScrollBarEnabled(true);
        tabList.addItemDecoration(itemDecoration);
        tabList.setAdapter(tabAdapter);
        tabList.setHasFixedSize(true);
        // Swipe-to-delete on the tab list is handled by the helper using item positions.
        PositionSwipeDeleteHelper swipeDeleteHelper = new PositionSwipeDeleteHelper(this, tabList);
        swipeDeleteHelper.enableSwipeDelete();

        //entradas de usuario
        inputText = (EditText) findViewById(R.id.input);
        // Key handling sends on ENTER, in addition to the send button.
        inputText.setOnKeyListener(keyListener);
        inputText.setTypeface(Typeface.SANS_SERIF);
        // Same 0.7 scaling as in onActivityResult and the font seek bar.
        inputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) (settings.getFontSize() * 0.7));

        //viewPager
        viewPager = (ViewPager) findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tabs mirror the pager; pageChangeListener keeps the model's current channel in step.
        tabLayout.setupWithViewPager(viewPager);
        pagerAdapter = new ChatPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        searchButton = (Button) findViewById(R.id.fab_search);
        searchButton.setOnClickListener(searchClickListener);
        sendButton = (Button) findViewById(R.id.fab_send);
        sendButton.setOnClickListener(sendClickListener);
        badgeButton = (Button) findViewById(R.id.fab_badge);
        badgeButton.setOnClickListener(badgeClickListener);
        emoticonButton = (Button) findViewById(R.id.fab_emoticon);
        emoticonButton.setOnClickListener(emoticonClickListener);

        // Must run after footerMenu is assigned, since it looks up its switches and seek bar.
        setupFooter();
        //recibir conversaciones nuevas broadcast
        conversationReceiver = new ConversationReceiver(this);
        // One receiver instance is registered for the new-message, new-conversation and removal
        // actions.
        registerReceiver(conversationReceiver, new IntentFilter("es.cyrelin.conversation.message"));
        registerReceiver(conversationReceiver, new IntentFilter("es.cyrelin.conversation.new"));
        registerReceiver(conversationReceiver, new IntentFilter("es.cyrelin.conversation.remove"));

        //recibir mensajes o conversaciones broadcast
        sendReceiver = new SendReceiver(this);
        // Service bundles arrive through this action; the receiver then calls handleServiceBundle.
        registerReceiver(sendReceiver, new IntentFilter("es.cyrelin.bundle.send"));

        Intent chatIntent = new Intent(this, ChatsiService.class);
        chatIntent.setAction("es.cyrelin.service.foreground");
        // The service is started with the foreground action before binding with flags 0. Without
        // BIND_AUTO_CREATE a bind only connects to a running service, which this start call
        // provides.
        startService(chatIntent);
        //unión a las interfaces del servicio en segundo plano
        bindService(chatIntent, this, 0);
        showFirstRunTips();

        // The header shows the stored nick; a later nick change updates it from
        // handleServiceBundle.
        headerNick.setText(settings.getMyNick());
        if (settings.isAuth()) {
            loadAvatar();
        } else {
            loadHeaderPhoto();
        }

        // Keeps the screen on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Mostrar menu superior
        getMenuInflater().inflate(R.menu.nav_chat, menu);
        return true;
    }

    /**
     * Closes dialogs, unbinds and unregisters both receivers, matching the registrations and
     * binding done in onCreate.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        dismissDialogs();
        unbindService(this);
        unregisterReceiver(conversationReceiver);
        unregisterReceiver(sendReceiver);
    }

    /**
     * Toolbar actions act on the visible page's buffer, which is read before the switch.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = true;

        // Every item, including home, reads this buffer first, so an empty pager would fail here.
        final MessageBuffer currentBuffer = pagerAdapter.getBuffer(viewPager.getCurrentItem());
        switch (item.getItemId()) {

            case R.id.home:
                break;
            case R.id.close:
                closeConversation(currentBuffer.getName().toLowerCase(), true);
                break;
            case R.id.users:
                showUsersOnline();
                break;
            case R.id.more:
                // The more button opens the menu that matches the buffer type.
                if (currentBuffer.getType() == MessageBuffer.STATUS) {
                    showStatusMenu();
                } else if (currentBuffer.getType() == MessageBuffer.CHANNEL) {
                    showChannelMenu();
                } else if (currentBuffer.getType() == MessageBuffer.QUERY) {
                    showQueryMenu();
                }

                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    /**
     * Marks the model as not connected to the screen while paused and calls the service's
     * stopForegroundCompat if bound.
     */
    @Override
    public void onPause() {
        super.onPause();
        chatsi.setConnected(false);
        if (chatConnection != null && chatConnection.getService() != null) {
            chatConnection.getService().stopForegroundCompat();
        }
    }

    /**
     * Syncs the drawer toggle after restoration so its indicator matches the drawer state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * Catches the pager up with the model: queued messages go into existing page adapters, missing
     * pages are added, and changed buffers with unread lines are acknowledged. Pages whose buffer
     * left the model are removed, and the connected flag is set back to true.
     */
    @Override
    public void onResume() {
        super.onResume();
        //recibir mensajes desde buffer o canal
        Collection<MessageBuffer> updatedBuffers = chatsi.getChannelList();
        // Each model buffer is checked against the pager by name.
        for (MessageBuffer box : updatedBuffers) {
            String target = box.getName();
            //comprobar si existe un adaptador de canal o privado
            ChatMessageAdapter adapter = pagerAdapter.getAdapter(target);
            // Queued messages move into the page adapter and the buffer's queue is cleared, so
            // they are not added twice.
            if (adapter != null) {
                adapter.addFromQueue(box.getMessages());
                box.clearMessages();
            } else if (pagerAdapter.indexOf(target) == -1) {
                ensureConversationTab(target);
            }
            // The visible conversation (state CHANGED) has its mentions acknowledged when it holds
            // unread lines.
            if (box.getState() == MessageBuffer.CHANGED && box.getUnread() > 0) {
                Intent intent = new Intent(this, ChatsiService.class);
                intent.setAction("es.cyrelin.service.ack_new_mentions");
                intent.putExtra("es.cyrelin.service.ack_convtitle", target);
                startService(intent);
            }
        }
        //comprobar si ocultar buffers o canales
        int count = pagerAdapter.getCount();
        // Pages are only scanned when the pager has more entries than the model has buffers.
        if (count > updatedBuffers.size()) {
            for (int index = 0; index < count; index++) {
                if (!updatedBuffers.contains(pagerAdapter.getBuffer(index))) {
                    // quitar y volver a revisar la misma posicion
                    pagerAdapter.removeAt(index--);
                    // Removal shifts later pages left, so the index is decremented to recheck the
                    // same position and the count shrinks. With pages A, B, C and B gone, C is
                    // checked at index 1.
                    count--;
                }
            }
        }
        chatsi.setConnected(true);
    }

    /**
     * Stores the binder. A connection starts only when the model is in state 3 and the launching
     * intent has the "connect" extra; it then moves to state 1 and connects.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        //obtener service
        chatConnection = (ChatConnection) service;
        //activar conexion
        if (chatsi.getState() == 3 && getIntent().hasExtra("connect")) {
            chatsi.setState(1);
            chatConnection.connect();
        }
    }

    /**
     * After a deliberate logout the binder is dropped. Otherwise the old binder is used to connect
     * again through toggleConnection.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {

        if (disconnecting) {
            chatConnection = null;
        } else {
            toggleConnection();
        }
    }

    /**
     * Shows the disconnect progress, then after 7 seconds stops the chat service, opens the main
     * activity with "ISCLOSE", shows the ad if Play services are installed and the ad has loaded,
     * and finishes.
     */
    public void exitToMain() {

        dismissDialogs();
        showDisconnectProgress();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (disconnectProgressDialog != null && disconnectProgressDialog.isShowing()) {
                    disconnectProgressDialog.dismiss();
                }
                //eliminar servicio del chat
                stopService(new Intent(ChatActivity.this, ChatsiService.class));

                //ir actividad principal
                Intent intent = new Intent(ChatActivity.this, MainActivity.class);
                intent.putExtra("ISCLOSE", true);
                startActivity(intent);
                // The ad is shown only when Play services are installed and loading has finished;
                // otherwise the exit goes on without it.
                if (PlayServicesChecker.isInstalled(ChatActivity.this)) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
                finish();
            }
        }, 7000);

    }

    /**
     * Likes need a signed-in account whose stored nick matches the connection's current nick,
     * ignoring case. Then a LikeTask is started after a one-second pause; a mismatch shows a
     * generic error.
     */
    public void sendLike(String likedNick) {

        if (settings.isAuth()) {

            String nick = settings.getMyNick();
            if (nick.equalsIgnoreCase(chatConnection.getService().getConnection().getCurrentNick())) {

                try {
                    Thread.sleep(1000);
                    new LikeTask().execute(new String[]{likedNick});
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Disculpa, ha habido un error", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "Disculpa, ha habido un error", Toast.LENGTH_LONG).show();
            }
        } else {
            new CustomToast(this, "Necesitas iniciar sesión en tu cuenta para dar LIKES", R.drawable.a_warning).show();
        }

    }

    /**
     * Dismisses every AlertDialog field that is showing, then cancels the running profile lookup
     * so its result is not delivered.
     */
    public void dismissDialogs() {
        if (disconnectProgressDialog != null && disconnectProgressDialog.isShowing()) {
            disconnectProgressDialog.dismiss();
        }
        if (disconnectDialog != null && disconnectDialog.isShowing()) {
            disconnectDialog.dismiss();
        }
        if (userMenuDialog != null && userMenuDialog.isShowing()) {
            userMenuDialog.dismiss();
        }
        if (channelDialog != null && channelDialog.isShowing()) {
            channelDialog.dismiss();
        }
        if (profileDialog != null && profileDialog.isShowing()) {
            profileDialog.dismiss();
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        if (nickConflictDialog != null && nickConflictDialog.isShowing()) {
            nickConflictDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (searchDialog != null && searchDialog.isShowing()) {
            searchDialog.dismiss();
        }
        if (nickDialog != null && nickDialog.isShowing()) {
            nickDialog.dismiss();
        }
        if (emoticonDialog != null && emoticonDialog.isShowing()) {
            emoticonDialog.dismiss();
        }
        if (userListDialog != null && userListDialog.isShowing()) {
            userListDialog.dismiss();
        }
        if (favoritesDialog != null && favoritesDialog.isShowing()) {
            favoritesDialog.dismiss();
        }
        if (blockDialog != null && blockDialog.isShowing()) {
            blockDialog.dismiss();
        }
        if (disconnectedDialog != null && disconnectedDialog.isShowing()) {
            disconnectedDialog.dismiss();
        }
        if (banDialog != null && banDialog.isShowing()) {
            banDialog.dismiss();
        }
        if (kickDialog != null && kickDialog.isShowing()) {
            kickDialog.dismiss();
        }
        if (commandDialog != null && commandDialog.isShowing()) {
            commandDialog.dismiss();
        }
        if (channelProgressDialog != null && channelProgressDialog.isShowing()) {
            channelProgressDialog.dismiss();
        }
        if (reconnectDialog != null && reconnectDialog.isShowing()) {
            reconnectDialog.dismiss();
        }
        if (statusMenuDialog != null && statusMenuDialog.isShowing()) {
            statusMenuDialog.dismiss();
        }
        if (queryMenuDialog != null && queryMenuDialog.isShowing()) {
            queryMenuDialog.dismiss();
        }
        if (channelMenuDialog != null && channelMenuDialog.isShowing()) {
            channelMenuDialog.dismiss();
        }
        // cancel(true) may interrupt the network thread; fetchProfile can still post a non-1
        // status result itself before it returns.
        if (profileTask != null) {
            profileTask.cancel(true);
        }
    }

    /**
     * Sends the user to the launcher without finishing, so the chat session keeps running.
     */
    public void goHome() {
        dismissDialogs();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Only channel buffers have user lists. Query and status pages show a toast that says which
     * type is selected.
     */
    public void showUsersOnline() {

        MessageBuffer buffer = pagerAdapter.getBuffer(viewPager.getCurrentItem());
        if (buffer.getType() == MessageBuffer.CHANNEL) {

            showUserList(buffer.getName(), chatConnection.getService().getConnection().getChannelUsers(buffer.getName()));

        } else if (buffer.getType() == MessageBuffer.QUERY) {
            new CustomToast(this, "Debes seleccionar un canal para ver los usuarios conectados. Ahora tienes seleccionado un Privado.", R.drawable.a_warning).show();
        } else if (buffer.getType() == MessageBuffer.STATUS) {
            new CustomToast(this, "Debes seleccionar un canal para ver los usuarios conectados. Ahora tienes seleccionado el Status.", R.drawable.a_warning).show();
        }

    }

    /**
     * Asks the connection to refresh users, so lists reflect changed favorites or blocks. Needs a
     * bound service.
     */
    public void refreshUserList() {
        chatConnection.getService().getConnection().refreshUsers();
    }

    /**
     * For a signed-in account with a stored picture URL, loads it as a circle into the header
     * photo and, blurred, into the header background. An empty URL loads the default photo, and a
     * null one leaves both images unchanged. Without sign-in the default photo is used.
     */
    public void loadAvatar() {
        dismissDialogs();
        if (settings.isAuth()) {

            String avatar = settings.getMyPic();
            // A null picture leaves the header unchanged, unlike the empty-string case below.
            if (avatar != null) {
                if (!avatar.isEmpty() && !avatar.equals("")) {

                    // cargar foto en la cabecera del Nav (Positivo)
                    Picasso picasso = Picasso.with(this);
                    picasso.load(avatar)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .error(R.drawable.photo_default)
                            .transform(new CropCircleTransformation())
                            .into(headerPhoto);

                    // fondo difuminado de la cabecera
                    Picasso.with(this)
                            .load(avatar)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .transform(new BlurTransform(this, 25, 5))
                            .into(headerBackground);

                } else {

                    Picasso picasso = Picasso.with(this);
                    picasso.load(R.drawable.photo_default)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .transform(new CropCircleTransformation())
                            .into(headerPhoto);
                }
            }

        } else {
            loadHeaderPhoto();
        }
    }

    /**
     * Binds the footer's preference controls to stored values and writes each change back. Font
     * size is saved on every move but applied to the input only when the drag ends.
     */
    @SuppressLint("SetTextI18n")
    public void setupFooter() {


        // Preferencia Mensajes Query
        querySwitch = (SwitchCompat) footerMenu.findItemView(R.id.footer_query);
        querySwitch.setChecked(settings.isQuery());
        // Checked means private messages are blocked except from favorites; openPrivateQuery reads
        // the same preference.
        querySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new PreferenceWriter().writeBoolean(ChatActivity.this, getResources().getString(R.string.key_query), isChecked);
                if (isChecked) {
                    new CustomToast(ChatActivity.this, "Has BLOQUEADO los mensajes privados. Solo podrás recibir privados de tus usuarios favoritos.", R.drawable.a_warning).show();
                } else {
                    new CustomToast(ChatActivity.this, "Has DESBLOQUEADO los mensajes privados.", R.drawable.a_ok).show();
                }

            }
        });

        // Preferencia Notificaciones
        notificationSwitch = (SwitchCompat) footerMenu.findItemView(R.id.footer_notification);
        notificationSwitch.setChecked(settings.isNotification());
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new PreferenceWriter().writeBoolean(ChatActivity.this, getResources().getString(R.string.key_notification), isChecked);
                if (isChecked) {
                    new CustomToast(ChatActivity.this, "Has ACTIVADO las notificaciones.", R.drawable.a_ok).show();
                } else {
                    new CustomToast(ChatActivity.this, "Has DESACTIVADO las notificaciones.", R.drawable.a_warning).show();
                }

            }
        });

        // seekbar tamaño de fuente mensajes
        final int fontSize = settings.getFontSize();
        // The seek bar starts at the stored size, and the label repeats it.
        fontSizeBar = (SeekBar) footerMenu.findItemView(R.id.footer_fontsize);
        fontSizeBar.setProgress(fontSize);

        fontSizeText = (TextView) footerMenu.findItemView(R.id.footer_fontsize_text);
        fontSizeText.setText("Tamaño de fuente: " + fontSize);

        // Each progress change writes the size, so dragging from 10 to 20 stores every step in
        // between.
        fontSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                fontSizeText.setText("Tamaño de fuente: " + progress);
                PreferenceWriter writer = new PreferenceWriter();
                writer.writeInt(ChatActivity.this, getString(R.string.key_font_size), progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Reads the stored size back, now the last written progress, and applies 70% of it
                // to the input.
                inputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) (settings.getFontSize() * 0.7));
            }
        });

        // PUNTAJE TIPO RATING
        float star_quantity = settings.getRating().intValue();

        // A stored rating of 5 hides the rating section; any other value shows the sad emoticon
        // and the request text.
        final ImageView emoticon = (ImageView) footerMenu.findItemView(R.id.ratingemoticon);
        final TextView rating_text = (TextView) footerMenu.findItemView(R.id.ratingtext);
        RelativeLayout content = (RelativeLayout) footerMenu.findItemView(R.id.ratingcontent);

        // Si el puntaje es 5 se oculta
        if (star_quantity == 5f) {
            // ocultar sección Rating
            content.setVisibility(View.GONE);
        } else {
            emoticon.setBackgroundResource(R.drawable.i_triste);
            rating_text.setText("¿Me Regalas 5?");
        }


        // The bar shows the stored rating truncated to an int, so 4.5 is shown as 4.
        ratingBar = (RatingBar) footerMenu.findItemView(R.id.rating);
        ratingBar.setRating(star_quantity);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                // Reaching 5 stars opens the store link from resources and stores 5, so the
                // section is hidden on the next setup. Lower values keep the request shown.
                if (rating == 5f) {
                    // cambiar EMOTICON por feliz
                    emoticon.setBackgroundResource(R.drawable.i_feliz);
                    rating_text.setText("Gracias!");
                    // ir a la PlayStore para Votar!
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(getResources().getString(R.string.google_play)));
                    startActivity(browserIntent);
                    PreferenceWriter writer = new PreferenceWriter();
                    writer.writeInt(ChatActivity.this, getString(R.string.key_rating), 5);
                } else {
                    emoticon.setBackgroundResource(R.drawable.i_triste);
                    rating_text.setText("¿Me Regalas 5?");
                }
            }
        });

    }

    /**
     * Shows a blocking wait, disables auto-reconnect, sets state 0 and quits the connection if
     * bound. After 3 seconds it sets state 1, re-enables auto-reconnect, connects again and closes
     * the wait.
     */
    @SuppressLint("SetTextI18n,InflateParams")
    public void reconnect() {
        dismissDialogs();
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.layout_dialog_progress, null);
        TextView texto = (TextView) view.findViewById(R.id.message);
        texto.setText("Reconectando... Espere por favor");
        reconnectDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setCancelable(false).setView(view).create();
        reconnectDialog.show();
        // Auto-reconnect is off during the quit so only the delayed step below reconnects.
        chatsi.setAutoReconnect(false);
        chatsi.setState(0);
        if (chatConnection != null) {
            chatConnection.getService().getConnection().quit();
        }
        final Handler handler = new Handler();
        // The delayed step uses chatConnection without a null check, unlike the quit above.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //volver a conectar
                chatsi.setState(1);
                chatsi.setAutoReconnect(true);
                chatConnection.connect();
                if (reconnectDialog != null && reconnectDialog.isShowing()) {
                    reconnectDialog.dismiss();
                }
            }
        }, 3000);
    }

    //AsyncTask Perfil
    @SuppressLint("StaticFieldLeak")
    private class ProfileTask extends AsyncTask {

        /**
         * Runs on the background thread. It fetches the profile page for the lowercased nick and
         * parses its JSON. A status other than 1 is shown at once on the UI thread and the method
         * returns null; status 1 fills and returns the profile.
         */
        protected UserProfile fetchProfile(String... params) {

            HttpFetcher fetcher = new HttpFetcher();
            // The nick is appended as-is after lowercasing, with no URL encoding.
            String data = fetcher.get("http://www.social-app.example/mobile/perfil.php?nick=" + params[0].toLowerCase());
            final UserProfile profile = new UserProfile();

            if (data != null) {
                try {

                    JSONObject json = new JSONObject(data);

                    int status = json.getInt("STATUS");
                    profile.setStatus(status);

                    // Non-1 statuses carry no profile fields, so only the status is delivered
                    // through showProfileResult.
                    if (status != 1) {

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                showProfileResult(profile);
                            }
                        });
                        return null;
                    } else {

                        // Any missing key throws JSONException, which shows a connection error
                        // toast and returns null.
                        String pais = json.getString("PAIS");
                        String ciudad = json.getString("CIUDAD");
                        String sexo = json.getString("SEXO");
                        String edad = json.getString("EDAD");
                        String foto = json.getString("FOTO");
                        String estado = json.getString("ESTADO");
                        String frase = json.getString("FRASE");
                        String emoticon = json.getString("EMOTICON");
                        String alta = json.getString("ALTA");
                        int likes = json.getInt("EXTRA");

                        // The nick comes from the request parameter, not from the response.
                        profile.setNick(params[0]);
                        profile.setCountry(pais);
                        profile.setCity(ciudad);
                        profile.setSex(sexo);
                        profile.setAge(edad);
                        profile.setPhotoUrl(foto);
                        profile.setDatingStatus(estado);
                        profile.setPhrase(frase);
                        profile.setEmoticon(emoticon);
                        profile.setSignupDate(alta);
                        profile.setRating(likes);

                        return profile;
                    }
                } catch (final JSONException e) {

                    // Toasts must be shown on the UI thread, so the error is posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error de Conexion: " + e.getMessage(), Toast.LENGTH_LONG).show();

                        }
                    });
                }
            }
            return null;
        }

        /**
         * Called from onPostExecute, which already runs on the UI thread. Null results, from
         * errors or non-1 statuses already shown, are ignored.
         */
        protected void deliverProfile(final UserProfile profile) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (profile != null) {
                        showProfileResult(profile);
                    }
                }
            });
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        /**
         * execute(new String[]{nick}) passes the String[] itself as the varargs array, so this
         * cast to String[] succeeds.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchProfile((String[]) params);
        }

        /**
         * The result is null or a UserProfile from fetchProfile.
         */
        @Override
        protected void onPostExecute(Object result) {
            deliverProfile((UserProfile) result);

        }
    }

    //AsyncTask Like
    @SuppressLint("StaticFieldLeak")
    private class LikeTask extends AsyncTask {
        /**
         * Posts the liker's stored nick and the liked nick, both lowercased, and shows the
         * outcome. Status 0 shows the server's MENSAJE text, status 1 a thank-you, and any other
         * status nothing.
         */
        protected Void sendLikeRequest(String... params) {
            final HttpPoster http = new HttpPoster();
            HashMap<String, String> map = new HashMap<>();
            // The liker comes from stored settings, which sendLike has checked against the
            // connection's current nick.
            map.put("likeante", settings.getMyNick().toLowerCase());
            map.put("likeado", params[0].toLowerCase());
            final String result = http.post("http://www.social-app.example/mobile/like.php", map);

            if (result != null) {

                try {

                    JSONObject json = new JSONObject(result);

                    int success = json.getInt("STATUS");
                    final String message = json.getString("MENSAJE");

                    // All feedback goes through runOnUiThread because this runs on the background
                    // thread.
                    if (success == 0) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                new CustomToast(ChatActivity.this, message, R.drawable.a_warning).show();
                            }
                        });
                    } else if (success == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new CustomToast(ChatActivity.this, "GRACIAS POR TU LIKE!", R.drawable.a_ok).show();
                            }
                        });
                    }

                } catch (final JSONException e) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error de Conexion: " + e.getMessage(), Toast.LENGTH_LONG).show();

                        }
                    });
                }
            } else {

                // A null response from the poster shows a generic connection error.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Error de Conexion", Toast.LENGTH_LONG).show();

                    }
                });
            }
            return null;
        }

        /**
         * Nothing is done with the result; feedback was already posted from the background method.
         */
        protected void onLikeFinished(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        /**
         * Same varargs rule as ProfileTask: the String[] from execute arrives as params unchanged.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return sendLikeRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLikeFinished((Void) result);
        }
    }

}
