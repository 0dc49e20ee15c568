package es.cyrelin.afilechooser;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;

/**
 * Hosts one FileListFragment per directory and keeps currentPath and the title in step with the
 * fragment back stack. It ends with the chosen file as a file URI, or with RESULT_CANCELED when
 * storage is removed.
 */
public class FileChooserActivity extends FragmentActivity
implements FragmentManager.OnBackStackChangedListener, FileListFragment.Callbacks {

	private FragmentManager fragmentManager;
	private String currentPath;
	/**
	 * Checked once when the class loads. The Up button setup and the menu refresh only run when it
	 * is true.
	 */
	private static final boolean hasActionBar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	/**
	 * Read once when the class loads. It is the starting directory, and the title whenever the
	 * back stack is empty.
	 */
	public static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	// Añade el fragment de la ruta actual.
	private void showFragment()
	{
		FileListFragment fragment = FileListFragment.newInstance(currentPath);
		fragmentManager.beginTransaction()
		.add(android.R.id.content, fragment)
		.commit();
	}
	// Abre y lee el directorio indicado como fragment.
	private void openDirectory(File directory)
	{
		// Set before the fragment is built, because both the new fragment and the back stack entry
		// below take this path.
		currentPath = directory.getAbsolutePath();
		FileListFragment fragment = FileListFragment.newInstance(currentPath);
		fragmentManager.beginTransaction()
		.replace(android.R.id.content, fragment)
		.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN) // Transición de apertura.
		.addToBackStack(currentPath) // Añade la current path de pila.
		.commit();
	}
	// Detecta en la retirada de la tarjeta SD.
	private BroadcastReceiver storageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(context,
					"Se ha retirado o desmontado el almacenamiento.",
					Toast.LENGTH_LONG).show();
			// Losing storage ends the chooser the same way as picking nothing: RESULT_CANCELED
			// with no data.
			finishWithResult(null);
		}
	};
	private void registerStorageReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		// Los avisos de almacenamiento llevan una URI file://.
		filter.addDataScheme("file");
		// Registered in onResume and unregistered in onPause, so every register has exactly one
		// unregister. Unregistering a receiver that is not registered throws.
		registerReceiver(storageReceiver,filter);
	}
	private void finishWithResult(File result)
	{
		if (result != null) {
			Uri uri = Uri.fromFile(result);		
			setResult(RESULT_OK, new Intent().setData(uri));
			finish();
		}
		else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	// Lo desregistramos al pausar la actividad.
	private void unregisterStorageReceiver()
	{
		unregisterReceiver(storageReceiver);
	}
	// Callback cuando cambia la pila de fragments.
	@Override
	public void onBackStackChanged() {
		int stackSize = fragmentManager.getBackStackEntryCount();
		// The top back stack entry gives the path. An empty stack means the root fragment added in
		// onCreate is showing again.
		if (stackSize>0) {
			currentPath =fragmentManager.getBackStackEntryAt(stackSize-1).getName();
		}
		else {
			currentPath = externalStoragePath;
		}
		setTitle(currentPath);
		// Si esta el bar.
		if (hasActionBar) invalidateOptionsMenu();
	}
	// Callback de la interfaz FileListFragment.Callbacks. Ejecutado cuando 
	// se selecciona un item de la lista.
	@Override
	public void onFileSelected(File result) 
	{
		// A null file only shows a toast and the chooser stays open. A directory opens a new
		// fragment, and any other file ends the activity with that file.
		if (result != null) {
			if (result.isDirectory()) {
				openDirectory(result);
			}
			else {
				finishWithResult(result);
			}
		}
		else {
			Toast.makeText(this, "Error al seleccionar el archivo", Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtenemos el gestor de fragments.
		fragmentManager = getSupportFragmentManager();
		fragmentManager.addOnBackStackChangedListener(this);
		// On recreation the fragment manager restores its fragments itself, so the root fragment
		// is only added on a fresh start.
		if (savedInstanceState==null) {
			// Mostrar la vista raiz de los archivos.
			currentPath = externalStoragePath;
			showFragment();
		}
		else {
			// Cogemos estado de la vista.
			currentPath = savedInstanceState.getString("path");
		}
		// Titulo de la ventana.
		setTitle(currentPath);
	}

	// Los menu de la barra, si la hay.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (hasActionBar) {
			// This is the same count used in onBackStackChanged. Up is only enabled when the count
			// is above zero.
			boolean state = fragmentManager.getBackStackEntryCount()>0;
			ActionBar bar = getActionBar();
			bar.setDisplayHomeAsUpEnabled(state);
			bar.setHomeButtonEnabled(state);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isDone = false;
		switch(item.getItemId())
		{
		case android.R.id.home:
			// Home is reported as handled here. Every other item goes to the default handling.
			fragmentManager.popBackStack();
			isDone = true;				
			break;
		default:
			isDone = super.onOptionsItemSelected(item);
			break;
		}
		return isDone;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cuando se pausa la apk.
		unregisterStorageReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cuando se reanuda.
		registerStorageReceiver();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// La llamada, almacena la ruta actual.
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same "path" key.
		outState.putString("path", currentPath);
	}
}
