/*
 * Gives the SDK access to host assets by relative path: it lists paths and opens them as streams
 * or random-access files.
 */
package com.elnevia.apiinstance;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public interface AssetSource {
  String[] list(String path);

  InputStream open(String path) throws FileNotFoundException;

  RandomAccessFile openAsRandomAccessFile(String path) throws FileNotFoundException;
}
