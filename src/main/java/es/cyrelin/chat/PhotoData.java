/*
 * Holds the fields of a chosen photo exactly as the constructor receives them; only the URI is
 * derived.
 */
package es.cyrelin.chat;

import android.net.Uri;

import java.io.File;

/**
 * A photo chosen for upload; the size is the text of its megabytes.
 */
public class PhotoData {
  private final File file;
  private final String name;
  private final String path;
  private final String extension;
  private final String size;

  public PhotoData(File file, String name, String path, String extension, String size) {
    this.file = file;
    this.name = name;
    this.path = path;
    this.extension = extension;
    this.size = size;
  }

  /**
   * The URI is built from the file object on each call, apart from the path string stored beside
   * it.
   */
  public Uri getUri() {
    return Uri.fromFile(file);
  }

  public String getName() {
    return name;
  }

  public String getPath() {
    return path;
  }

  public String getExtension() {
    return extension;
  }

  public String getSize() {
    return size;
  }
}
