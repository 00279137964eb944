package library.model;

/**
 * One entry of the drawer menu: a fixed screen or an information page from the server.
 */
public class TripStats {

    /** The page id; the fixed entries use -1 to -5. */
    private int count;
    /** The title. */
    private String primary;
    /** The content. */
    private String secondary;
    /** The page type ("both" or "user" are shown). */
    private String label;
    /** The icon URL. */
    private String note;

    public int getCount() {
        return count;
    }

    /**
     * Values -1 to -5 mark the fixed screens, so they must not be used for a server page.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public String getPrimary() {
        return primary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    public String getSecondary() {
        return secondary;
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The icon URL can be set but not read back from this class.
     */
    public void setNote(String note) {
        this.note = note;
    }
}
