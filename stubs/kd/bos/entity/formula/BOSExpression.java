// Stand-in for the host platform: a formula text with the variables it reads.
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;

public class BOSExpression {

    private final Expr expr;

    public BOSExpression(String expression) {
        this.expr = expression == null || expression.isBlank() ? null : FormulaEngine.parseFormula(expression);
    }

    public Expr getExpr() {
        return expr;
    }

    public Set<String> getVars() {
        Set<String> vars = new LinkedHashSet<>();
        collect(expr, vars);
        return vars;
    }

    private static void collect(Expr expr, Set<String> vars) {
        if (expr != null) {
            if ("var".equals(expr.getOperator())) {
                vars.add((String) expr.getValue());
            }
            expr.getOperands().forEach(operand -> collect(operand, vars));
        }
    }
}
