package kd.bos.nocode.restapi.service.statistics.dto;

/**
 * One group of a field's statistics: the label shown and the value the group stands for.
 */
public class GroupInfo {
    private final String label;
    private final String value;

    public GroupInfo(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
