/*
 * Shows a profile form of spinners and text fields and hands the entered values to the hosting
 * activity as an Account. Four text spinners take their choices from string-array resources, and
 * the mood spinner uses a custom adapter of labelled icons. In edit mode onViewCreated prefills
 * the form from the given account and save calls saveAccountData; in create mode the form starts
 * at its defaults and save calls createProfile. Cancel goes through the activity's back handling.
 */
package es.cyrelin.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import es.cyrelin.R;
import es.cyrelin.chat.Account;
import es.cyrelin.core.AccountHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("ValidFragment")
public class EditProfileFragment extends Fragment {

    private Account profile;
    private Activity activity;
    private AccountHost host;
    private Spinner sexSpinner, countrySpinner, ageSpinner, maritalSpinner, emoticonSpinner;
    private EditText commentInput, cityInput;
    private Button saveButton, cancelButton;
    private ArrayAdapter<CharSequence> countryAdapter, sexAdapter, ageAdapter, maritalAdapter;
    private boolean createMode = false;

    public EditProfileFragment() {
    }

    /**
     * profile stays null when src is null, in which case onViewCreated skips prefilling. If the
     * activity is not an AccountHost it is finished and host stays null.
     */
    @SuppressLint("ValidFragment")
    public EditProfileFragment(Activity act, Context con, Account src, boolean createMode) {
        if (src != null)
            profile = src;
        // When createMode is false the form is prefilled and submit updates; when it is true
        // submit creates.
        this.createMode = createMode;
        activity = act;
        try {
            host = (AccountHost) act;
        } catch (ClassCastException e) {
            act.finish();
        }
    }

    /**
     * Needs onViewCreated to have run first, since it uses the views and adapters set there. Each
     * spinner is moved to the adapter index of the account's value; the mood index comes from
     * moods, whose order matches the items built in onViewCreated, so "Feliz" gives 9, the Feliz
     * icon.
     */
    public void fillForm(Account p) {
        countrySpinner.setSelection(countryAdapter.getPosition(p.getCountry()));
        cityInput.setText(p.getCity());
        sexSpinner.setSelection(sexAdapter.getPosition(p.getSex()));
        ageSpinner.setSelection(ageAdapter.getPosition(p.getAge()));
        maritalSpinner.setSelection(maritalAdapter.getPosition(p.getMaritalStatus()));
        commentInput.setText(p.getComment());
        emoticonSpinner.setSelection(moods.indexOf(p.getEmoticon()));
    }

