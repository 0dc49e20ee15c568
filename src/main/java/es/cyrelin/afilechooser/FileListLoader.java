package es.cyrelin.afilechooser;

import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import es.cyrelin.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists one directory on a background thread: folders first, then files, each group sorted with
 * FileUtils.comparator. A FileObserver watches the directory for changes.
 */
public class FileListLoader extends AsyncTaskLoader
{
	private String path;
	private List<File> files;
	private FileObserver observer;
	public FileListLoader(Context context, String newPath)
	{
		super(context);
		path = newPath;
	}
	
	public void cancelFiles(List<File> archivos) 
	{
		super.onCanceled(archivos);
		stopObserving(archivos);
	}
	
	/**
	 * The list argument is not used. Any call stops the single observer.
	 */
	protected void stopObserving(List<File> mFiles) {
		if (observer!=null) {
			observer.stopWatching();
			observer = null;
		}
	}

	@Override
	public void onCanceled(Object archivos) {
		cancelFiles((List<File>) archivos);
	}

	/**
	 * listFiles returns null for a missing or unreadable path. Both groups are then skipped, so
	 * the result is empty but never null.
	 */
	public List<File> scanFiles() {
		ArrayList<File> result = new ArrayList<File>();
		File inFile = new File(path);
		//leer directorios primero
		File[] dirs = inFile.listFiles(FileUtils.dirFilter);
		if (dirs!=null) {
			Arrays.sort(dirs,FileUtils.comparator);
			for(File dir:dirs)
			{
				result.add(dir);
			}
		}
		File[] files = inFile.listFiles(FileUtils.fileFilter);
		if (files!=null) {
			Arrays.sort(files,FileUtils.comparator);
			for(File file:files)
			{
				result.add(file);
			}
		}
		return(result);
	}

	@Override//carga la lista en segundo plano...
	public Object loadInBackground() {
		return scanFiles();
	}
	
	@Override//aqui se hace lo de las observaciones...
	protected void onStartLoading() {
		if (files!=null) deliverFiles(files);
		if (observer==null) {//si no hay observador...
			// One observer per loader, created on the first run and reused after that. It reacts
			// to changes inside the directory and to the directory itself being moved or deleted.
			observer = new FileObserver(path, FileObserver.MODIFY | FileObserver.MOVED_FROM | FileObserver.MOVED_TO
					| FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF) {
				
				@Override
				public void onEvent(int event, String path) {
					// FileObserver calls onEvent on its own thread; the loader hears of it on the
					// main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							onContentChanged();
						}
					});
				}
			};
		}
		observer.startWatching();
		if (takeContentChanged() || files==null) {
			forceLoad();
		}
	}
	
	public void deliverFiles(List<File> archivos) 
	{
		if (isReset()) {
			stopObserving(archivos);
		}
		else {
			// An earlier list is replaced; the observer keeps watching the directory.
			files = archivos;
			if (isStarted()) {
				super.deliverResult(archivos);
			}
		}
	}
	
	@Override
	public void deliverResult(Object archivos) {
		deliverFiles((List<File>) archivos);
	}
	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	@Override
	protected void onReset() {
		onStopLoading();
		if (files!=null) {
			stopObserving(files);
			// With files cleared, the condition at the end of onStartLoading() holds on its next run.
			files=null;
		}
	}
}
