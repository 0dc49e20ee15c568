/*
 * Tests the registration screen, which opens with a requirements dialog that open checks and
 * accepts. register fills nick, password and both e-mails and presses register. error reads the
 * message of the new dialog that appears and fails if none appeared. One test registers a new nick
 * against the server and then tries the same nick again, and the other walks the local validation
 * rules.
 */
package es.cyrelin;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import es.cyrelin.activity.RegistroActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RegistroActivityTest extends AppTest {

    private RegistroActivity open() {
        RegistroActivity activity = Robolectric.setupActivity(RegistroActivity.class);
        // the requirements dialog opens with the screen
        assertTrue(dialogTexts().toString().contains("NECESITAS UN CORREO GMAIL VALIDO"));
        accept();
        return activity;
    }

    private void register(RegistroActivity activity, String nick, String pass, String mail, String mail2) {
        ((EditText) activity.findViewById(R.id.reg_nick)).setText(nick);
        ((EditText) activity.findViewById(R.id.reg_clave)).setText(pass);
        ((EditText) activity.findViewById(R.id.reg_correo)).setText(mail);
        ((EditText) activity.findViewById(R.id.reg_correo2)).setText(mail2);
        click(activity, R.id.registrar);
        idle();
    }

    /** The shown error, after which the dialog is accepted. */
    private String error(RegistroActivity activity, String nick, String pass, String mail, String mail2) {
        Dialog before = latestDialog();
        register(activity, nick, pass, mail, mail2);
        // The check runs at once, without waitFor, so each validation message must already be
        // showing after the click and the idle.
        assertTrue(latestDialog() != before && latestDialog().isShowing());
        String text = ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
        accept();
        return text;
    }

    @Test
    public void r1_registersAnAccountThenRefusesTheSameNick() {
        final RegistroActivity activity = open();
        // The nanoTime in base 36 gives a new nick on each run, and its "reg" prefix keeps it from
        // starting with a digit.
        final String nick = "reg" + Long.toString(System.nanoTime(), 36);
        // The nick is reused in both mails so they are gmail addresses and match each other.
        register(activity, nick, "secreto", nick + "@gmail.com", nick + "@gmail.com");
        waitFor("the confirmation", () -> latestDialog().isShowing()
                && dialogTexts().toString().contains("Se envió un e-mail a tu correo electrónico"));
        accept();
        assertTrue(activity.isFinishing());

        final RegistroActivity again = open();
        // The second attempt uses a different mail, so only the nick collides with the first
        // registration.
        register(again, nick, "secreto", "otro" + nick + "@gmail.com", "otro" + nick + "@gmail.com");
        waitFor("the server's message", () -> latestDialog().isShowing()
                && dialogTexts().contains("El nick " + nick + " ya está registrado"));
    }

    @Test
    public void r1_validationRulesShowTheirMessage() {
        RegistroActivity activity = open();
        String mail = "ana@gmail.com";
        // The rules fire in this order: nick blank, short or starting with a digit, then key blank
        // or under 5 characters, then first mail empty, malformed or not gmail, then second mail
        // empty or malformed, then a mismatch.
        assertEquals("El nick esta vacio", error(activity, "  ", "secreto", mail, mail));
        assertEquals("El nick debe tener 4 o mas letras", error(activity, "ana", "secreto", mail, mail));
        assertEquals("Nick Invalido", error(activity, "1ana", "secreto", mail, mail));
        assertEquals("La clave esta vacia", error(activity, "anita", " ", mail, mail));
        assertEquals("La clave debe tener 5 o mas letras", error(activity, "anita", "1234", mail, mail));
        assertEquals("El correo esta vacio", error(activity, "anita", "secreto", "", mail));
        assertEquals("Correo Invalido", error(activity, "anita", "secreto", "ana@gmail", mail));
        assertEquals("Solo se admite GMAIL para el registro", error(activity, "anita", "secreto", "ana@yahoo.com", mail));
        assertEquals("El 2do correo esta vacio", error(activity, "anita", "secreto", mail, ""));
        assertEquals("2do Correo Invalido", error(activity, "anita", "secreto", mail, "ana.gmail.com"));
        assertEquals("Los correos no coinciden", error(activity, "anita", "secreto", mail, "ana2@gmail.com"));
    }
}
