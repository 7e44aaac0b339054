/*
 * Loads the engine off the main thread. init starts one thread that opens the assets through the
 * Assets adapter, builds the ApiInstance and the language set, and posts exactly one callback,
 * loaded or fail, to the main looper. Assets serves listings and streams straight from the
 * AssetManager, and copies a file into the app's files folder when random access is needed. Every
 * call to init starts a new thread and loads everything again.
 */
package com.elnevia.sdk.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import com.elnevia.apiinstance.AssetUtils;
import com.elnevia.apiinstance.ApiInstance;
import com.elnevia.apiinstance.AssetSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Loads the engine from the app's assets on a background thread and reports to the listener on
 * the main thread.
 */
public class W3wAndroidSDKFactory {
    private final Context context;
    private final String language;
    private final W3wLoadedListener listener;

    public W3wAndroidSDKFactory(Context context, String language, W3wLoadedListener listener) {
        this.context = context;
        this.language = language;
        this.listener = listener;
    }

    public void init() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Chosen inside the thread and posted once at the end, so the listener hears
                // exactly one outcome.
                Runnable report;
                try {
                    AssetSource assets = new Assets(context);
                    // Both the instance and the language set are built before success is reported,
                    // so a failure in either one ends in fail.
                    final W3wAndroidSDK sdk = new W3wAndroidSDK(new ApiInstance(language, assets), AssetUtils.toSet(assets));
                    report = new Runnable() {
                        @Override
                        public void run() {
                            listener.loaded(sdk);
                        }
                    };
                } catch (Throwable t) {
                    // Data that does not decrypt can end in any error, even OutOfMemoryError.
                    final Exception e = t instanceof Exception ? (Exception) t : new Exception(t);
                    report = new Runnable() {
                        @Override
                        public void run() {
                            listener.fail(e);
                        }
                    };
                }
                // Posting to the main looper moves the callback onto the main thread, whichever
                // thread ran the load.
                mainHandler.post(report);
            }
        }, "w3w-loader").start();
    }

    /**
     * The app's assets as the engine reads them. A file that must be read at random is copied
     * into the app's files folder first, since an asset cannot be opened that way.
     */
    private static final class Assets implements AssetSource {
        private final Context context;
        private final AssetManager assets;

        Assets(Context context) {
            this.context = context;
            this.assets = context.getAssets();
        }

        @Override
        public String[] list(String path) {
            try {
                return assets.list(path);
            } catch (IOException e) {
                // A listing error reads as an empty folder, so GridUtils.languages then finds no
                // languages.
                return new String[0];
            }
        }

        @Override
        public InputStream open(String path) throws FileNotFoundException {
            try {
                return assets.open(path);
            } catch (IOException e) {
                // Rewrapped because the AssetSource method declares only FileNotFoundException;
                // the original error stays as the cause.
                throw notFound(path, e);
            }
        }

        @Override
        public RandomAccessFile openAsRandomAccessFile(String path) throws FileNotFoundException {
            // The copy goes under files/w3w/ with the asset's own relative path. It is overwritten
            // on every call, so it always matches the current asset.
            File file = new File(context.getFilesDir(), "w3w/" + path);
            try {
                file.getParentFile().mkdirs();
                InputStream in = assets.open(path);
                OutputStream out = new FileOutputStream(file);
                try {
                    // Copies in 16 KiB chunks until read returns -1 at the end of the stream.
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } catch (IOException e) {
                throw notFound(path, e);
            }
            // Opened read-only, outside the copy's try, so an open failure here is thrown as it
            // is.
            return new RandomAccessFile(file, "r");
        }

        private static FileNotFoundException notFound(String path, IOException cause) {
            FileNotFoundException e = new FileNotFoundException(path);
            e.initCause(cause);
            return e;
        }
    }
}
