/*
 * Callback pair; the factory calls exactly one of them per init.
 */
package com.elnevia.sdk.android;

/**
 * Told on the main thread when a W3wAndroidSDKFactory has loaded, or failed to load, the engine.
 */
public interface W3wLoadedListener {
    void loaded(W3wAndroidSDK sdk);

    void fail(Exception e);
}
