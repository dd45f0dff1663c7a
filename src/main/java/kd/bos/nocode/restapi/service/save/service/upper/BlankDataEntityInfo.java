package kd.bos.nocode.restapi.service.save.service.upper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A cached blank data entity (the template of a new record) with the time it was cached.
 */
public class BlankDataEntityInfo {
    private final DynamicObject dataEntity;
    private final Date cacheTime;

    public BlankDataEntityInfo(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        this.cacheTime = new Date();
    }

    public Date getCacheTime() {
        return cacheTime;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
