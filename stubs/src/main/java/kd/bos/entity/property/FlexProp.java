/* Stand-in for the hosting platform: a flexible (multi-dimension) reference field. */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
