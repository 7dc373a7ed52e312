// Stand-in for the host platform: a query condition (property, operator, value) with the conditions joined to it.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** The filter an expression text such as "billstatus = 'C' and (amount > 0 or isfree = true)" states. */
    public static QFilter of(String expression) {
        return of(FormulaEngine.parseFormula(expression));
    }

    private static QFilter of(Expr expr) {
        if (!"and".equals(expr.getOperator()) && !"or".equals(expr.getOperator())) {
            Expr right = expr.getOperands().get(1);
            Object value = "list".equals(right.getOperator())
                    ? right.getOperands().stream().map(Expr::getValue).toList() : right.getValue();
            return new QFilter((String) expr.getOperands().get(0).getValue(), expr.getOperator(), value);
        }
        QFilter filter = of(expr.getOperands().get(0));
        for (Expr operand : expr.getOperands().subList(1, expr.getOperands().size())) {
            filter.nests.add(new QFilterNest(expr.getOperator(), of(operand)));
        }
        return filter;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The conditions joined to this one; with deep, also those joined to them. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> result = new ArrayList<>(nests);
        if (deep) {
            nests.forEach(nest -> result.addAll(nest.getFilter().getNests(true)));
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        nests.forEach(nest -> text.append(' ').append(nest.op).append(" (").append(nest.filter).append(')'));
        return text.toString();
    }

    /**
     * How the stand-in compares a value with a condition's: numbers by value, characters and strings as
     * text, a reference as its id, multi-language text as its text; nothing but "=" null meets a null.
     */
    public static boolean compareValue(Object actualValue, String cp, Object expectedValue) {
        String operator = cp.trim().toLowerCase();
        Object actual = plain(actualValue);
        Object expected = plain(expectedValue);
        if ("=".equals(operator) || "==".equals(operator)) {
            return same(actual, expected);
        }
        if (actual == null) {
            return false;
        }
        switch (operator) {
            case "<>":
            case "!=":
                return !same(actual, expected);
            case "in":
                return values(expected).stream().anyMatch(v -> same(actual, plain(v)));
            case "not in":
                return values(expected).stream().noneMatch(v -> same(actual, plain(v)));
            case "like":
                String regex = Arrays.stream(expected.toString().split("%", -1)).map(Pattern::quote)
                        .reduce((a, b) -> a + ".*" + b).orElse("");
                return actual.toString().matches(regex);
            case ">":
                return order(actual, expected) > 0;
            case ">=":
                return order(actual, expected) >= 0;
            case "<":
                return order(actual, expected) < 0;
            case "<=":
                return order(actual, expected) <= 0;
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    /** A reference as its id, multi-language text as its text, a character as text. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value instanceof Character ? value.toString() : value;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (isNumbers(a, b) || a instanceof Date && b instanceof Date) {
            return order(a, b) == 0;
        }
        return a.toString().equals(b.toString());
    }

    /** Both numbers, or a number and the text of one. */
    private static boolean isNumbers(Object a, Object b) {
        return (a instanceof Number || b instanceof Number)
                && a.toString().matches("-?\\d+(\\.\\d+)?") && b.toString().matches("-?\\d+(\\.\\d+)?");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        if (isNumbers(a, b)) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static List<Object> values(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        return values;
    }

    public static class QFilterNest {

        private final String op;

        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
