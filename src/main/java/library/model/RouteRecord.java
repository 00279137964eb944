package library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The driver of a request, with the car, the position and, after the trip, the bill.
 */
public class RouteRecord implements Parcelable {

    /** The driver id. */
    private int count;
    /** The bio. */
    private String endName;
    /** The first name. */
    private String title;
    /** The last name. */
    private String description;
    /** The phone. */
    private String startName;
    /** The picture URL. */
    private String category;
    /** The latitude. */
    private double distance;
    /** The longitude. */
    private double duration;
    /** The driver's rating. */
    private double speed;
    /** The car model. */
    private String url;
    /** The car number. */
    private String token;
    /** The vehicle type id. */
    private int version;
    /** The bearing of the car. */
    private double rating;
    /** The bill, when the trip has one. */
    private UnitSettings settings;
    /** The note shown with the driver. */
    private String provider;
    /** The arrival time text. */
    private String mode;

    public RouteRecord() {
    }

    protected RouteRecord(Parcel in) {
        count = in.readInt();
        endName = in.readString();
        title = in.readString();
        description = in.readString();
        startName = in.readString();
        category = in.readString();
        distance = in.readDouble();
        duration = in.readDouble();
        speed = in.readDouble();
        url = in.readString();
        token = in.readString();
        version = in.readInt();
        rating = in.readDouble();
        settings = (UnitSettings) in.readSerializable();
        provider = in.readString();
        mode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(count);
        dest.writeString(endName);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(startName);
        dest.writeString(category);
        dest.writeDouble(distance);
        dest.writeDouble(duration);
        dest.writeDouble(speed);
        dest.writeString(url);
        dest.writeString(token);
        dest.writeInt(version);
        dest.writeDouble(rating);
        dest.writeSerializable(settings);
        dest.writeString(provider);
        dest.writeString(mode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RouteRecord> CREATOR = new Creator<RouteRecord>() {
        @Override
        public RouteRecord createFromParcel(Parcel in) {
            return new RouteRecord(in);
        }

        @Override
        public RouteRecord[] newArray(int size) {
            return new RouteRecord[size];
        }
    };

    public void setCount(int count) {
        this.count = count;
    }

    public void setEndName(String endName) {
        this.endName = endName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStartName() {
        return startName;
    }

    public void setStartName(String startName) {
        this.startName = startName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public UnitSettings getSettings() {
        return settings;
    }

    public void setSettings(UnitSettings settings) {
        this.settings = settings;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
