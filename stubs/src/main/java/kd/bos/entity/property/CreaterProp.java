/* Stand-in for the hosting platform: the creator of a record. */
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {
}
