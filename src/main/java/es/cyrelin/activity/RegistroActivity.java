/*
 * Shows the account rules in a dialog as soon as the screen opens, then validates a nick, a
 * password and an e-mail typed twice when the register button is pressed. When every check passes,
 * the four lowercased values go as string arguments to a background task, which posts them and
 * reads STATUS from the JSON reply. A STATUS of 0 shows the reply's MENSAJE text as an error, 1
 * shows a confirmation dialog whose button closes the screen, and any other value closes the
 * screen directly. Three dialog fields are tracked so that dismissDialogs can close whichever is
 * open before another appears, keeping at most one of them on screen.
 */
package es.cyrelin.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import es.cyrelin.R;
import es.cyrelin.net.HttpPoster;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistroActivity extends AppCompatActivity {

    private EditText nickInput;
    private EditText passwordInput;
    private EditText emailInput;
    private EditText email2Input;
    private Button registerButton;
    /**
     * Each of these holds the last dialog of its kind. Each stays null until its kind is first
     * shown, which is why every access checks for null.
     */
    private AlertDialog infoDialog;
    private AlertDialog errorDialog;
    private AlertDialog successDialog;

    View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes any open tracked dialog, the info dialog included, before validating.
            dismissDialogs();

            String nick = nickInput.getText().toString().toLowerCase();
            // The password is lowercased too, and this lowercased copy is what the task sends.
            String password = passwordInput.getText().toString().toLowerCase();
            String email = emailInput.getText().toString().toLowerCase();
            String email2 = email2Input.getText().toString().toLowerCase();

            Pattern patternNick = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9^\\-`\\[\\]{}|_\\\\]*$");
            Pattern patternEmail = Pattern.compile("[a-zA-Z0-9._+-]+@[a-z0-9.-]+\\.[a-z]+");

            // Checks stop at the first failure, so each click shows at most one error.
            if (nick.trim().isEmpty() || nick.trim().equals("") || nick.trim().equals(" ")) {
                showError("El nick esta vacio");
            } else if (nick.trim().length() < 4) {
                showError("El nick debe tener 4 o mas letras");
            } else if (!patternNick.matcher(nick).matches()) {
                showError("Nick Invalido");
            } else if (password.trim().isEmpty() || password.trim().equals("") || password.trim().equals(" ")) {
                showError("La clave esta vacia");
            } else if (password.trim().length() < 5) {
                showError("La clave debe tener 5 o mas letras");
            } else if (email.trim().isEmpty() || email.trim().equals("") || email.trim().equals(" ")) {
                showError("El correo esta vacio");
            } else if (!patternEmail.matcher(email).matches()) {
                showError("Correo Invalido");
            } else if (!email.trim().toLowerCase().contains("gmail")) {
                showError("Solo se admite GMAIL para el registro");
            } else if (email2.trim().isEmpty() || email2.trim().equals("") || email2.trim().equals(" ")) {
                showError("El 2do correo esta vacio");
            } else if (!patternEmail.matcher(email2).matches()) {
                showError("2do Correo Invalido");
            } else if (!email.equals(email2)) {
                showError("Los correos no coinciden");
            } else {

                RegisterTask registerTask = new RegisterTask();
                // The argument order is nick, password, email, email2. doInBackground reads them
                // by positions 0 to 3, so the two must change together.
                registerTask.execute(nick, password, email, email2);
            }
        }
    };

    /**
     * Replaces errorDialog with a new dialog that cannot be cancelled. Its button dismisses
     * through the field, which refers to this dialog until another error replaces it.
     */
    private void showError(String text) {
        dismissDialogs();

        AlertDialog.Builder builder = new AlertDialog.Builder(RegistroActivity.this, R.style.MyAlertDialogStyle);
        builder.setMessage(text);
        builder.setCancelable(false);
        builder.setPositiveButton(
                getResources().getString(R.string.accept),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        errorDialog.dismiss();
                    }
                }
        );
        errorDialog = builder.create();
        errorDialog.show();
    }

    /**
     * The lint suppression covers the literal text passed to setText. Accepting this dialog
     * dismisses it and finishes the activity, ending the screen after a successful request.
     */
    @SuppressLint("SetTextI18n")
    public void showConfirmationDialog() {
        dismissDialogs();

        final View customView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_text, null);
        TextView view = (TextView) customView.findViewById(R.id.text1);

        String message = "Se envió un e-mail a tu correo electrónico. REVISA EN LA BANDEJA DE SPAM! " +
                "Si no confirmas tu cuenta en 24 hs, se cancelará este registro.";
        view.setText(message);
        view.setTextColor(0xfff44336);

        AlertDialog.Builder builder = new AlertDialog.Builder(RegistroActivity.this, R.style.MyAlertDialogStyle);
        builder.setView(customView).setCancelable(false);
        builder.setPositiveButton(
                getResources().getString(R.string.accept),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        successDialog.dismiss();
                        RegistroActivity.this.finish();
                    }
                }
        );
        successDialog = builder.create();
        successDialog.show();
    }

    /**
     * Called from onCreate, so the rules appear every time the activity is created, including
     * after a configuration change.
     */
    public void showInfoDialog() {
        dismissDialogs();

        final View customView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_text, null);
        TextView view = (TextView) customView.findViewById(R.id.text1);

        // From API 24 the one-argument fromHtml is deprecated, so the form with a mode is used
        // there. Both branches render the same text with <br> as line breaks, so an edit must be
        // made in both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            view.setText(Html.fromHtml("* NECESITAS UN CORREO GMAIL VALIDO. " +
                        "<br> <br>* No utilices estos números en tu nick (12,13,14,15,16,17) porque podría confundirse con un menor de edad <br> <br>" +
                        "* Utiliza un nick sin palabras ofensivas ni obscenas.<br> <br>" +
                        "* Si no utilizas tu cuenta por 28 días, expirará automáticamente",
                    Html.FROM_HTML_MODE_LEGACY));
        } else {
            view.setText(Html.fromHtml("* NECESITAS UN CORREO GMAIL VALIDO. " +
                            "<br> <br>* No utilices estos números en tu nick (12,13,14,15,16,17) porque podría confundirse con un menor de edad <br> <br>" +
                            "* Utiliza un nick sin palabras ofensivas ni obscenas.<br> <br>" +
                            "* Si no utilizas tu cuenta por 28 días, expirará automáticamente"));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(RegistroActivity.this, R.style.MyAlertDialogStyle);
        builder.setCancelable(false).setView(customView);
        builder.setPositiveButton(
                getResources().getString(R.string.accept),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        infoDialog.dismiss();
                    }
                }
        );
        infoDialog = builder.create();
        infoDialog.show();
    }

    /**
     * Can be called before any dialog exists, because unset fields are skipped.
     */
    public void dismissDialogs() {
        if (infoDialog != null && infoDialog.isShowing()) infoDialog.dismiss();
        if (errorDialog != null && errorDialog.isShowing()) errorDialog.dismiss();
        if (successDialog != null && successDialog.isShowing()) successDialog.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_registro);

        //set toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null && toolbar != null) {
            setSupportActionBar(toolbar);

            getSupportActionBar().setTitle("Crear Cuenta");
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RegistroActivity.this.finish();
                }
            });
        }

        //initialize view elements
        nickInput = (EditText) findViewById(R.id.reg_nick);
        passwordInput = (EditText) findViewById(R.id.reg_clave);
        emailInput = (EditText) findViewById(R.id.reg_correo);
        email2Input = (EditText) findViewById(R.id.reg_correo2);

        registerButton = (Button) findViewById(R.id.registrar);
        registerButton.setOnClickListener(registerClickListener);
        // The info dialog cannot be cancelled, so the form stays behind it until the user accepts.
        showInfoDialog();
    }

    /**
     * As an inner class, the task keeps a reference to the activity, which it uses for the dialog
     * fields, runOnUiThread and finish.
     */
    @SuppressLint("StaticFieldLeak")
    private class RegisterTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the request starts and closes any dialog left open.
            dismissDialogs();
        }

        @Override
        protected Void doInBackground(final String... params) {

            //initialize poster
            HttpPoster httpPoster = new HttpPoster();

            //initialize parameters map
            HashMap<String, String> map = new HashMap<>();
            // Positions follow the execute call: 0 is the nick, 1 the password, 2 the email and 3
            // the email2. The keys are the posted parameter names.
            map.put("nombre", params[0]);
            map.put("clave", params[1]);
            map.put("correo", params[2]);
            map.put("correo2", params[3]);

            //send request
            String response = httpPoster.post("https://www.accounts.example/mobile/reg_data.php", map);

            //manage response
            if (response != null) {
                try {
                    JSONObject responseJson = new JSONObject(response);

                    // A missing or non-numeric STATUS throws JSONException and ends in the toast
                    // below.
                    int status = responseJson.getInt("STATUS");

                    //check possible status
                    if (status == 0) {
                        //register error
                        final String message = responseJson.getString("MENSAJE");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (infoDialog != null && infoDialog.isShowing()) infoDialog.dismiss();
                                if (errorDialog != null && errorDialog.isShowing()) errorDialog.dismiss();
                                if (successDialog != null && successDialog.isShowing()) successDialog.dismiss();
                                // The reply's text is shown as it arrives. The check keeps a
                                // dialog from being attached to an activity that was destroyed
                                // while the request ran.
                                if (!getSupportFragmentManager().isDestroyed()) showError(message);
                            }
                        });
                    } else if (status == 1) {
                        //register sent
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (infoDialog != null && infoDialog.isShowing()) infoDialog.dismiss();
                                if (errorDialog != null && errorDialog.isShowing()) errorDialog.dismiss();
                                if (successDialog != null && successDialog.isShowing()) successDialog.dismiss();
                                // The same guard applies here; the confirmation dialog's button is
                                // what closes the screen.
                                if (!getSupportFragmentManager().isDestroyed()) showConfirmationDialog();
                            }
                        });
                    } else {
                        //unexpected status
                        RegistroActivity.this.finish();
                    }
                } catch (final JSONException e) {
                    // This catch covers both invalid JSON and missing keys, and the exception text
                    // is shown in a long toast.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error de Conexion: " +
                                    e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                // A null reply from post is reported as a connection error, and the form stays
                // open for another try.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Error de Conexion", Toast.LENGTH_LONG).show();
                    }
                });
            }

            // Returns null because all results are delivered through runOnUiThread.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

    }

}
