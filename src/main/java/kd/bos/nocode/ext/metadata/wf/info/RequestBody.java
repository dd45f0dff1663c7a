package kd.bos.nocode.ext.metadata.wf.info;

import java.util.List;

/**
 * The body of an API node's post: enctype "json" (the json text) or "formData" (the fields).
 */
public class RequestBody {
    private String enctype;
    private String json;
    private List<ParameterSetting> formData;

    public String getEnctype() {
        return enctype;
    }

    public void setEnctype(String enctype) {
        this.enctype = enctype;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public List<ParameterSetting> getFormData() {
        return formData;
    }

    public void setFormData(List<ParameterSetting> formData) {
        this.formData = formData;
    }
}
