/*
 * A one-button AlertDialog in the app's dialog style with Spanish steps for entering the chat:
 * nick, terms, age, connect, and the password box for registered nicks.
 */
package es.cyrelin.views;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import es.cyrelin.R;

/**
 * Shown on the first start of the app: how to enter the chat.
 */
public class WelcomeDialog extends AlertDialog {

    public WelcomeDialog(Context context) {
        super(context, R.style.MyAlertDialogStyle);
        setTitle("¡Bienvenido!");
        setMessage("Escribe un nick, acepta las condiciones de uso y confirma que eres mayor de edad. "
                + "Después pulsa el botón de conectar para entrar al chat.\n\n"
                + "Si tu nick está registrado, marca la casilla de contraseña y escríbela.");
        // The null listener still closes the dialog on Accept, as AlertDialog dismisses after any
        // button click.
        setButton(BUTTON_POSITIVE, context.getString(R.string.accept), (OnClickListener) null);
    }
}
