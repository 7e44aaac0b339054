package com.elnevia.apiinstance;

import com.elnevia.InvalidThreeWordAddressException;
import com.elnevia.ModeFlags;
import com.elnevia.VersionNumber;
import com.elnevia.autosuggest.AutoSuggester;
import com.elnevia.autosuggest.clip.ClipNone;
import com.elnevia.autosuggest.clip.IClip;
import com.elnevia.common.LatLng;
import com.elnevia.common.address.AddressParser;
import com.elnevia.common.geo.GeoDistance;
import com.elnevia.common.chars.CharTable;
import com.elnevia.common.words.WordList;
import com.elnevia.grid.Encoder;
import com.elnevia.grid.GridSquare;
import com.elnevia.grid.PositionLookup;
import com.elnevia.grid.WordTriple;
import com.elnevia.errors.ClientRuntimeException;
import com.elnevia.index.City;
import com.elnevia.index.CityLookup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Shared lookup logic. Subclasses supply the word lists, grids, autosuggest engines and the
 * language check.
 */
abstract class BaseSuggester implements ApiInstanceBase {
  protected VersionNumber version;
  /**
   * Mode handed to the AddressParser built in findPosition.
   */
  private static final int ADDRESS_MODE = ModeFlags.modeStrict;

  private final Encoder geoCalculator;

  public BaseSuggester() {
    geoCalculator = new Encoder();
  }

  /**
   * Keeps count within 1 to 20. For example, 0 becomes 1, 25 becomes 20 and 7 stays 7.
   */
  private static int clampCount(int count) {
    return Math.min(Math.max(count, 1), 20);
  }

  /** Turns autosuggest candidates into suggestions with their country and nearest place. */
  private List<Suggestion> buildSuggestions(String lang, List<com.elnevia.autosuggest.Suggestion> candidates) {
    CityLookup rev = getReverseGeocoder();

    List<Suggestion> ret = new ArrayList<>();
    for (com.elnevia.autosuggest.Suggestion candidate : candidates) {
      Double distance = candidate.distance;
      double score = candidate.score;

      // Every candidate must yield a city here, because its country code and name are read
      // directly.
      City city = rev.findCity(lang, candidate.latLng, 1000000);

      // Words are joined with '.'. Distance is divided by 1000 and rounded half up, so 1499 gives
      // 1 and 1500 gives 2. A null distance gives 0.
      ret.add(
          new Suggestion(
              candidate.words[0] + "." + candidate.words[1] + "." + candidate.words[2],
              candidate.latLng,
              score,
              distance == null ? 0 : (int) (distance / 1000 + 0.5d),
              city.countryCode.toLowerCase(),
              city.detailedName));
    }
    return ret;
  }

