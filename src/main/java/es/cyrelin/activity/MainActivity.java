/*
 * Runs the chat login screen. It restores the saved nickname, password and consent flags from
 * preferences, checks the nickname, and then either logs in against an account endpoint on a
 * background task or connects as a guest. On success it stores the account state through
 * PreferenceWriter, fills the shared Chatsi instance with the server, nick and NickServ commands,
 * and after a fixed delay opens ChatActivity and finishes. Every dialog shown here goes through
 * dismissAllDialogs first, so a later dialog replaces an earlier one. The password field must
 * always be filled after the nickname field, because the nickname watcher clears the password on
 * each change.
 */
package es.cyrelin.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import es.cyrelin.Chatsi;
import es.cyrelin.R;
import es.cyrelin.net.DeviceSecurityChecker;
import es.cyrelin.net.HttpPoster;
import es.cyrelin.net.PlayServicesChecker;
import es.cyrelin.settings.AppPreferences;
import es.cyrelin.settings.PreferenceWriter;
import es.cyrelin.views.FixTextView;
import es.cyrelin.views.WelcomeDialog;
import es.cyrelin.widget.CustomToast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form widgets, the dialogs it may show, the nick and password that attemptLogin
 * captures for LoginTask to send, and the canConnect flag that gates connect.
 */
public class MainActivity extends AppCompatActivity {

    private EditText nickEdit;
    private EditText passEdit;

    private CheckBox termsCheck;
    private CheckBox ageCheck;
    private CheckBox rememberCheck;

    private Button connectButton;
    private Button closeButton;
    private Button loginButton;
    private Button signButton;

    private RelativeLayout passLayout;

    private InterstitialAd interstitialAd;

    /**
     * Each dialog is kept in a field so dismissAllDialogs can close it. Every show method replaces
     * the field with a fresh instance.
     */
    private AlertDialog loadingDialog;
    private AlertDialog logoutDialog;
    private AlertDialog errorDialog;
    private AlertDialog serverMessageDialog;
    private AlertDialog permissionDialog;
    private AlertDialog ratingDialog;
    private AlertDialog termsDialog;

    /**
     * Set by LoginTask on its worker thread from the response's MENSAJE value, and read by the
     * runnables that LoginTask posts to the UI thread.
     */
    private String serverMessage = "";
    /**
     * Trimmed form values captured by attemptLogin just before LoginTask runs. connect ignores
     * these and reads the edit texts again.
     */
    private String nick = "";
    private String password = "";

    private AppPreferences prefs;

    /**
     * Set by the first back press and cleared by a delayed runnable 3500 ms later. A second press
     * while it is true exits.
     */
    private Boolean backPressedOnce = false;

    // Permisos de red concedidos; permite conectar
    private boolean canConnect = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled result or one without an intent carries no logout request, so both are
        // ignored.
        if (resultCode == Activity.RESULT_CANCELED) return;

        if (data == null) return;