    View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // String.valueOf turns a spinner with no selection into the text "null" instead of
            // throwing.
            String country = String.valueOf(countrySpinner.getSelectedItem());
            String city= cityInput.getText().toString();
            String sex = String.valueOf(sexSpinner.getSelectedItem());
            String age = String.valueOf(ageSpinner.getSelectedItem());
            String maritalStatus = String.valueOf(maritalSpinner.getSelectedItem());
            String comment = commentInput.getText().toString();
            // EmoticonAdapter.getItem returns the mood label, so this yields a name such as
            // "Feliz", the same form fillForm looks up in moods.
            String emoticon = String.valueOf(emoticonSpinner.getSelectedItem());
            // The empty strings fill the Account fields this form does not edit.
            Account account = new Account("", country, city, sex, age, "", maritalStatus, comment, emoticon, "");
            // createMode, fixed at construction, picks which host call receives the account.
            if (!createMode)
                host.saveAccountData(account);
            else
                host.createProfile(account);
        }
    };

    /**
     * Cancel leaves the form as back does, through the host's check for unsaved changes.
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.onBackPressed();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_editar, container, false);
    }

    /**
     * Must list moods in the same order as the MoodItem list in onViewCreated, since fillForm uses
     * an index here as a spinner position.
     */
    private List<String> moods = Arrays.asList("Normal", "Alienado", "Bromista", "Cansado", "Dormido", "Ebrio", "Enamorado", "Enfadado", "Estropeado", "Feliz", "Hambriento", "Miedoso", "Nervioso", "Poseido", "Timido", "Triste");

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        cityInput = (EditText) view.findViewById(R.id.edit_ciudad);
        commentInput = (EditText) view.findViewById(R.id.edit_comentarios);

        countrySpinner = (Spinner) view.findViewById(R.id.edit_pais);
        // Each text spinner uses item_spinner for its closed view and the platform dropdown layout
        // for the open list.
        countryAdapter = ArrayAdapter.createFromResource(activity, R.array.paises, R.layout.item_spinner);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);

        sexSpinner = (Spinner) view.findViewById(R.id.edit_sexo);
        sexAdapter = ArrayAdapter.createFromResource(activity, R.array.sexo, R.layout.item_spinner);
        sexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sexSpinner.setAdapter(sexAdapter);

        ageSpinner = (Spinner) view.findViewById(R.id.edit_edad);
        ageAdapter = ArrayAdapter.createFromResource(activity, R.array.edad, R.layout.item_spinner);
        ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ageSpinner.setAdapter(ageAdapter);

        maritalSpinner = (Spinner) view.findViewById(R.id.edit_estado);
        maritalAdapter = ArrayAdapter.createFromResource(activity, R.array.estado_civil, R.layout.item_spinner);
        maritalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        maritalSpinner.setAdapter(maritalAdapter);

        emoticonSpinner = (Spinner) view.findViewById(R.id.edit_emoticon);
        // The order here sets the spinner positions and must match moods.
        ArrayList<MoodItem> items = new ArrayList<>();
        items.add(new MoodItem("Normal", R.drawable.i_normal));
        items.add(new MoodItem("Alienado", R.drawable.i_alienado));
        items.add(new MoodItem("Bromista", R.drawable.i_bromista));
        items.add(new MoodItem("Cansado", R.drawable.i_cansado));
        items.add(new MoodItem("Dormido", R.drawable.i_dormido));
        items.add(new MoodItem("Ebrio", R.drawable.i_ebrio));
        items.add(new MoodItem("Enamorado", R.drawable.i_enamorado));
        items.add(new MoodItem("Enfadado", R.drawable.i_enfadado));
        items.add(new MoodItem("Estropeado", R.drawable.i_estropeado));
        items.add(new MoodItem("Feliz", R.drawable.i_feliz));
        items.add(new MoodItem("Hambriento", R.drawable.i_hambriento));
        items.add(new MoodItem("Miedoso", R.drawable.i_miedoso));
        items.add(new MoodItem("Nervioso", R.drawable.i_nervioso));
        items.add(new MoodItem("Poseido", R.drawable.i_poseido));
        items.add(new MoodItem("Timido", R.drawable.i_timido));
        items.add(new MoodItem("Triste", R.drawable.i_triste));
        EmoticonAdapter adapter = new EmoticonAdapter(items);
        emoticonSpinner.setAdapter(adapter);

        saveButton = (Button) view.findViewById(R.id.edit_button1);
        saveButton.setOnClickListener(submitListener);
        cancelButton = (Button) view.findViewById(R.id.edit_button2);
        cancelButton.setOnClickListener(cancelListener);

        // Prefills only when editing an existing account. Activity.runOnUiThread runs the task at
        // once when called on the UI thread, as onViewCreated is, so the adapters set above are
        // already in place.
        if (!createMode && profile != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fillForm(profile);
                }
            });
        }
    }

    /**
     * Pairs a mood label with its drawable resource id for the mood spinner.
     */
    private class MoodItem {
        private String label;
        private Integer iconRes;

        MoodItem(String label, Integer iconRes) {
            this.label = label;
            this.iconRes = iconRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Spinner adapter over the mood items; BaseAdapter's getDropDownView falls back to getView, so
     * the closed view and the dropdown rows share one layout.
     */
    private class EmoticonAdapter extends BaseAdapter {

        private ArrayList<MoodItem> items;

        EmoticonAdapter(ArrayList<MoodItem> items) {
            this.items = items;
        }

        public String getLabel(int pos) {
            return items.get(pos).getLabel();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the label rather than the MoodItem, which is what submitListener reads
            // through getSelectedItem.
            return getLabel(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            MoodItem mood = items.get(position);
            LayoutInflater inflater = getLayoutInflater();
            ViewHolder viewHolder;
            // Recycles rows: only when convertView is null is a view inflated and its TextView and
            // ImageView cached in a ViewHolder tag; otherwise the cached holder is reused and just
            // rebound.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Inflated without a parent, hence the InflateParams suppression; the row root's
                // layout parameters are therefore not applied.
                convertView = inflater.inflate(R.layout.item_spinner_emoticon, null);
                viewHolder.label = (TextView) convertView.findViewById(R.id.textView);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.imageView);
                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.label.setText(mood.getLabel());
            viewHolder.icon.setImageResource(mood.getIconRes());
            return convertView;
        }

        private class ViewHolder {
            ImageView icon;
            TextView label;
        }
    }
}
