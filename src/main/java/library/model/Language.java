package library.model;

/**
 * A language the app can be shown in.
 */
public class Language {

    private String name;
    /** The server path of the flag image. */
    private String flag;
    private String code;

    /**
     * There are no setters, so the values given here never change.
     */
    public Language(String name, String flag, String code) {
        this.name = name;
        this.flag = flag;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getFlag() {
        return flag;
    }

    public String getCode() {
        return code;
    }
}
