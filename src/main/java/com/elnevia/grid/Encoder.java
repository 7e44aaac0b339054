package com.elnevia.grid;

import com.elnevia.common.LatLng;
import com.elnevia.errors.ServiceRuntimeException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * <p>
 * Converts between 3 word codes and locations on the globe.
 * </p>
 * <p>
 * To use this class enough word data has to be loaded into the WordIndex. See {@link WordListLoader} for details of how to load the index,
 * {@link WordIndex} for the lookups used by the encoder and decoder.
 * </p>
 */
public final class Encoder
{
  /**
   * Per-range constants, indexed 0-15 in step with RANGE_SIZES.
   */
  private static long[] STEP_MULTIPLIERS = { 9401181441L, 87526181441L, 118776181441L, 525026181441L, 337526181441L, 1400026181441L,
      1790651181441L, 2618776181441L, 2275026181441L, 228151181441L, 1228151181441L, 2673590513073L, 2275026181441L, 7962526181441L,
      1587526181441L, 11025026181441L };

  private static long[] STEP_OFFSETS = { 13966662656L, 29591662656L, 13966662656L, 529591662656L, 545216662656L, 1013966662656L,
      810841662656L, 2232716662656L, 3310841662656L, 2263966662656L, 1467091662656L, 1918707887552L, 4513966662656L, 5951466662656L,
      8810841662656L, 4404591662656L };

  private static long[] STEP_FACTORS = { 7419799296L, 85544799296L, 132419799296L, 444919799296L, 804294799296L, 960544799296L,
      1179294799296L, 1569919799296L, 960544799296L, 4085544799296L, 1913669799296L, 3625302266432L, 2710544799296L, 8241794799296L,
      3304294799296L, 8835544799296L };

  private static long[] STEP_MODULUS = { 12459868161L, 12459868161L, 184334868161L, 418709868161L, 840584868161L, 668709868161L,
      59334868161L, 59334868161L, 778084868161L, 1934334868161L, 3934334868161L, 1560207133137L, 1434334868161L, 1949959868161L,
      403084868161L, 7778084868161L };

  /**
   * One start per range, plus a Long.MAX_VALUE sentinel so findRange always returns inside its
   * loop. RANGE_SIZES[i] must equal RANGE_STARTS[i+1] - RANGE_STARTS[i].
   */
  private static long[] RANGE_STARTS = { 0L, 15625000000L, 125000000000L, 421875000000L, 1000000000000L, 1953125000000L, 3375000000000L,
      5359375000000L, 8000000000000L, 11390625000000L, 15625000000000L, 20796875000000L, 27000000000000L, 34328125000000L, 42875000000000L,
      52734375000000L, 64000000000000L, Long.MAX_VALUE };

  private static long[] RANGE_SIZES = { 15625000000L, 109375000000L, 296875000000L, 578125000000L, 953125000000L, 1421875000000L,
      1984375000000L, 2640625000000L, 3390625000000L, 4234375000000L, 5171875000000L, 6203125000000L, 7328125000000L, 8546875000000L,
      9859375000000L, 11265625000000L };

  /*
   * The width of each parallel cell on the grid.
   */
  private int[] rowWidths = new int[4320];

  public Encoder()
  {
    for (int row = 0; row < rowWidths.length; row++)
    {
      rowWidths[row] = (int) Math.max(1, Math.floor(1546.0 *
          Math.cos(((row + 0.5) / 24.0 - 90.0) / 180.0 * Math.PI)));
    }
  }

  /**
   * <p>
   * Rounds the given coordinate to 6 decimal place precision.
   * </p>
   *
   * @param coordinate the coordinate to round
   * @return the coordinate rounded in line with elnevia
   */
  public static double roundCoordinate(double coordinate)
  {
    // Halves round away from zero, since the long cast truncates toward zero. 1.23456789 gives
    // 1.234568.
    return (coordinate >= 0 ? ((long) (coordinate * 1E06 + 0.5)) :
        ((long) (coordinate * 1E06 - 0.5))) / 1E06;
  }

  /**
   * Returns the first i with RANGE_STARTS[i+1] > index, so a value equal to a range start counts
   * with that range. A result of 16 means 64000000000000 or more.
   */
  private static int findRange(long index)
  {
    for (int i = 0; i < 17; i++)
    {
      if (RANGE_STARTS[i + 1] > index)
      {
        return i;
      }
    }
    // Never reached, because the sentinel passes the test at i = 16.
    return 0;
  }

  private static double fractionalPart(double value)
  {
    // Clears float noise below 1e-10: 0.30000000000000004 becomes 0.3. Inputs here are never
    // negative.
    return new BigDecimal(value - (long) value).setScale(10, RoundingMode.HALF_UP).doubleValue();
  }

