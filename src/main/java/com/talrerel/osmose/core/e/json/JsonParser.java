/*
 * Parses JSON text into JsonNode trees in two passes: a regex drops whitespace outside quoted
 * strings, then parseNodes walks the compact text. Each entry is an optional key read by readToken
 * and a value whose first character picks its kind; readBlock cuts out objects and arrays whole,
 * and they are parsed recursively, while scalars run to the next comma. The readers return the
 * index to continue from along with the raw text, which unquote then strips. An unclosed bracket
 * raises IllegalArgumentException.
 */
package com.talrerel.osmose.core.e.json;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.util.Pair;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lightweight parser turning JSON text into a tree of {@link JsonNode}.
 */
public final class JsonParser {
    // Keeps quoted strings whole and drops the whitespace outside of them.
    private static final Pattern tokenPattern = Pattern.compile("\"(\\\\.|[^\"])*\"|'[^']*'|[\\S\"']");

    /**
     * @param value Json data
     * @return A json tree representation of provided data.
     */
    public static JsonNode parse(String value) {
        // Example: { "a" : [1, 2] } compacts to {"a":[1,2]}; whitespace inside quotes is kept
        // because a quoted string matches as one token.
        final Matcher matcher = tokenPattern.matcher(value);
        final StringBuilder compactJson = new StringBuilder(value.length());
        while (matcher.find()) {
            compactJson.append(matcher.group(0));
        }
        final List<JsonNode> children = parseNodes(compactJson.toString());
        // A single top-level node is returned as is; with none, the result falls back to an
        // attribute node, and several are wrapped in an object with a null name.
        return children.size() == 1 ? children.get(0) : children.isEmpty() ? JsonNode.attribute("", "") : JsonNode.object(null,
                children);
    }

    /**
     * Reads sibling entries until the text is used up, recursing on the inner text of objects and
     * arrays.
     */
    private static List<JsonNode> parseNodes(String value) {
        final List<JsonNode> nodes = Lists.newArrayList();

        int i = 0;
        Token token;
        do {
            if (i >= value.length()) {
                token = null;
            } else {
                // A value with no key, such as an array element, finds no ':' and gets back its
                // own start index and a null name, so the value is then read from that same spot.
                final Pair<Integer, String> attr = readToken(value, i, ':', false);
                i = attr.first;
                final JsonType type;
                final Pair<Integer, String> valuePair;
                // '[' starts an array, '{' starts an object, and anything else is a scalar read to
                // the next comma.
                switch (value.charAt(i)) {
                    case '[':
                        type = JsonType.ARRAY;
                        valuePair = readBlock(value, i, '[', ']');
                        break;

                    case '{':
                        type = JsonType.OBJECT;
                        valuePair = readBlock(value, i, '{', '}');
                        break;

                    default:
                        type = JsonType.ATTR;
                        valuePair = readToken(value, i, ',', true);
                        break;
                }
                token = new Token(
                    unquote(attr.second),
                    type,
                    unquote(valuePair.second),
                    valuePair.first
                );
            }
            if (token == null) {return nodes;}

            switch (token.type) {
                case ATTR:
                    nodes.add(JsonNode.attribute(token.name, token.value));
                    break;

                case ARRAY:
                    nodes.add(new JsonNode(JsonNode.JsonNodeKind.ARRAY, parseNodes(token.value), token.name, null));
                    break;

                case OBJECT:
                    nodes.add(JsonNode.object(token.name, parseNodes(token.value)));
                    break;

                default:
                    throw new IllegalArgumentException("Unsupported json type : " + token.type);
            }
            // Token.end already points past the separating comma, so the next pass starts at the
            // next sibling's key.
            i = token.end;
        } while (true);
    }

