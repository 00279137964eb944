package library.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A vehicle type (service) the user can request, with its prices, icons and categories.
 */
public class Itinerary implements Parcelable {

    /** Whether the category screen is shown. */
    private int version;
    /** The base price. */
    private double endLat;
    /** The icon URL; empty when there is none. */
    private String origin = "";
    /** The map icon URL; empty when there is none. */
    private String destination = "";
    /** The colour. */
    private String notes;
    private int id;
    /** The name. */
    private String title;
    /** The price per unit of distance. */
    private double startLng;
    /** The price per unit of time. */
    private double startLat;
    /** The minimum fare. */
    private double score;
    /** The maximum number of passengers. */
    private String category;
    /** Whether a destination is asked for (1) or not (0). */
    private int year;
    private int maximumDistance;
    private int chargeProviderReturn;
    /** The distance unit. */
    private String tag;
    private String genderRestriction;
    /** The categories. */
    private ArrayList<SensorRecord> stops = new ArrayList<>();
    /** Whether the type is selected in the menu. */
    public boolean selected;

    public Itinerary() {
    }

    protected Itinerary(Parcel in) {
        version = in.readInt();
        endLat = in.readDouble();
        origin = in.readString();
        destination = in.readString();
        notes = in.readString();
        id = in.readInt();
        title = in.readString();
        startLng = in.readDouble();
        startLat = in.readDouble();
        score = in.readDouble();
        category = in.readString();
        year = in.readInt();
        maximumDistance = in.readInt();
        chargeProviderReturn = in.readInt();
        tag = in.readString();
        genderRestriction = in.readString();
        in.readList(stops, SensorRecord.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(version);
        dest.writeDouble(endLat);
        dest.writeString(origin);
        dest.writeString(destination);
        dest.writeString(notes);
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeDouble(startLng);
        dest.writeDouble(startLat);
        dest.writeDouble(score);
        dest.writeString(category);
        dest.writeInt(year);
        dest.writeInt(maximumDistance);
        dest.writeInt(chargeProviderReturn);
        dest.writeString(tag);
        dest.writeString(genderRestriction);
        dest.writeList(stops);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Itinerary> CREATOR = new Creator<Itinerary>() {
        @Override
        public Itinerary createFromParcel(Parcel in) {
            return new Itinerary(in);
        }

        @Override
        public Itinerary[] newArray(int size) {
            return new Itinerary[size];
        }
    };

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public double getEndLat() {
        return endLat;
    }

    public void setEndLat(double endLat) {
        this.endLat = endLat;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getStartLng() {
        return startLng;
    }

    public void setStartLng(double startLng) {
        this.startLng = startLng;
    }

    public double getStartLat() {
        return startLat;
    }

    public void setStartLat(double startLat) {
        this.startLat = startLat;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setMaximumDistance(int maximumDistance) {
        this.maximumDistance = maximumDistance;
    }

    public void setChargeProviderReturn(int chargeProviderReturn) {
        this.chargeProviderReturn = chargeProviderReturn;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setGenderRestriction(String genderRestriction) {
        this.genderRestriction = genderRestriction;
    }

    public ArrayList<SensorRecord> getStops() {
        return stops;
    }
}
