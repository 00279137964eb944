// Stand-in for Google Play services' SupportMapFragment: a fragment type; the app's layouts use MapView.
package com.google.android.gms.maps;

import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {
}
