/*
 * Orders byte arrays by their first differing byte, read as unsigned, and then by length, so a
 * prefix sorts before a longer array.
 */
package com.lib.util.bytes;

import java.util.Comparator;

enum LexicographicalComparator implements Comparator<byte[]> {
    INSTANCE;

    @Override
    public final int compare(byte[] left, byte[] right) {
        int min = Math.min(left.length, right.length);
        for (int i = 0; i < min; i++) {
            byte leftByte = left[i];
            byte rightByte = right[i];
            if (leftByte != rightByte) {
                // The mask makes 0x80 count as 128 instead of -128.
                return (leftByte & 255) - (rightByte & 255);
            }
        }
        return left.length - right.length;
    }
}
