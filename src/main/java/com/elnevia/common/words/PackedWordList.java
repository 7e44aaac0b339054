/*
 * Stores many words as one byte array plus an offset table. The stream holds the word count, the
 * data length, count+1 offsets, then the data bytes, and readFully throws EOFException if the
 * bytes run short. Word i spans data from offsets[i] up to offsets[i+1], exclusive, so offsets
 * {0,3,5} hold words of 3 and 2 bytes. wordBytes returns a copy each time.
 */
package com.elnevia.common.words;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class PackedWordList {
    private byte[] data;
    /**
     * Package-private so that EncryptedWordList can size its parallel arrays and set its search
     * bounds from it.
     */
    final int[] offsets;
    private int count;

    public PackedWordList(DataInputStream input) throws IOException {
        this.count = input.readInt();
        int dataLength = input.readInt();
        this.offsets = new int[this.count + 1];

        for (int i=0; i < this.count + 1; i++) {
            offsets[i] = input.readInt();
        }

        this.data = new byte[dataLength];
        input.readFully(data, 0, dataLength);
    }

    public final int size() {
        return this.offsets.length - 1;
    }

    public final byte[] wordBytes(int index) {
        return Arrays.copyOfRange(this.data, this.offsets[index], this.offsets[index + 1]);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        PackedWordList that = (PackedWordList) obj;

        return this.count == that.count &&
                Arrays.equals(this.offsets, that.offsets)
                && Arrays.equals(this.data, that.data);

    }

    @Override
    public final int hashCode() {
        int result = this.count;
        result = 31 * result + Arrays.hashCode(this.offsets);
        result = 31 * result + Arrays.hashCode(this.data);
        return result;
    }

}
