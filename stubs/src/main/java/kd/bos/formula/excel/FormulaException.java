/* Stand-in for the hosting platform: the formula engine's error; a syntax error says "parse error" and has a ParseException cause. */
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {
    public FormulaException(String message) {
        super(message);
    }

    public FormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
