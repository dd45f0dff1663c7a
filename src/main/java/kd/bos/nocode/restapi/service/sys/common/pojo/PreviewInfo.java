package kd.bos.nocode.restapi.service.sys.common.pojo;

/**
 * A sample shown beside an API doc section: its title and text.
 */
public class PreviewInfo {
    private final String title;
    private final String content;

    public PreviewInfo(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
