/*
 * Decrypts and parses a word-list stream into in-memory tables. open wraps the input in the cipher
 * from AddressParser.createCipher and a DataInputStream, and the constructor reads the parts in a
 * fixed order: a packed word list, the alphabet, a packed dictionary, one code and one flag per
 * dictionary entry, extra codes, and char substitution pairs. wordAt and size use the first packed
 * list. indexOf encodes the word as alphabet positions, binary searches the dictionary, and
 * returns that entry's code.
 */
package com.elnevia.common.words;

import android.support.v4.util.Pair;
import com.lib.util.bytes.LexicographicalComparatorHolder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

/**
 * Word list read from an AES-encrypted data stream.
 */
public class EncryptedWordList implements WordList {
    /**
     * Position i in this array becomes byte code i when indexOf encodes a word.
     */
    public final char[] alphabet;
    /**
     * Must be sorted under comparator in its encoded form, because indexOf binary searches it.
     */
    public final PackedWordList dictionary;
    /**
     * Parallel to dictionary: wordCodes[i] is what indexOf returns when entry i matches.
     */
    public final int[] wordCodes;
    public final int[] wordFlags;
    public final int[] extraCodes;
    public final List<Pair<Character, Character>> substitutions;

    /**
     * Read first from the stream; wordAt and size use this list, and indexOf results come from
     * wordCodes rather than from positions in dictionary.
     */
    private PackedWordList words;
    private final Map<Character, Byte> charIndex;
    private final Byte unknownCode = (byte)127;
    private final Comparator<byte[]> comparator = LexicographicalComparatorHolder.BEST_COMPARATOR;


    /**
     * The reads must follow the stream layout exactly: ints and chars are big-endian, and each
     * count comes before its items.
     */
    private EncryptedWordList(DataInputStream input) throws IOException {
        this.words = new PackedWordList(input);

        int alphabetSize = input.readInt();
        this.alphabet = new char[alphabetSize];
        for (int i = 0; i < this.alphabet.length; i++)
            this.alphabet[i] = input.readChar();

        dictionary = new PackedWordList(input);

        // Sized from the dictionary's offsets, so 1000 entries give 1001 offsets and 1000 codes;
        // wordFlags uses the same count.
        wordCodes = new int[dictionary.offsets.length - 1];
        for (int i = 0; i < wordCodes.length; i++)
            wordCodes[i] = input.readInt();

        wordFlags = new int[dictionary.offsets.length - 1];
        for (int i = 0; i < wordFlags.length; i++)
            wordFlags[i] = input.readInt();

        int extraCodesSize = input.readInt();
        extraCodes = new int[extraCodesSize];
        for (int i = 0; i < extraCodes.length; i++)
            extraCodes[i] = input.readInt();

        substitutions = new ArrayList<>();
        int substitutionsSize = input.readInt();
        for (int i = 0; i < substitutionsSize; i++) {
            char first = input.readChar();
            char second = input.readChar();
            substitutions.add(new Pair<>(first, second));
        }

        // Alphabet positions must stay below 127 so that no letter's byte equals unknownCode; this
        // check runs only when assertions are enabled.
        assert this.alphabet.length < this.unknownCode;   // One reserved for "unknown character"
        this.charIndex = new HashMap<>();
        for (int i = 0; i < this.alphabet.length; i++)
            this.charIndex.put(this.alphabet[i], (byte)i);
    }

    /**
     * The whole structure is read before both streams are closed, and closing the
     * CipherInputStream also closes the caller's input stream.
     */
    public static EncryptedWordList open(InputStream input) throws IOException {
        CipherInputStream cipherInput;
        DataInputStream dataInput;
        Cipher cipher;

        try {
            cipher = com.elnevia.common.address.AddressParser.createCipher();
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            // Crypto setup errors are wrapped so that callers handle a single IOException type.
            throw new IOException("AES decrypting Cipher Exception", e);
        }

        cipherInput = new CipherInputStream(input, cipher);
        dataInput = new DataInputStream(cipherInput);
        EncryptedWordList encryptedWordList = new EncryptedWordList(dataInput);

        cipherInput.close();
        dataInput.close();
        return encryptedWordList;
    }

    @Override
    public final int size() {
        return this.words.size();
    }


    @Override
    public final Integer indexOf(String word) {
        // With alphabet ['a','b','c'], "cab" encodes to {2,0,1} and "cax" to {2,0,127}.
        byte[] userInputWordBytes = new byte[word.length()];
        for (int i = 0; i < word.length(); i++) {
            userInputWordBytes[i] = this.charIndex.containsKey(word.charAt(i)) ? this.charIndex.get(word.charAt(i)) : this.unknownCode;
        }

        // Binary search over the sorted dictionary
        int low = 0;
        // high starts at the index of the last dictionary entry.
        int high = dictionary.offsets.length - 1 - 1;
        Integer indexInDict;
        while (true) {
            // + binds tighter than >>>, so this computes (low+high)>>>1, and the unsigned shift
            // keeps mid non-negative even if the sum overflows; low 0 and high 9 give mid 4.
            int mid = low + high >>> 1;
            int compare = comparator.compare(userInputWordBytes, dictionary.wordBytes(mid));
            if (compare < 0) {
                high = mid - 1;
            } else if (compare > 0) {
                low = mid + 1;
            } else {
                indexInDict = mid;
                break;
            }
            // Once the range is empty, the word is absent and null is returned.
            if (high < low) {
                indexInDict = null;
                break;
            }
        }
        return indexInDict == null ? null : wordCodes[indexInDict];
    }

    @Override
    public final String wordAt(int index) {
        // index must be in 0..size()-1, or the offsets lookup in PackedWordList throws.
        byte[] bytes = this.words.wordBytes(index);
        String result = null;

        try {
            result = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        EncryptedWordList that = (EncryptedWordList) obj;

        // Compares every parsed field; charIndex is left out because it is derived from alphabet.
        return this.words.equals(that.words) &&
                Arrays.equals(this.alphabet, that.alphabet) &&
                this.dictionary.equals(that.dictionary) &&
                Arrays.equals(this.wordCodes, that.wordCodes) &&
                Arrays.equals(this.wordFlags, that.wordFlags) &&
                Arrays.equals(this.extraCodes, that.extraCodes) &&
                this.substitutions.equals(that.substitutions);
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with a multiplier of 31, so equal lists get equal
        // hashes.
        int result = this.words.hashCode();
        result = 31 * result + Arrays.hashCode(this.alphabet);
        result = 31 * result + this.dictionary.hashCode();
        result = 31 * result + Arrays.hashCode(this.wordCodes);
        result = 31 * result + Arrays.hashCode(this.wordFlags);
        result = 31 * result + Arrays.hashCode(this.extraCodes);
        result = 31 * result + this.substitutions.hashCode();
        return result;
    }

}