  /**
   * Combines an exact three word address match with autosuggest results, focused on {@code
   * center} when one is given.
   *
   * @param rawInputString three words separated by '.', the last of which may be partial.
   * @param center focus point, or null.
   * @param lang two letter language code.
   * @return {@link Blend}
   * @throws InvalidThreeWordAddressException when an invalid three word address is passed.
   */
  private List<Blend> blend(String rawInputString, LatLng center, String lang)
      throws InvalidThreeWordAddressException, ClientRuntimeException {
    checkLanguage(lang);

    W3wPosition bestCurrent = null;
    boolean isExists = false;
    // Exact lookup runs only for three complete words of three or more letters. isExists is set
    // even when findPosition finds nothing.
    if (rawInputString.matches("^\\p{L}{3,}+\\.\\p{L}{3,}+\\.\\p{L}{3,}+$")) {
      bestCurrent = findPosition(rawInputString); // otherwise NULL
      isExists = true;
    }
    List<Suggestion> bestAutos = null;
    List<Suggestion> bestFocusedAutos = null;
    List<Blend> blendResult = new ArrayList<>();
    boolean autoSeeding = false;
    IClip iClip = new ClipNone();
    // The last word may be a single letter, so partial input is only autosuggested. Any input
    // matching the pattern above also matches this one.
    if (rawInputString.matches("^\\p{L}{3,}+\\.\\p{L}{3,}+\\.\\p{L}{1,}+$")) {
      if (center != null) {
        bestFocusedAutos = autosuggest(rawInputString, lang, center, iClip); // otherwise NULL
      }
      bestAutos = autosuggest(rawInputString, lang, null, iClip); // otherwise NULL
      autoSeeding = true;
    }
    // The first pattern implies the second, so bestAutos is set inside this block and
    // bestFocusedAutos is set whenever center is. Each branch yields three entries, or fewer
    // without an exact match when autosuggest has fewer; if none applies, the list stays empty.
    if (isExists || autoSeeding) {
      // Exact match with a focus: slot 0 holds the exact address, followed by two suggestions.
      if (center != null
          && bestCurrent != null
          && bestAutos.size() > 0
          && bestFocusedAutos.size() > 0) {
        blendResult.add(new Blend(bestCurrent));
        boolean insertedAutosuggest = false;
        Iterator<Suggestion> it = bestFocusedAutos.iterator();
        while (it.hasNext()) {
          Suggestion suggestion = it.next();
          // A focused suggestion naming the exact address replaces slot 0 and is removed so it is
          // not listed twice.
          if (suggestion.words.equals(bestCurrent.threeWordAddr)) {
            insertedAutosuggest = true;
            blendResult.set(0, new Blend(suggestion, bestCurrent));
            it.remove();
          }
        }
        it = bestAutos.iterator();
        while (it.hasNext()) {
          Suggestion suggestion = it.next();
          // The same match in the unfocused list replaces slot 0 again, now with the distance from
          // center. insertedAutosuggest is left unchanged here.
          if (suggestion.words.equals(bestCurrent.threeWordAddr)) {
            double distanceInKM = GeoDistance.haversineDistance(center, suggestion.latLng);
            blendResult.set(0, new Blend(suggestion, bestCurrent, distanceInKM));
            it.remove();
          }
        }
        // These reads assume the lists still hold enough entries after the removals: one focused
        // and up to two unfocused.
        if (!insertedAutosuggest) {
          blendResult.add(new Blend(bestFocusedAutos.get(0), lang));
          int nextIndex =
              bestFocusedAutos.get(0).words.equals(bestAutos.get(0).words)
                  ? 1
                  : 0; // skip the best match if it repeats the best focused one
          double distanceInKM =
              GeoDistance.haversineDistance(center, bestAutos.get(nextIndex).latLng);
          blendResult.add(new Blend(bestAutos.get(nextIndex), lang, distanceInKM));
        } else {
          double distanceInKM = GeoDistance.haversineDistance(center, bestAutos.get(0).latLng);
          blendResult.add(new Blend(bestAutos.get(0), lang, distanceInKM));
          distanceInKM = GeoDistance.haversineDistance(center, bestAutos.get(1).latLng);
          blendResult.add(new Blend(bestAutos.get(1), lang, distanceInKM));
        }
      } else if (center != null
          && bestCurrent == null
          && bestAutos.size() > 0
          && bestFocusedAutos.size() > 0) {
        blendResult.add(new Blend(bestFocusedAutos.get(0), lang));
        int nextIndex = bestFocusedAutos.get(0).words.equals(bestAutos.get(0).words) ? 1 : 0;
        if (nextIndex < bestAutos.size()) {
          double distanceInKM =
              GeoDistance.haversineDistance(center, bestAutos.get(nextIndex).latLng);
          blendResult.add(new Blend(bestAutos.get(nextIndex), lang, distanceInKM));
          nextIndex++;
          if (nextIndex < bestAutos.size()
              && bestFocusedAutos.get(0).words.equals(bestAutos.get(nextIndex).words)) {
            // skip the best focused match
            nextIndex++;
          }
          if (nextIndex < bestAutos.size()) {
            distanceInKM = GeoDistance.haversineDistance(center, bestAutos.get(nextIndex).latLng);
            blendResult.add(new Blend(bestAutos.get(nextIndex), lang, distanceInKM));
          }
        }
      } else if (center == null && bestCurrent != null && bestAutos.size() > 0) {
        blendResult.add(new Blend(bestCurrent));
        Iterator<Suggestion> it = bestAutos.iterator();
        while (it.hasNext()) {
          Suggestion k = it.next();
          if (k.words.equals(bestCurrent.threeWordAddr)) {
            blendResult.set(0, new Blend(k, bestCurrent));
            it.remove();
          }
        }
        blendResult.add(new Blend(bestAutos.get(0), lang));
        blendResult.add(new Blend(bestAutos.get(1), lang));
      } else if (center == null && bestCurrent == null
          && bestAutos.size() > 0)
      {
        for (int i = 0; i < 3 && i < bestAutos.size(); i++) {
          blendResult.add(new Blend(bestAutos.get(i), lang));
        }
      }
    }
    if (bestCurrent != null) {
      Blend best = blendResult.get(0);
      // When slot 0 lacks a country, it is rebuilt with the country and nearest place of the city
      // found at its position.
      if (best.country == null) {
        // Add detail to country and nearestPlace details
        City details = getReverseGeocoder().findCity(best.lang, best.latLng, 1000000);
        double distanceInKM = best.distanceInKM;
        // A distance of exactly 0 is treated as not yet measured and is recomputed from center.
        // The Suggestion keeps the old value; the Blend gets the new one.
        if (center != null && best.distanceInKM == 0.f) {
          distanceInKM = GeoDistance.haversineDistance(center, best.latLng);
        }
        Suggestion suggestion =
            new Suggestion(
                best.threeWordAddress,
                best.latLng,
                0,
                best.distanceInKM,
                details.countryCode.toLowerCase(),
                details.detailedName);
        blendResult.set(0, new Blend(suggestion, bestCurrent, distanceInKM));
      }
    }
    return blendResult;
  }