    /**
     * Returns the index to continue from and the raw text; if the stopping character is not found
     * and end of text is not accepted, it returns startIndex and null.
     */
    private static Pair<Integer, String> readToken(String from, int startIndex, char stoppingCharacter,
            boolean acceptEndOfStringDelimiter) {
        final Pair<Integer, String> tuple;
        switch (from.charAt(startIndex)) {
            case '"':
                // Scans to the first unescaped closing quote, leaving i one past it; for example,
                // "x":1 stops with i = 3 at ':' and returns 4 with "x", quotes included.
                int i = startIndex + 1;
                boolean inTokenString = true;
                for (; i < from.length() && inTokenString; ++i) {
                    if (from.charAt(i) == '"' && !isEscaped(from, i)) {
                        inTokenString = false;
                    }
                }
                final boolean hitStopping = i < from.length() && from.charAt(i) == stoppingCharacter;
                if (acceptEndOfStringDelimiter || hitStopping) {
                    tuple = new Pair<>(hitStopping ? i + 1 : i, from.substring(startIndex, i));
                } else {
                    tuple = new Pair<>(startIndex, null);
                }
                return tuple;

            case '[':
            case '{':
                return new Pair<>(startIndex, null);

            default:
                int j;
                boolean inString;
                boolean hitStopping2;
                // inString starts true and flips at each unescaped quote, so it is true outside
                // quoted text; the scan stops at the stopping character or, failing that, at a
                // comma outside quotes.
                for (j = startIndex, inString = true, hitStopping2 = false; j < from.length(); ++j) {
                    if (!isEscaped(from, j)) {
                        final char c = from.charAt(j);
                        if (c == '\"') {
                            inString = !inString;
                        }
                        if (inString && c == stoppingCharacter) {
                            hitStopping2 = true;
                            break;
                        } else if (inString && c == ',') {
                            break;
                        }
                    }
                }
                if (hitStopping2) {
                    tuple = new Pair<>(j + 1, from.substring(startIndex, j));
                } else if (acceptEndOfStringDelimiter) {
                    tuple = new Pair<>(from.length(), from.substring(startIndex, from.length()));
                } else {
                    tuple = new Pair<>(startIndex, null);
                }
                return tuple;
        }
    }

    /**
     * Returns the text between the bracket at start and its matching close, plus the index past
     * the comma that follows, capped at the text length.
     */
    private static Pair<Integer, String> readBlock(String from, int start, char startCharacter, char stopCharacter) {
        if (from.charAt(start) != startCharacter) {
            throw new IllegalArgumentException("Trying to read content but first character does not match ! ");
        }
        int depth = 1;
        int end = start + 1;
        boolean inTokenString = true;
        for (; end < from.length() && depth > 0; ++end) {
            if (!isEscaped(from, end)) {
                final char c = from.charAt(end);
                if (c == '\"') {
                    inTokenString = !inTokenString;
                }
                if (inTokenString) {
                    if (c == startCharacter) {
                        ++depth;
                    } else if (c == stopCharacter) {
                        --depth;
                    }
                }
            }
        }
        if (depth > 0) {
            throw new IllegalArgumentException("Malformed json : did not find matching end character");
        }
        // After the loop, end is one past the closing bracket; for example, {"a":1},"b":2 read
        // from 0 ends with end = 7, which gives the content "a":1 and a next index of 8, the start
        // of "b".
        return start != end
            ? new Pair<>(Math.min(end + 1, from.length()), from.substring(start + 1, end - 1))
            : new Pair<>(start, null);
    }

    /**
     * A character counts as escaped when an odd number of backslashes directly precede it. Index 0
     * never is.
     */
    private static boolean isEscaped(String s, int index) {
        int count = 0;
        for (int k = index - 1; k >= 0 && s.charAt(k) == '\\'; --k) {
            ++count;
        }
        return count % 2 == 1;
    }

    /** Returns the string with its enclosing quotes and escapes removed, or unchanged if it is not a valid quoted string. */
    private static String unquote(String s) {
        // For example, "a\"b" becomes a"b: each backslash is dropped and the character after it is
        // kept as is.
        if (s == null) {
            return null;
        } else if (!s.startsWith("\"") || s.length() <= 1 || !s.endsWith("\"")) {
            return s;
        }
        final StringBuilder sb = new StringBuilder(s.length());
        final int l = s.length();
        boolean escaped = false;
        boolean ok = true;

        for (int i = 1; i < l - 1; ++i) {
            final char c = s.charAt(i);

            if (escaped) {
                escaped = false;
            } else {
                if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    ok = false;
                }
            }
            if (!escaped) {
                sb.append(c);
            }
        }
        return ok ? sb.toString() : s;
    }

    private enum JsonType {
        ATTR, ARRAY, OBJECT
    }

    /**
     * One parsed entry: name is null when no key precedes the value, value holds the raw inner
     * text, and end is where the next sibling begins.
     */
    private static final class Token {
        private final String name;
        private final JsonType type;
        private final String value;
        private final int end;

        private Token(String name, JsonType type, String value, int end) {
            this.name = name;
            this.type = type;
            this.value = value;
            this.end = end;
        }
    }
}
