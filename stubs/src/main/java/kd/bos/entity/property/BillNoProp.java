/* Stand-in for the hosting platform: the bill-no field of a bill; a blank one is numbered by the code rule on save. */
package kd.bos.entity.property;

public class BillNoProp extends TextProp {
}
