// Stand-in for Google Play services' AutocompleteFilter: a filter for predictions; none is applied.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
}
