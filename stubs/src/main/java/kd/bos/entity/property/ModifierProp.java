/* Stand-in for the hosting platform: the last modifier of a record. */
package kd.bos.entity.property;

public class ModifierProp extends BasedataProp {
}
