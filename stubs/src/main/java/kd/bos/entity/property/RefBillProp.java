/* Stand-in for the hosting platform: a reference to a bill. */
package kd.bos.entity.property;

public class RefBillProp extends BasedataProp {
}
