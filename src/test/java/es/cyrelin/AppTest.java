package es.cyrelin;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.cyrelin.core.ChatsiService;
import es.cyrelin.core.IrcClient;
import es.cyrelin.net.HttpPoster;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: plays the host's part that Android would (runs the service that the app
 * starts and binds, lets the main looper run while the app's threads and the servers answer).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ServiceController<ChatsiService> service;

    /** Android grants the manifest's normal (network) permissions at install. */
    @Before
    public void grantInstallPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /** Creates the chat service and hands it to whoever binds it, as Android would. */
    protected ChatsiService hostService() {
        if (service == null) {
            service = Robolectric.buildService(ChatsiService.class).create();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), ChatsiService.class),
                    service.get().onBind(null));
        }
        return service.get();
    }

    /** Delivers the intents the app passed to startService to the hosted service. */
    protected void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service != null) service.get().onStartCommand(intent, 0, 0);
        }
    }

    @After
    public void stopService() throws InterruptedException {
        if (service != null) {
            IrcClient connection = service.get().getConnection();
            connection.disconnect();
            // The server closes the line a moment later: let that end here, not in the next test
            for (int i = 0; i < 100 && connection.isConnected(); i++) Thread.sleep(50);
            Thread.sleep(100);
        }
        Chatsi.instance = null;
    }

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    protected void waitFor(String what, long millis, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                deliverServiceIntents();
                if (Boolean.TRUE.equals(condition.call())) return;
                if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected void waitFor(String what, Callable<Boolean> condition) {
        waitFor(what, 15000, condition);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Every text shown by the views under root, in order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The texts of the latest dialog's window. */
    protected List<String> dialogTexts() {
        Dialog dialog = latestDialog();
        return dialog == null ? new ArrayList<String>() : texts(dialog.getWindow().getDecorView());
    }

    /** Clicks a button of the latest dialog; the dialog hands the click on through the looper. */
    protected void press(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        idle();
    }

    protected void accept() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    protected static <T extends Activity> T click(T activity, int id) {
        activity.findViewById(id).performClick();
        return activity;
    }

    protected static String password(String nick) {
        return nick.toLowerCase() + "1";
    }

    /** Registers a new account on the web services, as RegistroActivity does, with a profile if asked. */
    protected static String account(boolean withProfile) {
        String nick = "Cuenta" + (System.nanoTime() % 1000000000L);
        HashMap<String, String> form = new HashMap<>();
        form.put("nombre", nick);
        form.put("clave", password(nick));
        form.put("correo", nick + "@mail.com");
        form.put("correo2", nick + "@mail.com");
        assertTrue(new HttpPoster().post("https://www.accounts.example/mobile/reg_data.php", form).contains("\"STATUS\":1"));
        if (withProfile) {
            String[] profile = {"pais", "Chile", "ciudad", "Talca", "sexo", "Mujer", "edad", "30",
                    "estado", "Soltero", "comentarios", "Hola a todo el chat", "animo", "Feliz"};
            for (int i = 0; i < profile.length; i += 2) form.put(profile[i], profile[i + 1]);
            assertTrue(new HttpPoster().post("https://app.example/mobile/new_data.php", form).contains("\"STATUS\":1"));
        }
        return nick;
    }
}
