/* Stand-in for the hosting platform: a field property. */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        setPropertyType(java.math.BigDecimal.class);
    }

    /** The digits the store keeps (its numbers are DECIMAL(38,10)). */
    public int getPrecision() {
        return 38;
    }

    /** The decimals the store keeps. */
    public int getScale() {
        return 10;
    }
}
