/* Stand-in for the hosting platform: a multi-select combo; its value holds the chosen values joined by commas. */
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
