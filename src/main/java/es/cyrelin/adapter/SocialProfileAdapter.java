/*
 * Builds profile cards from SocialProfile objects: a nickname banner colored by sex, a photo
 * loaded through Picasso, a phrase that a toggle shows and hides, and icon-labelled lines for sex
 * and city, location, status, join date and likes. Tapping the photo opens it larger in a dialog
 * through showPhoto. setProfiles swaps the shown list by reference, and clearProfiles empties both
 * the field's list and the base adapter's list.
 */
package es.cyrelin.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import es.cyrelin.R;
import es.cyrelin.chat.SocialProfile;

import java.util.ArrayList;

/**
 * Profile card adapter; like PaginationAdapter, count, items and views come from the field, which
 * setProfiles can replace without touching the base adapter's list.
 */
public class SocialProfileAdapter extends ArrayAdapter<SocialProfile> {

    private Activity activity;
    private ArrayList<SocialProfile> profiles = new ArrayList<>();
    /**
     * Never changed in this class, so the background is always shown.
     */
    private boolean backgroundHidden = false;

    public SocialProfileAdapter(Activity activity, ArrayList<SocialProfile> profiles) {
        super(activity, android.R.layout.simple_list_item_1, profiles);
        this.activity = activity;
        this.profiles = profiles;
    }

    /**
     * Inflates an image view into an AlertDialog and loads the URL with Picasso, which shows the
     * default photo drawable until the image arrives; setCancelable lets a back press dismiss the
     * dialog.
     */
    private void showPhoto(String photo_url){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with no parent because the view goes into a dialog rather than into an existing
        // layout.
        View vista = inflater.inflate(R.layout.layout_dialog_imageview, null);
        final ImageView imageView = vista.findViewById(R.id.imageview);
        Picasso.with(activity.getApplicationContext()).load(photo_url).placeholder(R.drawable.photo_default).into(imageView);
        builder.setView(vista);
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Clears the field's list, then the base list through clear(), which also notifies the view;
     * when both refer to the same list, the second clear finds it already empty.
     */
    public void clearProfiles(){
        profiles.clear();
        clear();
    }

    public void setProfiles(ArrayList<SocialProfile> profiles){
        this.profiles = profiles;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public SocialProfile getItem(int position) {
        return profiles.get(position);
    }


    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SocialProfile profile = profiles.get(position);
        ProfileHolder holder;
        if (convertView == null) {
            holder = new ProfileHolder();

            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.item_social, parent, false);

            holder.nick = convertView.findViewById(R.id.perfil_nick);
            holder.photo = convertView.findViewById(R.id.perfil_foto);
            holder.phrase = convertView.findViewById(R.id.perfil_frase);
            holder.phraseToggle = convertView.findViewById(R.id.perfil_frase_show);
            holder.sex = convertView.findViewById(R.id.perfil_sexo);
            holder.location = convertView.findViewById(R.id.perfil_ubicacion);
            holder.status = convertView.findViewById(R.id.perfil_estado);
            holder.memberSince = convertView.findViewById(R.id.perfil_alta);
            holder.likes = convertView.findViewById(R.id.perfil_likes);
            holder.background = convertView.findViewById(R.id.main_background);

            convertView.setTag(holder);
        } else {
            holder = (ProfileHolder) convertView.getTag();
        }

        if (profile != null){
            String nick = profile.getNick();
            final String sex = profile.getSex();
            final String city = profile.getCity();
            String location = profile.getLocation();
            String status = profile.getStatus();
            String memberSince = profile.getMemberSince();
            String phrase = profile.getPhrase();
            String likes = profile.getLikes();
            final String photo = profile.getPhoto();
            // Final copy of the holder so the toggle listener below can reach this card's phrase
            // view.
            final ProfileHolder current = holder;

            holder.phrase.setText(phrase);
            // Each tap flips the phrase between VISIBLE and GONE; the listener is replaced on
            // every bind.
            holder.phraseToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View toggle) {
                    if (current.phrase.getVisibility() == View.VISIBLE) {
                        current.phrase.setVisibility(View.GONE);
                    } else {
                        current.phrase.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Nick, sex and city are dereferenced without null checks, so each profile must carry
            // non-null values for them.
            holder.nick.setText(nick.toUpperCase());
            // The match is case-insensitive through toLowerCase, so "Hombre" and "HOMBRE" get the
            // same color; any value other than the two matched ones gets the third color.
            if (sex.toLowerCase().equals("hombre"))
                holder.nick.setBackgroundColor(0xFF2196F3);
            else if (sex.toLowerCase().equals("mujer"))
                holder.nick.setBackgroundColor(0xFFE91E63);
            else
                holder.nick.setBackgroundColor(0xFF607D8B);

            // Picasso loads asynchronously into the reused ImageView, and a new load into the same
            // target replaces the earlier request for it.
            Picasso.with(activity.getApplicationContext()).load(photo).placeholder(R.drawable.photo_default).into(holder.photo);
            // photo is final, so the listener opens this row's URL; it is set again on every bind.
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPhoto(photo);
                }
            });
            // The city is appended after a comma only if it is non-empty and is not "anonimo" in
            // any letter case; for example, sex "Mujer" with city "Madrid" shows "Mujer, Madrid",
            // while city "ANONIMO" shows just "Mujer".
            String ciudad = "";
            if(!(city.toLowerCase().equals("Anonimo".toLowerCase()))&&!city.isEmpty()&&!city.equals(""))
                ciudad = ", "+city;
            holder.sex.setText(sex + ciudad);
            holder.location.setText(location);
            holder.status.setText(status);
            holder.memberSince.setText(memberSince);
            // The likes value is shown as given with " Likes" appended, for example "12 Likes".
            holder.likes.setText(likes + " Likes");

