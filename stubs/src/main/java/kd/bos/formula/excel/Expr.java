/* Stand-in for the hosting platform: a node of a parsed formula. */
package kd.bos.formula.excel;

import java.util.Collections;
import java.util.List;

/**
 * kind is "lit" (value), "var" (name), "call" (name, args), "neg" and "not" (one arg), or a binary
 * operator (+ - * / = <> > < >= <= AND OR) with two args.
 */
public class Expr {
    private final String kind;
    private final String name;
    private final Object value;
    private final List<Expr> args;

    public Expr(String kind, String name, Object value, List<Expr> args) {
        this.kind = kind;
        this.name = name;
        this.value = value;
        this.args = args == null ? Collections.emptyList() : args;
    }

    public String getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public List<Expr> getArgs() {
        return args;
    }

    /** Visits this node, then its arguments depth first. */
    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
        args.forEach(a -> a.accept(visitor));
    }
}