  /**
   * <p>
   * Performs a conversion from a latitude/longitude into a 3 word ordinal.
   * </p>
   *
   * @param lookup    the lookup for elnevia to use
   * @param latitude  the latitude of the point to encode
   * @param longitude the longitude of the point to encode
   * @return the 3 word ordinals (first word, second word, third word)
   * @throws ServiceRuntimeException if the coordinates are invalid
   */
  public final WordTriple encode(PositionLookup lookup, double latitude, double longitude)
  {
    // Throws ServiceRuntimeException for out-of-range coordinates before any rounding.
    toGridSquare(latitude, longitude);
    if (latitude < -90 || latitude > 90 || longitude > 180 || longitude < -180)
    {
      throw new ServiceRuntimeException("Invalid coordinates: " + latitude + "," + longitude);
    }

    double lat = roundCoordinate(latitude);
    double lng = roundCoordinate(longitude);

    // Rounding can yield exactly 180 or 90. Folding these to -180 (the same meridian) and to
    // 89.999999 (the top row) keeps column below 8640 and row below 4320.
    if (lng == 180)
    {
      lng = -180;
    }

    if (lat == 90)
    {
      lat = 89.999999;
    }

    int column = (int) Math.floor((lng + 180.0) * 24.0);
    int row = (int) Math.floor((lat + 90.0) * 24.0);

    // Same formula as rowWidths and WordIndex.cellWidth; all three must agree.
    double divisionWidth = (int) Math.max(1, Math.floor(1546.0 *
        Math.cos(((row + 0.5) / 24.0 - 90.0) / 180.0 * Math.PI)));

    double longSecondPortion = fractionalPart((lng + 180.0) * 24.0);
    double latSecondPortion = fractionalPart((lat + 90.0) * 24.0);

    int longIndexInSquare = (int) Math.floor(longSecondPortion * divisionWidth);
    int latIndexInSquare = (int) Math.floor(latSecondPortion * 1546.0);

    // Each sub-column holds 1546 sub-rows, matching decode's split into dist / 1546 and dist %
    // 1546.
    long index = (longIndexInSquare * 1546 + lookup.distance(column, row)) + latIndexInSquare;

    int index_modulus = findRange(index);

    long newIndex = index - RANGE_STARTS[index_modulus];
    // BigInteger is needed because the product overflows long: an offset near 15625000000 times
    // 9401181441 is about 1.5e20.
    newIndex = BigInteger.valueOf(newIndex).multiply(BigInteger.valueOf(STEP_MULTIPLIERS[index_modulus])).mod(BigInteger.valueOf(RANGE_SIZES[index_modulus])).longValue();
    // The result stays inside the same range as index.
    newIndex = newIndex + RANGE_STARTS[index_modulus];

    /*
    * The cube root of the index gives its shell in the lattice
    */
    int index3 = (int) Math.pow(newIndex + .1, 0.3333333333333333);

    // index3 is n for n^3 <= newIndex < (n+1)^3. The 0.1 stops pow(64, 1/3) = 3.9999999999999996 from
    // giving 3.
    long n = index3;
    long n_sq = n * n;
    long n_nsq = n_sq * n;

    long d = 0;
    int x = 0;
    int y = 0;
    int z = 0;

    // Shell n has three faces in order. First x = n with y and z in 0..n, giving (n+1)^2 values.
    // Then y = n with x < n and z <= n, giving n(n+1). Then z = n with x and y < n, giving n^2.
    // For n = 1 these are 1-4, 5-6 and 7.
    if (newIndex < n_nsq + n_sq + 2 * n + 1)
    {
      x = index3;

      d = newIndex - n_nsq;
      y = (int) (d / (index3 + 1));
      z = (int) (d % (index3 + 1));
    }
    else if (newIndex < (n_sq * 2) + n_nsq + (index3 * 3) + 1)
    {
      d = newIndex - (n_nsq + n_sq + (index3 * 2) + 1);
      x = (int) (d / (index3 + 1));
      z = (int) (d % (index3 + 1));

      y = index3;

    }
    else if (newIndex < (n_sq * 3) + n_nsq + (index3 * 3) + 1)
    {
      d = newIndex - ((n_sq * 2) + n_nsq + (index3 * 3) + 1);
      x = (int) (d / (index3));
      y = (int) (d % (index3));

      z = index3;
    }

    return new WordTriple(x, y, z);
  }

