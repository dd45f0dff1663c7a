/* Stand-in for the hosting platform: the bill-status field; its options are the bill's states. */
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
}
