/* Stand-in for the hosting platform: the link rows of a bill. */
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {
}
