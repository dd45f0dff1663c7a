package kd.bos.nocode.ext.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

/**
 * A business button of a no-code form: it triggers a process (operation type "1") or opens a form
 * to fill in (operation type "2", InputForm "$formId[.field]"). EnableFilter, a filter in the REST
 * filter language, names the records on which the button shows.
 */
public class NoCodeBizButtonAp extends ControlAp<Object> {

    public String getOperationType() {
        return getText("OperationType");
    }

    public String getTriggerProcess() {
        return getText("TriggerProcess");
    }

    /** JSON {value: process id} of the process run after the input form is filled in. */
    public String getTriggerProcessAfterInput() {
        return getText("TriggerProcessAfterInput");
    }

    public String getInputForm() {
        return getText("InputForm");
    }

    public void setInputForm(String inputForm) {
        put("InputForm", inputForm);
    }

    public void setInputContent(String inputContent) {
        put("InputContent", inputContent);
    }

    public String getEnableFilter() {
        return getText("EnableFilter");
    }

    /** The button as the client draws it: id (its key), name, index and what it does. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        LocaleString name = getName();
        control.put("id", getKey());
        control.put("name", name == null ? "" : name.getLocaleValue());
        control.put("index", getIndex());
        control.put("operationType", getOperationType());
        control.put("triggerProcess", getTriggerProcess());
        control.put("inputForm", getInputForm());
        control.put("inputContent", getText("InputContent"));
        return control;
    }
}
