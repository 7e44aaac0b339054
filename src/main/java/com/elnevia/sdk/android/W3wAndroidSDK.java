/*
 * A thin front over one ApiInstance that passes each lookup straight to it. Reverse geocoding and
 * autosuggest use the instance's own language, so one object answers in one language only. The
 * factory hands in the language set separately, and it is only read here. Nothing changes after
 * construction.
 */
package com.elnevia.sdk.android;

import com.elnevia.InvalidThreeWordAddressException;
import com.elnevia.apiinstance.ApiInstance;
import com.elnevia.apiinstance.Suggestion;
import com.elnevia.apiinstance.W3wPosition;
import com.elnevia.autosuggest.clip.ClipNone;
import com.elnevia.common.LatLng;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The engine loaded in one language, as the app uses it. Built by W3wAndroidSDKFactory.
 */
public class W3wAndroidSDK {
    private final ApiInstance api;
    private final Set<String> languages;

    /**
     * Package-private, so only code in this package, such as the factory, builds it.
     */
    W3wAndroidSDK(ApiInstance api, Set<String> languages) {
        this.api = api;
        this.languages = languages;
    }

    /**
     * @param words three words separated by '.'
     * @return the square of the address, or null if the loaded language has no such address
     * @throws InvalidThreeWordAddressException if words is not three words separated by '.'
     */
    public W3wPosition forwardGeocode(String words) throws InvalidThreeWordAddressException {
        return api.findPosition(words);
    }

    /**
     * @return the three word address, in the loaded language, of the square holding position
     */
    public W3wPosition reverseGeocode(LatLng position) {
        return api.convertToPosition(position, api.getLanguage());
    }

    /**
     * @param input three words separated by '.', the last of which may be partial
     * @param focus the point results are ranked near, or null
     * @return up to three suggestions, best first, with country and nearest place
     */
    public List<Suggestion> autosuggest(String input, LatLng focus) throws InvalidThreeWordAddressException {
        // ClipNone keeps every position, so results are not limited to any area.
        return api.autosuggest(input, api.getLanguage(), focus, new ClipNone());
    }

    /**
     * @return every language present in the assets
     */
    public Collection<String> getAvailableLanguages() {
        // A read-only view of the set passed in, not a copy; callers cannot change the set through
        // it.
        return Collections.unmodifiableSet(languages);
    }

    /**
     * @return the loaded language
     */
    public String getCurrentLanguage() {
        return api.getLanguage();
    }
}
