/* Stand-in for the hosting platform: one stored design in deployable metadata: its id and its text. */
package kd.bos.metadata;

public class AbstractDesignMeta {
    private String id;
    private String dataXml;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDataXml() {
        return dataXml;
    }

    public void setDataXml(String dataXml) {
        this.dataXml = dataXml;
    }
}
