/* Stand-in for the hosting platform: a reference to a record of a bill form. */
package kd.bos.entity.property;

public class RefBillProp extends BasedataProp {
}
