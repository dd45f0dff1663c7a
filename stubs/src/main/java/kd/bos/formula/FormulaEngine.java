/* Stand-in for the hosting platform: the formula engine: a small recursive-descent parser and evaluator. */
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.function.BOSUDFunction;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;

/**
 * Formulas: literals (numbers, 'text', "text", TRUE, FALSE, null), variables (letters, digits, _ $ and dots),
 * + - * / (+ joins texts), comparisons (= == &lt;&gt; != &gt; &lt; &gt;= &lt;=), AND / OR (infix or as functions),
 * NOT, IF(cond, then, else) and the functions handed in. Numbers are BigDecimal; null in arithmetic gives null.
 */
public final class FormulaEngine {
    private static final Set<String> KEYWORDS = Set.of("AND", "OR", "NOT", "TRUE", "FALSE", "NULL");

    private final List<String> tokens;
    private int pos;

    private FormulaEngine(String formula) {
        this.tokens = tokenize(formula);
    }

    public static Expr parseFormula(String formula) {
        FormulaEngine p = new FormulaEngine(formula);
        Expr expr = p.or();
        if (p.pos < p.tokens.size()) {
            throw parseError("unexpected " + p.tokens.get(p.pos), p.pos);
        }
        return expr;
    }

    /** The names of the variables the formula reads, each once. */
    public static String[] extractVariables(String formula) {
        Set<String> vars = new LinkedHashSet<>();
        List<String> tokens = tokenize(formula);
        for (int i = 0; i < tokens.size(); i++) {
            String t = tokens.get(i);
            if (isName(t) && !KEYWORDS.contains(t.toUpperCase()) && !(i + 1 < tokens.size() && "(".equals(tokens.get(i + 1)))) {
                vars.add(t);
            }
        }
        return vars.toArray(new String[0]);
    }

    public static Object execExcelFormula(Expr expr, Map<String, Object> context, BOSUDFunction[] functions) {
        return eval(expr, context, functions == null ? new BOSUDFunction[0] : functions);
    }

    private static FormulaException parseError(String message, int offset) {
        return new FormulaException("parse error: " + message, new ParseException(message, offset));
    }

