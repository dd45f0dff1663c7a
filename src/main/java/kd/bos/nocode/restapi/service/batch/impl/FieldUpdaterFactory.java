package kd.bos.nocode.restapi.service.batch.impl;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.nocode.restapi.service.batch.FieldUpdater;

/**
 * The updater of a field: every field a batch may edit (text, number, date, choice, multi-select)
 * holds one value or several joined by commas, which {@link CommonFieldUpdater} writes.
 */
public final class FieldUpdaterFactory {
    private static final FieldUpdater COMMON = new CommonFieldUpdater();

    private FieldUpdaterFactory() {
    }

    public static FieldUpdater getFieldUpdater(IDataEntityProperty property) {
        return COMMON;
    }
}
