/*
 * Reads the head of a k-d tree index file as big-endian ints: the leaf count held in version, the
 * number of split values, the record count, then the split values themselves. The header therefore
 * takes (offsets.length + 3) * 4 bytes, and KdTreeSearch reads point records right after it
 * through the same file.
 */
package com.elnevia.index;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public final class IndexHeader {
	final int version;
	final int recordCount;
	final int[] offsets;
	final RandomAccessFile file;

	public IndexHeader(final RandomAccessFile file) throws IOException {
		this.file = file;
		this.version = file.readInt();
		final byte[] b1 = new byte[4];
		file.read(b1); // read offset length
		this.offsets = new int[ByteBuffer.wrap(b1).getInt()];

		final byte[] b2 = new byte[4];
		file.read(b2); // read record count
		this.recordCount = ByteBuffer.wrap(b2).getInt();

		final byte[] offsetBytes = new byte[offsets.length * 4];
		file.read(offsetBytes);
		final ByteBuffer offsetBuffer = ByteBuffer.wrap(offsetBytes);
		for (int j = 0; j < offsets.length; j++) {
			offsets[j] = offsetBuffer.getInt(j << 2);
		}
	}
}
