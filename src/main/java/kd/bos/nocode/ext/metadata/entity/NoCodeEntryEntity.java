package kd.bos.nocode.ext.metadata.entity;

import kd.bos.metadata.entity.EntryEntity;

/**
 * A sub-table (entry) of a no-code form.
 */
public class NoCodeEntryEntity extends EntryEntity {
}
