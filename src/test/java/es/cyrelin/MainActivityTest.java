/*
 * Exercises the launch screen MainActivity under Robolectric. It covers first-run bookkeeping with
 * the welcome and rating dialogs, guest entry with its terms, age and nick checks, and account
 * entry answered by the web services. It also covers logout from the footer or from the account
 * screen's result, messages shown on return from the chat, and pressing back twice to leave. State
 * passes between steps only through the app's preferences, read through a new AppPreferences and
 * written through PreferenceWriter, and through the Chatsi singleton's login commands. Account and
 * message tests wait on answers from the network, and assertChatOpened advances the main looper's
 * clock before it looks for the chat screen.
 */
package es.cyrelin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import es.cyrelin.activity.ChatActivity;
import es.cyrelin.activity.CuentaActivity;
import es.cyrelin.activity.MainActivity;
import es.cyrelin.activity.RegistroActivity;
import es.cyrelin.settings.AppPreferences;
import es.cyrelin.settings.PreferenceWriter;
import es.cyrelin.views.WelcomeDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    @Test
    public void m1_firstStartWelcomesOnceCountsRunsAndAsksForARating() {
        // A fixed ANDROID_ID is set so the stored login id can be compared with a known value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Robolectric.setupActivity(MainActivity.class);
        assertTrue(latestDialog() instanceof WelcomeDialog);
        assertEquals("9774d56d682e549c", prefs().getLoginId());
        assertFalse(prefs().getLoginDate().isEmpty());
        // The run number counts each setup of the activity and starts at 1 on the first one.
        assertEquals(1, (int) prefs().getRunNumber());

        // Clearing the shadow's latest dialog lets the next assertNull see only dialogs raised by
        // the next start.
        ShadowDialog.reset();
        Robolectric.setupActivity(MainActivity.class);
        assertNull("welcome only once", latestDialog());
        assertEquals(2, (int) prefs().getRunNumber());

        // Run numbers are written directly to jump ahead: with 12 stored no rating prompt appears,
        // and with 15 stored it does.
        store(R.string.key_run_number, 12);
        Robolectric.setupActivity(MainActivity.class);
        assertNull("no rating on run 12", latestDialog());

        store(R.string.key_run_number, 15);
        MainActivity rated = Robolectric.setupActivity(MainActivity.class);
        assertTrue(latestDialog().isShowing() && dialogTexts().contains("Valorar"));
        // The positive button starts an ACTION_VIEW intent and stores rating 5, which then keeps
        // the prompt away even at run 20.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, shadowOf(rated).getNextStartedActivity().getAction());
        assertEquals(5, (int) prefs().getRating());

        ShadowDialog.reset();
        store(R.string.key_run_number, 20);
        Robolectric.setupActivity(MainActivity.class);
        assertNull("no rating once rated 5", latestDialog());
    }

    @Test
    public void m2_guestEntryOpensTheChatWithTheConnectExtra() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // A time-based suffix gives the nick a different value on each run.
        String nick = "Invitado" + System.nanoTime() % 100000;
        type(main, R.id.nickintro, nick);

        // The first connect asks for the terms, the second for the age, and only the third, with
        // both accepted, goes through.
        click(main, R.id.conectar);
        assertTrue(String.join(" ", dialogTexts()).contains("Términos y Condiciones"));
        press(DialogInterface.BUTTON_POSITIVE);
        click(main, R.id.conectar);
        assertTrue(dialogTexts().contains(string(R.string.dialog_age_title)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().isMyTerms() && prefs().isMyAge());

        click(main, R.id.conectar);
        assertEquals(nick, prefs().getMyNick());
        assertFalse(prefs().isAuth());
        assertChatOpened(main);
        // Guest entry queues no NickServ commands, unlike account entry.
        assertNull(Chatsi.getInstance().getLoginCommands());
    }

    @Test
    public void m2_badNicksShowTheirValidationMessage() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Each case breaks one rule: blank, too short, and starting with a digit.
        String[][] cases = {
                {"   ", string(R.string.validation_blank_nickname)},
                {"ab", string(R.string.validation_short_nickname)},
                {"9abc", string(R.string.validation_invalid_nickname)}};
        for (String[] c : cases) {
            type(main, R.id.nickintro, c[0]);
            click(main, R.id.conectar);
            assertTrue(c[0], dialogTexts().contains(c[1]));
        }
        // No activity was started for any of the bad nicks.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void m2_declinedTermsOrAgeKeepTheUserOut() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        type(main, R.id.nickintro, "Invitado" + System.nanoTime() % 100000);

        // Ticking the terms box opens the terms dialog, and declining it unticks the box and
        // leaves the preference false.
        click(main, R.id.checkBox);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(((CheckBox) main.findViewById(R.id.checkBox)).isChecked());
        assertFalse(prefs().isMyTerms());

        click(main, R.id.checkBox);
        press(DialogInterface.BUTTON_POSITIVE);
        click(main, R.id.checkBox2);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(((CheckBox) main.findViewById(R.id.checkBox2)).isChecked());
        assertFalse(prefs().isMyAge());

        // With the age declined, connect asks for the age again. The 8-second idle is longer than
        // the 7 seconds assertChatOpened needs, so a delayed chat start would have shown up.
        click(main, R.id.conectar);
        assertTrue("age asked again", dialogTexts().contains(string(R.string.dialog_age_title)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void m3_accountEntryStoresTheAccountAndQueuesNickServ() {
        MainActivity main = accountLogin("Carlos", "carlos1");
        // The account check answers over the network, so the test waits for the stored flag before
        // reading nick, password and picture "0".
        waitFor("account stored", () -> prefs().isAuth());
        assertEquals("Carlos", prefs().getMyNick());
        assertEquals("carlos1", prefs().getMyPass());
        assertEquals("0", prefs().getMyPic());
        // GHOST is queued before IDENTIFY, with nick and password as the arguments of both.
        assertEquals(Arrays.asList("PRIVMSG NICKSERV GHOST Carlos carlos1", "PRIVMSG NICKSERV IDENTIFY Carlos carlos1"),
                Chatsi.getInstance().getLoginCommands());
        assertChatOpened(main);
    }

    @Test
    public void m3_accountAnswersByStatus() {
        // 2 (profile off) and 4 (no profile yet) log in like 5
        for (String nick : new String[]{"Paula", "Pedro"}) {
            store(R.string.key_auth, false);
            Chatsi.instance = null;
            accountLogin(nick, nick.toLowerCase() + "1");
            waitFor(nick + " stored", () -> prefs().isAuth());
            assertEquals(nick, prefs().getMyNick());
            assertEquals("PRIVMSG NICKSERV IDENTIFY " + nick + " " + nick.toLowerCase() + "1",
                    Chatsi.getInstance().getLoginCommands().get(1));
        }
        // 1 (wrong password), 3 (barred) and 6 (unknown nick) show the server's message
        store(R.string.key_auth, false);
        // The suffix keeps this nick different on each run.
        String unknown = "Nadie" + System.nanoTime() % 100000;
        String[][] cases = {
                {"Carlos", "mala", "La contraseña es incorrecta"},
                {"Trol", "trol123", "Tu cuenta ha sido suspendida"},
                {unknown, "nadie1", "El nick " + unknown + " no está registrado"}};
        for (String[] c : cases) {
            // The shadow's dialogs are reset each round so the wait matches this login's dialog.
            ShadowDialog.reset();
            MainActivity main = accountLogin(c[0], c[1]);
            waitFor(c[2], () -> dialogTexts().contains(c[2]));
            assertFalse(prefs().isAuth());
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void m3_noAnswerShowsTheConnectionErrorToast() throws Exception {
        // The web services can't be reached: requests go through a proxy on a closed port.
        int closedPort;
        // Binding to port 0 takes a free port, and closing the socket leaves nothing listening
        // there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The standard https.proxyHost and https.proxyPort properties send HTTPS connections to
        // the dead port, and the finally block clears them so later tests reach the network.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(closedPort));
        try {
            accountLogin("Carlos", "carlos1");
            waitFor("connection error", () -> "Error de Conexion".equals(toast()));
            assertFalse(prefs().isAuth());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void m4_logoutClearsTheAccountAndResetsTheForm() {
        storeAccount();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        EditText nick = main.findViewById(R.id.nickintro);
        assertEquals("Carlos", nick.getText().toString());
        // A stored account shows its nick in a locked field.
        assertFalse(nick.isEnabled());

        click(main, R.id.footer_close);
        // The logout is asserted after two seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertLoggedOut(main);
    }

    @Test
    public void m5_footerOpensAccountAndRegistrationAndAccountLogoutLogsOut() {
        storeAccount();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        click(main, R.id.footer_login);
        Intent account = shadowOf(main).getNextStartedActivity();
        assertEquals(CuentaActivity.class.getName(), account.getComponent().getClassName());

        // A RESULT_OK from the account screen with chat_profile_logout true logs the user out in
        // the same way as the footer's close button.
        shadowOf(main).receiveResult(account, Activity.RESULT_OK, new Intent().putExtra("chat_profile_logout", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertLoggedOut(main);

        click(main, R.id.footer_sign);
        assertEquals(RegistroActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void m6_backFromTheChatShowsThePendingServerMessage() {
        // A pending message with id 7 is shown on return from the chat, and accepting it records 7
        // as the last shown.
        store(R.string.key_json_id, 7);
        store(R.string.key_json_message, "Mantenimiento esta noche");
        startFromChat();
        assertTrue(dialogTexts().contains("Mantenimiento esta noche"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(7, (int) prefs().getJsonLast());
    }

    @Test
    public void m6_backFromTheChatAsksForANewServerMessage() {
        // With nothing pending, the screen fetches a message over the network, so the test waits
        // until the message is stored and then checks its id of 1.
        startFromChat();
        String welcome = "Bienvenido al chat. Respeta a los demas usuarios y no compartas datos personales.";
        waitFor("message stored", () -> welcome.equals(prefs().getJsonMessage()));
        assertEquals(1, (int) prefs().getJsonId());
    }

    @Test
    public void m7_backTwiceLeaves() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The first back press only shows the toast and leaves the activity running after a
        // second, and the second press finishes it.
        main.onBackPressed();
        assertTrue(texts(ShadowToast.getLatestToast().getView())
                .contains("Presiona atrás de nuevo para cerrar la aplicación."));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.isFinishing());
    }

    // HELPERS --------------------------------------------------------------

    private static AppPreferences prefs() {
        return new AppPreferences(RuntimeEnvironment.getApplication());
    }

    private static void store(int key, Object value) {
        // The key is a string resource id, resolved to the preference key before writing.
        new PreferenceWriter().write(RuntimeEnvironment.getApplication(), string(key), value);
    }

    private static void storeAccount() {
        store(R.string.key_auth, true);
        store(R.string.key_my_nick, "Carlos");
        store(R.string.key_my_pass, "carlos1");
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Terms and age accepted earlier; ticks the account box and posts nick and password. */
    private MainActivity accountLogin(String nick, String pass) {
        // Terms and age are stored as accepted so connect goes straight to the account check;
        // ticking checkBox3 must reveal the password area.
        store(R.string.key_my_terms, true);
        store(R.string.key_my_age, true);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        type(main, R.id.nickintro, nick);
        click(main, R.id.checkBox3);
        assertEquals(View.VISIBLE, main.findViewById(R.id.passcontent).getVisibility());
        type(main, R.id.passintro, pass);
        click(main, R.id.conectar);
        return main;
    }

    private void startFromChat() {
        // The ISCLOSE extra set to true marks this start as a return from the chat.
        Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("ISCLOSE", true)).setup();
    }

    /** The loading dialog, then after its delay the chat screen with the connect extra. */
    private void assertChatOpened(MainActivity main) {
        // Seven seconds of looper time covers the loading dialog's delay before the chat is
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getBooleanExtra("connect", false));
        assertTrue(main.isFinishing());
    }

    /**
     * Checks the account preferences, then the form: nick field empty and enabled, account box
     * unticked, password area gone and the sign-up footer visible.
     */
    private static void assertLoggedOut(MainActivity main) {
        assertFalse(prefs().isAuth());
        assertEquals("", prefs().getMyNick());
        assertEquals("", prefs().getMyPass());
        EditText nick = main.findViewById(R.id.nickintro);
        assertTrue(nick.isEnabled());
        assertEquals("", nick.getText().toString());
        assertFalse(((CheckBox) main.findViewById(R.id.checkBox3)).isChecked());
        assertEquals(View.GONE, main.findViewById(R.id.passcontent).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.footer_sign).getVisibility());
    }
}