  /**
   * @param point1 a geocoordinate.
   * @param point2 a geocoordinate.
   * @return the distance between the two coordinates.
   */
  public double distanceBetween(LatLng point1, LatLng point2) {
    return GeoDistance.haversineDistance(point1, point2);
  }

  /**
   * @param rawInputString a three word address.
   * @param point a geocoordinate.
   * @return the distance from the centre of the address's square to the point, or -0.0 if the
   *     address isn't found.
   * @throws InvalidThreeWordAddressException if the input string was invalid.
   */
  public double distanceToWords(String rawInputString, LatLng point)
      throws InvalidThreeWordAddressException {
    W3wPosition bestPosition = findPosition(rawInputString);
    // -0.0 equals 0.0 under ==, so a missing address is told apart from a zero distance only with
    // Double.compare or the sign bit.
    return bestPosition != null ? distanceBetween(bestPosition.centreLatLng, point) : -0.0;
  }

  /**
   * Converts a geocoordinate to the three word address of its square. English words are used
   * when the square's word indices are beyond the language's word list.
   *
   * @param point a geocoordinate
   * @param lang two letter language code.
   * @return a {@link W3wPosition}
   */
  public W3wPosition convertToPosition(LatLng point, String lang) {
    checkLanguage(lang);
    double lat = point.lat;
    double lng = point.lng;
    // Only values beyond ±90 are wrapped. For example, 100 becomes (190 % 180) - 90 = -80 and -100
    // becomes 80 (% keeps the sign, hence the + 180).
    if (lat > 90.f || lat < -90.f) {
      // wrap an out-of-range latitude
      lat = (((lat + 90.f) % 180f + 180f) % 180f) - 90.f;
    }
    // For example, 190 becomes (370 % 360) - 180 = -170, and -190 becomes 170.
    if (lng > 180.f || lng < -180.f) {
      // wrap an out-of-range longitude
      lng = (((lng + 180.f) % 360.f + 360.f) % 360.f) - 180.f;
    }
    LatLng lloc = new LatLng(lat, lng);

    PositionLookup grid = getGridSystem(lang);
    WordTriple indices = geoCalculator.encode(grid, lloc.lat, lloc.lng);

    WordList wordList = getWordlist(lang);
    int listLength = wordList.size();
    W3wPosition returnPosition;

    // Indices outside the language's list fall back to English words, so the English list must
    // cover every index. lang is still reported as the requested language.
    if (indices.first < listLength && indices.second < listLength && indices.third < listLength) {
      List<String> words =
          Arrays.asList(
              wordList.wordAt(indices.first),
              wordList.wordAt(indices.second),
              wordList.wordAt(indices.third));

      AddressParser parser = new AddressParser(words);
      // The square comes from the wrapped coordinate, not from the word indices.
      GridSquare square = geoCalculator.toGridSquare(lloc.lat, lloc.lng);
      returnPosition =
          new W3wPosition(
              parser.getAddress(),
              square.toLatLng(),
              lang,
              square.getSouth(),
              square.getWest(),
              square.getNorth(),
              square.getEast());

    } else {
      WordList englishWordList = getWordlist("en");
      List<String> words =
          Arrays.asList(
              englishWordList.wordAt(indices.first),
              englishWordList.wordAt(indices.second),
              englishWordList.wordAt(indices.third));

      AddressParser parser = new AddressParser(words);
      GridSquare square = geoCalculator.toGridSquare(lloc.lat, lloc.lng);
      returnPosition =
          new W3wPosition(
              parser.getAddress(),
              square.toLatLng(),
              lang,
              square.getSouth(),
              square.getWest(),
              square.getNorth(),
              square.getEast());
    }
    return returnPosition;
  }

