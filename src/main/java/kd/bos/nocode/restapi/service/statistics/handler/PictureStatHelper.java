package kd.bos.nocode.restapi.service.statistics.handler;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * The group of a picture field's value: like an attachment field, the records with no picture
 * (value "") or with some ("FILLED").
 */
public final class PictureStatHelper {

    private PictureStatHelper() {
    }

    public static void handle(Map<String, Object> statMap, String formId, String fieldName, QFilter[] filters, String fieldValue) {
        AttachmentStatHelper.handle(statMap, formId, fieldName, filters, fieldValue);
    }
}
