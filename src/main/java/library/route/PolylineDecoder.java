package library.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Decodes Google's encoded polyline format into its points.
 */
public class PolylineDecoder {

    /**
     * Each coordinate is a signed difference from the previous one, in 1e-5 degrees, written as
     * 5-bit chunks (low chunk first, 0x20 marks a following chunk) offset by 63.
     */
    public ArrayList<LatLng> decodePolyline(String encoded) {
        ArrayList<LatLng> points = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int i = 0; i < 2; i++) {
                int shift = 0, result = 0, chunk;
                do {
                    // A truncated string throws StringIndexOutOfBoundsException here. An empty
                    // string gives an empty list.
                    chunk = encoded.charAt(index++) - 63;
                    result |= (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);
                // The low bit holds the sign: result 2 gives 1 and result 3 gives -2.
                delta[i] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            // The sums stay in integer 1e-5 degrees and are divided only at the end, so rounding
            // does not build up.
            lat += delta[0];
            lng += delta[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}