        // 1235 is the request code that registerAccountListener uses when it opens CuentaActivity,
        // so only that screen's result can trigger a logout here.
        if (requestCode == 1235)  {
            if (data.getBooleanExtra("chat_profile_logout",false)) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        logout();
                    }
                });
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // View
        setContentView(R.layout.layout_main);

        prefs = new AppPreferences(this);

        nickEdit = (EditText) findViewById(R.id.nickintro);
        passEdit = (EditText) findViewById(R.id.passintro);

        termsCheck = (CheckBox) findViewById(R.id.checkBox);
        ageCheck = (CheckBox) findViewById(R.id.checkBox2);
        rememberCheck = (CheckBox) findViewById(R.id.checkBox3);

        connectButton = (Button) findViewById(R.id.conectar);
        passLayout = (RelativeLayout) findViewById(R.id.passcontent);

        closeButton = (Button) findViewById(R.id.footer_close);
        loginButton = (Button) findViewById(R.id.footer_login);
        signButton = (Button) findViewById(R.id.footer_sign);

        /// Listeners
        nickEdit.addTextChangedListener(nickTextWatcher);

        termsCheck.setOnClickListener(termsClickListener);
        ageCheck.setOnClickListener(ageClickListener);
        rememberCheck.setOnClickListener(rememberClickListener);

        connectButton.setOnClickListener(connectClickListener);

        closeButton.setOnClickListener(closeClickListener);
        loginButton.setOnClickListener(registerAccountListener);
        signButton.setOnClickListener(createAccountListener);

        // ICONOS STATE-LIST
        Drawable userIcon = null;
        Drawable passIcon = null;
        Drawable signIcon = null;
        Drawable loginIcon = null;
        Drawable closedIcon = null;

        // Any failure while looking up the icons leaves a null, and the block below is then
        // skipped so the fields keep their default look.
        try {
            userIcon = ContextCompat.getDrawable(this, R.drawable.item_user);
            passIcon = ContextCompat.getDrawable(this, R.drawable.item_locked);
            signIcon = ContextCompat.getDrawable(this, R.drawable.item_edit);
            loginIcon = ContextCompat.getDrawable(this, R.drawable.item_account);
            closedIcon = ContextCompat.getDrawable(this, R.drawable.item_close);
        } catch (Exception e) {
        }
        // ICONOS STATE-LIST
        if (userIcon != null && passIcon != null && signIcon != null && loginIcon != null && closedIcon != null) {

            int iconHeight = passIcon.getIntrinsicHeight();
            // Every icon is scaled to 40% of the lock icon's intrinsic height. With a 100 px icon,
            // h is 40 and each drawable gets 40 x 40 bounds. setCompoundDrawables draws nothing
            // useful without explicit bounds.
            int h = (int) (iconHeight * 0.4);

            userIcon.setBounds(0, 0, h, h);
            passIcon.setBounds(0, 0, h, h);
            signIcon.setBounds(0, 0, h, h);
            loginIcon.setBounds(0, 0, h, h);
            closedIcon.setBounds(0, 0, h, h);

            // Statelist
            nickEdit.setCompoundDrawables(userIcon, null, null, null);
            passEdit.setCompoundDrawables(passIcon, null, null, null);
            loginButton.setCompoundDrawables(loginIcon, null, null, null);
            signButton.setCompoundDrawables(signIcon, null, null, null);
            closeButton.setCompoundDrawables(closedIcon, null, null, null);
        }

        // Must run before incrementRunCount: on a first launch it resets the run counter to 0, so
        // that launch reads 0 and stores 1.
        checkFirstRun();

        // Runs before the watcher can matter: it sets the nickname first and the password second,
        // so the stored password survives.
        loadSavedCredentials();

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.ad_mob1));
        // The interstitial is requested once here and shown by connect's delayed runnable only if
        // it has loaded by then.
        loadAd();

        incrementRunCount();

        // The stored server notice is checked only when the starting intent carries ISCLOSE set to
        // true.
        if (getIntent().getBooleanExtra("ISCLOSE",false)) {
            checkServerMessage();
        }

        // Runs last. If permissions are missing, showPermissionDialog dismisses any rating or
        // server dialog opened above.
        checkPermissionsThenConnect();
    }

    @Override
    public void onDestroy() {
        // Closes every tracked dialog so none stays attached to the window of a destroyed
        // activity.
        dismissAllDialogs();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 123 matches the request made from showPermissionDialog. The real grant state is read
        // again instead of grantResults. A refusal closes the screen; a grant only sets canConnect
        // and does not connect by itself.
        if (requestCode == 123) {
            if (!hasNetworkPermission()) {
                finish();
            } else {
                canConnect = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from CuentaActivity or RegistroActivity shows the
        // current auth flag.
        refreshLoginState();
    }

    public void refreshLoginState() {
        // An authenticated account locks both fields with the stored values and swaps the sign
        // button for the close button. Otherwise the fields are unlocked and remember is
        // unchecked, but their text is left as it is.
        if (prefs.isAuth()) {
            String nick = prefs.getMyNick();
            String pass = prefs.getMyPass();

            signButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);

            nickEdit.setEnabled(false);
            passEdit.setEnabled(false);

            // Nickname before password, because setting the nickname fires the watcher that
            // empties the password.
            nickEdit.setText(nick);
            passEdit.setText(pass);

            rememberCheck.setChecked(true);

        } else {
            signButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.GONE);
            rememberCheck.setChecked(false);

            nickEdit.setEnabled(true);
            passEdit.setEnabled(true);
        }
    }

    /**
     * Desde SDK 23 comprueba los permisos; antes permite conectar directamente
     */
    public void checkPermissionsThenConnect() {
        // Otorgar permisos de conexion
        if (isRuntimePermissionNeeded())
            requestPermissionsIfNeeded();
        else // fix anteriores a 23
            canConnect = true;
    }

    /**
     *  SDK 23 para mostrar Cartel
     */
    public void requestPermissionsIfNeeded() {

        // checkSelfPermission exists only from API 23, so this guard stays even though the caller
        // checks the version too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasInternetPermission = checkSelfPermission(Manifest.permission.INTERNET);
            int hasNetworkStatePermission = checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);

            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both
            // are granted. One denial gives -1 and opens the dialog.
            if (hasInternetPermission + hasNetworkStatePermission != 0) {
                showPermissionDialog();
            } else {
                canConnect = true;
            }
        }
    }

    /**
     * The dialog can't be cancelled. Accepting issues the system request with code 123, handled in
     * onRequestPermissionsResult. Cancelling closes the activity.
     */
    public void showPermissionDialog() {
        dismissAllDialogs();

        permissionDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage("PARA PODER CONECTAR AL CHAT NECESITAS PROPORCIONAR PERMISOS PARA UTILIZAR INTERNET Y ACCESO A LA RED. ¿ESTAS DE ACUERDO?")
                .setCancelable(false)
                .setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        permissionDialog.dismiss();

                        if (isRuntimePermissionNeeded())
                            requestPermissions(new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE},123);

                    }
                })
                .setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        permissionDialog.dismiss();
                        finish();
                    }
                }).create();

        permissionDialog.show();
    }

    /**
     * "Valorar" opens the store link from resources and writes 5 under the rating key, which
     * incrementRunCount checks to stop further prompts. "Más tarde" only dismisses, so the prompt
     * returns at the next milestone.
     */
    public void showRatingDialog() {
        dismissAllDialogs();

        @SuppressLint("InflateParams")
        View promptsView = LayoutInflater.from(this).inflate(R.layout.layout_feedback, null);

        ratingDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setCancelable(false)
                .setView(promptsView)
                .setNegativeButton("Más tarde", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ratingDialog.dismiss();
                    }
                }).setPositiveButton("Valorar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        ratingDialog.dismiss();

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getResources().getString(R.string.google_play)));
                        startActivity(intent);

                        PreferenceWriter wr = new PreferenceWriter();
                        wr.write(MainActivity.this, getString(R.string.key_rating), 5);

                    }
                }).create();

        ratingDialog.show();
    }

    /**
     * A dialog that can't be cancelled. It is closed by connect's delayed runnable through
     * dismissAllDialogs.
     */
    @SuppressLint({"InflateParams", "SetTextI18n"})
    public void showLoadingDialog() {
        dismissAllDialogs();

        View loadingView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_progress, null);

        TextView msg = (TextView) loadingView.findViewById(R.id.message);
        msg.setText("Cargando componentes... Espere por favor");

        loadingDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setCancelable(false)
                .setView(loadingView)
                .create();

        loadingDialog.show();
    }

    /**
     * Shown by logout and closed by logout's delayed runnable 1500 ms later.
     */
    @SuppressLint({"InflateParams", "SetTextI18n"})
    public void showLogoutDialog() {
        dismissAllDialogs();

        View loadingView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_progress, null);

        TextView msg = (TextView) loadingView.findViewById(R.id.message);
        msg.setText("Cerrando Sesión...");

        logoutDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setCancelable(false)
                .setView(loadingView)
                .create();

        logoutDialog.show();
    }

    @SuppressLint("InflateParams")
    public void showTermsDialog() {

        dismissAllDialogs();

        String termsText = DeviceSecurityChecker.getTermsText();

        // Custom layout html
        View sumaryView = LayoutInflater.from(this).inflate(R.layout.layout_terms, null);
		FixTextView sumaryContent = (FixTextView) sumaryView.findViewById(R.id.text);

        // From API 24, FROM_HTML_MODE_LEGACY is passed. Older versions use the single-argument
        // fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            sumaryContent.setText(Html.fromHtml(termsText.trim(), Html.FROM_HTML_MODE_LEGACY));
        else
		    sumaryContent.setText(Html.fromHtml(termsText.trim()));

        // Lets long terms text scroll inside the text view inside the dialog.
        sumaryContent.setMovementMethod(new ScrollingMovementMethod());

        termsDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setView(sumaryView)
                .setCancelable(false)
                .setPositiveButton(
                        getResources().getString(R.string.accept),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Clicking the checkbox toggles it before termsClickListener opens
                                // this dialog, so the button chosen here decides its final state
                                // and the stored consent. The dialog can't be cancelled, so one
                                // button must be pressed.
                                termsCheck.setChecked(true);
                                PreferenceWriter writer = new PreferenceWriter();
                                writer.write(MainActivity.this, getString(R.string.key_my_terms), true);

                                termsDialog.dismiss();
                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                termsCheck.setChecked(false);
                                PreferenceWriter writer = new PreferenceWriter();
                                writer.write(MainActivity.this, getString(R.string.key_my_terms), false);

                                termsDialog.dismiss();
                            }
                        }).create();

        termsDialog.show();
    }

    public void showErrorMessage(String message) {
        dismissAllDialogs();

        errorDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(
                        getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                errorDialog.dismiss();
                            }
                        }).create();

        errorDialog.show();
    }

    /**
     * Shows the stored server notice. Dismissing it by back or by touching outside (it is
     * cancelable) stores nothing, so checkServerMessage shows it again on a later start.
     */
    public void showServerMessage(String message, final Integer jId) {
        dismissAllDialogs();

        if (serverMessageDialog != null && serverMessageDialog.isShowing()) {
            serverMessageDialog.dismiss();
        }

        // A null id or an empty message shows nothing.
        if (jId != null && !message.isEmpty()) {

            serverMessageDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(
                            getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    PreferenceWriter wr = new PreferenceWriter();
                                    // Saving the id marks the notice as seen. checkServerMessage
                                    // then finds the last seen id equal to the current one.
                                    wr.write(MainActivity.this, getString(R.string.key_json_last), jId.intValue());
                                    serverMessageDialog.dismiss();
                                }
                            }).create();

            serverMessageDialog.show();
        }
    }

    /**
     * Called only from checkFirstRun. It stores the device's ANDROID_ID and the current date and
     * time formatted for the default locale.
     */
    public void saveLoginInfo() {
        String deviceLoginId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());

        PreferenceWriter wr = new PreferenceWriter();
        wr.write(this, getString(R.string.key_login_id), deviceLoginId);
        wr.write(this, getString(R.string.key_login_date), currentDateTimeString);
    }

    private void loadSavedCredentials() {

        String nick = prefs.getMyNick();
        String pass = prefs.getMyPass();

        boolean terms = prefs.isMyTerms();
        boolean age = prefs.isMyAge();

        termsCheck.setChecked(terms);
        ageCheck.setChecked(age);

        // The stored nickname is restored only when it is not empty, and the cursor is placed at
        // its end.
        if (!nick.equals("") && !nick.isEmpty()) {
            nickEdit.setText(nick);
            nickEdit.setSelection(nickEdit.getText().length());
        }

        // A stored password means remember had been used, so the box is checked again. Its click
        // listener does not run here, so passLayout visibility is unchanged.
        if (!pass.equals("") && !pass.isEmpty()) {
            passEdit.setText(pass);
            rememberCheck.setChecked(true);
        }
    }

    // NICKNAME
    TextWatcher nickTextWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Any change to the nickname, typed or set in code, empties the password, so a stored
            // password is never kept next to a different nickname.
            passEdit.setText("");
        }

        public void afterTextChanged(Editable s) {
        }
    };

    // ON CLICK LISTENER
    View.OnClickListener connectClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Validation runs first; only a valid nickname reaches attemptLogin.
            validateAndConnect();
        }
    };

    View.OnClickListener termsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            showTermsDialog();
        }
    };

    View.OnClickListener ageClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // As with the terms box, the checkbox has already toggled, and the age dialog sets its
            // final state.
            showAgeDialog();
        }
    };

    View.OnClickListener rememberClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Flips the password row on each click, whatever the checked state is.
            if (passLayout.getVisibility() == View.GONE)
                passLayout.setVisibility(View.VISIBLE);
            else
                passLayout.setVisibility(View.GONE);
        }
    };

    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logout();
        }
    };

    View.OnClickListener registerAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MainActivity.this, CuentaActivity.class);
            // Opened for a result so onActivityResult can react to a logout requested there.
            startActivityForResult(intent,1235);
        }
    };

    View.OnClickListener createAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MainActivity.this, RegistroActivity.class);
            // No result is expected from registration; onResume refreshes the state on return.
            startActivity(intent);
        }
    };

    // onBackPressed
    @Override
    public void onBackPressed() {
        // Exits only on a second press within 3500 ms. For example, presses 1 s apart exit, while
        // presses 4 s apart show the toast again.
        if (!backPressedOnce) {

            new CustomToast(this, "Presiona atrás de nuevo para cerrar la aplicación.", R.drawable.a_ok).show();

            backPressedOnce = true;
            // the second press counts while the toast shows
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    backPressedOnce = false;
                }
            }, 3500);
        } else {
            exitApp();
        }
    }

    /**
     * Dismisses a showing server notice, then finishes after 700 ms.
     */
    public void exitApp() {

        if (serverMessageDialog != null) {
            if (serverMessageDialog.isShowing())
                serverMessageDialog.dismiss();
        }

        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 700);
    }

    private void loadAd() {
        final AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Checks run in order: terms, age, remember without password, password without remember,
     * account login, then guest access. The first failing check stops the chain.
     */
    private void attemptLogin() {

        // Store values login the user.
        nick = nickEdit.getText().toString().trim();
        password = passEdit.getText().toString().trim();

        if (!termsCheck.isChecked()) {
            showTermsDialog();
        } else if (!ageCheck.isChecked()) {
            showAgeDialog();
        } else if (rememberCheck.isChecked() && password.isEmpty()) {
            showErrorMessage( "Si tienes una cuenta registrada, ingresa tu contraseña");
        } else if (!rememberCheck.isChecked() && !password.isEmpty()) {
            passEdit.setText("");
            password = "";
        } else if (!(password.isEmpty() && password.equals(""))) {
            new LoginTask().execute();
        } else {

            // Acceso sin cuenta registrada
            PreferenceWriter wr = new PreferenceWriter();
            wr.write(this, getString(R.string.key_auth), false);
            wr.write(this, getString(R.string.key_my_terms), termsCheck.isChecked());
            wr.write(this, getString(R.string.key_my_age), ageCheck.isChecked());
            wr.write(this, getString(R.string.key_my_nick), nick);
            wr.write(this, getString(R.string.key_my_pass), "");

          connect();
        }
    }
    /**
     * LOGIN TASK
     */
    @SuppressLint("StaticFieldLeak")
    private class LoginTask extends AsyncTask {

        /**
         * Runs on the AsyncTask worker thread through doInBackground. Every UI effect is posted
         * with runOnUiThread, and the null return is unused.
         */
        protected Void login(Void... params) {

            int STATUS;

            HttpPoster poster = new HttpPoster();

            HashMap<String, String> nameValuePairs = new HashMap<String, String>();
            nameValuePairs.put("nombre", nick);
            nameValuePairs.put("clave", password);

            // Sends the nombre and clave form fields. A null reply is reported below as a
            // connection error toast.
            String sJsonData = poster.post("https://www.accounts.example/mobile/account.php", nameValuePairs);

            if (sJsonData != null) {

                try {
                    JSONObject json_data = new JSONObject(sJsonData);

                    // getInt and getString throw JSONException when a key is missing. The catch
                    // below turns that into a toast.
                    STATUS = json_data.getInt("STATUS");
                    serverMessage = json_data.getString("MENSAJE");

                    // Codes 5, 2 and 4 save the account with the FOTO value and connect. Codes 1,
                    // 3 and 6 show MENSAJE. Any other code shows nothing.
                    if (STATUS == 5 || STATUS == 2 || STATUS == 4) {

                    	final String photo = json_data.getString("FOTO");

                        runOnUiThread(new Runnable() {
                            public void run() {

                                saveAccountAndConnect(nick, password, photo);

                            }
                        });
                    } else if (STATUS == 1) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showErrorMessage(serverMessage);
                            }
                        });

                    } else if (STATUS == 3) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showErrorMessage(serverMessage);
                            }
                        });

                    } else if (STATUS == 6) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showErrorMessage(serverMessage);
                            }
                        });
                    }
                } catch (final JSONException e) {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Error de Conexion: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else { // NULL Devulve
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Error de Conexion", Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Bridges the raw AsyncTask to login. Its result is ignored because there is no
            // onPostExecute.
            return login();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Fills the shared Chatsi instance from the form and DeviceSecurityChecker, then opens the
     * chat after a delay once permissions allow.
     */
    public void connect() {

        Chatsi myApp = Chatsi.getInstance();

        DeviceSecurityChecker checker = new DeviceSecurityChecker(this);

        // Read from the edit text, not from the nick field, so guest and account paths share this
        // code.
        myApp.setLoginNick(nickEdit.getText().toString().trim());
        myApp.setIdent(checker.getLoginCode());
        myApp.setRealName(checker.buildDeviceSignature());

        myApp.setServer("Si me Robas TE DENUNCIO");

        myApp.setPort(6667);

        myApp.setNickname(getString(R.string.app_name));

        String nsPass = "";

        String pass = passEdit.getText().toString().trim();
        String nsNick = nickEdit.getText().toString().trim();

        // Only a non-empty password queues NickServ commands, GHOST before IDENTIFY. For a guest,
        // setLoginCommands is not called.
        if (!(pass.isEmpty() && pass.equals(""))) {
            nsPass = pass;

            ArrayList<String> loginCommands = new ArrayList<>();
            loginCommands.add("PRIVMSG NICKSERV GHOST " + nsNick.trim() + " " + nsPass.trim());
            loginCommands.add("PRIVMSG NICKSERV IDENTIFY " + nsNick.trim() + " " + nsPass.trim());
            myApp.setLoginCommands(loginCommands);
        }

        // When canConnect is false, only the permission check runs again; the user must press
        // connect once more after granting.
        if (canConnect) {
            dismissAllDialogs();
            // If showing the loading dialog fails, the error is ignored and the delayed chat
            // launch still happens.
            try {
                showLoadingDialog();
            } catch (Exception ex) {

            }
            // After 7000 ms it closes the loading dialog and opens the chat. The interstitial
            // shows only when Play services are present and the ad has loaded.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    dismissAllDialogs();
                    openChat();
                    if (PlayServicesChecker.isInstalled(MainActivity.this)) {
                        if (interstitialAd.isLoaded()) {interstitialAd.show();}
                    }
                }
            }, 7000);
        } else
			checkPermissionsThenConnect();
    }

    private void openChat() {
	    
        Chatsi myApp = Chatsi.getInstance();

        Intent intent = new Intent(MainActivity.this, ChatActivity.class);
        // Only state 0 is switched to 3, with auto-reconnect and the "connect" extra. Any other
        // state opens ChatActivity without the extra.
        if (myApp.getState() == 0) {
            myApp.setState(3);
            myApp.setAutoReconnect(true);
            intent.putExtra("connect", true);
        }

        startActivity(intent);
        // RESULT_OK is set before finishing, so this screen leaves the back stack.
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void validateAndConnect() {
        dismissAllDialogs();
        String nick = nickEdit.getText().toString();
        // The first character must be a letter or underscore. Later characters may be letters,
        // digits or any of ^ - ` [ ] { } | _ \.
        Pattern regex = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9^\\-`\\[\\]{}|_\\\\]*$");
        if (nick.trim().isEmpty()) {
            showErrorMessage( getResources().getString(R.string.validation_blank_nickname));
        } else if (nick.trim().equals("")) {
            showErrorMessage( getResources().getString(R.string.validation_blank_nickname));
        } else if (nick.trim().length() < 3) {
            showErrorMessage( getResources().getString(R.string.validation_short_nickname));
        } else if (nick.trim().equals(" ")) {
            showErrorMessage( getResources().getString(R.string.validation_blank_nickname));
        } else if (!regex.matcher(nick).matches()) {
            showErrorMessage( getResources().getString(R.string.validation_invalid_nickname));
        } else {
            attemptLogin();
        }
    }

    /**
     * Called on the UI thread by LoginTask for a successful code. It marks the account as
     * authenticated and stores both consents as given.
     */
    public void saveAccountAndConnect(String nick, String pass, String photo) {
        dismissAllDialogs();
        // guardo cuenta
        PreferenceWriter wr = new PreferenceWriter();
        wr.write(this, getString(R.string.key_auth), true);
        wr.write(this, getString(R.string.key_my_pic), photo);
        wr.write(this, getString(R.string.key_my_terms), true);
        wr.write(this, getString(R.string.key_my_age), true);
        wr.write(this, getString(R.string.key_my_nick), nick);
        wr.write(this, getString(R.string.key_my_pass), pass);

        // connect reads the edit texts again instead of using these parameters.
        connect();
    }
    
     /**
      * The stored account is cleared at once. The form is reset only after the 1500 ms delay,
      * while the logout dialog is showing.
      */
     public void logout() {
            PreferenceWriter wr = new PreferenceWriter();
            wr.write(this, getString(R.string.key_auth), false);
            wr.write(this, getString(R.string.key_my_nick), "");
            wr.write(this, getString(R.string.key_my_pass), "");

            showLogoutDialog();

            new Handler().postDelayed(new Runnable() {
                public void run() {

                    // The auth flag is now false, so this shows the sign button, hides close and
                    // unlocks the fields.
                    refreshLoginState();

                    nickEdit.setEnabled(true);
                    // Nickname is cleared before password, so the watcher's clear is followed by
                    // an explicit one.
                    nickEdit.setText("");
                    passEdit.setEnabled(true);
                    passEdit.setText("");
                    rememberCheck.setChecked(false);

                    passLayout.setVisibility(View.GONE);

                    if (logoutDialog != null) {
                        if (logoutDialog.isShowing()) logoutDialog.dismiss();
                    }
                }
            }, 1500);
     }

    /**
     * Closes each tracked dialog that is showing. The age dialog and WelcomeDialog are not held in
     * fields, so they are not closed here.
     */
    public void dismissAllDialogs() {

        if(logoutDialog != null){
            if(logoutDialog.isShowing())
                logoutDialog.dismiss();
        }

        if (errorDialog != null) {
            if (errorDialog.isShowing())
                errorDialog.dismiss();
        }
        if (serverMessageDialog != null) {
            if (serverMessageDialog.isShowing())
                serverMessageDialog.dismiss();
        }
        if (ratingDialog != null) {
            if (ratingDialog.isShowing())
                ratingDialog.dismiss();
        }
        if (permissionDialog != null) {
            if (permissionDialog.isShowing())
                permissionDialog.dismiss();
        }
        if (termsDialog != null) {
            if (termsDialog.isShowing())
                termsDialog.dismiss();
        }
        if (loadingDialog != null) {
            if (loadingDialog.isShowing())
                loadingDialog.dismiss();
        }
    }

    public void incrementRunCount() {

        // The count is read before it is incremented, so the milestones below refer to the
        // previous count.
        int run = prefs.getRunNumber();

        PreferenceWriter prefW = new PreferenceWriter();
        prefW.write(this, getString(R.string.key_run_number), run + 1);

        if (prefs.getRating() != 5) {

            // The rating prompt appears when the count read is 10, 15 and so on up to 50. Because
            // the first launch reads 0, the first prompt comes on the eleventh launch, and none
            // comes after 50.
            if (run == 10 || run == 15 || run == 20 || run == 25 || run == 30 || run == 35 || run == 40 || run == 45
                    || run == 50) {
                showRatingDialog();
            }
        }
    }

    public void checkFirstRun() {
        // On first use it shows the welcome dialog, records the login info, resets the run counter
        // and clears the first-run flag so this runs once.
        if (prefs.isFirstMain()) {
            WelcomeDialog dialog = new WelcomeDialog(this);
            dialog.show();
            saveLoginInfo();
            PreferenceWriter wr = new PreferenceWriter();
            wr.write(this, getString(R.string.key_run_number), 0);
            wr.write(this, getString(R.string.key_first_main), false);
        }
    }

    public void checkServerMessage() {

        int jsonLast = prefs.getJsonLast();
        int json = prefs.getJsonId();

        // A current notice id that differs from the last accepted one shows the notice. Otherwise
        // DeviceSecurityChecker checks its alerts.
        if (jsonLast != json) {
            showServerMessage(prefs.getJsonMessage(), json);
        } else {
            DeviceSecurityChecker st = new DeviceSecurityChecker(this);
            st.checkAlerts();
        }
    }

    private boolean isRuntimePermissionNeeded() {
        // Runtime permissions apply from API 23 (M). Older versions grant them at install.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private boolean hasNetworkPermission() {
        int hasInternetPermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.INTERNET);
        int hasNetworkStatePermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_NETWORK_STATE);

        // Both permissions must be granted; one denial returns false.
        return hasInternetPermission == PackageManager.PERMISSION_GRANTED
                && hasNetworkStatePermission == PackageManager.PERMISSION_GRANTED;
    }

    private void showAgeDialog() {
        dismissAllDialogs();

        AlertDialog.Builder  helpBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        helpBuilder.setTitle(getResources().getString(R.string.dialog_age_title));

        TextView text = new TextView(this);
        // 15 dp is converted to pixels and rounded. At density 2.0 this gives 30.5, truncated to
        // 30 px.
        int dpsText = (int) (15 * getResources().getDisplayMetrics().density + 0.5f);
        text.setPadding(dpsText, dpsText, dpsText, dpsText);
        // The single-argument setTextSize uses sp units, so this is 12 sp.
        text.setTextSize(12);
        text.setText(getResources().getString(R.string.dialog_age_text));
        helpBuilder.setView(text);

        helpBuilder.setCancelable(false);

        helpBuilder.setPositiveButton(getResources().getString(R.string.accept),
                new DialogInterface.OnClickListener() {
                    // Accepting checks the box and stores consent; cancelling unchecks it and
                    // stores false. The dialog can't be cancelled, so one of the two always runs.
                    public void onClick(DialogInterface dialog, int which) {

                        PreferenceWriter wr = new PreferenceWriter();
                        ageCheck.setChecked(true);
                        wr.write(MainActivity.this, getString(R.string.key_my_age), true);
                        dialog.dismiss();
                    }
                });

        helpBuilder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceWriter wr = new PreferenceWriter();
                        ageCheck.setChecked(false);
                        wr.write(MainActivity.this, getString(R.string.key_my_age), false);
                        dialog.dismiss();
                    }
                });

        // Remember, create doesn't show the dialog
        AlertDialog helpDialog = helpBuilder.create();

        helpDialog.show();
    }
}
