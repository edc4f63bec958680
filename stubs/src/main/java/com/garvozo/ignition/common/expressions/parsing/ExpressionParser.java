// Stand-in for the host platform's expression language: a recursive-descent parser.
//   literals     12, 1.5, 'text' or "text" (backslash escapes), true, false, null
//   references   {path}, bound through the parse context (and its parents)
//   operators    || && (lowest), = == != <> < <= > >=, + - (+ joins text), * / %, unary - and !
//   functions    name(arg, ...), see Functions
package com.garvozo.ignition.common.expressions.parsing;

import static com.garvozo.ignition.common.expressions.parsing.Values.value;

import com.garvozo.ignition.common.expressions.ConstantExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

final class ExpressionParser {

    private static final String[] COMPARISONS = {"==", "!=", "<>", "<=", ">=", "=", "<", ">"};

    private final String text;
    private final ExpressionParseContext context;
    private int pos;

    ExpressionParser(String text, ExpressionParseContext context) {
        this.text = text == null ? "" : text;
        this.context = context;
    }

    Expression parse() throws ParseException {
        if (text.isBlank()) {
            throw new ParseException("Empty expression", 0);
        }
        Expression e = parseOr();
        skipSpace();
        if (pos < text.length()) {
            throw error("Unexpected '" + text.charAt(pos) + "'");
        }
        return e;
    }

    private Expression parseOr() throws ParseException {
        Expression e = parseAnd();
        while (match("||")) {
            e = node("||", a -> Values.toBool(value(a[0])) || Values.toBool(value(a[1])), e, parseAnd());
        }
        return e;
    }

    /**
     * Only the two-character && is matched: a single & (bitwise AND in the host platform's
     * language) is not parsed in this stub, so a & b ends parsing at '&' and parse() throws
     * "Unexpected '&'".
     */
    private Expression parseAnd() throws ParseException {
        Expression e = parseComparison();
        while (match("&&")) {
            e = node("&&", a -> Values.toBool(value(a[0])) && Values.toBool(value(a[1])), e, parseComparison());
        }
        return e;
    }

    private Expression parseComparison() throws ParseException {
        Expression e = parseAdditive();
        for (String op : COMPARISONS) {
            if (match(op)) {
                Expression right = parseAdditive();
                switch (op) {
                    case "==":
                    case "=":
                        return node(op, a -> Values.equal(value(a[0]), value(a[1])), e, right);
                    case "!=":
                    case "<>":
                        return node(op, a -> !Values.equal(value(a[0]), value(a[1])), e, right);
                    case "<=":
                        return node(op, a -> Values.compare(value(a[0]), value(a[1])) <= 0, e, right);
                    case ">=":
                        return node(op, a -> Values.compare(value(a[0]), value(a[1])) >= 0, e, right);
                    case "<":
                        return node(op, a -> Values.compare(value(a[0]), value(a[1])) < 0, e, right);
                    default:
                        return node(op, a -> Values.compare(value(a[0]), value(a[1])) > 0, e, right);
                }
            }
        }
        return e;
    }

    private Expression parseAdditive() throws ParseException {
        Expression e = parseMultiplicative();
        while (true) {
            skipSpace();
            char op = peek();
            if (op != '+' && op != '-') {
                return e;
            }
            pos++;
            e = node(String.valueOf(op), a -> Values.arithmetic(op, value(a[0]), value(a[1])), e, parseMultiplicative());
        }
    }

    /**
     * Only *, / and % are taken at this level: the host platform's expression language also has a
     * ^ power operator, which this stub does not parse, so for 2 ^ 3 this loop stops at '^', no
     * outer level matches it, and parse() throws "Unexpected '^'".
     */
    private Expression parseMultiplicative() throws ParseException {
        Expression e = parseUnary();
        while (true) {
            skipSpace();
            char op = peek();
            if (op != '*' && op != '/' && op != '%') {
                return e;
            }
            pos++;
            e = node(String.valueOf(op), a -> Values.arithmetic(op, value(a[0]), value(a[1])), e, parseUnary());
        }
    }

