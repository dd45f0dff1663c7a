/* Stand-in for the hosting platform: collects the names of the functions a formula calls. */
package kd.bos.entity.function;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprVisitor;

public class UDFunctionVisitor implements ExprVisitor {
    private final Set<String> funcNames = new LinkedHashSet<>();

    @Override
    public void visit(Expr expr) {
        if ("call".equals(expr.getKind())) {
            funcNames.add(expr.getName());
        }
    }

    public Set<String> getFuncNames() {
        return funcNames;
    }
}