    private static boolean isName(String t) {
        return !t.isEmpty() && (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_' || t.charAt(0) == '$');
    }

    private static List<String> tokenize(String s) {
        List<String> ret = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder().append('\'');
                for (i++; ; i++) {
                    if (i >= s.length()) {
                        throw parseError("unterminated text", start);
                    }
                    if (s.charAt(i) == c) {
                        if (i + 1 < s.length() && s.charAt(i + 1) == c) {
                            i++;
                        } else {
                            break;
                        }
                    }
                    sb.append(s.charAt(i));
                }
                i++;
                ret.add(sb.toString());
            } else if (Character.isDigit(c) || c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                ret.add(s.substring(start, i));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_$.".indexOf(s.charAt(i)) >= 0)) {
                    i++;
                }
                ret.add(s.substring(start, i));
            } else if (i + 1 < s.length() && Set.of("==", "<>", "!=", ">=", "<=").contains(s.substring(i, i + 2))) {
                ret.add(s.substring(i, i + 2));
                i += 2;
            } else if ("+-*/=<>(),".indexOf(c) >= 0) {
                ret.add(String.valueOf(c));
                i++;
            } else {
                throw parseError("unexpected character " + c, i);
            }
        }
        return ret;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String t) {
        if (peek().equalsIgnoreCase(t)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String t) {
        if (!accept(t)) {
            throw parseError("expected " + t, pos);
        }
    }

    private static Expr node(String kind, Expr... args) {
        return new Expr(kind, null, null, List.of(args));
    }

    private Expr or() {
        Expr left = and();
        while (accept("OR")) {
            left = node("OR", left, and());
        }
        return left;
    }

    private Expr and() {
        Expr left = not();
        while (accept("AND")) {
            left = node("AND", left, not());
        }
        return left;
    }

    private Expr not() {
        if (peek().equalsIgnoreCase("NOT") && !(pos + 1 < tokens.size() && "(".equals(tokens.get(pos + 1)))) {
            pos++;
            return node("not", not());
        }
        return comparison();
    }

    private Expr comparison() {
        Expr left = additive();
        String op = peek();
        if (Set.of("=", "==", "<>", "!=", ">", "<", ">=", "<=").contains(op)) {
            pos++;
            String kind = "==".equals(op) ? "=" : "!=".equals(op) ? "<>" : op;
            return node(kind, left, additive());
        }
        return left;
    }

    private Expr additive() {
        Expr left = term();
        while (peek().equals("+") || peek().equals("-")) {
            left = node(tokens.get(pos++), left, term());
        }
        return left;
    }

    private Expr term() {
        Expr left = unary();
        while (peek().equals("*") || peek().equals("/")) {
            left = node(tokens.get(pos++), left, unary());
        }
        return left;
    }

    private Expr unary() {
        if (accept("-")) {
            return node("neg", unary());
        }
        accept("+");
        return primary();
    }

    private Expr primary() {
        String t = peek();
        if (t.isEmpty()) {
            throw parseError("unexpected end", pos);
        }
        pos++;
        if ("(".equals(t)) {
            Expr e = or();
            expect(")");
            return e;
        }
        if (t.startsWith("'")) {
            return new Expr("lit", null, t.substring(1), null);
        }
        if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.') {
            try {
                return new Expr("lit", null, new BigDecimal(t), null);
            } catch (NumberFormatException e) {
                throw parseError("bad number " + t, pos);
            }
        }
        if (!isName(t)) {
            throw parseError("unexpected " + t, pos);
        }
        if (accept("(")) {
            List<Expr> args = new ArrayList<>();
            if (!accept(")")) {
                do {
                    args.add(or());
                } while (accept(","));
                expect(")");
            }
            return new Expr("call", t, null, args);
        }
        switch (t.toUpperCase()) {
            case "TRUE":
                return new Expr("lit", null, Boolean.TRUE, null);
            case "FALSE":
                return new Expr("lit", null, Boolean.FALSE, null);
            case "NULL":
                return new Expr("lit", null, null, null);
            case "AND":
            case "OR":
            case "NOT":
                throw parseError("unexpected " + t, pos);
            default:
                return new Expr("var", t, null, null);
        }
    }

    private static Object eval(Expr e, Map<String, Object> ctx, BOSUDFunction[] funcs) {
        List<Expr> a = e.getArgs();
        switch (e.getKind()) {
            case "lit":
                return e.getValue();
            case "var":
                return number(ctx.get(e.getName()));
            case "neg":
                BigDecimal n = toNumber(eval(a.get(0), ctx, funcs), "-");
                return n == null ? null : n.negate();
            case "not":
                return !truth(eval(a.get(0), ctx, funcs));
            case "AND":
                return truth(eval(a.get(0), ctx, funcs)) && truth(eval(a.get(1), ctx, funcs));
            case "OR":
                return truth(eval(a.get(0), ctx, funcs)) || truth(eval(a.get(1), ctx, funcs));
            case "call":
                return call(e, ctx, funcs);
            default:
                return binary(e.getKind(), eval(a.get(0), ctx, funcs), eval(a.get(1), ctx, funcs));
        }
    }

    private static Object call(Expr e, Map<String, Object> ctx, BOSUDFunction[] funcs) {
        String name = e.getName().toUpperCase();
        List<Expr> a = e.getArgs();
        if ("IF".equals(name)) {
            if (a.size() < 2) {
                throw new FormulaException("IF needs a condition and a value");
            }
            return truth(eval(a.get(0), ctx, funcs)) ? eval(a.get(1), ctx, funcs) : a.size() > 2 ? eval(a.get(2), ctx, funcs) : null;
        }
        if ("AND".equals(name) || "OR".equals(name)) {
            boolean and = "AND".equals(name);
            for (Expr arg : a) {
                if (truth(eval(arg, ctx, funcs)) != and) {
                    return !and;
                }
            }
            return and;
        }
        if ("NOT".equals(name) && a.size() == 1) {
            return !truth(eval(a.get(0), ctx, funcs));
        }
        for (BOSUDFunction f : funcs) {
            if (f.getName().equalsIgnoreCase(name)) {
                Object[] args = a.stream().map(x -> eval(x, ctx, funcs)).toArray();
                return number(f.call(args));
            }
        }
        throw new FormulaException("unknown function " + e.getName());
    }

    private static Object binary(String op, Object l, Object r) {
        switch (op) {
            case "+":
                if (l instanceof String || r instanceof String) {
                    return (l == null ? "" : text(l)) + (r == null ? "" : text(r));
                }
                if (l != null && !(l instanceof BigDecimal) || r != null && !(r instanceof BigDecimal)) {
                    throw new FormulaException("“+”操作符适用于数字或字符串对象");
                }
                return l == null || r == null ? null : ((BigDecimal) l).add((BigDecimal) r);
            case "-":
            case "*":
            case "/":
                BigDecimal x = toNumber(l, op);
                BigDecimal y = toNumber(r, op);
                if (x == null || y == null) {
                    return null;
                }
                if ("-".equals(op)) {
                    return x.subtract(y);
                }
                if ("*".equals(op)) {
                    return x.multiply(y);
                }
                if (y.signum() == 0) {
                    throw new FormulaException("division by zero");
                }
                return x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros();
            case "=":
                return compare(l, r) == 0;
            case "<>":
                return compare(l, r) != 0;
            default:
                if (l == null || r == null) {
                    return false;
                }
                int c = compare(l, r);
                return ">".equals(op) ? c > 0 : "<".equals(op) ? c < 0 : ">=".equals(op) ? c >= 0 : c <= 0;
        }
    }

    /** Order of two values: numbers by value (a numeric text counts as a number), dates by time, others as texts; null only equals null. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object l, Object r) {
        if (l == null || r == null) {
            return l == r ? 0 : l == null ? -1 : 1;
        }
        BigDecimal x = asNumber(l);
        BigDecimal y = asNumber(r);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (l instanceof Date && r instanceof Date || l instanceof Boolean && r instanceof Boolean) {
            return ((Comparable) l).compareTo(r);
        }
        return text(l).compareTo(text(r));
    }

    private static BigDecimal asNumber(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    private static BigDecimal toNumber(Object v, String op) {
        if (v == null) {
            return null;
        }
        BigDecimal n = asNumber(v);
        if (n == null) {
            throw new FormulaException("“" + op + "”操作符适用于数字对象");
        }
        return n;
    }

    private static Object number(Object v) {
        return v instanceof Number && !(v instanceof BigDecimal) ? new BigDecimal(v.toString()) : v;
    }

    private static String text(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() != 0;
        }
        if (v instanceof String) {
            return "true".equalsIgnoreCase((String) v);
        }
        return v != null && !Collections.emptyList().equals(v);
    }
}
