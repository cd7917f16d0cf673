// Part of the Entra ID stand-in: evaluates Microsoft Graph $filter expressions (eq, ne, and, or, not, startswith, any).
package de.priritor.stubs.entra;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

final class GraphFilter {

    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|[(),:]|[^\\s(),:']+)\\s*");

    private final List<String> tokens;
    private int position;

    private GraphFilter(final List<String> tokens) {
        this.tokens = tokens;
    }

    /**
     * @throws IllegalArgumentException for an expression that is not understood
     */
    static Predicate<JsonNode> parse(final String filter) {
        final List<String> tokens = new ArrayList<>();
        final Matcher matcher = TOKEN.matcher(filter);
        int end = 0;
        while (end < filter.length()) {
            if (!matcher.find(end) || matcher.start() != end) {
                throw new IllegalArgumentException("Invalid filter clause: cannot read '" + filter.substring(end) + "'");
            }
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        final GraphFilter parser = new GraphFilter(tokens);
        final Predicate<JsonNode> predicate = parser.or();
        if (parser.position < tokens.size()) {
            throw new IllegalArgumentException("Invalid filter clause: unexpected '" + tokens.get(parser.position) + "'");
        }
        return predicate;
    }

    private Predicate<JsonNode> or() {
        Predicate<JsonNode> predicate = and();
        while (accept("or")) {
            predicate = predicate.or(and());
        }
        return predicate;
    }

    private Predicate<JsonNode> and() {
        Predicate<JsonNode> predicate = not();
        while (accept("and")) {
            predicate = predicate.and(not());
        }
        return predicate;
    }

    private Predicate<JsonNode> not() {
        return accept("not") ? not().negate() : primary();
    }

    private Predicate<JsonNode> primary() {
        if (accept("(")) {
            final Predicate<JsonNode> predicate = or();
            expect(")");
            return predicate;
        }
        final String word = next();
        if (word.equalsIgnoreCase("startswith")) {
            expect("(");
            final String property = next();
            expect(",");
            final String prefix = literal(next()).asText().toLowerCase(Locale.ROOT);
            expect(")");
            return node -> value(node, property).isValueNode()
                    && value(node, property).asText().toLowerCase(Locale.ROOT).startsWith(prefix);
        }
        if (word.endsWith("/any")) {
            final String property = word.substring(0, word.length() - "/any".length());
            expect("(");
            final String variable = next();
            expect(":");
            // Only a bare lambda variable compared with a literal is read here, as in
            // emails/any(s:s eq 'x'). Microsoft Graph also accepts paths under the variable, such
            // as x/skuId eq '…', which fail at this expect instead.
            expect(variable);
            final Predicate<JsonNode> element = comparison();
            expect(")");
            return node -> StreamSupport.stream(value(node, property).spliterator(), false).anyMatch(element);
        }
        final Predicate<JsonNode> comparison = comparison();
        return node -> comparison.test(value(node, word));
    }

    // operator and literal, applied to a value
    private Predicate<JsonNode> comparison() {
        final String operator = next().toLowerCase(Locale.ROOT);
        final JsonNode expected = literal(next());
        final Predicate<JsonNode> equal = actual -> expected.isNull()
                ? actual.isMissingNode() || actual.isNull()
                : actual.isValueNode() && actual.asText().equalsIgnoreCase(expected.asText());
        // Only eq and ne are handled. Microsoft Graph also knows operators such as ge, le and in,
        // which throw IllegalArgumentException here.
        switch (operator) {
            case "eq":
                return equal;
            case "ne":
                return equal.negate();
            default:
                throw new IllegalArgumentException("Invalid filter clause: unsupported operator '" + operator + "'");
        }
    }

    private static JsonNode literal(final String token) {
        if (token.startsWith("'")) {
            return TextNode.valueOf(token.substring(1, token.length() - 1).replace("''", "'"));
        } else if (token.equals("true") || token.equals("false")) {
            return BooleanNode.valueOf(Boolean.parseBoolean(token));
        } else if (token.equals("null")) {
            return NullNode.getInstance();
        }
        try {
            return LongNode.valueOf(Long.parseLong(token));
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException("Invalid filter clause: '" + token + "' is no literal", e);
        }
    }

    private static JsonNode value(final JsonNode node, final String property) {
        JsonNode value = node;
        for (final String name : property.split("/")) {
            value = value.path(name);
        }
        return value;
    }

    private boolean accept(final String token) {
        if (position < tokens.size() && tokens.get(position).equalsIgnoreCase(token)) {
            position++;
            return true;
        }
        return false;
    }

    private void expect(final String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException("Invalid filter clause: expected '" + token + "'");
        }
    }

    private String next() {
        if (position >= tokens.size()) {
            throw new IllegalArgumentException("Invalid filter clause: unexpected end");
        }
        return tokens.get(position++);
    }
}