            Drawable sexo, ubicacion, estado, alta, like;

            // The theme-aware getDrawable overload exists from API 21 (Lollipop); older versions
            // use the one-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                sexo = activity.getResources().getDrawable(R.drawable.p_sexo, activity.getTheme());
                ubicacion = activity.getResources().getDrawable(R.drawable.p_ubicacion, activity.getTheme());
                estado = activity.getResources().getDrawable(R.drawable.p_estado, activity.getTheme());
                alta = activity.getResources().getDrawable(R.drawable.p_alta, activity.getTheme());
                like = activity.getResources().getDrawable(R.drawable.p_like, activity.getTheme());
            }
            else{
                sexo = activity.getResources().getDrawable(R.drawable.p_sexo);
                ubicacion = activity.getResources().getDrawable(R.drawable.p_ubicacion);
                estado = activity.getResources().getDrawable(R.drawable.p_estado);
                alta = activity.getResources().getDrawable(R.drawable.p_alta);
                like = activity.getResources().getDrawable(R.drawable.p_like);
            }


            // Icons are shrunk to 40% of their intrinsic size; a 48x48 icon gets bounds 0,0,19,19
            // because the int cast truncates 19.2.
            final double scalingFactor = 0.4;

            sexo.setBounds(0, 0, (int) (sexo.getIntrinsicWidth() * scalingFactor), (int) (sexo.getIntrinsicHeight() * scalingFactor));
            ubicacion.setBounds(0, 0, (int) (ubicacion.getIntrinsicWidth() * scalingFactor), (int) (ubicacion.getIntrinsicHeight() * scalingFactor));
            estado.setBounds(0, 0, (int) (estado.getIntrinsicWidth() * scalingFactor), (int) (estado.getIntrinsicHeight() * scalingFactor));
            alta.setBounds(0, 0, (int) (alta.getIntrinsicWidth() * scalingFactor), (int) (alta.getIntrinsicHeight() * scalingFactor));
            like.setBounds(0, 0, (int) (like.getIntrinsicWidth() * scalingFactor), (int) (like.getIntrinsicHeight() * scalingFactor));


            // setCompoundDrawables draws each icon with the bounds already set on it, which is why
            // the scaling above must run first.
            holder.sex.setCompoundDrawables(sexo,null,null,null);
            holder.location.setCompoundDrawables(ubicacion,null,null,null);
            holder.status.setCompoundDrawables(estado,null, null, null);
            holder.memberSince.setCompoundDrawables(alta,null,null,null);
            holder.likes.setCompoundDrawables(like,null,null,null);

            if(backgroundHidden)
                holder.background.setVisibility(View.GONE);
            else
                holder.background.setVisibility(View.VISIBLE);

        }

        return convertView;
    }

    /**
     * Caches the ten views of item_social once per inflated card, so recycled cards skip the
     * findViewById lookups.
     */
    private class ProfileHolder {

        TextView nick;
        ImageView photo;
        TextView phrase;
        TextView phraseToggle;
        TextView sex;
        TextView location;
        TextView status;
        TextView memberSince;
        TextView likes;
        RelativeLayout background;

    }
}
