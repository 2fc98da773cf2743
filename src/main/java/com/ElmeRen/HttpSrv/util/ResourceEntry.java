/*
 * Holds one loaded resource's bytes with its name, path and the modification time captured at
 * construction, so callers can later test staleness and count users. One constructor takes bytes
 * already loaded and reads the time from a TimestampProvider; the other reads a whole file and
 * takes the file's own modification time. isUpToDate compares the provider's current time with the
 * captured one, and retain and release adjust a counter whose new value release returns.
 */
package com.ElmeRen.HttpSrv.util;

import com.ElmeRen.HttpSrv.clsLdr.TimestampProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceEntry {
  //resource bytes
  public byte[] content;

  /*source of the modification time*/
  private final TimestampProvider loader;

  public final long lastModified;

  /*file location*/
  private final String path;

  public final String getName() {
      return name;
  }

  private final String name;

  public final String getPath() {
      return path;
  }

  /*marker to test whether resource can be freed*/
  private int refCount;

  public final void retain() {
      refCount++;
  }

  public final int release() {
      refCount--;
      return refCount;
  }

  public ResourceEntry(TimestampProvider data,byte[] ct, String name, String path) {
    this.loader = data;
    this.path = path;
    this.refCount = 0;
    this.lastModified = data.getTimestamp();

    this.name = name;
    this.content = ct;
  }

  public final boolean isUpToDate() {
    return loader.getTimestamp() == lastModified;
  }

  public ResourceEntry(File srcFile, String name,String path) throws IOException {
        loader = new FileTimestampProvider(this, srcFile);
        this.path = path;
        this.refCount = 0;
        this.lastModified = srcFile.lastModified();

        this.name = name;
        content = new byte[(int) srcFile.length()];

        if (content == null)
            throw new IOException("out of memory");

        InputStream in = new FileInputStream(srcFile);
        int bytesRead = 0;

      try {
          // Reads until the file's length is reached or read returns no bytes; a short read leaves
          // bytesRead below content.length, which the check after the loop reports as a changed
          // file.
          while (bytesRead < srcFile.length()) {
              int read = in.read(content, bytesRead,
                                 content.length - bytesRead);
              if (read > 0) {
                  bytesRead += read;
              }
              else {
                  break;
              }
          }
      }
      finally {
          in.close();
      }

        if (bytesRead != content.length)
            throw new IOException("file might been changed" + srcFile);
    }
}
