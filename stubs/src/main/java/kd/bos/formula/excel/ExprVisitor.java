/* Stand-in for the hosting platform: a visitor of the nodes of a parsed formula. */
package kd.bos.formula.excel;

public interface ExprVisitor {
    void visit(Expr expr);
}
