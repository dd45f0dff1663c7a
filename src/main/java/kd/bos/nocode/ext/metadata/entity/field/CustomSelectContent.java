package kd.bos.nocode.ext.metadata.entity.field;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of a select field, and whether they show background colours.
 */
public class CustomSelectContent {
    private List<SelectItem> ops = new ArrayList<>();
    private boolean bgcSwitch;

    public List<SelectItem> getOps() {
        return ops;
    }

    public void setOps(List<SelectItem> ops) {
        this.ops = ops;
    }

    public boolean isBgcSwitch() {
        return bgcSwitch;
    }

    public void setBgcSwitch(boolean bgcSwitch) {
        this.bgcSwitch = bgcSwitch;
    }
}
