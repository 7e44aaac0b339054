/*
 * Converts a three-word address between a joined string and a list of words, and builds the AES
 * decrypting cipher that EncryptedWordList.open uses. Each getter runs normalize and then
 * validate. For a list, normalize joins it with the separator and rejects anything that is not
 * exactly three non-null, non-empty words. For a string, it cleans punctuation to dots unless in
 * strict mode, then splits. validate then requires three runs of letters joined by the separator.
 */
package com.elnevia.common.address;

import com.a.a.splitter.Splitter;
import com.elnevia.InvalidThreeWordAddressException;
import com.elnevia.ModeFlags;
import com.google.common.base.Joiner;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AddressParser {
    private String address;
    private List<String> words;
    /**
     * Unless this equals ModeFlags.modeStrict, normalize trims the string input and replaces
     * punctuation with dots before splitting.
     */
    private int mode = ModeFlags.modeNormalize;
    /**
     * Used both to join and split words and, escaped with a backslash, inside the regex in
     * validate.
     */
    private String separator = ".";

    public AddressParser(String address) {
        this(address, "en");
    }

    public AddressParser(String address, String language) {
        this.address = address;
    }

    public AddressParser(List<String> words) throws InvalidThreeWordAddressException {
        this(words, "en");
    }

    public AddressParser(List<String> words, String language) throws InvalidThreeWordAddressException {
        this.words = words;
    }

    /**
     * Returns a new CBC-mode AES cipher in decrypt mode using CipherKeys' key and IV. The padding
     * name depends on the VM vendor, and both names denote the same padding for 16-byte AES
     * blocks.
     */
    public static Cipher createCipher() throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] iv = CipherKeys.iv;
        byte[] key = CipherKeys.key;
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher c;

        String vmVendor = System.getProperties().getProperty("java.vm.vendor");

        if (vmVendor.contains("Android") || vmVendor.contains("android"))
            c = Cipher.getInstance("AES/CBC/PKCS7PADDING");
        else
            c = Cipher.getInstance("AES/CBC/PKCS5PADDING");

        c.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        return c;
    }

    private void normalize() throws InvalidThreeWordAddressException {
        // Each matching character becomes a dot, so "index home-raft" becomes "index.home.raft".
        final String regexNormalize = "[_,;:/!@#$%&*=\\\\\\-\\+\\| ]";

        if (words != null && !words.isEmpty()) {
            // Joined before the size check so the exception message can show the rejected words,
            // e.g. ["a","b"] gives "a.b".
            String address = Joiner.on(separator).skipNulls().appendTo(new StringBuilder(), words.iterator()).toString();
            if (words.size() != 3 || words.contains("") || words.contains(null)) {
                throw new InvalidThreeWordAddressException("Invalid format three word address " + address);
            }

            this.address = address;
        } else if (this.address != null && !this.address.isEmpty()) {
            if (mode !=  ModeFlags.modeStrict) {
                address = address.trim();
                address = address.replaceAll(regexNormalize, ".");
            }

            // The words are rebuilt from the cleaned string on every call, while address keeps the
            // cleaned text that validate checks.
            words = Splitter.on(separator).trimResults().omitEmptyStrings().split(address);
        }
    }

    private void validate() throws InvalidThreeWordAddressException {
        // expect three words separated with '.' in between
        String pattern = String.format("^\\p{L}+\\%s\\p{L}+\\%s\\p{L}+$", separator, separator);
        // With separator ".", "index.home.raft" passes, while "index.home" and "ab1.c.d" fail
        // because digits are not \p{L} letters.
        if (!address.matches(pattern)) {
            throw new InvalidThreeWordAddressException("Invalid format three word address " + address);
        }
    }

    /**
     * Returns this for chaining; it must be called before a getter because normalize reads mode.
     */
    public AddressParser setMode(int mode) {
        this.mode = mode;
        return this;
    }

    /**
     * For string input, each call overwrites address with the cleaned text before returning it.
     */
    public String getAddress() throws InvalidThreeWordAddressException {
        normalize();
        validate();
        return address;
    }

    /**
     * Returns a copy, so changes by the caller do not reach the parser's words.
     */
    public ArrayList<String> getWords() throws InvalidThreeWordAddressException {
        normalize();
        validate();
        return new ArrayList<>(words);
    }
}
