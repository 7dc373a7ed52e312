// Stand-in for the host platform: a parsed formula, a tree of operators over variables and constants.
package kd.bos.formula.excel;

import java.util.List;

public class Expr {

    /** "and", "or", "not", a comparison ("=", "<>", ">", "in", "like", ...), "list", "var" or "const". */
    private final String operator;

    private final List<Expr> operands;

    /** The variable's name, or the constant. */
    private final Object value;

    public Expr(String operator, List<Expr> operands, Object value) {
        this.operator = operator;
        this.operands = operands;
        this.value = value;
    }

    public String getOperator() {
        return operator;
    }

    public List<Expr> getOperands() {
        return operands;
    }

    public Object getValue() {
        return value;
    }
}
