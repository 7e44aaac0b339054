/*
 * Loads every asset needed for lookups in one language and hands the results to the lookup methods
 * inherited from BaseSuggester. The constructor reads shared data first: the available language
 * set, the grid data, the English word list, the reverse geocoder with English city names, and the
 * character table. It then loads the requested language's word list and city names, builds its
 * autosuggest engine and reads the version. The getters serve these objects. checkLanguage rejects
 * a language missing from the assets, and one that isn't the loaded language.
 */
package com.elnevia.apiinstance;

import com.elnevia.VersionNumber;
import com.elnevia.autosuggest.AutoSuggester;
import com.elnevia.common.chars.CharTable;
import com.elnevia.common.words.EncryptedWordList;
import com.elnevia.common.words.WordList;
import com.elnevia.grid.PositionLookup;
import com.elnevia.grid.WordIndex;
import com.elnevia.grid.WordListLoader;
import com.elnevia.errors.ClientRuntimeException;
import com.elnevia.index.CityLookup;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/** Create an instance to perform address lookups in one loaded language. */
public class ApiInstance extends BaseSuggester {
  /**
   * Languages found in the assets; checkLanguage uses this set to tell an unknown language apart
   * from one that exists but isn't loaded.
   */
  private final Set<String> languages;

  private final WordIndex gridProvider;
  /**
   * Kept apart from the loaded list so getWordlist("en") can answer even when another language is
   * loaded.
   */
  private final EncryptedWordList englishWordlist;

  // the loaded language
  private String language;
  private EncryptedWordList wordlist;
  private AutoSuggester autosuggestEngine;

  private CityLookup reverseGeocoder;
  private CharTable normaliser;

  /**
   * @param defaultLanguage the language that you wish to load.
   * @param assetSource allows the SDK to access resources on the host platform for loading.
   * @throws IOException if loading a resource fails.
   * @throws ClassNotFoundException if loading the grid data fails.
   */
  public ApiInstance(String defaultLanguage, AssetSource assetSource)
      throws IOException, ClassNotFoundException {

    languages = AssetUtils.toSet(assetSource);

    gridProvider = WordListLoader.load(assetSource);

    englishWordlist = EncryptedWordList.open(assetSource.open("wordlists/en.wordlist_java"));

    reverseGeocoder =
      new CityLookup(
        assetSource.openAsRandomAccessFile("reversegeocode/kd_tree_low_memory.data"),
        assetSource
          .open(
            "reversegeocode/cities10000.countries.txt"));
    // English names are registered here for every instance, so when English is the requested
    // language its stream below is closed instead of registered again.
    reverseGeocoder.register("en", assetSource.open("reversegeocode/en.cities.txt"));

    normaliser = new CharTable(assetSource.open("normalisation/ntable.bin"));

    // Starting from null means the comparison below succeeds for any requested language, and there
    // is no earlier language to unregister.
    this.language = null;
    String lang = defaultLanguage;
    String wordlistAddress = "wordlists/" + lang + ".wordlist_java";
    // Both streams are opened before the language check, so a missing asset for the language
    // throws before the engine is built.
    InputStream wordlistStream = assetSource.open(wordlistAddress);

    String reverseGeocodeAddress = "reversegeocode/" + lang + ".cities.txt";

    InputStream reverseGeocodeStream = assetSource.open(reverseGeocodeAddress);

    if (!lang.equals(this.language)) {

      if (this.language != null && !this.language.equals("en")) {
        reverseGeocoder.unregister(this.language);
      }

      this.language = lang;
      if (lang.equals("en")) {
        // Reuses the already loaded English list instead of reading the stream, which is closed.
        wordlist = englishWordlist;
        wordlistStream.close();
      } else {
        wordlist = EncryptedWordList.open(wordlistStream);
      }

      // The engine pairs the loaded list with the grid for the same language and the shared
      // normaliser.
      this.autosuggestEngine = new AutoSuggester(wordlist,
        gridProvider.forLanguage(lang),
        normaliser);

      if (!lang.equals("en")) {

        reverseGeocoder.register(lang, reverseGeocodeStream);
      } else {
        // English names were registered above
        reverseGeocodeStream.close();
      }
    }

    // Stored in the version field inherited from BaseSuggester.
    version = AssetUtils.toVersion(assetSource.open("version.txt"));
  }

  /**
   * @return the set of loaded languages
   */
  @Override
  public final Set<String> getLanguages() {
    // A new set holding only the loaded language, so findPosition searches that language alone.
    Set<String> set = new HashSet<>();
    set.add(language);
    return set;
  }

  @Override
  final void checkLanguage(String lang) throws ClientRuntimeException {
    // With assets for "en" and "de" and "de" loaded, "fr" fails as unknown, while "en" fails as
    // not loaded.
    if (!languages.contains(lang)) {
      throw new ClientRuntimeException("Unknown language: " + lang);
    } else if (!lang.equals(this.language)) {
      throw new ClientRuntimeException("Language not loaded: "
        + lang);
    }
  }

  @Override
  final CityLookup getReverseGeocoder() {
    return reverseGeocoder;
  }

  @Override
  final WordList getWordlist(String language) {
    EncryptedWordList wordlist;

    // "en" is served even when another language is loaded. Any other language must be the loaded
    // one, and that is checked only when assertions are enabled.
    if (language.equals("en")) {
      wordlist = englishWordlist;
    } else {
      assert(language.equals(this.language));
      wordlist = this.wordlist;
    }

    return wordlist;
  }

  @Override
  final AutoSuggester getAutosuggestEngine(String language) {
    assert(language.equals(this.language));
    return autosuggestEngine;
  }

  @Override
  final CharTable getNormaliser() {
    return normaliser;
  }

  @Override
  final PositionLookup getGridSystem(String language) {
    // Not limited to the loaded language.
    return gridProvider.forLanguage(language);
  }

  /**
   * @return the loaded language
   */
  public final String getLanguage() {
    return this.language;
  }

  /**
   * @return the version number
   */
  public final VersionNumber getVersion() {
    return version;
  }
}
