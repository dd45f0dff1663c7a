package kd.bos.nocode.ext.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/**
 * A business button of a no-code form: it may open an input form with preset content and trigger a process,
 * directly or after the input ({"value": process id}).
 */
public class NoCodeBizButtonAp extends ControlAp<NoCodeBizButtonAp> {

    public String getInputForm() {
        return getText("InputForm");
    }

    public void setInputForm(String inputForm) {
        put("InputForm", inputForm);
    }

    public void setInputContent(String inputContent) {
        put("InputContent", inputContent);
    }

    public String getTriggerProcess() {
        return getText("TriggerProcess");
    }

    public String getTriggerProcessAfterInput() {
        return getText("TriggerProcessAfterInput");
    }
}
