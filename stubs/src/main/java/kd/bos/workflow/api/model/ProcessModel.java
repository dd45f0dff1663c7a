/* Stand-in for the hosting platform: a workflow process model of a no-code app. */
package kd.bos.workflow.api.model;

import kd.bos.dataentity.entity.LocaleString;

public class ProcessModel {
    private Long id;
    private String appId;
    private String type;
    private LocaleString name;
    private String formId;
    private String entityNumber;
    private String data;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The kind of process, e.g. "NoCodeFlow". */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The form the process is designed on. */
    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The form the published process runs on; blank until it is published. */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** The process design (JSON). */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
