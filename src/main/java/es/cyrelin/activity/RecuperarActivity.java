/*
 * Collects a nick and an e-mail typed twice, and checks them on the UI thread when the button is
 * pressed. When every check passes, the nick and e-mail are copied into fields, and a background
 * task reads those fields to post a password-recovery request. The task parses STATUS from the
 * JSON reply and hands the outcome back to the UI thread: 0 shows an error dialog, 1 shows a
 * success dialog whose button closes the screen, and any other value closes the screen directly.
 * An unparseable reply or a null reply shows a toast instead.
 */
package es.cyrelin.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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

public class RecuperarActivity extends AppCompatActivity {

    private EditText nickInput;
    private EditText emailInput;
    private EditText email2Input;
    private Button sendButton;

    /**
     * Nick as typed, with its case kept. The click listener sets it just before the task starts,
     * and the task posts it as "nombre".
     */
    private String nick;
    private String email;
    /**
     * STATUS from the last reply. It is set on the background thread and unboxed in the
     * comparisons that follow.
     */
    private Integer status;

    /**
     * Checks run in a fixed order and stop at the first failure, so each click shows at most one
     * message. The task starts only when every check passes.
     */
    View.OnClickListener recoverClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // These lowercased copies are used only for validation; the values sent later are read
            // again from the inputs with their case kept.
            String nick = nickInput.getText().toString().toLowerCase();
            String email = emailInput.getText().toString().toLowerCase();
            String email2 = email2Input.getText().toString().toLowerCase();

            // The first character must be a letter or underscore, followed by letters, digits or ^
            // - ` [ ] { } | _ \. The untrimmed text is matched, so "abc_1" passes and "1abc"
            // fails. " abcd" passes the trimmed length check but fails here because of its leading
            // space.
            Pattern patternNick = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9^\\-`\\[\\]{}|_\\\\]*$");
            Pattern patternEmail = Pattern.compile("[a-zA-Z0-9._+-]+@[a-z0-9.-]+\\.[a-z]+");

            if (nick.trim().isEmpty() || nick.trim().equals("") || nick.trim().equals(" ")) {
                showMessage("El nick esta vacio");
            } else if (nick.trim().length() < 4) {
                showMessage("El nick debe tener 4 o mas letras");
            } else if (!patternNick.matcher(nick).matches()) {
                showMessage("Nick Invalido");
            } else if (email.trim().isEmpty() || email.trim().equals("") || email.trim().equals(" ")) {
                showMessage("El correo esta vacio");
            } else if (!patternEmail.matcher(email).matches()) {
                showMessage("Correo Invalido");
            } else if (email2.trim().isEmpty() || email2.trim().equals("") || email2.trim().equals(" ")) {
                showMessage("El 2do correo esta vacio");
            } else if (!patternEmail.matcher(email2).matches()) {
                showMessage("2do Correo Invalido");
            } else if (!email.equals(email2)) {
                showMessage("Los correos no coinciden");
            } else {
                // Read again without lowercasing; these fields are what the task posts.
                RecuperarActivity.this.nick = nickInput.getText().toString();
                RecuperarActivity.this.email = emailInput.getText().toString();

                RecoverPasswordTask recoverPasswordTask = new RecoverPasswordTask();
                recoverPasswordTask.execute();
            }
        }
    };

    /**
     * Builds a new dialog that cannot be cancelled on each call. It is not kept in a field, so
     * only its own button closes it. It must run on the UI thread.
     */
    private void showMessage(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(RecuperarActivity.this, R.style.MyAlertDialogStyle);
        builder.setMessage(text);
        builder.setCancelable(false);
        builder.setPositiveButton(
                getResources().getString(R.string.accept),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }
        );
        builder.show();
    }

    /**
     * Shows the notice in a plain TextView with an opaque ARGB text colour. The dialog cannot be
     * cancelled, and its button both dismisses it and finishes the activity.
     */
    public void showSuccessDialog() {
        final TextView customView = new TextView(RecuperarActivity.this);
        customView.setPadding(20, 30, 20, 10);
        customView.setTextColor(0xfff44336);

        AlertDialog.Builder builder = new AlertDialog.Builder(RecuperarActivity.this, R.style.MyAlertDialogStyle);

        String message = "En breve se enviará un e-mail a tu correo con tu " +
                "contraseña. REVISA LA BANDEJA DE SPAM!";

        customView.setText(message);

        builder.setView(customView);

        builder.setCancelable(false);

        builder.setPositiveButton(
                getResources().getString(R.string.accept),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        RecuperarActivity.this.finish();
                    }
                }
        );

        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_recuperar);

        //set toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Configuration runs only when both the layout's toolbar and the resulting action bar
        // exist; otherwise the screen has no custom title or back arrow.
        if (getSupportActionBar() != null && toolbar != null) {
            setSupportActionBar(toolbar);

            getSupportActionBar().setTitle("Recuperar Contraseña");
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The back arrow closes this screen rather than navigating to a declared
                    // parent.
                    RecuperarActivity.this.finish();
                }
            });
        }

        //initialize view elements
        nickInput = (EditText) findViewById(R.id.reg_nick);
        emailInput = (EditText) findViewById(R.id.reg_correo);
        email2Input = (EditText) findViewById(R.id.reg_correo2);

        sendButton = (Button) findViewById(R.id.recuperar);
        sendButton.setOnClickListener(recoverClickListener);
    }

    /**
     * As an inner class, the task keeps a reference to the activity. It needs that reference to
     * read nick and email and to call runOnUiThread and finish.
     */
    @SuppressLint("StaticFieldLeak")
    private class RecoverPasswordTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            //initialize poster
            HttpPoster httpPoster = new HttpPoster();

            //initialize parameters map
            HashMap<String, String> map = new HashMap<>();
            map.put("nombre", RecuperarActivity.this.nick);
            map.put("email", RecuperarActivity.this.email);

            //send request
            String response = httpPoster.post("https://www.accounts.example/mobile/lost_pass.php", map);

            //manage response
            if (response != null) {
                try {
                    JSONObject responseJson = new JSONObject(response);

                    // getInt throws JSONException when STATUS is missing or not numeric, so that
                    // case reaches the same catch as a malformed body.
                    status = responseJson.getInt("STATUS");

                    //check possible status
                    if (status == 0) {
                        //wrong data
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A screen destroyed meanwhile (rotated or left) has no window for a dialog
                                if (!getSupportFragmentManager().isDestroyed()) showMessage("Datos incorrectos, el correo ingresado debe ser el que " +
                                        "fue utilizado para registrar tu cuenta.");
                            }
                        });
                    } else if (status == 1) {
                        //recover OK
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!getSupportFragmentManager().isDestroyed()) showSuccessDialog();
                            }
                        });
                    } else {
                        //unexpected status
                        RecuperarActivity.this.finish();
                    }
                } catch (final JSONException e) {
                    // The exception text is appended to the toast. The toast is built on the
                    // application context, so it does not need this activity's window.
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
                // open.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Error de Conexion", Toast.LENGTH_LONG).show();
                    }
                });
            }

            // Nothing is returned, because all UI work has already been posted through
            // runOnUiThread.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

    }

}
