/* Stand-in for the hosting platform: a reference whose base data type another field chooses. */
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
}
