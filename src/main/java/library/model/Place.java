/*
 * A mutable holder for one booking, filled through setters and read back through getters, with no
 * checks on any value. Implementing Serializable lets the whole object travel as a serialized
 * extra or be written out by Java serialization. The int fields start at 0 and the strings at null
 * until set.
 */
package library.model;

import java.io.Serializable;

/**
 * One booking of the user: an ongoing request or a scheduled one.
 */
public class Place implements Serializable {

    private int requestId;
    private int userId;
    /** The pickup address. */
    private String address;
    /** The destination address. */
    private String destinationAddress;
    /** The vehicle type name. */
    private String vehicleType;
    /** The map image URL. */
    private String mapImageUrl;
    /** "ongoing" or "future". */
    private String kind;
    /** The date and time. */
    private String date;
    /**
     * The numeric status defaults to 0 until setStatus is called.
     */
    private int status;

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    /**
     * userId can be set but is not returned by any method here.
     */
    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getMapImageUrl() {
        return mapImageUrl;
    }

    public void setMapImageUrl(String mapImageUrl) {
        this.mapImageUrl = mapImageUrl;
    }

    public String getKind() {
        return kind;
    }

    /**
     * The value is stored as given and is not checked against the two kinds named on the field.
     */
    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
