/* Stand-in for the hosting platform: a time of day in seconds. */
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
}
