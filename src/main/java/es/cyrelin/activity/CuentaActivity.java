/*
 * Runs the account screen of a chat client: it signs the user in with typed or stored credentials,
 * shows the profile, and lets the user edit it, change the password, status or photo, or log out.
 * Each server action is an AsyncTask, or an OkHttp call for the photo, that posts form fields with
 * the credentials, reads an integer STATUS from the JSON reply and posts the matching UI step back
 * to the main thread. Successful changes end by reloading the account, and that reload rebuilds
 * the profile fragment from the server's reply. Fragments go into one container under fixed tags
 * that handleBack inspects. Each dialog-building method calls dismissDialogs first, so the tracked
 * dialogs replace one another instead of stacking.
 */
package es.cyrelin.activity;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import es.cyrelin.R;
import es.cyrelin.chat.Account;
import es.cyrelin.chat.NamedValue;
import es.cyrelin.chat.PhotoData;
import es.cyrelin.adapter.MenuAdapter;
import es.cyrelin.afilechooser.utils.FileUtils;
import es.cyrelin.core.AccountHost;
import es.cyrelin.fragments.EditProfileFragment;
import es.cyrelin.fragments.LoginFragment;
import es.cyrelin.fragments.PasscodeFragment;
import es.cyrelin.fragments.PhotoFragment;
import es.cyrelin.fragments.ProfileFragment;
import es.cyrelin.net.HttpPoster;
import es.cyrelin.settings.AppPreferences;
import es.cyrelin.settings.PreferenceWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CuentaActivity extends AppCompatActivity implements AccountHost {

    // INTERFACE-----------------------------------------------------------

    public interface PhotoListener{
        void onPhotoSelected(PhotoData data, Activity activity);
    }

    /**
     * Assigned only in onActivityResult, just before it is called. It then holds the last photo
     * fragment that received a picture.
     */
    public PhotoListener photoListener;

    // FRAGMENTS-----------------------------------------------------------

    private FragmentTransaction fragmentTransaction;
    /**
     * Tags under which fragments are put into R.id.fragment_content. handleBack and
     * onActivityResult find fragments by these tags, so a fragment added under any other tag is
     * invisible to them.
     */
    private static String photoFragmentTag = "PHOTO_FRAGMENT_TAG";
    private static String accountFragmentTag = "ACCOUNT_FRAGMENT_TAG";
    private static String loginFragmentTag = "LOGIN_FRAGMENT_TAG";
    private static String editFragmentTag = "EDIT_FRAGMENT_TAG";
    private static String securityFragmentTag = "SECURITY_FRAGMENT_TAG";


    // ALERT DIALOGS-------------------------------------------------------

    private AlertDialog messageDialog;
    /**
     * Holds the dialog from showLoadingDialog. Tasks close it from their post-execute step or from
     * posted runnables, and dismissDialogs closes it whenever another dialog opens.
     */
    private AlertDialog progressDialog;
    private AlertDialog menuDialog;
    private AlertDialog photoRulesDialog;
    private AlertDialog deletePhotoDialog;
    private AlertDialog welcomeDialog;
    private AlertDialog errorDialog;
    private AlertDialog permissionDialog;
    private AlertDialog passwordChangedDialog;
    private AlertDialog statusDialog;
    private AlertDialog logoutDialog;
    private AlertDialog discardChangesDialog;
   ProgressDialog loadingDialog;

    // MENU----------------------------------------------------------------

    private Menu menu;

    // PREFERENCES---------------------------------------------------------

    private AppPreferences session;
    /**
     * All writes go through preferences and all reads through session. The tasks take the nickname
     * and password from session at the moment they run, not from the values passed to login.
     */
    private PreferenceWriter preferences;

    // TASKS---------------------------------------------------------------

    private LoginTask loginTask;
    /**
     * Each field keeps the latest instance of its task. An AsyncTask can execute only once, so
     * every call site builds a new instance before calling execute.
     */
    private AccountLoadTask accountLoadTask;
    private SaveDataTask saveDataTask;
    private NewDataTask newDataTask;
    private PasswordChangeTask passwordTask;
    private PhotoUploader photoUploader;
    private StatusChangeTask statusTask;
    private DeletePhotoTask deletePhotoTask;

    // ACCOUNT DATA--------------------------------------------------------

    private Account account;
    /**
     * True while a new account still has to fill in its profile. It is set on server status 4 and
     * when the welcome dialog is accepted, and cleared by reloadAccount. While it is true,
     * handleBack refuses to leave the screen.
     */
    private boolean profileIncomplete = false;

    // UI------------------------------------------------------------------

    private Toolbar toolbar;

    // METHODS--------------------------------------------------------------

    public static boolean hasPermissions(Context context, String ... permissions){
        // Returns false at the first permission not granted. Below API 23, or with a null context
        // or array, the loop is skipped and true is returned; an empty list also gives true.
        // Before API 23 permissions are granted at install time.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null){
            for (String permission : permissions) {
                if (android.support.v4.app.ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Shows a one-button modal message after closing every other tracked dialog, so a caller that
     * uses it to end the loading dialog needs no separate dismiss. Concatenating with the empty
     * string turns a null message into the text null.
     */
    private void showMessage(String message){
        dismissDialogs();
        messageDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage("" + message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the dialog through the field, which still points at this dialog
                        // unless another showMessage has replaced it in the meantime.
                        messageDialog.dismiss();
                    }
                })
                .create();
        messageDialog.show();
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    public void showLoadingDialog()
    {
        // Because the other dialogs are closed first, a task that calls this from onPreExecute
        // also closes any message or menu that was open.
        dismissDialogs();
        LayoutInflater dialogInflater = LayoutInflater.from(this);
        View dialogView = dialogInflater.inflate(R.layout.layout_dialog_progress, null);
        TextView message = (TextView)dialogView.findViewById(R.id.message);
        message.setText("Actualizando datos... Espere por favor");
        // Not cancelable: it stays until a task's post-execute step, a posted runnable or the next
        // dialog closes it.
        progressDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setCancelable(false)
                .setView(dialogView)
                .create();
        progressDialog.show();
    }

    @Override
    public void createProfile(Account account)
    {
        // Sends the new account's profile. On STATUS 1, NewDataTask calls reloadAccount; on any
        // other outcome it reopens the profile with the submitted data through showErrorDialog.
        newDataTask = new NewDataTask();
        newDataTask.execute(account);
    }

    public void showAccount(Account account, String nickname, String password)
    {
        // Marks the session as signed in and stores the photo, nickname and password. Later tasks
        // read these credentials back through session.
        preferences.putBoolean(this, getResources().getString(R.string.key_auth), true);
        preferences.putString(this, getString(R.string.key_my_pic), account.getPhoto());
        preferences.putString(this, getResources().getString(R.string.key_my_nick), nickname);
        preferences.putString(this, getResources().getString(R.string.key_my_pass), password);
        // add leaves any fragment already in the container, such as the login fragment, in place
        // beneath the new profile. handleBack tells them apart by tag.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment_content, new ProfileFragment(this, this, account), accountFragmentTag);
        fragmentTransaction.commit();
        // Takes effect only once onCreateOptionsMenu has stored the menu.
        setMenuVisible(true);
    }

    public void showLogoutDialog(String message)
    {
        dismissDialogs();
        logoutDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears the signed-in flag, then returns RESULT_OK with the
                        // chat_profile_logout extra to the caller, as finishWithLogout does. The
                        // stored nickname and password are left unchanged.
                        new PreferenceWriter().putBoolean(CuentaActivity.this, getString(R.string.key_auth), false);
                        dismissDialogs();
                        logoutDialog.dismiss();
                        Intent intent = new Intent();
                        intent.putExtra("chat_profile_logout", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                })
                .create();
        logoutDialog.show();
    }

    @Override
    public void login(String nickname, String password)
    {
        // Blank values never reach the server; for example, an empty password shows the
        // invalid-data message and starts no task. Values made only of spaces are not trimmed here
        // and are sent.
        if(nickname.isEmpty() || nickname.equals("") || password.isEmpty() || password.equals(""))
        {   showMessage("Por favor, ingresa datos v\u00e1lidos.");
        }
        else
        {   loginTask = new LoginTask();
            // Order matters: LoginTask reads the nickname from index 0 and the password from index
            // 1.
            loginTask.execute(nickname, password);
        }
    }

    /**
     * Called from onCreate with the stored auth flag. When signed out, it shows the login fragment
     * and hides the menu group, and finishes the activity if the transaction throws. When signed
     * in, it logs in again with the stored credentials to fetch a fresh profile.
     */
    public void loadSession(boolean isLoggedIn)
    {   if(isLoggedIn == false)
        {
            try{fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.fragment_content, new LoginFragment(), loginFragmentTag);
                fragmentTransaction.commit();
                setMenuVisible(false);
            }catch (Exception error){
                finish();
            }
        }
        else if(isLoggedIn == true)
        {   loginTask = new LoginTask();
            loginTask.execute(session.getMyNick(), session.getMyPass());
            // While menu is still null this does nothing; showAccount makes the group visible once
            // the login succeeds.
            setMenuVisible(true);
        }
    }

    /**
     * Closes each tracked dialog that is showing and skips those that are null or already hidden.
     * The fields keep their dialog objects, so a button handler that later calls dismiss on its
     * own field still has a dialog to work on.
     */
    public void dismissDialogs()
    {
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        if(messageDialog != null && messageDialog.isShowing()){
            messageDialog.dismiss();
        }
        if(menuDialog != null && menuDialog.isShowing()){
            menuDialog.dismiss();
        }
        if(deletePhotoDialog != null && deletePhotoDialog.isShowing()){
            deletePhotoDialog.dismiss();
        }
        if(welcomeDialog != null && welcomeDialog.isShowing()){
            welcomeDialog.dismiss();
        }
        if(errorDialog != null && errorDialog.isShowing()){
            errorDialog.dismiss();
        }
        if(permissionDialog != null && permissionDialog.isShowing()){
            permissionDialog.dismiss();
        }
        if(photoRulesDialog != null && photoRulesDialog.isShowing()){
            photoRulesDialog.dismiss();
        }
        if(passwordChangedDialog != null && passwordChangedDialog.isShowing()){
            passwordChangedDialog.dismiss();
        }
        if(statusDialog != null && statusDialog.isShowing()){
            statusDialog.dismiss();
        }
        if(loadingDialog != null && loadingDialog.isShowing()){loadingDialog.dismiss();}
        if(logoutDialog != null && logoutDialog.isShowing()){logoutDialog.dismiss();}
        if(discardChangesDialog != null && discardChangesDialog.isShowing()){discardChangesDialog.dismiss();}
    }

    @Override
    public void saveAccountData(Account account)
    {
        // Shows no loading dialog of its own; the reload started on success shows one.
        saveDataTask = new SaveDataTask();
        saveDataTask.execute(account);
    }

    @Override
    public void uploadPhoto(String path)
    {
        // Closes any open dialog before the upload opens its loading dialog.
        dismissDialogs();
        photoUploader = new PhotoUploader();
        // The request is enqueued, so only exceptions thrown while it is built and enqueued reach
        // this catch. Network and HTTP failures come back through the OkHttp callback instead.
        try {
            photoUploader.upload(path);
        }catch (final Exception e){
            // runOnUiThread runs the runnable at once when the caller is already on the UI thread,
            // and posts it otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(loadingDialog != null && loadingDialog.isShowing()){
                        loadingDialog.dismiss();
                    }
                    // Shows the exception's toString, which is its class name followed by its
                    // message, as the text.
                    showMessage("" + String.valueOf(e));
                }
            });
        }
    }

    /**
     * Stores the credentials before asking, so NewDataTask, which reads them through session, can
     * send them when the profile is created.
     */
    public void showWelcomeDialog(final String nickname, final String password)
    {
        preferences.putString(this, getResources().getString(R.string.key_my_nick), nickname);
        preferences.putString(this, getResources().getString(R.string.key_my_pass), password);
        dismissDialogs();
        // Cancelable, so back or a touch outside closes it without running either button. The
        // activity then stays open and no fragment is added.
        welcomeDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage("Bienvenido! Completa los datos para crear tu nuevo perfil.")
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        welcomeDialog.dismiss();
                        // Blocks handleBack until the profile is saved and sets the signed-in flag
                        // before the editor opens.
                        profileIncomplete = true;
                        preferences.putBoolean(CuentaActivity.this, getResources().getString(R.string.key_auth), true);
                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        // The editor gets no account and true as its last argument. The menu's
                        // edit entry instead passes the loaded account and false.
                        fragmentTransaction.add(R.id.fragment_content, new EditProfileFragment(CuentaActivity.this, CuentaActivity.this, null, true), editFragmentTag);
                        fragmentTransaction.commit();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        welcomeDialog.dismiss();
                        // Cancel ends the activity without setting a result, so the caller
                        // receives RESULT_CANCELED.
                        finish();
                    }
                })
                .create();
        welcomeDialog.show();
    }

    @Override
    public void confirmStatusChange(boolean status)
    {
        dismissDialogs();
        // Maps the switch to the value the server takes: false gives off and true gives usuario.
        // StatusChangeTask accepts only these two values. The label only feeds the question text.
        String statusValue = "";
        String statusLabel = "";
        if(status == false){
            statusValue = "off";
            statusLabel = "DESACTIVADO";
        }
        else{
            statusValue = "usuario";
            statusLabel = "ACTIVADO";
        }
        if(statusValue.isEmpty() && statusLabel.isEmpty()){
        }
        else
        {   final String finalStatusValue = statusValue;
            statusDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setMessage("Tu perfil ahora est\u00e1: " + statusLabel + ", deseas guardar estos cambios?")
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            statusDialog.dismiss();
                            // The change is sent only on accept. Cancel just closes the dialog and
                            // leaves the server state as it was.
                            statusTask = new StatusChangeTask();
                            statusTask.execute(finalStatusValue);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            statusDialog.dismiss();
                        }
                    })
                    .create();
            statusDialog.show();
        }
    }

    @SuppressLint("SetTextI18n")
    public void finishWithLogout()
    {
        dismissDialogs();
        Intent intent = new Intent();
        intent.putExtra("chat_profile_logout", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Used by the save and create tasks for every failure. On accept, it replaces the container's
     * content with a profile fragment built from the account that was submitted, not from a copy
     * returned by the server.
     */
    public void showErrorDialog(final Account account)
    {
        dismissDialogs();
        errorDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage("HA OCURRIDO UN ERROR.")
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        errorDialog.dismiss();
                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        // replace removes every fragment in the container, including the editor
                        // and anything left beneath it, before the profile is added.
                        fragmentTransaction.replace(R.id.fragment_content, new ProfileFragment(CuentaActivity.this, CuentaActivity.this, account), accountFragmentTag);
                        fragmentTransaction.commit();
                    }
                })
                .create();
        errorDialog.show();
    }

    /**
     * Receives the new password that was sent, and the message shows it. On accept, the signed-in
     * flag is cleared and the stored nickname and password are set to empty strings before the
     * logout result is returned.
     */
    public void showPasswordChanged(final String realPassword)
    {
        dismissDialogs();
        passwordChangedDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage("Has cambiado tu contrase\u00f1a correctamente, deber\u00e1s iniciar sesi\u00f3n nuevamente con tu nueva contrase\u00f1a: " + realPassword)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        passwordChangedDialog.dismiss();
                        PreferenceWriter writer = new PreferenceWriter();
                        writer.putBoolean(CuentaActivity.this, getResources().getString(R.string.key_auth), false);
                        writer.putString(CuentaActivity.this, getResources().getString(R.string.key_my_nick), "");
                        writer.putString(CuentaActivity.this, getResources().getString(R.string.key_my_pass), "");
                        finishWithLogout();
                    }
                })
                .create();
        passwordChangedDialog.show();
    }

    @Override
    public void changePassword(final String pass1, final String pass2)
    {
        // The checks run in order and stop at the first failure, each with its own message. The
        // server is contacted only when all of them pass.
        Pattern pattern;
        // The first character must be a letter or an underscore. After it come letters, digits or
        // any of ^ - ` [ ] { } | _ and backslash; spaces and other symbols fail. For example,
        // abc_1 passes, while 1abcd and abc.d fail.
        pattern = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9^\\-`\\[\\]{}|_\\\\]*$");

        // The length test uses the trimmed text, but the pattern tests the raw text. So " abcde"
        // passes the five-character minimum and then fails the pattern on its leading space.
        if(pass1.trim().isEmpty() || pass1.trim().equals("") || pass1.trim().equals(" ")){
            showMessage("La nueva contrase\u00f1a esta vacia");
        }
        else if(pass1.trim().length() < 5)
        {   showMessage("La nueva contrase\u00f1a debe tener 5 o mas letras");
        }
        else if(pattern.matcher(pass1).matches() == false){
            showMessage("La nueva contrase\u00f1a es invalida");
        }
        else if(pass1.equals(pass2) == false)
        {   showMessage("Las contrase\u00f1as no coinciden");
        }
        else
        {   passwordTask = new PasswordChangeTask();
            // Both values go to the server; they are equal here, as checked just above.
            passwordTask.execute(pass1, pass2);
        }
    }

    /**
     * menu is null until onCreateOptionsMenu stores it, so calls made before then change nothing.
     */
    public void setMenuVisible(boolean visible)
    {
        if(menu != null){menu.setGroupVisible(R.id.main_menu_group, visible);}else{}
    }

    /**
     * Reached from handleBack while the edit fragment exists. The positive button only closes the
     * dialog and keeps the editor open. The other button replaces the content with the profile of
     * the last loaded account, dropping the edits.
     */
    public void confirmDiscardChanges()
    {
        dismissDialogs();
        discardChangesDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage("Si editaste tu perfil debes guardar los cambios!")
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        discardChangesDialog.dismiss();
                    }
                })
                .setNegativeButton("No Guardar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        discardChangesDialog.dismiss();
                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_content, new ProfileFragment(CuentaActivity.this, CuentaActivity.this, account), accountFragmentTag);
                        fragmentTransaction.commit();
                    }
                })
                .create();
        discardChangesDialog.show();
    }

    /**
     * Clears profileIncomplete before the reload, so back works again even if the load then fails.
     * It fetches the profile with the stored credentials, and AccountLoadTask replaces the content
     * with the fresh profile.
     */
    public void reloadAccount()
    {
        profileIncomplete = false;
        accountLoadTask = new AccountLoadTask();
        accountLoadTask.execute(session.getMyNick(), session.getMyPass());
    }

    @Override
    public void showPhotoFragment()
    {
        // Added over the current content. onActivityResult later finds it by photoFragmentTag to
        // deliver the picked picture.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment_content, new PhotoFragment(), photoFragmentTag);
        fragmentTransaction.commit();
    }

    /**
     * On API 23 and above, when READ_EXTERNAL_STORAGE is missing, it explains the need first
     * through showPermissionDialog. Otherwise, and on older versions, it goes straight to the
     * rules dialog and the chooser.
     */
    @Override
    public void checkStoragePermission()
{   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {   if(CuentaActivity.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE) == false){
            showPermissionDialog();
        } else {
            openPhotoChooser();
        }
    }
    else{
        openPhotoChooser();
    }
}

    /**
     * Accept asks the system for the permission with request code 1, which
     * onRequestPermissionsResult answers. Cancel returns to the profile of the last loaded
     * account.
     */
    public void showPermissionDialog()
    {
        dismissDialogs();
        permissionDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle("PERMISO NECESARIO")
                .setMessage("Nuestra aplicaci\u00f3n requiere del PERMISO MULTIMEDIA para que puedas cargar im\u00e1genes a tu perfil")
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionDialog.dismiss();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            String [] requirements = {Manifest.permission.READ_EXTERNAL_STORAGE};
                            // The request code must match the case handled in
                            // onRequestPermissionsResult.
                            android.support.v4.app.ActivityCompat.requestPermissions(CuentaActivity.this, requirements, 1);
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionDialog.dismiss();
                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_content, new ProfileFragment(CuentaActivity.this, CuentaActivity.this, account), accountFragmentTag);
                        fragmentTransaction.commit();
                    }
                })
                .create();
        permissionDialog.show();
    }

    @SuppressLint("SetTextI18n")
    public void openPhotoChooser(){
        dismissDialogs();
        TextView rules = new TextView(this);
        rules.setPadding(20, 10, 20, 10);
        rules.setTextColor(0xfff44336);
        rules.setText("Esta prohibido utilizar fotos con contenido sexual u ofensivo y fotos de personas ajenas (suplantaci\u00f3n de identidad), en ambos casos estar\u00edas cometiendo un delito.");
        photoRulesDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle("IMPORTANTE")
                .setView(rules)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        photoRulesDialog.dismiss();
                        Intent intent = Intent.createChooser(FileUtils.createGetContentIntent(), "Selecciona una foto");
                        startActivityForResult(intent, 1234);
                    }
                })
                .create();
        photoRulesDialog.show();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void confirmDeletePhoto()
    {
        dismissDialogs();
        deletePhotoDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage("Seguro deseas eliminar tu foto de perfil? No es necesario eliminar tu foto para cargar una nueva!")
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deletePhotoDialog.dismiss();
                        deletePhotoTask = new DeletePhotoTask();
                        deletePhotoTask.execute();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deletePhotoDialog.dismiss();
                    }
                })
                .create();
        deletePhotoDialog.show();
    }

    /**
     * Gives the passcode fragment the last loaded account. handleBack swaps it for the profile.
     */
    public void showSecurityFragment(){
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment_content, new PasscodeFragment(this, this, account), securityFragmentTag);
        fragmentTransaction.commit();
    }

    @Override
    public void showMenu()
    {
        dismissDialogs();
        // The order of the items sets the index the click handler switches on: 0 edit, 1 photo, 2
        // security, 3 log out. Any reordering here must be matched in the handler.
        ArrayList<NamedValue> items = new ArrayList<NamedValue>();
        items.add(new NamedValue("Editar", R.drawable.item_edit));
        items.add(new NamedValue("Cambiar Foto", R.drawable.item_camera));
        items.add(new NamedValue("Seguridad", R.drawable.item_security));
        items.add(new NamedValue("Cerrar Sesi\u00f3n", R.drawable.item_power));
        MenuAdapter menuAdapter = new MenuAdapter(this, items);
        menuDialog = new AlertDialog.Builder(this)
                .setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0){
                            fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            // Added over the profile under editFragmentTag, so handleBack finds it
                            // and asks before discarding edits.
                            fragmentTransaction.add(R.id.fragment_content, new EditProfileFragment(CuentaActivity.this, CuentaActivity.this, account, false), editFragmentTag);
                            fragmentTransaction.commit();
                        }
                        else if(which == 1){
                            showPhotoFragment();
                        }
                        else if(which == 2){
                            showSecurityFragment();
                        }
                        else if(which == 3){
                            // Returns the logout result without clearing the stored flag or
                            // credentials.
                            finishWithLogout();
                        }
                        // Dismissed after any choice. For log out, the activity is already
                        // finishing by this point.
                        menuDialog.dismiss();
                    }
                })
                .create();
        menuDialog.show();
    }

    /**
     * Decides by which tagged fragments exist, checked in a fixed order: edit, photo, security,
     * login, profile. Because several paths add fragments on top instead of replacing, more than
     * one may exist at once and the first match wins. For example, with the profile and the editor
     * both present, back asks about discarding edits.
     */
    public void handleBack() {
        android.support.v4.app.Fragment photoFragment = getSupportFragmentManager().findFragmentByTag(photoFragmentTag);
        android.support.v4.app.Fragment accountFragment = getSupportFragmentManager().findFragmentByTag(accountFragmentTag);
        android.support.v4.app.Fragment loginFragment = getSupportFragmentManager().findFragmentByTag(loginFragmentTag);
        android.support.v4.app.Fragment editFragment = getSupportFragmentManager().findFragmentByTag(editFragmentTag);
        android.support.v4.app.Fragment securityFragment = getSupportFragmentManager().findFragmentByTag(securityFragmentTag);

        // A new profile must be saved first; while the flag is set, back only shows a reminder.
        if(profileIncomplete == true){
            showMessage("Completa tu perfil y guarda los cambios!");
        }
        else{
            if (editFragment != null) {
                confirmDiscardChanges();
            }
            else if (photoFragment != null) {
                // Photo and security screens go back to a new profile fragment built from the last
                // loaded account. replace clears the whole container, including any fragments left
                // beneath.
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_content, new ProfileFragment(CuentaActivity.this, CuentaActivity.this, account), accountFragmentTag);
                fragmentTransaction.commit();
            }
            else if(securityFragment != null){
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_content, new ProfileFragment(CuentaActivity.this, CuentaActivity.this, account), accountFragmentTag);
                fragmentTransaction.commit();
            }
            else if (loginFragment != null) {
                // Login, profile and the case with no tagged fragment all end the same way:
                // RESULT_OK with an empty intent, so the caller sees no logout extra.
                setResult(RESULT_OK, new Intent());
                finish();
            }else if(accountFragment != null){
                setResult(RESULT_OK, new Intent());
                finish();
            }else{
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }
    }

    // TASKS---------------------------------------------------------------

    @SuppressLint("StaticFieldLeak")
    private class LoginTask extends AsyncTask<String, Void, Void>
    {
        /**
         * Runs on the worker thread. It posts the nickname and password to the account endpoint
         * and turns the reply's integer STATUS into a UI step posted with runOnUiThread. Statuses
         * 2 and 5 build the account and show the profile, and 2 also shows the server's message.
         * Statuses 1 and 6 show the message, 3 logs out and 4 starts the welcome flow. Any other
         * value shows nothing beyond the loading dialog closing in onPostExecute.
         */
        protected Void loginInBackground(final String ... params)
        {
            final HttpPoster httpPoster = new HttpPoster();
            final String nickname = params[0];
            final String password = params[1];
            String resultServer = "";
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("nombre", nickname);
            hashMap.put("clave", password);
            // A null result means no reply; that case ends in a connection toast below.
            resultServer = httpPoster.post("https://app.example/mobile/cuenta.php", hashMap);
            if(resultServer != null) {
                try {
                    JSONObject jsonObject = new JSONObject(resultServer);
                    // getString and getInt throw JSONException on a missing key or an
                    // unconvertible value. A reply without MENSAJE therefore fails even for a
                    // status that never shows it, and the catch turns this into a toast with the
                    // parser's message.
                    final String MENSAJE = jsonObject.getString("MENSAJE");
                    int STATUS = jsonObject.getInt("STATUS");
                    // Status 2 and 5 carry the profile data.
                    if(STATUS == 5 || STATUS == 2)
                    {
                        // Every profile field is required. One missing key sends the whole step
                        // into the catch, and no account is built.
                        final String NICK = jsonObject.getString("NICK");
                        final String PAIS = jsonObject.getString("PAIS");
                        final String CIUDAD = jsonObject.getString("CIUDAD");
                        final String SEXO = jsonObject.getString("SEXO");
                        final String EDAD = jsonObject.getString("EDAD");
                        final String FOTO = jsonObject.getString("FOTO");
                        final String ESTADO = jsonObject.getString("ESTADO");
                        final String FRASE = jsonObject.getString("FRASE");
                        final String EMOTICON = jsonObject.getString("EMOTICON");
                        final String CONDICION = jsonObject.getString("CONDICION");
                        // The message is queued before the profile step. showAccount opens no
                        // dialog, so the message stays on top of the new profile.
                        if(STATUS == 2)
                        {   runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMessage(MENSAJE);
                                }
                            });
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Built on the UI thread, so the account field is written only
                                // there. The profile fragment gets this same object.
                                account = new Account(NICK, PAIS, CIUDAD, SEXO, EDAD, FOTO, ESTADO, FRASE, EMOTICON, CONDICION);
                                showAccount(account, nickname, password);
                            }
                        });
                    }
                    else if(STATUS == 1){
                        // A status 1 or 6 reply leaves the current screen as it is and only shows
                        // the server's text.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage(MENSAJE);
                            }
                        });
                    }
                    else if(STATUS == 3){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clears the signed-in flag and ends the activity with the logout
                                // extra once the user accepts.
                                showLogoutDialog(MENSAJE);
                            }
                        });
                    }
                    else if(STATUS == 4){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Set before the dialog, so back stays blocked even if the user
                                // closes the welcome dialog without choosing.
                                profileIncomplete = true;
                                showWelcomeDialog(nickname, password);
                            }
                        });
                    }
                    else if(STATUS == 6){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage(MENSAJE);
                            }
                        });
                    }
                } catch (JSONException error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Parse errors only show a toast. The loading dialog is closed
                            // afterwards by onPostExecute.
                            Toast.makeText(getApplicationContext(), "Error de Conexion: " + error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            else{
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
         * Runs on the UI thread after the background step. It closes the loading dialog for every
         * outcome, including status 5 and unknown statuses, where nothing else closes it.
         */
        protected void finishLogin(Void result)
        {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Opens the loading dialog on the UI thread before the request starts, which also
            // closes any other open dialog.
            showLoadingDialog();
        }

        @Override
        protected Void doInBackground(String... params) {
            loginInBackground(params);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            finishLogin(result);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class AccountLoadTask extends AsyncTask<String, Void, Void>
    {
        /**
         * Uses the same request and status codes as LoginTask and serves to refresh after a
         * change. On success it replaces the container's content instead of adding to it, stores
         * the credentials again and leaves the menu alone. Status 4 leaves profileIncomplete to
         * the welcome dialog's accept button.
         */
        protected Void loadAccountInBackground(final String ... params)
        {
            final HttpPoster httpPoster = new HttpPoster();
            final String nickname = params[0];
            final String password = params[1];
            String resultServer = "";
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("nombre", nickname);
            hashMap.put("clave", password);
            resultServer = httpPoster.post("https://app.example/mobile/cuenta.php", hashMap);
            if(resultServer != null) {
                try {
                    JSONObject jsonObject = new JSONObject(resultServer);
                    final String MENSAJE = jsonObject.getString("MENSAJE");
                    int STATUS = jsonObject.getInt("STATUS");
                    // Status 2 and 5 carry the profile data.
                    if(STATUS == 5 || STATUS == 2)
                    {
                        final String NICK = jsonObject.getString("NICK");
                        final String PAIS = jsonObject.getString("PAIS");
                        final String CIUDAD = jsonObject.getString("CIUDAD");
                        final String SEXO = jsonObject.getString("SEXO");
                        final String EDAD = jsonObject.getString("EDAD");
                        final String FOTO = jsonObject.getString("FOTO");
                        final String ESTADO = jsonObject.getString("ESTADO");
                        final String FRASE = jsonObject.getString("FRASE");
                        final String EMOTICON = jsonObject.getString("EMOTICON");
                        final String CONDICION = jsonObject.getString("CONDICION");

                        if(STATUS == 2)
                        {   runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Closed here before the message, although showMessage would
                                    // close it too.
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    showMessage(MENSAJE);
                                }
                            });
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stores again the credentials that this request just used
                                // successfully.
                                preferences.putString(CuentaActivity.this, getResources().getString(R.string.key_my_nick), nickname);
                                preferences.putString(CuentaActivity.this, getResources().getString(R.string.key_my_pass), password);
                                account = new Account(NICK, PAIS, CIUDAD, SEXO, EDAD, FOTO, ESTADO, FRASE, EMOTICON, CONDICION);
                                // Any exception from the transaction, such as one raised by
                                // committing after the activity has saved its state, is dropped,
                                // and the previous screen stays.
                                try{
                                    fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                    fragmentTransaction.replace(R.id.fragment_content, new ProfileFragment(CuentaActivity.this, CuentaActivity.this, account), accountFragmentTag);
                                    fragmentTransaction.commit();
                                }catch (Exception error){}
                            }
                        });
                    }
                    else if(STATUS == 1){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                showMessage(MENSAJE);
                            }
                        });
                    }
                    else if(STATUS == 3){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                showLogoutDialog(MENSAJE);
                            }
                        });
                    }
                    else if(STATUS == 4){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                preferences.putString(CuentaActivity.this, getResources().getString(R.string.key_my_nick), nickname);
                                preferences.putString(CuentaActivity.this, getResources().getString(R.string.key_my_pass), password);
                                showWelcomeDialog(nickname, password);
                            }
                        });
                    }
                    else if(STATUS == 6){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                showMessage(MENSAJE);
                            }
                        });
                    }
                } catch (JSONException error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error de Conexion: " + error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            else{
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
         * Closes the loading dialog once the background step returns, which covers the success
         * path that doesn't close it.
         */
        protected void finishAccountLoad(Void result)
        {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showLoadingDialog();
        }

        @Override
        protected Void doInBackground(String... params) {
            loadAccountInBackground(params);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            finishAccountLoad(result);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SaveDataTask extends AsyncTask<Account, Void, Void>
    {
        /**
         * Sends the edited profile fields with the stored credentials to the save endpoint. Only
         * STATUS 1 counts as saved and triggers reloadAccount. Any other status, a parse error or
         * no reply reopens the profile with the submitted data through showErrorDialog.
         */
        protected Void saveDataInBackground(final Account ... params)
        {
            final HttpPoster httpPoster = new HttpPoster();
            String resultServer = "";
            HashMap<String, String> hashMap = new HashMap<String, String>();
            // Credentials come from session, not from the account object, which supplies only the
            // profile fields.
            hashMap.put("nombre", session.getMyNick());
            hashMap.put("clave", session.getMyPass());
            hashMap.put("pais", params[0].getCountry());
            hashMap.put("ciudad", params[0].getCity());
            hashMap.put("sexo", params[0].getSex());
            hashMap.put("edad", params[0].getAge());
            hashMap.put("comentarios", params[0].getComments());
            hashMap.put("estado", params[0].getState());
            hashMap.put("animo", params[0].getMood());
            resultServer = httpPoster.post("https://app.example/mobile/save_data.php", hashMap);
            if(resultServer != null) {
                // Logs the raw reply at error level under the tag EDIT before parsing it.
                Log.e("EDIT", "" + resultServer);
                try {
                    JSONObject jsonObject = new JSONObject(resultServer);
                    int STATUS = jsonObject.getInt("STATUS");

                    if(STATUS == 1)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadAccount();
                            }
                        });
                    }
                    else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // params[0] is the account the editor submitted; showErrorDialog
                                // shows it again so the entered values are not lost from view.
                                showErrorDialog(params[0]);
                            }
                        });
                    }
                } catch (JSONException error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(params[0]);
                        }
                    });
                }
            }
            else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(params[0]);
                    }
                });
            }
            return null;
        }

        /**
         * This task neither shows nor closes a loading dialog; the reload on success brings its
         * own.
         */
        protected void finishSaveData(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Account... params) {
            saveDataInBackground(params);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            finishSaveData(result);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class NewDataTask extends AsyncTask<Account, Void, Void>
    {
        /**
         * Uses the same fields and status handling as SaveDataTask, posted to the new-profile
         * endpoint. It relies on showWelcomeDialog having stored the credentials that it reads
         * through session.
         */
        protected Void createProfileInBackground(final Account ... params)
        {
            final HttpPoster httpPoster = new HttpPoster();
            String resultServer = "";
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("nombre", session.getMyNick());
            hashMap.put("clave", session.getMyPass());
            hashMap.put("pais", params[0].getCountry());
            hashMap.put("ciudad", params[0].getCity());
            hashMap.put("sexo", params[0].getSex());
            hashMap.put("edad", params[0].getAge());
            hashMap.put("comentarios", params[0].getComments());
            hashMap.put("estado", params[0].getState());
            hashMap.put("animo", params[0].getMood());
            resultServer = httpPoster.post("https://app.example/mobile/new_data.php", hashMap);
            if(resultServer != null) {
                try {
                    JSONObject jsonObject = new JSONObject(resultServer);
                    int STATUS = jsonObject.getInt("STATUS");

                    if(STATUS == 1)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadAccount();
                            }
                        });
                    }
                    else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(params[0]);
                            }
                        });
                    }
                } catch (JSONException error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(params[0]);
                        }
                    });
                }
            }
            else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(params[0]);
                    }
                });
            }
            return null;
        }

        protected void finishNewData(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Account... params) {
            createProfileInBackground(params);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            finishNewData(result);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class PasswordChangeTask extends AsyncTask<String, Void, Void>
    {
        /**
         * Authenticates with the currently stored password and sends the new one twice. On STATUS
         * 1 the new password is shown and the user is logged out; any other status shows a generic
         * error. A parse failure or a missing reply shows a connection toast.
         */
        protected Void changePasswordInBackground(final String ... params)
        {
            final HttpPoster httpPoster = new HttpPoster();
            String resultServer = "";
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("nombre", session.getMyNick());
            hashMap.put("clave", session.getMyPass());
            hashMap.put("pass1", params[0]);
            hashMap.put("pass2", params[1]);
            resultServer = httpPoster.post("https://app.example/mobile/change_pass.php", hashMap);
            if(resultServer != null) {
                try {
                    JSONObject jsonObject = new JSONObject(resultServer);
                    int STATUS = jsonObject.getInt("STATUS");

                    if (STATUS == 1)
                    {   runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // params[0] is the new password, because changePassword passes pass1
                            // first.
                            showPasswordChanged(params[0]);
                        }
                    });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage("Ha habido un error!");
                            }
                        });
                    }
                } catch (JSONException error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error de Conexion: " + error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Error de Conexion", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        protected void finishPasswordChange(Void result)
        {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            changePasswordInBackground(params);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            finishPasswordChange(result);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class StatusChangeTask extends AsyncTask<String, Void, Void>
    {
        /**
         * Accepts only usuario or off, in any letter case, and sends the value in lower case;
         * anything else shows an error without making a request. For example, USUARIO passes and
         * is sent as usuario.
         */
        protected Void changeStatusInBackground(final String ... params)
        {
            final HttpPoster httpPoster = new HttpPoster();
            String resultServer = "";

            if(params[0].equalsIgnoreCase("usuario") || params[0].equalsIgnoreCase("off")){}
            else
            {   runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessage("Ha habido un error!");
                }
            });
                // Returns early on the worker thread; the error message is already queued for the
                // UI thread.
                return null;
            }

            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("nombre", session.getMyNick());
            hashMap.put("clave", session.getMyPass());
            hashMap.put("status", params[0].toLowerCase());

            resultServer = httpPoster.post("https://app.example/mobile/change_status.php", hashMap);
            if(resultServer != null) {
                try {
                    JSONObject jsonObject = new JSONObject(resultServer);
                    int STATUS = jsonObject.getInt("STATUS");

                    if (STATUS == 1)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On success it reloads the account so the profile shows the new
                                // state. This reload shows the loading dialog, which this task
                                // itself never opens.
                                accountLoadTask = new AccountLoadTask();
                                accountLoadTask.execute(session.getMyNick(), session.getMyPass());
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage("Ha habido un error!");
                            }
                        });
                    }
                } catch (JSONException error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error de Conexion: " + error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Error de Conexion", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        protected void finishStatusChange(Void result)
        {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            changeStatusInBackground(params);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            finishStatusChange(result);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DeletePhotoTask extends AsyncTask<String, Void, Void>
    {
        /**
         * Sends only the stored credentials to the delete endpoint. STATUS 1 reloads the account;
         * any other status shows a refusal message. params is unused, and confirmDeletePhoto calls
         * execute with no arguments.
         */
        protected Void deletePhotoInBackground(final String ... params)
        {
            final HttpPoster httpPoster = new HttpPoster();
            String resultServer = "";

            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("nombre", session.getMyNick());
            hashMap.put("clave", session.getMyPass());

            resultServer = httpPoster.post("https://app.example/mobile/delete_pic.php", hashMap);
            if(resultServer != null) {
                try {
                    JSONObject jsonObject = new JSONObject(resultServer);
                    int STATUS = jsonObject.getInt("STATUS");

                    if (STATUS == 1)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                accountLoadTask = new AccountLoadTask();
                                accountLoadTask.execute(session.getMyNick(), session.getMyPass());
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage("IMPOSIBLE REALIZAR ESTA ACCION");
                            }
                        });
                    }
                } catch (JSONException error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error de Conexion: " + error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Error de Conexion", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        protected void finishDeletePhoto(Void result)
        {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            deletePhotoInBackground(params);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            finishDeletePhoto(result);
        }
    }

    /**
     * Uploads a picture with OkHttp rather than an AsyncTask. The callbacks run on an OkHttp
     * worker thread, so UI work inside them goes through runOnUiThread.
     */
    public final class PhotoUploader
{
    public void upload(final String imagePath)
    {
        dismissDialogs();
        // Opens the loading dialog here; the callbacks close it.
        showLoadingDialog();
        final OkHttpClient client = new OkHttpClient();
        final File file = new File(imagePath);
        // A multipart form with the stored credentials and the file under fileToUpload. The part
        // is always named image.jpg with type image/jpg, whatever the file's own name.
        MultipartBody requestBody = new MultipartBody.Builder()
                .addFormDataPart("nombre", session.getMyNick())
                .addFormDataPart("clave", session.getMyPass())
                .setType(MultipartBody.FORM)
                .addFormDataPart("fileToUpload", "image.jpg", RequestBody.create(MediaType.parse("image/jpg"), file))
                .build();
        Request request = new Request.Builder()
                .url("https://app.example/mobile/upload.php")
                .post(requestBody)
                .build();
        // enqueue returns at once, and the outcome arrives later in one of the callbacks below.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // A code outside 200 to 299, such as 404, closes the response and is routed to
                // onFailure, so it ends like a network error: a toast, and the activity finishes.
                if (!response.isSuccessful()){response.close(); onFailure(call, new IOException("Unexpected code " + response));}
                else{
                    // string() reads the whole body. Gson parses it, and STATUS must be a number
                    // or numeric text for getAsInt.
                    String resultServer = response.body().string();
                    JsonElement jsonElement = new JsonParser().parse(resultServer);
                    int STATUS = jsonElement.getAsJsonObject().get("STATUS").getAsInt();
                    if(STATUS == 1)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null && progressDialog.isShowing()){
                                    progressDialog.dismiss();
                                }
                                // The loading dialog is closed first; the reload then opens its
                                // own and rebuilds the profile with the new photo data from the
                                // server.
                                accountLoadTask = new AccountLoadTask();
                                accountLoadTask.execute(session.getMyNick(), session.getMyPass());
                            }
                        });
                    }
                    else
                    {   final String MESSAGE = jsonElement.getAsJsonObject().get("MENSAJE").getAsString();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null && progressDialog.isShowing()){
                                    progressDialog.dismiss();
                                }
                                showMessage(MESSAGE);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(okhttp3.Call call, final IOException e) {
                // Called for network errors and also from onResponse for bad HTTP codes. After
                // posting the toast, it closes the whole activity.
                if (progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Error de Conexion: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
                finish();
            }
        });
    }
}

    // LIFECYCLE------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 1234, which comes from openPhotoChooser, and only RESULT_OK; a
        // cancelled pick does nothing.
        switch (requestCode) {
            case 1234:
                if (resultCode == RESULT_OK) {
                    Uri picUri = data.getData();
                    final File picture;
                    final String realPath;
                    final String extension;
                    int picSize = 0;
                    boolean isFileJPG = false;
                    boolean isFileJPGMinus = false;
                    boolean isFileJPEGMinus = false;
                    boolean isFileJPEG = false;
                    if(picUri != null){
                        // FileUtils resolves the content URI to a file path and an extension, and
                        // each of them may come back null, which leads to an error message.
                        realPath = FileUtils.getPath(this, picUri);
                        extension = FileUtils.getExtension(realPath);
                        if(realPath != null){
                            picture = new File(realPath);
                            // The size is read from the file on disk and narrowed to int bytes.
                            picSize = (int) picture.length();
                        }
                        else{
                            picture = null;
                            // Later checks still run. Each showMessage closes the dialog before
                            // it, so the last message queued is the one left on screen.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMessage("Ha ocurrido un error");
                                }
                            });
                        }

                        if(extension != null){
                            // Letter case matters: the extension must contain one of .jpg, .JPG,
                            // .jpeg or .JPEG exactly. Values such as .Jpg or .png set no flag and
                            // are rejected below.
                            if(extension.contains(".jpg")){isFileJPGMinus = true;}
                            else if(extension.contains(".JPG")){isFileJPG = true;}
                            else if(extension.contains(".jpeg")){isFileJPEGMinus = true;}
                            else if(extension.contains(".JPEG")){isFileJPEG = true;}
                        }
                        else{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMessage("Ha ocurrido un error");
                                }
                            });
                        }

                        // The limit is 4,000,000 bytes, about 3.81 in the 1,048,576-byte units
                        // used for display. A file of 4,100,000 bytes is refused even if its
                        // extension is accepted.
                        if(picSize > 4000000){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMessage("Solo se admiten im\u00e1genes hasta 4 MB");
                                }
                            });
                        }
                        else
                            {   if(isFileJPGMinus == false && isFileJPG == false && isFileJPEGMinus == false && isFileJPEG == false){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showMessage("Solo se admiten im\u00e1genes de extensi\u00f3n jpg, JPG, jpeg o JPEG");
                                    }
                                });
                                }
                                else
                                    {   double mbPhotoSize = picSize / 1048576.0d;
                                        final String sizeInMegaBytes = String.format(Locale.getDefault(), "%.2f", mbPhotoSize);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                PhotoData photoData = new PhotoData(picture, picture.getName(), realPath, extension, sizeInMegaBytes);
                                                // The photo fragment must still be present. It
                                                // receives the data through PhotoListener together
                                                // with this activity. When the fragment is gone, the
                                                // extension message is shown instead.
                                                android.support.v4.app.Fragment photoFragment = getSupportFragmentManager().findFragmentByTag(photoFragmentTag);
                                                if(photoFragment != null){
                                                    CuentaActivity.this.photoListener = (PhotoListener) photoFragment;
                                                    CuentaActivity.this.photoListener.onPhotoSelected(photoData, CuentaActivity.this);
                                                }
                                                else{
                                                    showMessage("Solo se admiten im\u00e1genes de extensi\u00f3n jpg, JPG, jpeg o JPEG");
                                                }
                                            }
                                        });
                                    }
                            }
                    }
                    else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage("Ha ocurrido un error");
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 1 comes from showPermissionDialog. Only an explicit denial of the first
        // permission returns to the profile. A grant, or an empty result array such as when the
        // request is interrupted, opens the rules dialog and the chooser.
        switch (requestCode) {
            case 1: {
                // If building or committing the profile transaction throws, the activity finishes
                // instead.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    try {
                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_content, new  ProfileFragment(CuentaActivity.this, CuentaActivity.this, account), accountFragmentTag);
                        fragmentTransaction.commit();
                    }catch (Exception error){
                        finish();
                    }
                }
                else
                {openPhotoChooser();
                }
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key runs the same logic as the close action in the toolbar menu.
        handleBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The screen is built again below from the stored session: the fragments, made with the
        // account they show, are not brought back by the system.
        super.onCreate(null);
        setContentView(R.layout.layout_cuenta);

        // session must exist before loadSession runs, because it reads the stored flag and the
        // credentials.
        session = new AppPreferences(this);
        preferences = new PreferenceWriter();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title and the disabled up button apply to the action bar that the toolbar has just
        // become.
        if (getSupportActionBar() != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("Mi Cuenta");
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            toolbar.setTitleTextColor(0xffffffff);
        }

        // Chooses the first screen: the login form when the stored flag is false, otherwise a
        // fresh login with the stored credentials.
        loadSession(session.isAuth());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored for setMenuVisible. The group starts hidden, and showAccount shows it when a
        // profile loads.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.nav_account, menu);
        setMenuVisible(false);
        return true;
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Home is consumed without any action; the up button is disabled in onCreate.
            case R.id.home:
                result = true;
                break;
            case R.id.action_menu:
                // The menu and close actions work only while the stored flag says signed in.
                // Otherwise the click is consumed and ignored.
                if(session.isAuth()){showMenu();}
                result = true;
                break;
            case R.id.action_close:
                if(session.isAuth()){handleBack();}
                result = true;
                break;
            default:
                // Any other item is handed to the superclass, which decides whether it was
                // handled.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

}