  /**
   * <p>
   * Returns the grid square for the given coordinates.
   * </p>
   *
   * @param latitude  the latitude of the coordinate
   * @param longitude the longitude of the coordinate
   * @return the grid square for the given coordinates
   */
  public final GridSquare toGridSquare(double latitude, double longitude)
  {
    if (latitude < -90 || latitude > 90 || longitude > 180 || longitude < -180)
    {
      throw new ServiceRuntimeException("Invalid coordinates: " + latitude + "," + longitude);
    }

    double lat = roundCoordinate(latitude);
    double lng = roundCoordinate(longitude);

    if (lng == 180)
    {
      lng = -180;
    }

    if (lat == 90)
    {
      lat = 89.999999;
    }

    int column = (int) Math.floor((lng + 180.0) * 24.0);
    int row = (int) Math.floor((lat + 90.0) * 24.0);

    int columnCount = (int) Math.max(1, Math.floor(1546.0 *
        Math.cos(((row + 0.5) / 24.0 - 90.0) / 180.0 * Math.PI)));

    final double longSecondPortion = fractionalPart((lng + 180.0) * 24.0);
    final double latSecondPortion = fractionalPart((lat + 90.0) * 24.0);

    int subColumn = (int) Math.floor(longSecondPortion * columnCount);
    int subRow = (int) Math.floor(latSecondPortion * 1546.0);

    return new GridSquare(column, row, subColumn, subRow, columnCount);
  }

  /**
   * <p>
   * Performs a conversion from a 3 word ordinal into a grid square. If the value of the 3
   * word ordinal is invalid null is returned.
   * </p>
   *
   * @param lookup the lookup for elnevia to use
   * @param x      the first word ordinal
   * @param y      the second word ordinal
   * @param z      the third word ordinal
   * @return the grid square represented by the three word address or null if the 3 word ordinal doesn't represent a valid place
   */
  public final GridSquare decode(PositionLookup lookup, int x, int y, int z)
  {
    // Rebuilds the shell position that encode unpacks. A tie on the maximum takes the earliest
    // face, as encode does: (0,1,0) gives 5.
    long n = Math.max(x, y);
    n = Math.max(n, z);

    long n_sq = n * n;
    long n_nsq = n_sq * n;

    long index = 0;
/**
* Now constructing index from x,y,z
*/
    if (n == x)     //y and z are less than n
    {
      index = (n + 1) * y + n_nsq + z;
    }
    else if (n == y)   //x and z are less than y
    {
      index = (n + 1) * x + (n_sq + n_nsq + 2 * n + 1) + z;
    }
    else {   //x and y are less than z
      index = n * x + (n_sq * 2 + n_nsq + 3 * n + 1) + y;
    }
/**
* Transforming consecutive numbers in lattice into pseudorandom index
*/
    int index_modulus = findRange(index);
    // Only 16 (index 64000000000000 or more) fails here; findRange never returns a negative.
    if (index_modulus < 0 || index_modulus > 15)
    {
      return null;
    }
    index = index - RANGE_STARTS[index_modulus];
    // The high bits and the two 16-bit halves are multiplied separately, so every product and
    // their sum stay near 1e18, below Long.MAX_VALUE.
    long newIndex = index >> 32;
    newIndex = newIndex * STEP_OFFSETS[index_modulus];

    long h_mask_16bit = (index >> 16) & 0x0000ffff;
    newIndex = newIndex + h_mask_16bit * STEP_FACTORS[index_modulus];

    long l_mask_16bit = index & 0x0000ffff;
    newIndex = newIndex + (l_mask_16bit * STEP_MODULUS[index_modulus]);

    newIndex = newIndex % RANGE_SIZES[index_modulus];
    // The result lands back in [RANGE_STARTS[i], RANGE_STARTS[i] + RANGE_SIZES[i]).
    newIndex = newIndex + RANGE_STARTS[index_modulus];

    GridPosition position = lookup.locate(newIndex);

    // locate returns null past its distance bound.
    if (position == null)
    {
      return null;
    }

    long dist = newIndex - position.getDistance();

    int column = position.getColumn();
    int row = position.getRow();

    int subColumn = (int) (dist / 1546L);
    int subRow = (int) (dist % 1546L);

    // rowWidths[row] is the sub-column count, the same value as encode's divisionWidth.
    return new GridSquare(column, row, subColumn, subRow, rowWidths[row]);

  }

  /**
   * <p>
   * Performs a conversion from a 3 word ordinal into a latitude/longitude value. If the value of the 3
   * word ordinal is invalid null is returned.
   * </p>
   *
   * @param lookup the lookup for elnevia to use
   * @param x      the first word ordinal
   * @param y      the second word ordinal
   * @param z      the third word ordinal
   * @return the location which will fall in the represented three word address or null if the 3 word ordinal doesn't represent a valid place
   */
  public final LatLng decodeLatLng(PositionLookup lookup, int x, int y, int z)
  {
    GridSquare square = decode(lookup, x, y, z);

    if(square != null)
    {
      return square.toLatLng();
    }

    return null;
  }

}
