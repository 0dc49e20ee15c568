/*
 * Robolectric tests that drive the account activity through login, creating and editing a profile,
 * uploading and deleting a photo, changing the password, switching the profile off and on, menu
 * navigation and logout, against the app's web services. Each test fills the activity's views,
 * clicks, and then either runs posted work with idle() or polls with screen() and waitForDialog()
 * until the expected fragment is on top or a dialog shows the expected text. Login state is kept
 * in the default shared preferences, which every activity of a test shares. That is why a later
 * activity in the same test opens straight on the profile.
 */
package es.cyrelin;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import es.cyrelin.activity.CuentaActivity;
import es.cyrelin.fragments.EditProfileFragment;
import es.cyrelin.fragments.LoginFragment;
import es.cyrelin.fragments.PasscodeFragment;
import es.cyrelin.fragments.PhotoFragment;
import es.cyrelin.fragments.ProfileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The helpers idle, waitFor, latestDialog, dialogTexts, press, texts, account, password and string
 * are inherited and used as given. Each test builds its own activity with
 * Robolectric.setupActivity or buildActivity.
 */
public class CuentaActivityTest extends AppTest {

    /**
     * The labels follow the order of the account menu's list, and pickMenu turns a label into its
     * position by that same order. MENU_SECURITY, for example, becomes position 2.
     */
    private static final String MENU_EDIT = "Editar", MENU_PHOTO = "Cambiar Foto", MENU_SECURITY = "Seguridad",
            MENU_LOGOUT = "Cerrar Sesi\u00f3n";
    /**
     * These are the same preferences the activity writes, so tests can check the stored auth flag
     * and password after logging in or out.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void a1_logInShowsTheProfile() {
        CuentaActivity activity = Robolectric.setupActivity(CuentaActivity.class);
        // With nothing stored yet, a fresh activity opens on the login screen.
        assertTrue(top(activity) instanceof LoginFragment);
        submit(activity, "carlos", "carlos1");
        // screen() waits for the profile and returns its texts, so containsAll checks every shown
        // field of a known account at once.
        assertTrue(screen(activity, ProfileFragment.class).containsAll(Arrays.asList("CARLOS", "Sexo: Hombre",
                "Ubicaci\u00f3n: Chile Santiago", "Edad: 30", "Estado civil: Soltero", "Frase: Hola a todos")));
        // A successful login leaves the auth flag true and the typed password stored under its
        // key.
        assertTrue(prefs.getBoolean(string(R.string.key_auth), false));
        assertEquals("carlos1", prefs.getString(string(R.string.key_my_pass), ""));
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_menu).isVisible());
    }

    @Test
    public void a1_newAccountIsWelcomedAndCreatesItsProfile() {
        // This test expects the account from account(false) to have no profile yet, because
        // logging in with password(nick) must bring up the welcome dialog.
        String nick = account(false);
        CuentaActivity activity = Robolectric.setupActivity(CuentaActivity.class);
        submit(activity, nick, password(nick));
        waitForDialog("Bienvenido! Completa los datos para crear tu nuevo perfil.");
        press(DialogInterface.BUTTON_POSITIVE);

        // Used only to wait for the form; its texts are not needed here.
        screen(activity, EditProfileFragment.class);
        // The form view is taken before pressing back so it can still be filled after the reminder
        // dialog closes.
        View form = top(activity).getView();
        // Back on an unsaved new profile shows a reminder and keeps the form instead of leaving.
        activity.onBackPressed();
        assertTrue(dialogTexts().contains("Completa tu perfil y guarda los cambios!"));
        press(DialogInterface.BUTTON_POSITIVE);
        select(form, R.id.edit_pais, "Peru");
        ((EditText) form.findViewById(R.id.edit_ciudad)).setText("Cusco");
        select(form, R.id.edit_sexo, "Mujer");
        select(form, R.id.edit_edad, "29");
        select(form, R.id.edit_estado, "Casado");
        ((EditText) form.findViewById(R.id.edit_comentarios)).setText("Recien llegada");
        select(form, R.id.edit_emoticon, "Timido");
        form.findViewById(R.id.edit_button1).performClick();
        assertTrue(screen(activity, ProfileFragment.class).containsAll(Arrays.asList(nick.toUpperCase(), "Sexo: Mujer",
                "Ubicaci\u00f3n: Peru Cusco", "Edad: 29", "Estado civil: Casado", "Frase: Recien llegada")));
    }

    @Test
    public void a1_loginAnswersOfTheServer() {
        CuentaActivity activity = Robolectric.setupActivity(CuentaActivity.class);
        submit(activity, "", "");
        // This is checked without waitForDialog, so the empty-input message is expected to be
        // showing right after idle().
        assertTrue(dialogTexts().contains("Por favor, ingresa datos v\u00e1lidos."));
        submit(activity, "carlos", "otra1");
        waitForDialog("La contrase\u00f1a es incorrecta");
        // The nanoTime suffix makes the nick unique, so the server answers that it is not
        // registered. The partial text still matches because waitForDialog only searches for the
        // fragment.
        submit(activity, "nadie" + System.nanoTime(), "nadie1");
        waitForDialog(" no est\u00e1 registrado");
        assertTrue(top(activity) instanceof LoginFragment);

        // A barred account logs out of the app.
        submit(activity, "trol", "trol123");
        waitForDialog("Tu cuenta ha sido suspendida");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Confirming the suspension finishes the activity and hands back the chat_profile_logout
        // extra set to true.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("chat_profile_logout", false));

        // A profile turned off is shown after its message.
        CuentaActivity off = Robolectric.setupActivity(CuentaActivity.class);
        submit(off, "paula", "paula1");
        waitForDialog("Tu perfil est\u00e1 desactivado, nadie puede verlo");
        screen(off, ProfileFragment.class);
        // profile_condicion is the marker shown for a deactivated profile. The last test checks
        // that it goes back to GONE once the profile is on again.
        assertEquals(View.VISIBLE, top(off).getView().findViewById(R.id.profile_condicion).getVisibility());
    }

    @Test
    public void a2_editedProfileIsReloaded() {
        String nick = account(true);
        CuentaActivity activity = loggedIn(nick);
        pickMenu(activity, MENU_EDIT);
        View form = top(activity).getView();
        assertTrue(top(activity) instanceof EditProfileFragment);
        // Runs the posted work so the form is filled with the stored values before it is read
        // back. Talca and Feliz are what this test expects for an account from account(true).
        idle();
        assertEquals("Talca", ((EditText) form.findViewById(R.id.edit_ciudad)).getText().toString());
        assertEquals("Feliz", ((Spinner) form.findViewById(R.id.edit_emoticon)).getSelectedItem());
        ((EditText) form.findViewById(R.id.edit_ciudad)).setText("Chillan");
        ((EditText) form.findViewById(R.id.edit_comentarios)).setText("Nueva frase");
        form.findViewById(R.id.edit_button1).performClick();
        // Edad: 30 was never touched, so its presence shows the save keeps the fields left
        // unchanged.
        assertTrue(screen(activity, ProfileFragment.class).containsAll(Arrays.asList(
                "Ubicaci\u00f3n: Chile Chillan", "Frase: Nueva frase", "Edad: 30")));
    }

    @Test
    public void a3_photoIsChosenUploadedAndDeleted() throws IOException {
        String nick = account(true);
        CuentaActivity activity = loggedIn(nick);
        top(activity).getView().findViewById(R.id.fab_photo).performClick();
        screen(activity, PhotoFragment.class);
        View photo = top(activity).getView();

        // Without the storage permission the app asks for it first.
        photo.findViewById(R.id.buscar).performClick();
        // The first click on buscar shows an explanation dialog instead of the picker, and
        // confirming it makes the permission request.
        assertTrue(dialogTexts().contains("PERMISO NECESARIO"));
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The permission is granted in the shadow application first, and then the result is
        // delivered by hand with the request's own code. Otherwise the activity would still see
        // the permission as missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(dialogTexts().contains("IMPORTANTE"));
        press(DialogInterface.BUTTON_POSITIVE);
        // The picker is started for a result as a chooser wrapping ACTION_GET_CONTENT. Its intent
        // is kept so later results can be delivered as answers to it.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Only jpg and jpeg files up to 4 MB are taken.
        choose(activity, chooser, file("foto.png", 100));
        assertTrue(dialogTexts().contains("Solo se admiten im\u00e1genes de extensi\u00f3n jpg, JPG, jpeg o JPEG"));
        choose(activity, chooser, file("grande.jpeg", 5000000));
        assertTrue(dialogTexts().contains("Solo se admiten im\u00e1genes hasta 4 MB"));
        assertEquals(View.GONE, photo.findViewById(R.id.cargar).getVisibility());

        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "foto.jpg");
        // A real 16x16 JPEG is written with ImageIO so the accepted file decodes as an image.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        choose(activity, chooser, jpeg);
        assertTrue(texts(photo).toString().contains("Nombre: foto.jpg"));
        photo.findViewById(R.id.cargar).performClick();
        screen(activity, ProfileFragment.class);
        // The bytes served back must equal the local file byte for byte, so the upload sends the
        // file unchanged.
        assertArrayEquals(Files.readAllBytes(jpeg.toPath()), photoOnServer(nick));

        top(activity).getView().findViewById(R.id.fab_photo).performClick();
        screen(activity, PhotoFragment.class);
        top(activity).getView().findViewById(R.id.eliminar).performClick();
        assertTrue(dialogTexts().contains("Seguro deseas eliminar tu foto de perfil? No es necesario eliminar tu foto para cargar una nueva!"));
        press(DialogInterface.BUTTON_POSITIVE);
        screen(activity, ProfileFragment.class);
        // After the confirmed delete, fetching the photo must fail, which photoOnServer reports as
        // null.
        assertNull(photoOnServer(nick));
    }

    @Test
    public void a4_passwordChangeIsCheckedThenAsksForANewLogin() {
        String nick = account(true);
        CuentaActivity activity = loggedIn(nick);
        pickMenu(activity, MENU_SECURITY);
        View security = top(activity).getView();
        // The security screen shows the current password in plain text, so it must match
        // password(nick).
        assertTrue(texts(security).contains("Contrase\u00f1a Actual: " + password(nick)));
        security.findViewById(R.id.checkBoxClave).performClick();
        // Ticking the checkbox reveals the password fields, and changePassword needs them.
        assertEquals(View.VISIBLE, security.findViewById(R.id.passcontent).getVisibility());

        // Each row holds the new password, its confirmation and the expected refusal. The rows
        // cover an empty value, four letters where five are needed, a disallowed '*', and two
        // values that differ.
        String[][] refused = {{"", "", "La nueva contrase\u00f1a esta vacia"},
                {"abcd", "abcd", "La nueva contrase\u00f1a debe tener 5 o mas letras"},
                {"abc*de", "abc*de", "La nueva contrase\u00f1a es invalida"},
                {"abcdef", "abcdeg", "Las contrase\u00f1as no coinciden"}};
        for (String[] attempt : refused) {
            changePassword(security, attempt[0], attempt[1]);
            assertTrue(attempt[2], dialogTexts().contains(attempt[2]));
        }
        // Different case and surrounding spaces still pass. The success dialog and the later login
        // both use nueva_clave, so the test expects both entries to be trimmed and lower-cased
        // before they are compared.
        changePassword(security, "Nueva_clave", " nueva_clave ");
        waitForDialog("Has cambiado tu contrase\u00f1a correctamente, deber\u00e1s iniciar sesi\u00f3n nuevamente con tu nueva contrase\u00f1a: nueva_clave");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("chat_profile_logout", false));
        // The defaults are the opposite of the expected values (true, "x"). The assertions
        // therefore pass only if the activity really wrote false and an empty string, not if it
        // removed the keys.
        assertFalse(prefs.getBoolean(string(R.string.key_auth), true));
        assertEquals("", prefs.getString(string(R.string.key_my_pass), "x"));

        CuentaActivity again = Robolectric.setupActivity(CuentaActivity.class);
        submit(again, nick, password(nick));
        // The old password is refused and the new one is accepted, which proves the change reached
        // the server.
        waitForDialog("La contrase\u00f1a es incorrecta");
        submit(again, nick, "nueva_clave");
        assertTrue(screen(again, ProfileFragment.class).contains(nick.toUpperCase()));
    }

    @Test
    public void a4_profileIsSwitchedOffAndOn() {
        String nick = account(true);
        CuentaActivity activity = loggedIn(nick);
        pickMenu(activity, MENU_SECURITY);
        top(activity).getView().findViewById(R.id.status_toggle).performClick();
        // The confirmation text names the state the toggle switched to, here from on to off.
        assertTrue(dialogTexts().contains("Tu perfil ahora est\u00e1: DESACTIVADO, deseas guardar estos cambios?"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Saving the off state returns to the profile after the deactivated-profile message, the
        // same one shown when a switched-off account logs in.
        waitForDialog("Tu perfil est\u00e1 desactivado, nadie puede verlo");
        screen(activity, ProfileFragment.class);
        assertEquals(View.VISIBLE, top(activity).getView().findViewById(R.id.profile_condicion).getVisibility());

        pickMenu(activity, MENU_SECURITY);
        top(activity).getView().findViewById(R.id.status_toggle).performClick();
        assertTrue(dialogTexts().contains("Tu perfil ahora est\u00e1: ACTIVADO, deseas guardar estos cambios?"));
        press(DialogInterface.BUTTON_POSITIVE);
        screen(activity, ProfileFragment.class);
        assertEquals(View.GONE, top(activity).getView().findViewById(R.id.profile_condicion).getVisibility());
    }

    @Test
    public void a5_menuScreensAndBack() {
        CuentaActivity activity = loggedIn("carlos");
        // The toolbar's action item opens the same four-item menu dialog as the profile's menu
        // button.
        shadowOf(activity).clickMenuItem(R.id.action_menu);
        idle();
        assertTrue(dialogTexts().containsAll(Arrays.asList(MENU_EDIT, MENU_PHOTO, MENU_SECURITY, MENU_LOGOUT)));
        // The dialog is dismissed so the next latestDialog() in pickMenu is the menu that pickMenu
        // itself opens.
        latestDialog().dismiss();

        pickMenu(activity, MENU_PHOTO);
        assertTrue(top(activity) instanceof PhotoFragment);
        activity.onBackPressed();
        screen(activity, ProfileFragment.class);
        pickMenu(activity, MENU_SECURITY);
        assertTrue(top(activity) instanceof PasscodeFragment);
        activity.onBackPressed();
        screen(activity, ProfileFragment.class);
        pickMenu(activity, MENU_EDIT);
        assertTrue(top(activity) instanceof EditProfileFragment);
        activity.onBackPressed();
        // Leaving the edit form by back asks for confirmation, and BUTTON_NEGATIVE leaves it
        // without saving.
        assertTrue(dialogTexts().contains("Si editaste tu perfil debes guardar los cambios!"));
        press(DialogInterface.BUTTON_NEGATIVE);
        screen(activity, ProfileFragment.class);
        // the form's cancel button leaves it as back does, saving nothing
        pickMenu(activity, MENU_EDIT);
        top(activity).getView().findViewById(R.id.edit_button2).performClick();
        assertTrue(dialogTexts().contains("Si editaste tu perfil debes guardar los cambios!"));
        press(DialogInterface.BUTTON_NEGATIVE);
        screen(activity, ProfileFragment.class);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back from the profile itself finishes with RESULT_OK and no logout extra, unlike a
        // logout or a suspension.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().hasExtra("chat_profile_logout"));

        // A screen rebuilt by the system (a rotation) shows the profile again.
        ActivityController<CuentaActivity> rotated = Robolectric.buildActivity(CuentaActivity.class).setup();
        screen(rotated.get(), ProfileFragment.class);
        pickMenu(rotated.get(), MENU_SECURITY);
        // The activity is recreated while the security screen is on top, and the rebuilt activity
        // comes back on the profile, not on security.
        rotated.recreate();
        screen(rotated.get(), ProfileFragment.class);

        // A stored login opens the profile directly; logging out hands the logout back.
        CuentaActivity again = Robolectric.setupActivity(CuentaActivity.class);
        screen(again, ProfileFragment.class);
        // Logout finishes the activity and returns chat_profile_logout as true.
        pickMenu(again, MENU_LOGOUT);
        assertTrue(again.isFinishing());
        assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("chat_profile_logout", false));
    }

    // HELPERS -------------------------------------------------------------

    private CuentaActivity loggedIn(String nick) {
        // Logs in through the form with the account's own password and returns only once the
        // profile is on top.
        CuentaActivity activity = Robolectric.setupActivity(CuentaActivity.class);
        submit(activity, nick, password(nick));
        screen(activity, ProfileFragment.class);
        return activity;
    }

    private void submit(CuentaActivity activity, String nick, String password) {
        ((EditText) activity.findViewById(R.id.namelogin)).setText(nick);
        ((EditText) activity.findViewById(R.id.passlogin)).setText(password);
        // idle() after the click runs the work the click posted, so callers can check dialogs or
        // wait for fragments.
        activity.findViewById(R.id.login).performClick();
        idle();
    }

    /** The screen on top: the fragment added last. */
    private static Fragment top(CuentaActivity activity) {
        // The fragment added last counts as the visible one, and null is returned when none is
        // added.
        List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** Waits for a screen of the given type on top, and gives the texts it shows. */
    private List<String> screen(final CuentaActivity activity, final Class<? extends Fragment> type) {
        // The wait also requires that no Actualizando datos dialog is showing. Without that, the
        // texts could be read from a screen still loading its data.
        waitFor(type.getSimpleName(), () -> type.isInstance(top(activity)) && top(activity).getView() != null
                && !(latestDialog() != null && latestDialog().isShowing() && dialogTexts().contains("Actualizando datos... Espere por favor")));
        return texts(top(activity).getView());
    }

    private void waitForDialog(final String text) {
        // The dialog's texts are joined and searched for the given text, so a fragment of a longer
        // message is enough to match.
        waitFor("dialog " + text, () -> latestDialog() != null && latestDialog().isShowing()
                && String.join("\n", dialogTexts()).contains(text));
    }

    /** Opens the account menu from the profile's menu button and picks an item. */
    private void pickMenu(CuentaActivity activity, String item) {
        top(activity).getView().findViewById(R.id.fab_menu).performClick();
        idle();
        AlertDialog menu = (AlertDialog) latestDialog();
        // The menu is a list, so the item is clicked by its index in the fixed order of the
        // labels. The item id passed equals that position.
        int position = Arrays.asList(MENU_EDIT, MENU_PHOTO, MENU_SECURITY, MENU_LOGOUT).indexOf(item);
        // The check makes sure the dialog on screen really is the account menu before its list is
        // clicked.
        assertTrue(dialogTexts().contains(item));
        menu.getListView().performItemClick(null, position, position);
        idle();
    }

    private static void select(View form, int spinnerId, String value) {
        Spinner spinner = (Spinner) form.findViewById(spinnerId);
        // Every item is compared by its string form and the last match wins. If nothing matches,
        // the selection stays unchanged and the check below fails.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (value.equals(String.valueOf(spinner.getItemAtPosition(i)))) spinner.setSelection(i);
        }
        assertEquals(value, String.valueOf(spinner.getSelectedItem()));
    }

    private void changePassword(View security, String pass1, String pass2) {
        ((EditText) security.findViewById(R.id.edit_clave)).setText(pass1);
        ((EditText) security.findViewById(R.id.edit_clave2)).setText(pass2);
        security.findViewById(R.id.cambiar_clave).performClick();
        idle();
    }

    /** Hands a file to the account screen as the chooser's answer. */
    private void choose(CuentaActivity activity, Intent chooser, File file) {
        // The result is delivered against the chooser intent, so it reaches the request the
        // activity made when it opened the picker.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private static File file(String name, int size) throws IOException {
        // Files go to the app's cache directory, and a second call with the same name overwrites
        // the first.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        byte[] bytes = new byte[size];
        // Only the first two bytes are set and the rest stay zero, so this content is used only in
        // cases the test expects to be refused by extension or size.
        bytes[0] = (byte) 0xFF;
        bytes[1] = (byte) 0xD8;
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** The photo the web services serve for the nick, or null when there is none. */
    private static byte[] photoOnServer(String nick) {
        // The photo is fetched by the nick in lower case with a .jpg suffix. Any IOException while
        // opening or reading gives null, which the delete check relies on.
        try (InputStream in = new URL("http://app.example/fotos/" + nick.toLowerCase() + ".jpg").openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
