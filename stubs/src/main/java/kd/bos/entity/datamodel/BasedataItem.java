/* Stand-in for the hosting platform: the key of a base-data lookup. */
package kd.bos.entity.datamodel;

public class BasedataItem {
}
