/*
 * Holds the driver of a ride request with the car, map position, rating, bill and elapsed-time
 * text, and moves it between Android components as a Parcel. writeToParcel flattens the fields in
 * one fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that
 * same order. The bill travels by Java serialization inside the parcel, so UnitSettings must stay
 * Serializable. Fields change only through the setters, and some can be set but not read here.
 */
package library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The driver of a request, with the car, the position and, after the trip, the bill.
 */
public class RouteRecord implements Parcelable {

    private int driverId;
    /** The bio. */
    private String endName;
    private String firstName;
    private String lastName;
    private String phone;
    private String pictureUrl;
    private double latitude;
    private double longitude;
    /** The driver's rating. */
    private double rating;
    private String carModel;
    private String carNumber;
    private int vehicleTypeId;
    /** The bearing of the car. */
    private double bearing;
    /** The bill, when the trip has one. */
    private UnitSettings settings;
    /**
     * The note and elapsed-time text travel last in the parcel, and both have setters only.
     */
    private String note;
    /** The minutes since the request, as text. */
    private String elapsedTimeText;

    public RouteRecord() {
    }

    /**
     * Rebuilds a record from a parcel. Each read must match the type and position of the write in
     * writeToParcel, because a Parcel carries no field names and a shifted read returns another
     * field's bytes.
     */
    protected RouteRecord(Parcel in) {
        driverId = in.readInt();
        endName = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        phone = in.readString();
        pictureUrl = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        rating = in.readDouble();
        carModel = in.readString();
        carNumber = in.readString();
        vehicleTypeId = in.readInt();
        bearing = in.readDouble();
        // The bill comes back through Java deserialization and is cast, so a change to
        // UnitSettings that breaks its serialized form breaks this read.
        settings = (UnitSettings) in.readSerializable();
        note = in.readString();
        elapsedTimeText = in.readString();
    }

    /**
     * To add a field, append a write here and the matching read at the same place in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(driverId);
        dest.writeString(endName);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(phone);
        dest.writeString(pictureUrl);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(rating);
        dest.writeString(carModel);
        dest.writeString(carNumber);
        dest.writeInt(vehicleTypeId);
        dest.writeDouble(bearing);
        dest.writeSerializable(settings);
        dest.writeString(note);
        dest.writeString(elapsedTimeText);
    }

    /**
     * Returns zero because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static CREATOR by name when unparcelling a RouteRecord, so its
     * name and modifiers must stay as they are.
     */
    public static final Creator<RouteRecord> CREATOR = new Creator<RouteRecord>() {
        @Override
        public RouteRecord createFromParcel(Parcel in) {
            return new RouteRecord(in);
        }

        @Override
        public RouteRecord[] newArray(int size) {
            // Returns an array of nulls for the framework to fill.
            return new RouteRecord[size];
        }
    };

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public void setEndName(String endName) {
        this.endName = endName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public String getCarModel() {
        return carModel;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public int getVehicleTypeId() {
        return vehicleTypeId;
    }

    public void setVehicleTypeId(int vehicleTypeId) {
        this.vehicleTypeId = vehicleTypeId;
    }

    public double getBearing() {
        return bearing;
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public UnitSettings getSettings() {
        return settings;
    }

    public void setSettings(UnitSettings settings) {
        this.settings = settings;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setElapsedTimeText(String elapsedTimeText) {
        this.elapsedTimeText = elapsedTimeText;
    }
}
