/*
 * Shows one directory's contents in a list fragment and hands the clicked entry to the hosting
 * activity. newInstance stores the path in the arguments, onCreate reads it back (the external
 * storage root if there are none), and onActivityCreated starts loader 0, whose FileListLoader
 * reads that path. When loading ends the files go into the adapter and the list appears; a loader
 * reset empties it. The host must implement Callbacks, or attaching fails.
 */
package es.cyrelin.afilechooser;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.List;

public class FileListFragment extends ListFragment
implements LoaderManager.LoaderCallbacks<List<File>>{
    /**
     * LLamada se callbacks de la activdad.Llamamos al seleccionar el archivo.
     */
    public interface Callbacks {
        public void onFileSelected(File fileSelected);
    }
    private String currentPath;
    private FileListAdapter adapter;
    private Callbacks callbacks; // Actividad que recibe el archivo seleccionado.
    public static FileListFragment newInstance(String path)
    {
    	FileListFragment fragment = new FileListFragment();
    	
    	Bundle b = new Bundle();
    	b.putString("path", path);
    	
    	fragment.setArguments(b);
    	return(fragment);
    }
	@Override
	public void onLoaderReset(Loader<List<File>> cargador) {//cuando se reinicia el cargador
		adapter.clear();
	}
	@Override
	public void onLoadFinished(Loader<List<File>> cargador,
			List<File> archivos) {//cuando se completa el refrescado de la lista
			adapter.setFiles(archivos);
		if (isResumed()) {//esto esta en el V4 del Andoid.
			setListShown(true);
		}
		else{
			setListShownNoAnimation(true);
		}
	}
	@Override//cuando el lsitview se pince en un archivo hay que cambiar la ruta actual. 
	public void onListItemClick(ListView list, View item, int position, long id) 
	{
		FileListAdapter adapter = (FileListAdapter)list.getAdapter();
		if (adapter != null) {
			File file = adapter.getFile(position);
			// currentPath now holds the clicked entry, which may be a file rather than a
			// directory.
			currentPath = file.getAbsolutePath();
			// callbacks is set in onAttach, which runs before any click can reach the list.
			callbacks.onFileSelected(file);
		}
	}
	@Override
    public Loader<List<File>> onCreateLoader(int id, Bundle args)
	{
		return(new FileListLoader(getActivity(), currentPath));
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		setEmptyText("Directorio vacío");
		setListAdapter(adapter);
		
		// The list stays hidden, with the progress indicator showing, until onLoadFinished reveals
		// it.
		setListShown(false);
		
		getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			callbacks = (Callbacks)activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the activity.
			throw new ClassCastException(activity.toString() + " must implement FileListFragment.Callbacks");			
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		adapter = new FileListAdapter(getActivity());
		
		currentPath = getArguments()!=null ? 
				getArguments().getString("path") : Environment.getExternalStorageDirectory().getAbsolutePath(); 
	}

	
}
