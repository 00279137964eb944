/*
 * A vehicle type that crosses screen boundaries as a Parcelable: RideRequestFragment puts it in a
 * Bundle and an Intent under "vType". writeToParcel flattens the fields in declaration order, and
 * the Parcel constructor reads them back in that same order. CREATOR lets Android call that
 * constructor. The selected flag is the only field left out of the parcel, so a received copy
 * always arrives unselected. The categories list is created empty, filled on unparcelling, and
 * handed out directly by getCategories.
 */
package library.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A vehicle type (service) the user can request, with its prices, icons and categories.
 */
public class Itinerary implements Parcelable {

    /** Whether the category screen is shown. */
    private int subCategoryScreenVisible;
    private double basePrice;
    /** The icon URL; empty when there is none. */
    private String icon = "";
    /** The map icon URL; empty when there is none. */
    private String iconMaps = "";
    private String color;
    private int id;
    /** The name. */
    private String title;
    private double pricePerUnitDistance;
    private double pricePerUnitTime;
    private double minFare;
    /** The maximum number of passengers. */
    private String maxSize;
    /** Whether a destination is asked for (1) or not (0). */
    private int destinationVisible;
    private int maximumDistance;
    private int chargeProviderReturn;
    /** The distance unit. */
    private String unit;
    private String genderRestriction;
    private ArrayList<SensorRecord> categories = new ArrayList<>();
    /** Whether the type is selected in the menu. */
    public boolean selected;

    /**
     * Leaves the numbers at 0, icon and iconMaps as empty strings, the other strings null and
     * categories an empty list, ready for the setters.
     */
    public Itinerary() {
    }

    /**
     * Reads each value in exactly the order writeToParcel writes it. A field added to one method
     * must go at the same position in the other, or every later value is read from the wrong slot.
     * selected is not read here, so it stays false.
     */
    protected Itinerary(Parcel in) {
        subCategoryScreenVisible = in.readInt();
        basePrice = in.readDouble();
        icon = in.readString();
        iconMaps = in.readString();
        color = in.readString();
        id = in.readInt();
        title = in.readString();
        pricePerUnitDistance = in.readDouble();
        pricePerUnitTime = in.readDouble();
        minFare = in.readDouble();
        maxSize = in.readString();
        destinationVisible = in.readInt();
        maximumDistance = in.readInt();
        chargeProviderReturn = in.readInt();
        unit = in.readString();
        genderRestriction = in.readString();
        // readList appends into the list the field initializer has already created, so categories
        // ends up holding only the parcelled entries. The class loader is what readList uses to
        // rebuild the SensorRecord items.
        in.readList(categories, SensorRecord.class.getClassLoader());
    }

    /**
     * Writes every field except selected, in declaration order. The flags argument is not
     * consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(subCategoryScreenVisible);
        dest.writeDouble(basePrice);
        dest.writeString(icon);
        dest.writeString(iconMaps);
        dest.writeString(color);
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeDouble(pricePerUnitDistance);
        dest.writeDouble(pricePerUnitTime);
        dest.writeDouble(minFare);
        dest.writeString(maxSize);
        dest.writeInt(destinationVisible);
        dest.writeInt(maximumDistance);
        dest.writeInt(chargeProviderReturn);
        dest.writeString(unit);
        dest.writeString(genderRestriction);
        dest.writeList(categories);
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel carries no special objects such as file descriptors.
        return 0;
    }

    /**
     * The static CREATOR field is how Android rebuilds an Itinerary from a Parcel. newArray only
     * allocates an empty array of the requested size.
     */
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

    public int getSubCategoryScreenVisible() {
        return subCategoryScreenVisible;
    }

    public void setSubCategoryScreenVisible(int subCategoryScreenVisible) {
        this.subCategoryScreenVisible = subCategoryScreenVisible;
    }

    public double getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(double basePrice) {
        this.basePrice = basePrice;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIconMaps() {
        return iconMaps;
    }

    public void setIconMaps(String iconMaps) {
        this.iconMaps = iconMaps;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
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

    public double getPricePerUnitDistance() {
        return pricePerUnitDistance;
    }

    public void setPricePerUnitDistance(double pricePerUnitDistance) {
        this.pricePerUnitDistance = pricePerUnitDistance;
    }

    public double getPricePerUnitTime() {
        return pricePerUnitTime;
    }

    public void setPricePerUnitTime(double pricePerUnitTime) {
        this.pricePerUnitTime = pricePerUnitTime;
    }

    public double getMinFare() {
        return minFare;
    }

    public void setMinFare(double minFare) {
        this.minFare = minFare;
    }

    public String getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(String maxSize) {
        this.maxSize = maxSize;
    }

    public int getDestinationVisible() {
        return destinationVisible;
    }

    /**
     * Stored as given. The field comment's 1 and 0 are the only meanings noted, and nothing here
     * rejects other values.
     */
    public void setDestinationVisible(int destinationVisible) {
        this.destinationVisible = destinationVisible;
    }

    /**
     * maximumDistance, chargeProviderReturn and genderRestriction have setters but no getters
     * here. Their values still travel in the parcel.
     */
    public void setMaximumDistance(int maximumDistance) {
        this.maximumDistance = maximumDistance;
    }

    public void setChargeProviderReturn(int chargeProviderReturn) {
        this.chargeProviderReturn = chargeProviderReturn;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setGenderRestriction(String genderRestriction) {
        this.genderRestriction = genderRestriction;
    }

    /**
     * Returns the live list rather than a copy, so a caller that changes it changes this type's
     * categories too.
     */
    public ArrayList<SensorRecord> getCategories() {
        return categories;
    }
}
