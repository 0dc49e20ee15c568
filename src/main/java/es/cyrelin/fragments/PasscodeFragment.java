/*
 * Shows the passcode settings screen and forwards the user's choices to the hosting activity
 * through AccountHost. A checkbox shows or hides a pair of passcode fields, and a button sends
 * both entries to host.changePassword. A toggle shows whether the lock is on, and each later
 * change goes to host.confirmStatusChange. onViewCreated looks up the views and then fills them
 * from the stored passcode and the account's status.
 */
package es.cyrelin.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import es.cyrelin.R;
import es.cyrelin.chat.Account;
import es.cyrelin.core.AccountHost;
import es.cyrelin.settings.AppPreferences;

/**
 * Lint's ValidFragment check is silenced because only the three-argument constructor sets host,
 * account and passcodeStore, and onViewCreated needs all of them.
 */
@SuppressLint("ValidFragment")
public class PasscodeFragment extends Fragment {

    private AccountHost host;
    private EditText confirmEdit;
    private EditText passEdit;
    private CheckBox passCheckBox;
    private LinearLayout passContainer;
    private Button changeButton;
    private Activity activity;
    private AppPreferences passcodeStore;
    private Account account;
    private TextView passText;
    private ToggleButton statusToggle;

    /**
     * A null account leaves the field unset, so onViewCreated would then have no account to read
     * the status from.
     */
    public PasscodeFragment(Activity activity, Context context, Account account){
        if(account != null) this.account = account;
        this.activity = activity;
        passcodeStore = new AppPreferences(activity);
        try{
            // The hosting activity must implement AccountHost; if it does not, the activity is
            // finished and host stays null.
            host = (AccountHost)activity;
        } catch(ClassCastException e){
            activity.finish();
        }

    }

    public PasscodeFragment() {


    }

    /**
     * GONE, rather than INVISIBLE, also removes the hidden fields' space from the layout.
     */
    View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(passCheckBox.isChecked()){
                passContainer.setVisibility(LinearLayout.VISIBLE);
            } else {
                passContainer.setVisibility(LinearLayout.GONE);
            }
        }
    };

    /**
     * Nothing is sent unless the checkbox is checked. Both entries are lowercased and trimmed
     * first, so "  AbC " arrives as "abc". This method does not compare the two values; it passes
     * both to the host.
     */
    View.OnClickListener changeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(passCheckBox.isChecked()) host.changePassword(passEdit.getText().toString().toLowerCase().trim(),confirmEdit.getText().toString().toLowerCase().trim());
        }
    };

    /**
     * The two-argument Html.fromHtml is used on API 24 and later, and the older one-argument form
     * on earlier versions. The status check ignores case, so "OFF" unchecks the toggle, while any
     * other value, including an empty one, checks it.
     */
    public void setPasscodeState(final String passcode, String status){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            passText.setText(Html.fromHtml("<b>Contrase\u00f1a Actual:</b> "+passcode,Html.FROM_HTML_MODE_LEGACY));
        } else {
            passText.setText(Html.fromHtml("<b>Contrase\u00f1a Actual:</b> "+passcode));
        }
        // a status of "off" means the passcode lock is disabled
        if(status.toLowerCase().equals("off")) statusToggle.setChecked(false); else statusToggle.setChecked(true);
        // The listener is attached after setChecked, so setting the initial state from the stored
        // status does not call host.confirmStatusChange.
        statusToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                host.confirmStatusChange(isChecked);
            }
        });



    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.layout_seguridad,container,false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        passContainer = (LinearLayout)view.findViewById(R.id.passcontent);
        passCheckBox = (CheckBox)view.findViewById(R.id.checkBoxClave);
        passCheckBox.setOnClickListener(toggleListener);
        passEdit = (EditText)view.findViewById(R.id.edit_clave);
        confirmEdit = (EditText)view.findViewById(R.id.edit_clave2);
        changeButton = (Button)view.findViewById(R.id.cambiar_clave);
        changeButton.setOnClickListener(changeListener);
        passText = (TextView)view.findViewById(R.id.pass_text);
        statusToggle = (ToggleButton)view.findViewById(R.id.status_toggle);
        // Views must be looked up first, because setPasscodeState writes to passText and
        // statusToggle; account must be non-null here.
        setPasscodeState(passcodeStore.getMyPass(),account.getPasscodeStatus());
    }

 }
