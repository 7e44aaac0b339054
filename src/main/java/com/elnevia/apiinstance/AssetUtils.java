/*
 * Builds the sorted language set from the word list names that GridUtils.languages finds, and
 * reads the data version from the first line of a stream. Both methods keep no state and pass any
 * IOException on to the caller.
 */
package com.elnevia.apiinstance;

import com.elnevia.VersionNumber;
import com.elnevia.grid.GridUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helpers for ApiInstance: the language set of the assets and the data version.
 */
public final class AssetUtils
{
  private AssetUtils()
  {
  }

  /**
   * @return every language present in the assets, in name order
   */
  public static Set<String> toSet(AssetSource assets) throws IOException
  {
    // A TreeSet drops repeated codes and keeps natural String order, whatever order the assets
    // list them in.
    Set<String> languages = new TreeSet<>();
    for (String language : GridUtils.languages(assets))
    {
      languages.add(language);
    }
    return languages;
  }

  /**
   * Reads the first line of version.txt and closes the stream.
   */
  public static VersionNumber toVersion(InputStream input) throws IOException
  {
    BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
    try
    {
      String line = reader.readLine();
      return new VersionNumber(line == null ? "" : line.trim());
    }
    finally
    {
      // Closing the reader also closes input, even when readLine throws.
      reader.close();
    }
  }
}
