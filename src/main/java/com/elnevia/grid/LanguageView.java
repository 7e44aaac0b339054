package com.elnevia.grid;

/**
 * <p>
 * A view of a WordIndex for a specific language.
 * </p>
 */
final class LanguageView implements PositionLookup
{
  /**
   * <p>
   * The index which the language view is for.
   * </p>
   */
  private WordIndex index;

  /**
   * <p>
   * The language code for the view.
   * </p>
   */
  private String languageCode;

  /**
   * <p>
   * The word block list for the view.
   * </p>
   */
  private short[] words;

  /**
   * <p>
   * Creates a language view of the given index.
   * </p>
   */
  LanguageView(WordIndex index, String languageCode)
  {
    this.index = index;
    this.languageCode = languageCode;
    // The words are resolved once here: null if the language was never added. A later putLanguage
    // for the same code is not seen.
    this.words = index.wordsByLanguage.get(languageCode);
  }

  @Override
  public final long distance(int column, int row)
  {
    return index.distance(words, column, row);
  }

  @Override
  public final GridPosition locate(long distance)
  {
    return index.locate(words, distance);
  }
}
