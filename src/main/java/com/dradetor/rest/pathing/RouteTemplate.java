/*
 * Turns a JAX-RS path template into an anchored regular expression with one named group per
 * variable, plus counts that let competing routes be ordered by specificity. The compile methods
 * normalize the path through PathHandler and split it at a root boundary. appendTemplate quotes
 * the literal text on each side of that boundary and inserts a capture group for each variable. A
 * trailing-slash or locator tail is then appended. match runs the pattern, decodes the captured
 * values and reports where the root part and the matched part end in the request path.
 */
package com.dradetor.rest.pathing;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiles a JAX-RS path template into an anchored regular expression and
 * comparable specificity scores.
 */
record RouteTemplate(Pattern pattern, List<String> parameters,
                     int literals, int expressions, int rootParameters, int rootSuffixLength) {

    /**
     * Matches "{name}" or "{name: regex}": group 1 is the name and group 2 is the optional regex,
     * which may hold escaped characters or one level of braces such as "{2}".
     */
    private static final Pattern VARIABLE = Pattern.compile(
            "\\{\\s*([\\w.-]+)\\s*(?::\\s*((?:\\\\.|[^{}\\\\]|\\{[^{}]*})+?))?}");
    private static final Pattern MATRIX = Pattern.compile(";[^/]*");
    /**
     * Sorts in ascending order by literal character count, then by variable count, then by how
     * many variables carry a custom regex.
     */
    static final Comparator<RouteTemplate> SPECIFICITY = Comparator
            .comparingInt(RouteTemplate::literals)
            .thenComparingInt(template -> template.parameters().size())
            .thenComparingInt(RouteTemplate::expressions);

    static RouteTemplate compile(String path) {
        String normalized = PathHandler.normalizePath(path);
        return compile(normalized, normalized.length(), false);
    }

    /**
     * Compiles the full resource/method route, recording the boundary between the
     * base path and the method-specific remainder.
     */
    static RouteTemplate compile(String basePath, Method method, boolean locator) {
        String base = PathHandler.normalizePath(basePath);
        String path = PathHandler.normalizePath(PathHandler.getFullPath(basePath, method));
        // A base of "/" gives a boundary of 0, so the whole path counts as the endpoint part.
        return compile(path, base.equals("/") ? 0 : base.length(), locator);
    }

    private static RouteTemplate compile(String path, int rootEnd, boolean locator) {
        StringBuilder expression = new StringBuilder("^");
        List<String> parameters = new ArrayList<>();
        Specificity root = appendTemplate(path.substring(0, rootEnd), expression, parameters);
        int rootParameters = parameters.size();
        Specificity endpoint = appendTemplate(path.substring(rootEnd), expression, parameters);
        if (locator) {
            // Locators capture the unmatched rest as "tail"; below a non-root path the tail must
            // start with a slash, so "/ab" never matches "/abc".
            expression.append(path.equals("/") ? "(?<tail>.*)$" : "(?<tail>/.*)?$");
        } else {
            // Allows exactly one optional trailing slash.
            expression.append(path.equals("/") ? "$" : "/?$");
        }
        // List.copyOf keeps the template's parameter names unmodifiable.
        return new RouteTemplate(Pattern.compile(expression.toString()), List.copyOf(parameters),
                root.literals() + endpoint.literals(), root.expressions() + endpoint.expressions(),
                rootParameters, root.suffixLength());
    }

    private static Specificity appendTemplate(String path, StringBuilder expression, List<String> parameters) {
        Matcher variables = VARIABLE.matcher(path);
        int offset = 0;
        int literals = 0;
        int expressions = 0;
        while (variables.find()) {
            String literal = path.substring(offset, variables.start());
            expression.append(Pattern.quote(literal));
            literals += literal.length();
            String regex = variables.group(2);
            if (regex != null) {
                expressions++;
            }
            // Groups are named by index because Java group names cannot hold the '.' or '-'
            // allowed in variable names; the default lazily matches a single path segment.
            expression.append("(?<p").append(parameters.size()).append('>')
                    .append(regex == null ? "[^/]+?" : regex.trim()).append(')');
            parameters.add(variables.group(1));
            offset = variables.end();
        }
        String suffix = path.substring(offset);
        expression.append(Pattern.quote(suffix));
        // For "/users/{id}/orders", the literals are 7 + 7 = 14 and the suffix length is 7.
        return new Specificity(literals + suffix.length(), expressions, suffix.length());
    }

    private record Specificity(int literals, int expressions, int suffixLength) {
    }

    /**
     * Removes ";key=value" matrix parameters up to the next slash, so "/a;x=1/b" becomes "/a/b".
     */
    static String requestPath(String path) {
        return MATRIX.matcher(path).replaceAll("");
    }

    Match match(String path, boolean locator) {
        Matcher match = pattern.matcher(path);
        if (!match.matches()) {
            return null;
        }
        String tail = locator ? match.group("tail") : null;
        // The remaining path always starts with "/", and a missing or empty tail becomes "/".
        String remaining = tail == null || tail.isEmpty() ? "/" :
                tail.startsWith("/") ? tail : "/" + tail;
        int matchedEnd = tail == null ? path.length() : path.length() - remaining.length();
        // The root ends where its last variable ends plus its literal suffix. For root "/a/{x}/b"
        // and path "/a/42/b/c", p0 ends at 5, and adding 2 gives 7. With no root variables the
        // root is all literal, so its length is the suffix length.
        int rootEnd = rootParameters == 0 ? rootSuffixLength
                : match.end("p" + (rootParameters - 1)) + rootSuffixLength;
        if (parameters.isEmpty()) {
            return new Match(Map.of(), remaining, rootEnd, matchedEnd);
        }
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        for (int index = 0; index < parameters.size(); index++) {
            // Each value is URL-decoded as UTF-8 and stored under its name in template order.
            String value = match.group("p" + index);
            // keep a literal '+' instead of decoding it to a space
            values.put(parameters.get(index), URLDecoder.decode(
                    value.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return new Match(values, remaining, rootEnd, matchedEnd);
    }

    record Match(Map<String, String> parameters, String remaining, int rootEnd, int matchedEnd) {
    }
}
