/*
 * Two helpers that keep no state. One turns the word list file names under wordlists/ into sorted
 * language codes; the other finds a floor index in a sorted long array.
 */
package com.elnevia.grid;

import com.elnevia.apiinstance.AssetSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for the grid loader: the languages in the assets and a floor search on sorted keys.
 */
public final class GridUtils
{
  private static final String SUFFIX = ".wordlist_java";

  private GridUtils()
  {
  }

  /**
   * @return the code of every language with a word list under wordlists/, in name order
   */
  public static Iterable<String> languages(AssetSource assets)
  {
    List<String> languages = new ArrayList<>();
    String[] names = assets.list("wordlists");
    // A null listing is treated as no files.
    if (names != null)
    {
      for (String name : names)
      {
        if (name.endsWith(SUFFIX))
        {
          // Example: "en.wordlist_java" gives "en"; files without the suffix are ignored.
          languages.add(name.substring(0, name.length() - SUFFIX.length()));
        }
      }
    }
    Collections.sort(languages);
    return languages;
  }

  /**
   * @return the index of the greatest element not above key, or -1 if every element is above it
   */
  public static int search(long[] sorted, long key)
  {
    int i = Arrays.binarySearch(sorted, key);
    // binarySearch returns -(insertion point) - 1 on a miss, so -i - 2 is the insertion point
    // minus one. In {10, 20, 30}, key 25 gives -3 and then 1, and key 5 gives -1. With repeated
    // keys, any equal index may come back.
    return i >= 0 ? i : -i - 2;
  }
}
