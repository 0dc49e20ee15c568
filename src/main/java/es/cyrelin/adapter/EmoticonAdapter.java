/*
 * Feeds a grid with one image per emoticon, taking each picture from the emoticon's resource id.
 * Items are looked up by position, and getItem gives the emoticon's code string rather than the
 * object.
 */
package es.cyrelin.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import es.cyrelin.R;
import es.cyrelin.widget.Emoticon;

import java.util.ArrayList;

/**
 * Adaptador para un grid de iconos(emoticonos).
 */
public class EmoticonAdapter extends BaseAdapter {

	private ArrayList<Emoticon> iconos = new ArrayList<>();
	private Activity activity;

	public EmoticonAdapter(Activity activity, ArrayList<Emoticon> values){
		this.activity = activity;
		// The caller's list itself is kept, replacing the empty one made at the field.
		iconos = values;
	}

	public String getEmoticonName(int position) {
		return iconos.get(position).getCode();
	}

	public String getEmoticonLabel(int position) {
		return iconos.get(position).getCode();
	}

	@Override
	public int getCount() {
		return iconos.size();
	}

	@Override
	public Object getItem(int position) {
		return getEmoticonName(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		LayoutInflater inflater = activity.getLayoutInflater();
		EmoticonViewHolder h;
		// A recycled view already carries its holder in the tag; only a new view is inflated and
		// searched for the icon.
		if(vi == null) {
			h = new EmoticonViewHolder();
            vi = inflater.inflate(R.layout.item_emoticon, null);
            h.icon = (ImageView)vi.findViewById(R.id.icono);
			vi.setTag(h);
		}else{
			h = (EmoticonViewHolder) vi.getTag();
		}
			h.icon.setImageResource(iconos.get(position).getResId());
		return vi;
	}
	/**
	 * Clase para ahorro de memoria interna.
	 */
	private class EmoticonViewHolder {
		ImageView icon;
	}
}
