/*
 * Small stream helpers: a buffered copy and a close that swallows IOException.
 */
package com.dornefen.maverick.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
	public static final int IO_BUFFER_SIZE = 8 * 1024;

	/** Copies everything from in to out; neither stream is closed. */
	public static void copy(final InputStream in, final OutputStream out) throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		// Reads in 8 KiB chunks until read returns -1, writing only the bytes actually read.
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	/** Closes the stream, if any, ignoring errors. */
	public static void closeStream(final Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}
}
