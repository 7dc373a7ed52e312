// Stand-in for the host platform: parses and evaluates boolean formulas such as
// "billstatus = 'C' and (e_amount > 100 or org.number in ('A', 'B'))" over named values.
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.formula.excel.Expr;
import kd.bos.orm.query.QFilter;

public class FormulaEngine {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*')|(\"[^\"]*\")|(\\d+(?:\\.\\d+)?)|([A-Za-z_][\\w.]*)|(<=|>=|<>|!=|==|=|<|>|\\(|\\)|,))");

    public static Expr parseFormula(String formula) {
        String text = formula.trim();
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text);
        int end = 0;
        while (end < text.length() && matcher.find(end) && matcher.start() == end) {
            tokens.add(matcher.group().trim());
            end = matcher.end();
        }
        if (end < text.length()) {
            throw new IllegalArgumentException("Cannot read formula at " + end + ": " + formula);
        }
        Parser parser = new Parser(tokens);
        Expr expr = parser.or();
        if (parser.position < tokens.size()) {
            throw new IllegalArgumentException("Cannot read formula at " + tokens.get(parser.position) + ": " + formula);
        }
        return expr;
    }

    /** The formula's value with the variables taken from the map (a missing one is null). */
    public static Object execExcelFormula(Expr expr, Map<String, Object> values, Object context) {
        switch (expr.getOperator()) {
            case "const":
                return expr.getValue();
            case "var":
                return values.get(expr.getValue());
            case "list":
                return expr.getOperands().stream().map(e -> execExcelFormula(e, values, context)).toList();
            case "not":
                return !(Boolean) execExcelFormula(expr.getOperands().get(0), values, context);
            case "and":
                return expr.getOperands().stream().allMatch(e -> (Boolean) execExcelFormula(e, values, context));
            case "or":
                return expr.getOperands().stream().anyMatch(e -> (Boolean) execExcelFormula(e, values, context));
            default:
                return QFilter.compareValue(execExcelFormula(expr.getOperands().get(0), values, context), expr.getOperator(),
                        execExcelFormula(expr.getOperands().get(1), values, context));
        }
    }

    private static final class Parser {

        private final List<String> tokens;

        private int position;

        Parser(List<String> tokens) {
            this.tokens = tokens;
        }

        private String peek() {
            return position < tokens.size() ? tokens.get(position) : "";
        }

        private boolean accept(String token) {
            if (peek().equalsIgnoreCase(token)) {
                position++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw new IllegalArgumentException("Expected " + token + " but found " + peek());
            }
        }

        Expr or() {
            List<Expr> operands = new ArrayList<>(List.of(and()));
            while (accept("or")) {
                operands.add(and());
            }
            return operands.size() == 1 ? operands.get(0) : new Expr("or", operands, null);
        }

        private Expr and() {
            List<Expr> operands = new ArrayList<>(List.of(not()));
            while (accept("and")) {
                operands.add(not());
            }
            return operands.size() == 1 ? operands.get(0) : new Expr("and", operands, null);
        }

        private Expr not() {
            if (accept("not")) {
                return new Expr("not", List.of(not()), null);
            }
            if (accept("(")) {
                Expr inner = or();
                expect(")");
                return inner;
            }
            Expr left = value();
            String operator = peek().toLowerCase();
            if (accept("not")) {
                expect("in");
                operator = "not in";
            } else if (List.of("=", "==", "<>", "!=", ">", ">=", "<", "<=", "in", "like").contains(operator)) {
                position++;
            } else {
                return left;
            }
            Expr right;
            if (operator.endsWith("in")) {
                expect("(");
                List<Expr> items = new ArrayList<>(List.of(value()));
                while (accept(",")) {
                    items.add(value());
                }
                expect(")");
                right = new Expr("list", items, null);
            } else {
                right = value();
            }
            return new Expr(operator, List.of(left, right), null);
        }

        private Expr value() {
            String token = peek();
            position++;
            if (token.startsWith("'")) {
                return new Expr("const", Collections.emptyList(), token.substring(1, token.length() - 1).replace("''", "'"));
            }
            if (token.startsWith("\"")) {
                return new Expr("const", Collections.emptyList(), token.substring(1, token.length() - 1));
            }
            if (!token.isEmpty() && Character.isDigit(token.charAt(0))) {
                return new Expr("const", Collections.emptyList(), new BigDecimal(token));
            }
            switch (token.toLowerCase()) {
                case "true":
                    return new Expr("const", Collections.emptyList(), Boolean.TRUE);
                case "false":
                    return new Expr("const", Collections.emptyList(), Boolean.FALSE);
                case "null":
                    return new Expr("const", Collections.emptyList(), null);
                default:
                    if (token.isEmpty() || !Character.isLetter(token.charAt(0)) && token.charAt(0) != '_') {
                        throw new IllegalArgumentException("Expected a value but found " + token);
                    }
                    return new Expr("var", Collections.emptyList(), token);
            }
        }
    }
}