  /**
   * @param rawInputString three words separated by '.', the last of which may be partial.
   * @param center focus point.
   * @param lang two letter language code.
   * @return {@link Blend}
   * @throws ClientRuntimeException if the language is unknown or isn't loaded.
   * @throws InvalidThreeWordAddressException when an invalid three word address is passed.
   */
  public List<Blend> blendAt(String rawInputString, LatLng center, String lang)
      throws InvalidThreeWordAddressException, ClientRuntimeException {
    return blend(rawInputString, center, lang);
  }

  /**
   * @param rawInputString three words separated by '.', the last of which may be partial.
   * @param lang two letter language code.
   * @return {@link Blend}
   * @throws ClientRuntimeException if the language is unknown or isn't loaded.
   * @throws InvalidThreeWordAddressException when an invalid three word address is passed.
   */
  public List<Blend> blendWords(String rawInputString, String lang)
      throws InvalidThreeWordAddressException, ClientRuntimeException {

    return blend(rawInputString, null, lang);
  }

  /**
   * @param rawInputString string realized in autosuggest: contains only the '.' character as
   *     delimiter
   * @param lang two letter language code.
   * @param focus {@link LatLng}
   * @param clip {@link IClip}
   * @return {@link Suggestion}
   * @throws ClientRuntimeException if the language is unknown or isn't loaded.
   */
  public List<Suggestion> autosuggest(
      String rawInputString, String lang, LatLng focus, IClip clip)
      throws InvalidThreeWordAddressException, ClientRuntimeException {
    // Defaults to three suggestions.
    return autosuggest(rawInputString, lang, focus, clip, 3);
  }

  /**
   * @param rawInputString string realized in autosuggest: contains only the '.' character as
   *     delimiter
   * @param lang two letter language code.
   * @param focus {@link LatLng}
   * @param clip {@link IClip}
   * @param count number of suggestions required, clamped to the range 1 to 20.
   * @return {@link Suggestion}
   * @throws ClientRuntimeException if the language is unknown or isn't loaded.
   */
  public List<Suggestion> autosuggest(
      String rawInputString, String lang, LatLng focus, IClip clip, int count)
      throws InvalidThreeWordAddressException, ClientRuntimeException {

    checkLanguage(lang);

    AutoSuggester app = getAutosuggestEngine(lang);
    return buildSuggestions(lang, app.suggest(rawInputString, focus, clip, clampCount(count)));
  }

  /**
   * @param locationA a geocoordinate.
   * @param locationB a geocoordinate.
   * @return the distance between the two coordinates.
   */
  public double distanceBetweenKm(LatLng locationA, LatLng locationB) {
    // Uses sphericalDistance, whereas distanceBetween uses haversineDistance, so the two methods
    // may return different values for the same points.
    return GeoDistance.sphericalDistance(locationA, locationB);
  }

