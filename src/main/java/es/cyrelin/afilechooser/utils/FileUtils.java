package es.cyrelin.afilechooser.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;

/**
 * Helpers for choosing a file: the GET_CONTENT intent, the path behind a chosen URI, and the
 * filters and order that FileListLoader lists a directory with.
 */
public class FileUtils {

	// Solo directorios.
	public static final FileFilter dirFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isDirectory();
		}
	};

	// Solo archivos.
	public static final FileFilter fileFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isFile();
		}
	};

	// Orden alfabético, sin distinguir mayúsculas.
	public static final Comparator<File> comparator = new Comparator<File>() {
		@Override
		public int compare(File f1, File f2) {
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	};

	public static Intent createGetContentIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		return intent;
	}

	/**
	 * The extension with its dot, for example ".jpg"; null for a null path, "" when there is none.
	 */
	public static String getExtension(String path) {
		if (path == null) return null;
		int dot = path.lastIndexOf('.');
		return dot >= 0 && dot > path.lastIndexOf('/') ? path.substring(dot) : "";
	}

	/**
	 * The file path behind a file URI, or behind a content URI that gives one; null otherwise.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) return cursor.getString(0);
				} finally {
					cursor.close();
				}
			}
		}
		return null;
	}
}
