package kd.bos.nocode.utils;

/**
 * A field of a form as a column that may be shown.
 */
public class ShowColumnInfo {
    private final String id;
    private final String caption;
    private final boolean visible;

    public ShowColumnInfo(String id, String caption, boolean visible) {
        this.id = id;
        this.caption = caption;
        this.visible = visible;
    }

    public String getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isVisible() {
        return visible;
    }
}
