package kd.bos.nocode.restapi.service.batch.pojo;

/**
 * How a batch edit writes a field: {@code add} joins the given values to those the field holds
 * (multi-select fields), {@code update} sets them, {@code replace} replaces a text in the value.
 */
public enum FieldUpdateModeEnum {
    add, update, replace
}
