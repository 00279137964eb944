/*
 * Holds one place search result: its name, place id, map position and short address, each written
 * and read through its own accessor without checks.
 */
package library.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place near the user, from the places search.
 */
public class Waypoint {

    private String name;
    private String placeId;
    /**
     * A Maps LatLng that, like the other fields, stays null until it is set.
     */
    private LatLng latLng;
    /** The vicinity (short address). */
    private String address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
