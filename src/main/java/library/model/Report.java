package library.model;

/**
 * A payment card saved for the user.
 */
public class Report {

    /** The card id. */
    private int count;
    /** The last four digits. */
    private String body;
    /** The payment customer id. */
    private String title;
    /** The user id. */
    private String summary;
    /** The card type. */
    private String notes;
    /** Whether it is the default card. */
    private boolean enabled;

    /**
     * The field comments say what each field holds. The names do not: count is the card id and
     * notes is the card type.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * title and summary have setters only, so nothing can read them back from this class.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * A new Report is not the default card until this is set to true.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
