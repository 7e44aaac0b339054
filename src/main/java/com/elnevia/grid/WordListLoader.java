/*
 * Reads the grid asset files through a decrypting stream and builds a WordIndex from them. load
 * reads the master file with readBlockIndex, packs its blocks into lookup tables with buildIndex,
 * then registers one block order per language: file order for "en", and a decrypted 627-entry
 * table from a per-language file for each other language. Row widths are computed once in the
 * constructor and used by buildIndex.
 */
package com.elnevia.grid;

import com.elnevia.apiinstance.AssetSource;
import com.elnevia.common.address.AddressParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

public class WordListLoader
{

  private List<WordBlock> blocks = new ArrayList<WordBlock>(627);

  /**
   * Sub-column count for each of 4320 rows, by the same formula Encoder uses.
   */
  private long[] cellWidths;

  public WordListLoader()
  {
    initCellWidths();
  }

  public static WordIndex load(AssetSource assets) throws IOException
  {
    InputStream indexStream = assets.open("att/master.w3w");
    WordListLoader inputIndex = readBlockIndex(indexStream);
    indexStream.close();

    // buildIndex receives this loader's own blocks; the row widths it needs were set by the
    // constructor.
    WordIndex index = inputIndex.buildIndex(inputIndex.getBlocks());
    for (String language : GridUtils.languages(assets))
    {
      final short[] words;
      // English uses blocks in file order, so entry i is block i.
      if (language.equals("en"))
      {
        words = new short[inputIndex.getBlocks().size()];
        for (short i = 0; i < words.length; i++)
          words[i] = i;
      }
      else
      {
        InputStream is = assets.open("att/" + language + ".blocks");
        words = readWordBlocks(is);
        is.close();
      }

      index.putLanguage(language, words);
    }

    return index;
  }

  /**
   * Decrypts a per-language file into 627 big-endian shorts, the block order used by
   * WordIndex.distance and locate.
   */
  public static short[] readWordBlocks(InputStream is) throws IOException
  {
    Cipher cipher;
    try
    {
      cipher = AddressParser.createCipher();
    }
    catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException e)
    {
      throw new IOException("AES decrypting Cipher Exception", e);
    }

    CipherInputStream cis = new CipherInputStream(is, cipher);
    DataInputStream dis = new DataInputStream(cis);
    ByteBuffer buffer = ByteBuffer.allocateDirect(627 * 2);

    ReadableByteChannel channel = Channels.newChannel(dis);
    // A channel read may fill only part of the buffer, so reading repeats until all 1254 bytes are
    // in.
    while (buffer.remaining() > 0)
      channel.read(buffer);
    // Puts the position back to 0 so the short view starts at the first byte.
    buffer.rewind();
    dis.close();
    cis.close();
    ShortBuffer sb = buffer.asShortBuffer();
    short[] rowIndices = new short[627];
    sb.get(rowIndices);
    return rowIndices;
  }


  public static WordListLoader readBlockIndex(InputStream is) throws IOException
  {
    Cipher cipher;
    try
    {
      cipher = AddressParser.createCipher();
    }
    catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException e)
    {
      throw new IOException("AES decrypting Cipher Exception", e);
    }

    CipherInputStream cis = new CipherInputStream(is, cipher);

    DataInputStream dis = new DataInputStream(cis);

    // Reads past a leading string header whose contents are not used.
    dis.readUTF();

    // Layout after the header: a block count, then per block an int word count, a short row count
    // and three arrays of that many shorts for words, rows and weights.
    int totalBlockCount = dis.readShort();
    WordListLoader list = new WordListLoader();
    List<WordBlock> blocks = new ArrayList<>(totalBlockCount);

    for (int i = 0; i < totalBlockCount; i++)
    {
      int wordCount = dis.readInt();
      short rowCount = dis.readShort();
      short[] wordIndices = new short[wordCount];
      short[] rowIndices = new short[wordCount];
      short[] weights = new short[wordCount];
      // One scratch array serves all three arrays; each readFully overwrites it before the copy.
      byte[] bytes = new byte[wordCount * 2];
      dis.readFully(bytes, 0, wordCount * 2);
      // wrap uses big-endian order, the same as DataInputStream.
      ByteBuffer.wrap(bytes).asShortBuffer().asReadOnlyBuffer().get(wordIndices);
      dis.readFully(bytes, 0, wordCount * 2);
      ByteBuffer.wrap(bytes).asShortBuffer().asReadOnlyBuffer().get(rowIndices);
      dis.readFully(bytes, 0, wordCount * 2);
      ByteBuffer.wrap(bytes).asShortBuffer().asReadOnlyBuffer().get(weights);
      blocks.add(new WordBlock(rowCount, wordIndices, rowIndices, weights));
    }
    dis.close();
    cis.close();
    list.setBlocks(blocks);
    return list;
  }

  /*
   * The width of each parallel cell on the grid.
   */
  private void initCellWidths()
  {
    // E.g. row 0 gives floor(1546 * 0.00036) = 0, raised to 1; row 2160 gives floor(1546 *
    // 0.99999993) = 1545.
    cellWidths = new long[4320];
    for (int row = 0; row < cellWidths.length; row++)
    {
      cellWidths[row] = (long) Math.max(1, Math.floor(1546.0
          * Math.cos(((row + 0.5) / 24.0 - 90.0) / 180.0 * Math.PI)));
    }
  }

  /**
   * @return the blocks
   */
  public List<WordBlock> getBlocks()
  {
    // Returns the held list itself, not a copy.
    return blocks;
  }

  /**
   * @param blocks the blocks to set
   */
  public void setBlocks(List<WordBlock> blocks)
  {
    this.blocks = blocks;
  }

  /**
   * Packs each block's entries into cellTable and sortedIndex, and records each block's total of
   * width times weight.
   */
  public WordIndex buildIndex(List<WordBlock> blocks)
  {
    int totalWords = 0;
    for (WordBlock block : blocks)
    {
      totalWords += block.wordIndices.length;
    }

    long[] cellWeights = new long[blocks.size()];
    long[][] cellTable = new long[blocks.size()][];

    int wordCount = 0;
    long[] sortedIndex = new long[totalWords];
    for (int b = 0; b < blocks.size(); b++)
    {
      WordBlock block = blocks.get(b);
      long cumulativeWidth = 0;
      int blockWordCount = block.wordIndices.length;
      cellTable[b] = new long[blockWordCount];

      for (int k = 0; k < blockWordCount; k++)
      {
        long wordIndex = block.wordIndices[k];
        // The running width before this entry sits in the high bits, so entries in a block rise by
        // it and locate can search on it.
        cellTable[b][k] = (cumulativeWidth << 27) + (wordIndex << 13) + block.rowIndices[k];
        // Each entry covers its row width times its weight, e.g. width 1545 and weight 3 add 4635.
        cumulativeWidth += cellWidths[block.rowIndices[k]] * block.weights[k];
        // Same row and column layout as the search key in WordIndex.distance, plus block number
        // and position to find the cellTable entry.
        sortedIndex[wordCount++] = (wordIndex << 28) + ((long) block.rowIndices[k] << 42) + (b << 18)
            + k;

      }
      cellWeights[b] = cumulativeWidth;
    }

    // Sorting by value orders entries by row, then column, then block and position, for the search
    // in WordIndex.distance.
    Arrays.sort(sortedIndex);

    WordIndex index = new WordIndex();
    index.setCellWeights(cellWeights);
    index.setCellTable(cellTable);
    index.setSortedIndex(sortedIndex);
    return index;
  }

}
