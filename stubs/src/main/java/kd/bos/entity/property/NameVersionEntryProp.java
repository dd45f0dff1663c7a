/* Stand-in for the hosting platform: the name versions of base data. */
package kd.bos.entity.property;

public class NameVersionEntryProp extends EntryProp {
}
