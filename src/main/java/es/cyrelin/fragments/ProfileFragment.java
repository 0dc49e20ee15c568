/*
 * Shows an account's profile: photo, mood icon, nickname and labelled detail lines, plus buttons
 * that ask the hosting AccountHost to open its menu or the photo screen. The account, context,
 * activity and preferences come in through the constructor; onViewCreated finds the views and then
 * calls showProfile. Any exception in that call makes the fragment show an error toast and finish
 * its activity.
 */
package es.cyrelin.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import es.cyrelin.R;
import es.cyrelin.chat.Account;
import es.cyrelin.core.AccountHost;
import es.cyrelin.settings.AppPreferences;

@SuppressLint("ValidFragment")
public class ProfileFragment extends Fragment {

    private Account profile;
    private Context context;
    private Activity activity;
    private AccountHost host;
    private ImageView photoView, emoticonView;
    private TextView nicknameView, sexView, locationView,
            ageView, statusView, phraseView, conditionView;
    private FloatingActionButton menuButton, photoButton;
    private AppPreferences session;
    private RelativeLayout profileLayout;

    public ProfileFragment() {
    }

    @SuppressLint("ValidFragment")
    public ProfileFragment(Activity act, Context con, Account src) {
        context = con;
        profile = src;
        activity = act;
        session = new AppPreferences(context);
        try {
            // If the activity does not implement AccountHost, it is finished and host stays null.
            host = (AccountHost) act;
        } catch (ClassCastException e) {
            act.finish();
        }
    }

    /**
     * Null and empty text both give an empty span; otherwise the text is parsed as HTML, with
     * FROM_HTML_MODE_LEGACY on API 24 and later, where the one-argument form is deprecated.
     */
    private Spanned toHtml(String text) {
        Spanned spanned;
        if (text == null) spanned = new SpannableString("");
        else if (text.isEmpty()) spanned = new SpannableString("");
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        else spanned = Html.fromHtml(text);
        return spanned;
    }

    public void showProfile(final Account profile) {
        // A photo value that is empty or "0" counts as no photo and gets the default image; a null
        // photo throws here and is handled by the catch in onViewCreated.
        if (!profile.getPhoto().isEmpty() && !profile.getPhoto().equals("0"))
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Picasso.with(context).load(profile.getPhoto()).placeholder(R.drawable.photo_default).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(photoView);
                    // As on the photo screen, a one-shot layout listener sets the photo height to
                    // the layout width for a square, and FIT_XY then stretches the image to fill
                    // it.
                    profileLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                profileLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                profileLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            photoView.getLayoutParams().height = profileLayout.getMeasuredWidth();
                        }
                    });
                    photoView.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            });
        else
            Picasso.with(context).load(R.drawable.photo_default).placeholder(R.drawable.photo_default).into(photoView);
        // The mood name picks a drawable by name, so " Feliz" becomes i_feliz; getIdentifier
        // returns 0 for an unknown name, and a background resource of 0 clears the background.
        int emoticonRes = getResources().getIdentifier("i_" + profile.getEmoticon().toLowerCase().trim(), "drawable", context.getPackageName());
        emoticonView.setBackgroundResource(emoticonRes);
        // The nickname comes from the stored session, not from the account.
        nicknameView.setText(session.getMyNick().toUpperCase());
        // Each line is a bold label plus the value; a null value is concatenated as the text
        // "null".
        sexView.setText(toHtml("<b>Sexo:</b> " + profile.getSex()));
        locationView.setText(toHtml("<b>Ubicaci\u00f3n:</b> " + profile.getCountry() + " " + profile.getCity()));
        ageView.setText(toHtml("<b>Edad:</b> " + profile.getAge()));
        statusView.setText(toHtml("<b>Estado civil:</b> " + profile.getMaritalStatus()));
        phraseView.setText(toHtml("<b>Frase:</b> " + profile.getComment()));
        // A condition of "off" in any case shows the condition view, any other value hides it, and
        // a null condition throws.
        if (profile.getCondition().toLowerCase().equals("off".toLowerCase()))
            conditionView.setVisibility(View.VISIBLE);
        else
            conditionView.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_account, container, false);
    }

    View.OnClickListener menuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.showMenu();
        }
    };

    /**
     * The photo button and the photo view both use this listener.
     */
    View.OnClickListener photoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.showPhotoFragment();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        menuButton = (FloatingActionButton) view.findViewById(R.id.fab_menu);
        menuButton.setOnClickListener(menuListener);
        photoButton = (FloatingActionButton) view.findViewById(R.id.fab_photo);
        photoButton.setOnClickListener(photoListener);
        photoView = (ImageView) view.findViewById(R.id.profile_photo);
        photoView.setOnClickListener(photoListener);
        emoticonView = (ImageView) view.findViewById(R.id.profile_emoticon);
        nicknameView = (TextView) view.findViewById(R.id.profile_nick);
        sexView = (TextView) view.findViewById(R.id.profile_sexo);
        locationView = (TextView) view.findViewById(R.id.profile_ubicacion);
        ageView = (TextView) view.findViewById(R.id.profile_edad);
        statusView = (TextView) view.findViewById(R.id.profile_estado);
        phraseView = (TextView) view.findViewById(R.id.profile_frase);
        conditionView = (TextView) view.findViewById(R.id.profile_condicion);
        profileLayout = (RelativeLayout) view.findViewById(R.id.profile_content);
        // Only an account passed to the constructor is shown; with the default constructor the
        // views keep what the layout defines.
        if (profile != null)
            try {
                showProfile(profile);
            } catch (Exception e) {
                Toast.makeText(activity, "Ha habido un error. Por favor ingresa nuevamente.", Toast.LENGTH_LONG).show();
                // Finishes only while the fragment is attached, since getActivity returns null
                // otherwise.
                if (getActivity() != null)
                    getActivity().finish();
            }
    }
}
