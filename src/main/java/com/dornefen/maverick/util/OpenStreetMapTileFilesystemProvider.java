/*
 * Loads map tiles into an optional memory cache and writes downloaded tiles to disk. Loads run one
 * at a time on a single background thread, and a set of pending URLs drops repeated requests for a
 * tile already queued. Each outcome goes back as a message to the caller's handler, which decides
 * whether to draw, download or blank the tile. A downloaded tile comes back through saveFile.
 */
package com.dornefen.maverick.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.dornefen.maverick.model.Atlas;
import com.dornefen.maverick.util.constants.OpenStreetMapViewConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Tile files on disk (and atlas tiles) to the memory cache, and downloaded tiles to disk. */
public class OpenStreetMapTileFilesystemProvider implements OpenStreetMapViewConstants {

	/** May be null: tiles are then only written to disk. */
	protected final OpenStreetMapTileCache mCache;
	/**
	 * Holds URLs that are queued or loading. It has its own lock because requests and the worker
	 * run on different threads.
	 */
	protected final HashSet<String> mPending = new HashSet<String>();
	/**
	 * A single worker, so tile reads happen in request order and never in parallel.
	 */
	protected final ExecutorService mThreadPool = Executors.newSingleThreadExecutor();

	public OpenStreetMapTileFilesystemProvider(final OpenStreetMapTileCache aCache) {
		this.mCache = aCache;
	}

	public Bitmap getMapTile(final String aTileURLString, final int[] aTile) {
		return (mCache == null) ? null : mCache.getMapTile(aTileURLString, aTile);
	}

	public void clearCache() {
		if (mCache != null) mCache.mCachedTiles.clear();
	}

	/** Writes the tile file, making its folders, and keeps the decoded tile under its template URL. */
	public void saveFile(final String aURLString, final byte[] data, final String aTileFileString) throws IOException {
		final File f = new File(aTileFileString);
		// Creates any missing tile folders before writing.
		f.getParentFile().mkdirs();
		final OutputStream out = new FileOutputStream(f);
		try {
			out.write(data);
		} finally {
			StreamUtils.closeStream(out);
		}
		if (mCache != null) {
			final Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			// If decoding fails the cache is left untouched, but the file is kept.
			if (bmp != null) mCache.putTile(aURLString, bmp, null);
		}
	}

	/**
	 * Loads a tile off the UI thread: from the atlas when one is given and active, else from the
	 * tile file. The handler gets TILE_FOUND once it is in the memory cache, TILE_DOWNLOAD when
	 * there is no file and the URL may be fetched, TILE_BLANK otherwise; obj is {url, file, auth}.
	 */
	public void loadMapTileToMemCacheAsync(final String aURLString, final String aTileFileString, final Atlas aAtlas,
	                                       final int[] aTile, final int aZoom, final String aAuth, final Handler aCallback) {
		synchronized (mPending) {
			// add returns false for a URL already queued, so the request is dropped and no second
			// message is sent.
			if (!mPending.add(aURLString)) return;
		}
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				int res = TILE_BLANK;
				try {
					// An active atlas takes priority over the tile file; without one, data stays
					// null.
					final byte[] data = (aAtlas != null && aAtlas.isActive())
							? aAtlas.getTile(aTile[MAPTILE_LON], aTile[MAPTILE_LAT], aZoom) : null;
					final File f = new File(aTileFileString);
					Bitmap bmp = null;
					if (data != null)
						bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
					else if (f.exists())
						bmp = BitmapFactory.decodeFile(aTileFileString);
					if (bmp != null) {
						mCache.putTile(aURLString, bmp, aTile);
						res = TILE_FOUND;
					} else if (data == null && !f.exists() && !aURLString.startsWith("~")) {
						res = TILE_DOWNLOAD;
					}
				} catch (Throwable e) {
				}
				// The URL is released before the message goes out, whatever the outcome, so a
				// later request for it is accepted again. Any throw above leaves TILE_BLANK.
				synchronized (mPending) {
					mPending.remove(aURLString);
				}
				Message.obtain(aCallback, res, new String[] { aURLString, aTileFileString, aAuth }).sendToTarget();
			}
		});
	}
}
