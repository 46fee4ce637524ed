/*
 * Chooses the resource method for a request in three stages: path, then HTTP method, then media
 * types. Construction compiles a root template for each resource and a template for each of its
 * methods. A method without an HTTP verb is treated as a sub-resource locator and gets no media
 * types. select keeps only the most specific path matches and returns a winning locator at once.
 * Otherwise it filters by verb, with HEAD falling back to GET, and picks the best
 * consumes/produces pair. A null result means no path matched; other failures return a Decision
 * carrying a status and the providers of the first matched resource.
 */
package com.dradetor.rest.pathing;

import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.core.MediaType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

final class RouteMatcher
{
    /**
     * Ranks by resource root, then by full template. At equal templates, !locator places resource
     * methods above locators, because true compares greater than false.
     */
    private static final Comparator<Route> PATH_ORDER = Comparator
            .comparing(Route::root, RouteTemplate.SPECIFICITY)
            .thenComparing(Route::template, RouteTemplate.SPECIFICITY)
            .thenComparing(route -> !route.locator());

    /**
     * Ranks by how well the request body type matched, and only then by the response type.
     */
    private static final Comparator<Selection> MEDIA_ORDER = Comparator
            .comparing(Selection::consumed, RouteMediaTypes.Match.ORDER)
            .thenComparing(Selection::produced, RouteMediaTypes.Match.ORDER);

    private final List<Route> routes;

    RouteMatcher(List<JakartaWsScanner.ResourceInfo> resources)
    {
        var compiled = new ArrayList<Route>();
        for (var resource : resources)
        {
            var root = RouteTemplate.compile(resource.getBasePath());
            for (var method : resource.getResourceMethods())
            {
                var verb = HttpMethodHandler.getHttpMethod(method);
                // With no verb, the template is compiled in locator form and no media types are
                // attached.
                var locator = verb == null;
                var template = RouteTemplate.compile(resource.getBasePath(), method, locator);
                compiled.add(new Route(resource, method, verb, root, template,
                        locator ? null
                                : new RouteMediaTypes(resource.getResourceClass(), method)));
            }
        }
        routes = List.copyOf(compiled);
    }

    boolean isEmpty()
    {
        return routes.isEmpty();
    }

    static String requestPath(RoutingContext context)
    {
        var path = RouteTemplate.requestPath(context.normalizedPath());
        var mountStart = mountedPathStart(context, path);
        // With mount "/api", the path "/api/users" becomes "/users", and the path "/api" itself
        // becomes "/".
        return mountStart == path.length() ? "/" : path.substring(mountStart);
    }

    static int mountedPathStart(RoutingContext context, String path)
    {
        var mount = PathHandler.normalizePath(context.mountPoint());
        // A root mount, or a path that falls outside the mount, gives 0, so the whole path is
        // used.
        return !mount.equals("/") && (path.equals(mount) || path.startsWith(mount + "/"))
                ? mount.length() : 0;
    }

    Decision select(RoutingContext context, String path)
    {
        var pathMatches = new ArrayList<PathMatch>();
        for (var route : routes)
        {
            var match = route.template().match(path, route.locator());
            if (match == null)
            {
                continue;
            }
            // The list holds only the top-ranked matches seen so far. A better route clears it, an
            // equal one joins it, and a worse one is skipped. Its first entry stands for the
            // current rank.
            var comparison = pathMatches.isEmpty() ? 1
                    : PATH_ORDER.compare(route, pathMatches.getFirst().route());
            if (comparison > 0)
            {
                pathMatches.clear();
            }
            if (comparison >= 0)
            {
                pathMatches.add(new PathMatch(route, match));
            }
        }
        if (pathMatches.isEmpty())
        {
            return null;
        }

        var first = pathMatches.getFirst();
        // A winning locator skips the verb and media checks. If several locators tie, the one
        // earliest in resource order is used.
        if (first.route().locator())
        {
            return Decision.selected(new Selection(first, null, null));
        }
        // Error decisions use the providers of the first path match.
        var providers = first.route().resource().providers();

        var requestedMethod = context.request().method();
        var methodMatches = methods(pathMatches, requestedMethod);
        if (methodMatches.isEmpty() && requestedMethod.equals(HttpMethod.HEAD))
        {
            methodMatches = methods(pathMatches, HttpMethod.GET);
        }
        if (methodMatches.isEmpty())
        {
            // Allow is built from every matched verb and sorted alphabetically; for example, GET
            // and POST yield "GET, HEAD, OPTIONS, POST".
            var allowed = new TreeSet<String>();
            for (var match : pathMatches)
            {
                allowed.add(match.route().verb().name());
            }
            if (allowed.contains("GET"))
            {
                allowed.add("HEAD");
            }
            allowed.add("OPTIONS");
            // An OPTIONS request that no method declares gets 200 with the Allow list; any other
            // unmatched verb gets 405.
            return new Decision(null,
                    requestedMethod.equals(HttpMethod.OPTIONS) ? 200 : 405,
                    String.join(", ", allowed), providers);
        }

        var contentType = context.request().getHeader("Content-Type");
        var requestType = contentType == null || contentType.isBlank()
                ? MediaType.WILDCARD_TYPE : MediaType.valueOf(contentType);
        var acceptable = context.parsedHeaders().accept().stream()
                .map(header -> MediaType.valueOf(header.rawValue()))
                .toList();
        // A request with no Accept header accepts anything.
        if (acceptable.isEmpty())
        {
            acceptable = List.of(MediaType.WILDCARD_TYPE);
        }

        // Records whether any method accepted the body type. It separates 406 (the body was
        // accepted but no response type fits) from 415 (no method accepted the body).
        var consumes = false;
        Selection best = null;
        for (var match : methodMatches)
        {
            var media = match.route().media();
            var consumed = media.consume(requestType);
            if (consumed == null)
            {
                continue;
            }
            consumes = true;
            var produced = media.produce(acceptable);
            if (produced == null)
            {
                continue;
            }
            var candidate = new Selection(match, consumed, produced);
            // Only a strictly better score replaces the best candidate, so ties keep the earlier
            // method.
            if (best == null || MEDIA_ORDER.compare(candidate, best) > 0)
            {
                best = candidate;
            }
        }
        if (best == null)
        {
            return new Decision(null, consumes ? 406 : 415, null, providers);
        }
        return Decision.selected(best);
    }

    private static List<PathMatch> methods(List<PathMatch> matches, HttpMethod method)
    {
        return matches.stream().filter(match -> match.route().verb().equals(method)).toList();
    }

    record Route(JakartaWsScanner.ResourceInfo resource, Method method, HttpMethod verb,
            RouteTemplate root, RouteTemplate template, RouteMediaTypes media)
    {
        boolean locator()
        {
            return verb == null;
        }
    }

    record PathMatch(Route route, RouteTemplate.Match path)
    {
    }

    record Selection(PathMatch match, RouteMediaTypes.Match consumed,
            RouteMediaTypes.Match produced)
    {
    }

    /**
     * Success carries a selection with status 0. Failure carries no selection, the HTTP status,
     * and an Allow value only for 405 or OPTIONS.
     */
    record Decision(Selection selection, int status, String allow,
            RestProviders providers)
    {
        static Decision selected(Selection selection)
        {
            return new Decision(selection, 0, null,
                    selection.match().route().resource().providers());
        }
    }
}
