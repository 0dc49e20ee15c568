/*
 * Helpers behind the chat's user, link and channel actions. The constructor keeps the activity and
 * context and casts the context to ChatScreen. blockUser uses that connection to find the own
 * nick and to send messages. The other per-user and per-channel methods persist their lists
 * through IgnoreStore, FavoriteStore or ChannelStore, and report back with a CustomToast. openLink
 * asks for confirmation in a dialog before handing the link to an external viewer. The two static
 * helpers need no instance.
 */
package es.cyrelin.net;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import es.cyrelin.R;
import es.cyrelin.widget.CustomToast;
import es.cyrelin.core.ChatScreen;
import es.cyrelin.settings.ChannelStore;
import es.cyrelin.settings.FavoriteStore;
import es.cyrelin.settings.IgnoreStore;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatActions {

    private Context context;
    private Activity activity;

    private ChatScreen connection;

    public ChatActions(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;

        // The context must also implement ChatScreen; otherwise the activity is finished and
        // connection stays null, so blockUser can only work when this cast succeeded.
        try {
            this.connection = (ChatScreen) context;
        } catch (final ClassCastException e) {
            activity.finish();
        }
    }

    public static void copyToClipboard(final String text, final Context context) {
        // The clip is only set when the service is found, but the toast is shown in both cases.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("CHATSI", text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }

        CustomToast toast = new CustomToast(context, "Copiado al portapapeles: " + text, R.drawable.a_ok);
        toast.show();
    }

    /**
     * Returns the last URL-like match in the line, or null when nothing matches, because each
     * find() overwrites url.
     */
    public static String extractUrl(String line) {

        String url = null;

        String regex = "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)";

        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        Matcher m = p.matcher(line);

        while (m.find()) {
            url = line.substring(m.start(1), m.end(0));
        }

        return url;
    }

    public void blockUser(final String user) {

        IgnoreStore store = new IgnoreStore();
        List<String> ignores = store.loadIgnores(context);

        // The own nick is read from the live connection on every call, so the check follows nick
        // changes.
        String thisnick = connection.getBinder().getService().getConnection().getNick();
        // Reserved nicks and the user's own nick fall through without any store write, message or
        // toast.
        if(user.equals("chatsi") || user.equals("boty") || user.equals("jack") || user.equals("antiflood") || user.equals("mentita") || user.equals("androide") || user.equals(thisnick)) {
            // Service nicks and the own nick are never blocked
        } else {

            if (ignores != null && !ignores.isEmpty()) {

                // A nick already on the list only gets an informational toast; it is not added
                // again and no message is sent.
                if (ignores.contains(user)) {
                    CustomToast toast = new CustomToast(context, context.getResources().getString(R.string.blocked_already_exist) + " " + user, R.drawable.a_info);
                    toast.show();
                } else {
                    store.addIgnore(context, user);
                    // After storing the block, a private message carrying the blocked_message text
                    // is sent to that user.
                    connection.getBinder().getService().getConnection().sendRaw("PRIVMSG " + user + " " + context.getResources().getString(R.string.blocked_message));
                    CustomToast toast = new CustomToast(context, context.getResources().getString(R.string.blocked_add) + " " + user, R.drawable.a_info);
                    toast.show();
                }

            } else {
                // An empty or null list means the user cannot be blocked yet, so they are added
                // directly with the same message and toast.
                store.addIgnore(context, user);
                connection.getBinder().getService().getConnection().sendRaw("PRIVMSG " + user + " " + context.getResources().getString(R.string.blocked_message));
                CustomToast toast = new CustomToast(context, context.getResources().getString(R.string.blocked_add) + " " + user, R.drawable.a_info);
                toast.show();
            }
        }
    }

    /**
     * link is what gets opened and copyText is what gets copied when the user cancels, so the two
     * may differ.
     */
    public void openLink(String link, final String copyText) {

        String title = "LINK EXTERNO", message = "ATENCION: ¿Deseas abrir bajo tu propia responsabilidad este link con tu navegador externo?";

        if(link.startsWith("www.")) {
            link = "http://" + link;
        }

        if(link.contains("youtube.com")) {
            title = "VIDEO DE YOUTUBE";
            message = "Al parecer este link es un video de YouTube. ¿Deseas abrirlo?";
        }

        if(link.contains("youtu.")) {
            title = "VIDEO DE YOUTUBE";
            message = "Al parecer este link es un video de YouTube. ¿Deseas abrirlo?";
        }

        String regex = "([^\\s]+(\\.(?i)(jpg|jpeg|png|gif|bmp))$)";

        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        Matcher m = p.matcher(link);

        while (m.find()) {
            title = "ARCHIVO DE IMAGEN";
            message = "Al parecer este link es un archivo de imagen. ¿Deseas abrirlo?";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(message);
        // The dialog cannot be dismissed by back or outside touch, so the user must pick accept or
        // cancel.
        builder.setCancelable(false);

        // A final copy is needed because the listener captures it and link itself was reassigned
        // above.
        final String linkToOpen = link;

        builder.setPositiveButton(context.getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(linkToOpen));
                context.startActivity(i);
            }
        });

        builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel does not just close the dialog; it also copies copyText and shows the
                // clipboard toast.
                copyToClipboard(copyText, context);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    public void unblockUser(final String user) {
        IgnoreStore store = new IgnoreStore();
        List<String> ignores = store.loadIgnores(context);

        // Removal and its toast only happen when the stored list could be loaded.
        if(ignores != null) {
            store.removeIgnore(context, user);
            CustomToast toast = new CustomToast(context, context.getResources().getString(R.string.blocked_delete) + " " + user, R.drawable.a_info);
            toast.show();
        }
    }

    public void addFavorite(final String user) {
        FavoriteStore store = new FavoriteStore();
        List<String> favorites = store.loadFavorites(context);

        // Duplicates are detected with an exact, case-sensitive contains.
        if(favorites != null && !favorites.isEmpty()) {

            if (favorites.contains(user)) {
                CustomToast toast = new CustomToast(context, context.getResources().getString(R.string.fav_already_exist) + " " + user, R.drawable.a_info);
                toast.show();
            } else {
                store.addFavorite(context, user);
                CustomToast toast = new CustomToast(context, context.getString(R.string.fav_add) + " " + user, R.drawable.a_info);
                toast.show();
            }

        } else {
            store.addFavorite(context, user);
            CustomToast toast = new CustomToast(context, context.getResources().getString(R.string.fav_add) + " " + user, R.drawable.a_info);
            toast.show();
        }
    }

    public void removeFavorite(final String user) {
        FavoriteStore store = new FavoriteStore();
        List<String> favorites = store.loadFavorites(context);

        if(favorites != null) {
            store.removeFavorite(context, user);
            CustomToast toast = new CustomToast(context, "Eliminado de favoritos: " + user, R.drawable.a_info);
            toast.show();
        }
    }

    /**
     * Delegates to the static IgnoreStore lookup; no instance state is used.
     */
    public boolean isBlocked(final String user) {
        boolean blocked = false;

        if(IgnoreStore.isIgnored(user, context)) {
            blocked = true;
        }

        return blocked;
    }

    public boolean isFavorite(final String user) {
        boolean favorite = false;

        if(FavoriteStore.isFavorite(user, context)) {
            favorite = true;
        }

        return favorite;
    }

    /**
     * Names are stored lower-cased, and the contains check uses the same form, so "#Chat" and
     * "#chat" count as one entry.
     */
    public void addChannel(final String long_channel_name) {
        ChannelStore store = new ChannelStore();
        List<String> channels = store.loadChannels(context);

        if(channels != null && !channels.isEmpty()) {

            if (!channels.contains(long_channel_name.toLowerCase())) {
                store.addChannel(context, long_channel_name.toLowerCase());
            }

        } else {
            store.addChannel(context, long_channel_name.toLowerCase());
        }
    }

    public void removeChannel(String channel) {

        // Only one leading '#' is stripped before the lower-cased name is removed.
        if(channel.startsWith("#")) {
            channel = channel.substring(1);
        }

        ChannelStore store = new ChannelStore();
        List<String> channels = store.loadChannels(context);

        if(channels != null) {
            store.removeChannel(context, channel.toLowerCase());
        }
    }
}
