/* Stand-in for the hosting platform: a designed metadata (a form or its entities), kept as its designer JSON. */
package kd.bos.metadata;

public abstract class AbstractMetadata extends AbstractElement {

    public String getBizappId() {
        return getText("BizappId");
    }

    public void setBizappId(String bizappId) {
        put("BizappId", bizappId);
    }

    public String getModelType() {
        return getText("ModelType");
    }

    public void setModelType(String modelType) {
        put("ModelType", modelType);
    }
}
