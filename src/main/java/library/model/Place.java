package library.model;

import java.io.Serializable;

/**
 * One booking of the user: an ongoing request or a scheduled one.
 */
public class Place implements Serializable {

    /** The request id. */
    private int rank;
    /** The user id. */
    private int id;
    /** The pickup address. */
    private String address;
    /** The destination address. */
    private String destinationAddress;
    /** The vehicle type name. */
    private String vehicleType;
    /** The map image URL. */
    private String mapImageUrl;
    /** "ongoing" or "future". */
    private String phone;
    /** The date and time of the request. */
    private String name;
    /** The request status. */
    private int count;

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
