package es.cyrelin.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.cyrelin.R;
import es.cyrelin.chat.NamedCount;
import es.cyrelin.views.RoundedLetterView;

import java.util.ArrayList;
import java.util.Random;

/**
 * Each channel row shows an initial in a colored circle, the name in upper case without a leading
 * "#", and the user count.
 */
public class ChannelAdapter extends ArrayAdapter<NamedCount> {
	/**
	 * The constructor replaces this with the caller's list, without copying it.
	 */
	private ArrayList<NamedCount> canales = new ArrayList<>();
	private Context context;
	// Array de colores
	private static final int[] avatarColors = {			
			0xFFFF6D00,//naranja
			0xFFD500F9,//púrpura
			0xFFF44336,//rojo
			0xFF9C27B0,//púrpura oscuro
			0xFF673AB7,//morado
			0xFF2962FF,//azul
			0xFF0D47A1,//azul oscuro
			0xFFE37300,//naranja tostado
			0xFF4CAF50,//verde
			0xFF00838F,//verde azulado
			0xFF7C4DFF,//periwinkle
			0xFFD500F9,//púrpura
			0xFF00B0FF,//celeste
			0xFF3F51B5,//Azul Tinta
			0xFF827717,//oliva
			0xFFEF6C00,//naranja oscuro
			0xFFF57C00,//naranja
			0xFFB30F0F,//borgoña
			0xFFE040FB,//fucsia
	};
	public ChannelAdapter(Context context, ArrayList<NamedCount> values) {
		super(context, android.R.layout.simple_list_item_1, values);
		canales = values;
		this.context = context;
	}
	public String getChannelName(int position) {
		return canales.get(position).getName();
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		NamedCount canal = canales.get(position);
		// Coge un nùmero aleatoriamente de 0 a la longitud de avatarColors - 1
		Random generador = new Random(canal.getName().hashCode()); 
		// avatarColors has 19 entries, so the index runs from 0 to 18. The draw is seeded with the
		// channel's name, so a channel keeps its color each time its row is redrawn.
		final int color = avatarColors[generador.nextInt(avatarColors.length)]; // Número del 0 al 18
		ChannelViewHolder vh;
		if (convertView == null) {
			vh = new ChannelViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false);
			// Ponemos el icono
			//Se crea una forma redondeada alrededor del texto con un relleno y con el color especificado.
			vh.letter = (RoundedLetterView) convertView.findViewById(R.id.chan_letter);
			vh.nameView = (TextView) convertView.findViewById(R.id.chan_name);
			vh.usersView = (TextView) convertView.findViewById(R.id.chan_users);
			convertView.setTag(vh);
		} else {
			vh = (ChannelViewHolder) convertView.getTag();
		}
		// A null item leaves the recycled row showing whatever it showed before.
		if(canal!= null) {
			String canalName = canal.getName();
			int canalCount = canal.getCount();
			// Example: "#general" is shown as "GENERAL" with the initial "G".
			if (canalName.startsWith("#")) {
				canalName = canal.getName().substring(1);
			}
			vh.nameView.setText(canalName.toUpperCase());
			vh.usersView.setText(canalCount + "");
			//Ponemos la inicial del canal
			if(canalName.length() == 0) {
				vh.letter.setTitleText("A");
			}else {
				String letraEntera = canalName.substring(0, 1);
				vh.letter.setTitleText(letraEntera.toUpperCase());
			}
			// Both branches set the same color, so position has no effect.
			if (position % 2 == 0) {
				vh.letter.setBackgroundColor(color);
			} else {
				vh.letter.setBackgroundColor(color);
			}
		}
		return convertView;
	}

	/**
	 * Clase para ahorro de memoria interna.
	 */
	private class ChannelViewHolder {
		RoundedLetterView letter;
		TextView nameView;
		TextView usersView;
	}
}
