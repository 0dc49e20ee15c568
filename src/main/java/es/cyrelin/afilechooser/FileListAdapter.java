/*
 * Lists File objects as rows of text with a folder or file icon on the left, for the file chooser.
 * The list is swapped in whole by setFiles or emptied by clear, each followed by
 * notifyDataSetChanged so the list view redraws.
 */
package es.cyrelin.afilechooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import es.cyrelin.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter
{ 
	private final LayoutInflater inflater;
	private List<File> files = new ArrayList<File>();
    public FileListAdapter(Context context)
	{
		inflater = LayoutInflater.from(context);
	}
	public File getFile(int position)
	{
		return files.get(position);
	}
	public void clear()
	{
		files.clear();
		notifyDataSetChanged();
	}
	public void setFiles(List<File> newFiles)
	{//esto lo llamaremos desde el cargador...
		// The given list is kept, not copied, so a later clear() empties that same list.
		files = newFiles;//aqui los ponemos en el adaptador
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return files.size();
	}
	@Override
	public Object getItem(int position) {
		return getFile(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	//esto es para ponerle el icono de carpeta o de archivo a cada fila.
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View fila = convertView;
		TextView text = null;
		if (fila==null) {
			fila = inflater.inflate(R.layout.item_file, parent, false);		
		}
		// The root of item_file is itself the TextView, so the row is cast directly.
		text = (TextView)fila;
		File file = getFile(position);
		text.setText(file.getName());
		int drawable = file.isDirectory() ? R.drawable.ic_folder : R.drawable.ic_file;
		text.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0,0);			
		return fila;
	}
}
