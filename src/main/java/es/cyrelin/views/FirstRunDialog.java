/*
 * A one-button AlertDialog in the app's dialog style whose Spanish text points out the chat
 * screen's controls: main menu, open conversations, swiping between them, nick completion and
 * emoticons.
 */
package es.cyrelin.views;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import es.cyrelin.R;

/**
 * Shown the first time the chat screen opens: where its controls are.
 */
public class FirstRunDialog extends AlertDialog {

    public FirstRunDialog(Context context) {
        super(context, R.style.MyAlertDialogStyle);
        setTitle("Consejos");
        setMessage("- El menú de la barra superior abre el menú principal: lista de canales, cambio de nick, "
                + "favoritos, bloqueados y ajustes.\n\n"
                + "- El botón de conversaciones muestra los canales y privados que tienes abiertos.\n\n"
                + "- Desliza a los lados para pasar de una conversación a otra.\n\n"
                + "- Escribe las primeras letras de un nick y pulsa el botón de búsqueda para completarlo.\n\n"
                + "- El botón de emoticonos añade emoticonos a tu mensaje.");
        // The null listener still lets Accept close the dialog, since AlertDialog dismisses after
        // any button click; the cast picks the OnClickListener overload of setButton.
        setButton(BUTTON_POSITIVE, context.getString(R.string.accept), (OnClickListener) null);
    }
}
