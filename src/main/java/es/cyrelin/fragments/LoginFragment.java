/*
 * Shows the login form and forwards its actions: the login button passes the trimmed user name and
 * password to the hosting AccountHost, and the two other buttons open the recovery and sign-up
 * activities. The host and activity are captured in onCreate, before onViewCreated wires the
 * buttons.
 */
package es.cyrelin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import es.cyrelin.R;
import es.cyrelin.activity.RecuperarActivity;
import es.cyrelin.activity.RegistroActivity;
import es.cyrelin.core.AccountHost;

public class LoginFragment extends Fragment {

    private Activity activity;
    private EditText userInput, passInput;
    private Button loginButton, recoverButton, signupButton;
    private AccountHost host;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        try {
            host = (AccountHost) activity;
        } catch (ClassCastException e) {
            // An activity that is not a AccountHost is finished, and host stays null.
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_login, container, false);
    }

    View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both values are trimmed, so leading or trailing spaces never reach login; blank
            // fields are passed as empty strings.
            host.login(userInput.getText().toString().trim(), passInput.getText().toString().trim());
        }
    };

    View.OnClickListener recoverListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the activity captured in onCreate as the Intent's context.
            startActivity(new Intent(activity, RecuperarActivity.class));
        }
    };

    View.OnClickListener signupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(activity, RegistroActivity.class));
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        userInput = (EditText) view.findViewById(R.id.namelogin);
        passInput = (EditText) view.findViewById(R.id.passlogin);
        loginButton = (Button) view.findViewById(R.id.login);
        // The listeners are field initializers, so they already exist when the buttons are bound
        // here.
        loginButton.setOnClickListener(loginListener);
        recoverButton = (Button) view.findViewById(R.id.recover);
        recoverButton.setOnClickListener(recoverListener);
        signupButton = (Button) view.findViewById(R.id.signup);
        signupButton.setOnClickListener(signupListener);
    }
}