    private Expression parseUnary() throws ParseException {
        skipSpace();
        if (peek() == '-') {
            pos++;
            return node("-", a -> Values.negate(value(a[0])), parseUnary());
        }
        if (peek() == '!' && !text.startsWith("!=", pos)) {
            pos++;
            return node("!", a -> !Values.toBool(value(a[0])), parseUnary());
        }
        return parsePrimary();
    }

    private Expression parsePrimary() throws ParseException {
        skipSpace();
        char c = peek();
        if (c == '(') {
            pos++;
            Expression e = parseOr();
            expect(')');
            return e;
        }
        if (c == '"' || c == '\'') {
            return new ConstantExpression(parseString(c));
        }
        if (c == '{') {
            return parseReference();
        }
        if (Character.isDigit(c) || (c == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
            return new ConstantExpression(parseNumber());
        }
        if (Character.isLetter(c) || c == '_') {
            return parseName();
        }
        throw error(pos < text.length() ? "Unexpected '" + c + "'" : "Unexpected end of expression");
    }

    private String parseString(char quote) throws ParseException {
        int start = pos++;
        StringBuilder sb = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == quote) {
                return sb.toString();
            }
            if (c == '\\' && pos < text.length()) {
                char next = text.charAt(pos++);
                sb.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
            } else {
                sb.append(c);
            }
        }
        throw new ParseException("Unclosed string", start);
    }

    private Expression parseReference() throws ParseException {
        int end = text.indexOf('}', pos);
        if (end < 0) {
            throw error("Unclosed '{'");
        }
        String path = text.substring(pos + 1, end).trim();
        Expression bound = context == null ? null : context.createBoundExpression(path);
        if (bound == null) {
            throw error("Unknown reference {" + path + "}");
        }
        pos = end + 1;
        return bound;
    }

    private Number parseNumber() {
        int start = pos;
        boolean decimal = false;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (Character.isDigit(c)) {
                pos++;
            } else if (c == '.' && !decimal) {
                decimal = true;
                pos++;
            } else if ((c == 'e' || c == 'E') && pos + 1 < text.length()) {
                decimal = true;
                pos++;
                if (text.charAt(pos) == '+' || text.charAt(pos) == '-') {
                    pos++;
                }
            } else {
                break;
            }
        }
        String number = text.substring(start, pos);
        if (decimal) {
            return Double.valueOf(number);
        }
        long l = Long.parseLong(number);
        return l == (int) l ? (Number) (int) l : (Number) l;
    }

    private Expression parseName() throws ParseException {
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
            pos++;
        }
        String name = text.substring(start, pos);
        switch (name.toLowerCase()) {
            case "true":
                return new ConstantExpression(Boolean.TRUE);
            case "false":
                return new ConstantExpression(Boolean.FALSE);
            case "null":
                return new ConstantExpression(null);
            default:
                break;
        }
        Functions.Function function = Functions.ALL.get(name.toLowerCase());
        skipSpace();
        if (function == null || peek() != '(') {
            throw new ParseException("Unknown " + (peek() == '(' ? "function " : "name ") + name, start);
        }
        pos++;
        List<Expression> args = new ArrayList<>();
        skipSpace();
        if (peek() == ')') {
            pos++;
        } else {
            do {
                args.add(parseOr());
            } while (match(","));
            expect(')');
        }
        if (args.size() < function.minArgs() || args.size() > function.maxArgs()) {
            throw new ParseException("Wrong number of arguments for " + name + "()", start);
        }
        return new ComputedExpression(text.substring(start, pos), args.toArray(new Expression[0]), function.body());
    }

    private Expression node(String op, ComputedExpression.Evaluator evaluator, Expression... children) {
        return new ComputedExpression(op, children, evaluator);
    }

    private char peek() {
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean match(String token) {
        skipSpace();
        if (text.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private void expect(char c) throws ParseException {
        if (!match(String.valueOf(c))) {
            throw error("Expected '" + c + "'");
        }
    }

    private ParseException error(String message) {
        return new ParseException(message + " at " + pos + " in: " + text, pos);
    }
}
