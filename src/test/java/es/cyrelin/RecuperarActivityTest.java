/*
 * Tests the password-recovery screen by filling the nick and both e-mail fields, pressing recover
 * and reading the message dialog that follows. Each input breaks one local validation rule,
 * checked one at a time. Well-formed input goes to the server, whose refusal or confirmation is
 * shown, and accepting the confirmation finishes the screen.
 */
package es.cyrelin;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import es.cyrelin.activity.RecuperarActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RecuperarActivityTest extends AppTest {

    private Dialog send(RecuperarActivity activity, String nick, String mail, String mail2) {
        // The dialog shown before the click is returned so callers can tell a new dialog from an
        // old one.
        Dialog before = latestDialog();
        ((EditText) activity.findViewById(R.id.reg_nick)).setText(nick);
        ((EditText) activity.findViewById(R.id.reg_correo)).setText(mail);
        ((EditText) activity.findViewById(R.id.reg_correo2)).setText(mail2);
        click(activity, R.id.recuperar);
        idle();
        return before;
    }

    /** The message shown for the input, after which the dialog is accepted. */
    private String message(RecuperarActivity activity, String nick, String mail, String mail2) {
        final Dialog before = send(activity, nick, mail, mail2);
        // A server answer can take time, so the wait needs a dialog different from the earlier one
        // that is also showing.
        waitFor("a message", () -> latestDialog() != before && latestDialog().isShowing());
        String text = ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
        accept();
        return text;
    }

    @Test
    public void p1_sendsNickAndMailAndShowsTheAnswer() {
        RecuperarActivity activity = Robolectric.setupActivity(RecuperarActivity.class);
        // an e-mail that is not the account's is refused by the server
        assertEquals("Datos incorrectos, el correo ingresado debe ser el que fue utilizado para registrar tu cuenta.",
                message(activity, "Lucia", "carlos@gmail.com", "carlos@gmail.com"));

        // send is used here instead of message because the wait matches the confirmation text
        // rather than any new dialog.
        send(activity, "Carlos", "carlos@gmail.com", "carlos@gmail.com");
        waitFor("the confirmation", () -> latestDialog().isShowing() && dialogTexts().contains(
                "En breve se enviará un e-mail a tu correo con tu contraseña. REVISA LA BANDEJA DE SPAM!"));
        accept();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void p1_validationRulesShowTheirMessage() {
        RecuperarActivity activity = Robolectric.setupActivity(RecuperarActivity.class);
        String mail = "ana@gmail.com";
        // The cases follow the rules in turn: blank nick, fewer than 4 letters, leading digit,
        // empty or malformed first mail, empty or malformed second mail, and then two mails that
        // differ.
        assertEquals("El nick esta vacio", message(activity, " ", mail, mail));
        assertEquals("El nick debe tener 4 o mas letras", message(activity, "ana", mail, mail));
        assertEquals("Nick Invalido", message(activity, "9ana", mail, mail));
        assertEquals("El correo esta vacio", message(activity, "anita", "", mail));
        assertEquals("Correo Invalido", message(activity, "anita", "ana@gmail", mail));
        assertEquals("El 2do correo esta vacio", message(activity, "anita", mail, " "));
        assertEquals("2do Correo Invalido", message(activity, "anita", mail, "ana@@gmail.com"));
        assertEquals("Los correos no coinciden", message(activity, "anita", mail, "ana2@gmail.com"));
        // a plus, a subdomain, digits and a hyphen make a valid address, which goes to the server
        String other = "ana+chat@mail2.uni-talca.cl";
        assertEquals("Datos incorrectos, el correo ingresado debe ser el que fue utilizado para registrar tu cuenta.",
                message(activity, "anita", other, other));
    }
}
