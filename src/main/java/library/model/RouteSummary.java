package library.model;

/**
 * The address found for a postal code (CEP).
 */
public class RouteSummary {

    /** The postal code. */
    private String name;
    /** The street. */
    private String startAddress;
    /** The complement. */
    private String endAddress;
    /** The neighbourhood. */
    private String startTime;
    /** The city. */
    private String endTime;
    /** The state code. */
    private String mode;
    /** The state. */
    private String duration;
    /** The IBGE code. */
    private String distance;
    /** The GIA code. */
    private String notes;

    /**
     * The field names do not say what the fields hold; the field comments do, e.g. name holds the
     * postal code and mode the state code.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Only the street, neighbourhood, city and state have getters. The other parts can be set but
     * not read back.
     */
    public String getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
