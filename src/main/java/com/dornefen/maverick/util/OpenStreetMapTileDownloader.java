/*
 * Downloads map tiles on a pool of five threads, saves each one through the filesystem provider,
 * and tells a Handler whether it succeeded or failed. Callers go through requestMapTileAsync,
 * which starts a download only when the URL is not already in the shared pending set. Each outcome
 * of the worker removes the URL from that set again, so a later request for the same tile can
 * retry. Placeholders in the URL are filled from two counters that advance with each download.
 */
package com.dornefen.maverick.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dornefen.maverick.util.constants.OpenStreetMapConstants;
import com.dornefen.maverick.util.constants.OpenStreetMapViewConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OpenStreetMapTileDownloader implements OpenStreetMapConstants, OpenStreetMapViewConstants {

	public static final int MAPTILEDOWNLOADER_SUCCESS_ID = 0;
	public static final int MAPTILEDOWNLOADER_FAIL_ID = 1;

	/**
	 * Holds URLs whose download is queued or running; it is synchronized because workers remove
	 * entries while callers add them.
	 */
	protected Set<String> mPending = Collections.synchronizedSet(new HashSet<String>());
	protected ExecutorService mThreadPool = Executors.newFixedThreadPool(5);
	protected OpenStreetMapTileFilesystemProvider mMapTileFSProvider;

	// ===========================================================
	// Constructors
	// ===========================================================

	public OpenStreetMapTileDownloader(final Context ctx, final OpenStreetMapTileFilesystemProvider aMapTileFSProvider) {
		this.mCtx = ctx;
		this.mMapTileFSProvider = aMapTileFSProvider;
	}

	protected Context mCtx;

	private int server = 0;
	private int serverA = 0;
	private static final String[] SERVER3 = { "a", "b", "c" };


	public void getRemoteImageAsync(final String aURLString, final Handler aCallback, 
	                                final String aTileFileString, final String auth) {

		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				InputStream aIn = null;
				OutputStream bOut = null;
				
				try {

				    // URLs starting with "~" are never downloaded
				    if (aURLString.startsWith("~")) {
                        Message msg = Message.obtain(aCallback, MAPTILEDOWNLOADER_FAIL_ID);
                        msg.sendToTarget();
				        mPending.remove(aURLString);
				        return;
				    }
				    
					// {stripe} takes the counter value 0 to 3 and {stripe1} that value plus one,
					// so with server at 3 they become 3 and 4.
					String urlString = aURLString.replace("{stripe}", "" + server);
		            if (urlString.contains("{stripe1}")) {
		                urlString = urlString.replace("{stripe1}", "" + (server + 1));
		            }
                    if (urlString.contains("{server}")) {
                        urlString = urlString.replace("{server}", 
                                SERVER3[serverA]);
                    }
					
					// Both counters advance on each download: server wraps after four values and
					// serverA cycles through a, b, c.
					server = (server + 1) % 4;
					
					serverA = (serverA + 1) % SERVER3.length;
					
				    URL url = new URL(urlString);

					URLConnection conn = url.openConnection();
					// Without auth the request is sent with no Authorization header.
					if (auth != null) {
					    conn.setRequestProperty("Authorization", "basic " + auth);
					}
									
					conn.connect();

					aIn = new BufferedInputStream(conn.getInputStream(), StreamUtils.IO_BUFFER_SIZE);

					final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
					bOut = new BufferedOutputStream(dataStream, StreamUtils.IO_BUFFER_SIZE);

					StreamUtils.copy(aIn, bOut);
					bOut.flush();
					// The file is keyed by the URL as given, placeholders unreplaced, so the
					// stored key does not depend on which server answered.
					mMapTileFSProvider.saveFile(aURLString,dataStream.toByteArray(),aTileFileString);

					Message msg = Message
							.obtain(aCallback, MAPTILEDOWNLOADER_SUCCESS_ID);
					msg.sendToTarget();
					mPending.remove(aURLString);
					return;
				} catch (final Exception e) {
					// Any exception, whether from a bad URL, the network or the save, is reported
					// as a fail message.
					Message msg = Message.obtain(aCallback, MAPTILEDOWNLOADER_FAIL_ID);
					msg.sendToTarget();
					mPending.remove(aURLString);
				} finally {
					StreamUtils.closeStream(aIn);
					StreamUtils.closeStream(bOut);
				}
			}
		});
	}

	public void requestMapTileAsync(final String aTileURLString, final Handler aCallback, 
	                                final String aTileFileString, final String auth) {
		// add returns false for a URL already pending, so a duplicate request starts no second
		// download.
		if (mPending.add(aTileURLString)) {
			getRemoteImageAsync(aTileURLString, aCallback,aTileFileString,auth);
		}
	}
}