  /**
   * @param rawInputString a three word address.
   * @param point a geocoordinate.
   * @return the distance from the centre of the address's square to the point, or -0.0 if the
   *     address isn't found.
   */
  public double distanceToWordsKm(String rawInputString, LatLng point)
      throws InvalidThreeWordAddressException {
    W3wPosition bestPosition = findPosition(rawInputString);
    return bestPosition != null ? distanceBetweenKm(bestPosition.centreLatLng, point) : -0.0;
  }

  /**
   * @param rawInputString string realized in autosuggest: contains only the '.' character as
   *     delimiter
   * @param lang two letter language code.
   * @param focus {@link LatLng}
   * @param clip {@link IClip}
   * @return {@link Suggestion}
   * @throws ClientRuntimeException if the language is unknown or isn't loaded.
   */
  public List<Suggestion> autosuggestJson(
      String rawInputString, String lang, LatLng focus, IClip clip) throws ClientRuntimeException {
    return autosuggestJson(rawInputString, lang, focus, clip, 3);
  }

  /**
   * @param rawInputString string realized in autosuggest: contains only the '.' character as
   *     delimiter
   * @param lang two letter language code.
   * @param focus {@link LatLng}
   * @param clip {@link IClip}
   * @param count number of suggestions required, clamped to the range 1 to 20.
   * @return {@link Suggestion}
   * @throws ClientRuntimeException if the language is unknown or isn't loaded.
   */
  public List<Suggestion> autosuggestJson(
      String rawInputString, String lang, LatLng focus, IClip clip, int count)
      throws ClientRuntimeException {

    checkLanguage(lang);

    AutoSuggester app = getAutosuggestEngine(lang);
    // Same as autosuggest, but the input goes through suggestFromJson and
    // InvalidThreeWordAddressException is not declared.
    return buildSuggestions(lang, app.suggestFromJson(rawInputString, focus, clip, clampCount(count)));
  }

  /**
   * @param lang two letter language code.
   * @throws ClientRuntimeException if the language is unknown or isn't loaded.
   */
  abstract void checkLanguage(String lang);

  abstract CityLookup getReverseGeocoder();

  abstract WordList getWordlist(String language);

  abstract AutoSuggester getAutosuggestEngine(String language);

  abstract CharTable getNormaliser();

  abstract PositionLookup getGridSystem(String language);

  /**
   * Looks up a three word address in each loaded language in turn. Words are normalised before
   * lookup, and the returned address uses the word list's own spelling. Returns null when no
   * language holds all three words, or when the first language that does cannot decode them into a
   * square.
   */
  public W3wPosition findPosition(String address) throws InvalidThreeWordAddressException {

    AddressParser parser = new AddressParser(address).setMode(ADDRESS_MODE);

    List<String> words = parser.getWords();

    CharTable normaliser = getNormaliser();
    for (String lang : getLanguages()) {
      WordList dictionary = getWordlist(lang);
      Integer firstWordIndex = dictionary.indexOf(normaliser.translate(words.get(0)));
      Integer secondWordIndex = dictionary.indexOf(normaliser.translate(words.get(1)));
      Integer thirdWordIndex = dictionary.indexOf(normaliser.translate(words.get(2)));
      // indexOf yields null for a word not in this list, so the next language is tried.
      if (firstWordIndex == null || secondWordIndex == null || thirdWordIndex == null) {
        continue;
      }
      GridSquare square =
          geoCalculator.decode(
              getGridSystem(lang), firstWordIndex, secondWordIndex, thirdWordIndex);

      if (square == null) {
        return null;
      } else {
        List<String> translatedAddress =
            Arrays.asList(
                dictionary.wordAt(firstWordIndex),
                dictionary.wordAt(secondWordIndex),
                dictionary.wordAt(thirdWordIndex));
        parser = new AddressParser(translatedAddress);
        return new W3wPosition(
            parser.getAddress(),
            square.toLatLng(),
            lang,
            square.getSouth(),
            square.getWest(),
            square.getNorth(),
            square.getEast());
      }
    }
    return null;
  }
}
