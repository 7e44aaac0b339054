/*
 * Names the place nearest to a coordinate. findCity projects the position into the integer space
 * of a k-d tree index and searches with a growing radius. It then reads the place's names from a
 * per-language text file and its country code from a shared code stream. A language, and "en" as
 * the fallback, must be registered before findCity can name a place in it; streams and lineOffsets
 * share the language keys.
 */
package com.elnevia.index;

import com.elnevia.common.LatLng;
import com.elnevia.common.vector.CartesianPoint;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CityLookup {

    private IndexHeader index;
    private Map<String,BufferedInputStream> streams;
    private Map<String,List<Integer>> lineOffsets;
    /**
     * Country code stream, marked once in the constructor so that each lookup can reset it to its
     * start.
     */
    private Reader reader;

    public CityLookup(final RandomAccessFile indexStream, final InputStream codeStream)
            throws IOException, ClassNotFoundException {
        index = new IndexHeader(indexStream);

        streams = new HashMap<String, BufferedInputStream>();
        lineOffsets = new HashMap<String, List<Integer>>();

        reader = new BufferedReader(new InputStreamReader(codeStream, "UTF8"));
        reader.mark(codeStream.available() + 1);
    }

    private NameEntry readEntry(int m, String language) throws IOException {
        // read the corresponding line from the location lang file to map ID -> brief/detailed names
        int offset0, offset1;
        List<Integer> eols = lineOffsets.get(language);
        // Line m spans from the newline ending line m-1 to the newline ending line m, and trim
        // removes the leading newline of that slice.
        if (m == 0) {
            offset0 = 0;
            offset1 = eols.get(0);
        } else {
            offset0 = eols.get(m - 1);
            offset1 = eols.get(m);
        }

        BufferedInputStream inputStream = streams.get(language);
        // Rewinds to the mark set in register before skipping to the line's byte offset.
        inputStream.reset();
        inputStream.skip(offset0);
        byte[] lineBytes = new byte[offset1 - offset0];
        inputStream.read(lineBytes, 0, lineBytes.length);

        String line = new String(lineBytes, 0, lineBytes.length, "UTF8");
        // Splits at the first tab only: "Springfield\tIllinois" gives name Springfield and region
        // Illinois, and any further tabs stay in the region.
        final String[] cells = line.trim().split("\t", 2);
        if (cells.length == 2) {
            return new NameEntry(cells[0], cells[1]);
        } else if (cells.length == 1) {
            return new NameEntry(cells[0], "");
        }
        return new NameEntry("", "");
    }

    private static boolean isBlank(String s) {
        return s == null || s.length() == 0;
    }

    public City findCity(final String language, final LatLng pos, final int scale) {
        if (index == null) return null;
        Integer m = null;
        // Each pass widens the search radius by 1,000,000 metres, and the loop ends at the first
        // pass that finds a point.
        int s = 1;
        while (m == null) {
            // point on the sphere used by the index
            double latRad = Math.toRadians(pos.lat);
            double lngRad = Math.toRadians(pos.lng);
            double cosLat = Math.cos(latRad);
            double sinLat = Math.sin(latRad);
            double cosLng = Math.cos(lngRad);
            double sinLng = Math.sin(lngRad);
            CartesianPoint point = new CartesianPoint((int) (cosLng * (2.68435455875e8 * cosLat)),
                    (int) (sinLng * (cosLat * 2.68435455875e8)), (int) (sinLat * 2.68435455875e8));
            m = new KdTreeSearch(index, point, s * 1000 * 1000).nearestIndex;
            s++;
        }

        if (m != null) {
            try {
                // For a language that was never registered there are no offsets, so readEntry
                // throws and the catch below returns null.
                NameEntry entry = readEntry(m, language);
                char[] ccBuff = new char[2];
                reader.reset();
                reader.skip(m * 3); // entries are 3 characters apart
                reader.read(ccBuff, 0, 2); // read 2 characters for ISO2 country code
                String iso2 = new String(ccBuff, 0, 2);
                if (isBlank(entry.name) && isBlank(entry.region)) {
                    // if cannot support this language, downgrade to English
                    entry = readEntry(m, "en");
                }

                // Without a region the detailed and brief names are the same; otherwise the
                // detailed name is "name, region".
                if (isBlank(entry.region)) {
                    return new City(entry.name, entry.name, iso2);
                } else {
                    return new City(entry.name + ", " + entry.region, entry.name, iso2);
                }
            } catch (Exception e) {
                // unreadable entry: no city
            }
        }
        return null;
    }


    public void unregister(String language) throws IOException {
        // Does nothing for a language that was never registered.
        if (!streams.containsKey(language)) return;
        BufferedInputStream inputStream = streams.get(language);
        inputStream.close();
        streams.remove(language);
    }


    /**
     * Keeps the language's name file and records the positions of its line ends.
     */
    public void register(String language, InputStream inputStream) throws IOException {
        // Records the byte offset of every '\n' while reading the whole stream, so a last line
        // with no newline gets no offset.
        List<Integer> offsets = new ArrayList<Integer>();
        BufferedInputStream in = new BufferedInputStream(inputStream);
        // The mark is what readEntry resets to before skipping to a line.
        in.mark(inputStream.available() + 1);
        streams.put(language, in);

        int offset = 0;
        int ch;
        while ((ch = in.read()) != -1) {
            if (ch == 10) {
                // \n EOL found
                offsets.add(offset);
            }
            offset++;
        }
        lineOffsets.put(language, offsets);
    }
}
