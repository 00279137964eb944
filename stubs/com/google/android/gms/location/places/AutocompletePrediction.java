// Stand-in for Google Play services' AutocompletePrediction: a place that matches typed text.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final Place place;

    AutocompletePrediction(Place place) {
        this.place = place;
    }

    public String getPlaceId() {
        return place.getId();
    }

    /** The place's name; the style is not applied. */
    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return place.getName();
    }

    /** The place's address; the style is not applied. */
    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        return place.getAddress();
    }
}
