/* Stand-in for the hosting platform: a designed entry (sub-table) of an entity. */
package kd.bos.metadata.entity;

public class EntryEntity extends Entity {
}
