/*
 * Tracks, per request, how far each path match and locator hop has consumed the request path, plus
 * the resource instances involved, to answer matched URIs and resources newest first. matchPath is
 * called once per hop and keeps a tracker in the RoutingContext under KEY; offsets are measured on
 * the normalized path, starting after the mount point. uris rebuilds segments from the raw path,
 * resolving dot segments while keeping each segment's encoding, and cuts the list at each recorded
 * boundary after the application prefix.
 */
package com.dradetor.rest.pathing;

import io.vertx.core.internal.net.RFC3986;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class ResourceMatches {
    private static final String KEY = ResourceMatches.class.getName();

    private final String rawPath;
    private final int pathLength;
    /**
     * 0 for a root application so every segment can appear in URIs; otherwise the length of the
     * application path.
     */
    private final int applicationEnd;
    private final List<Integer> boundaries = new ArrayList<>();
    private final List<Object> resources = new ArrayList<>();
    private int offset;
    private List<String> encodedUris;

    private ResourceMatches(RoutingContext context) {
        this.rawPath = Objects.requireNonNullElse(context.request().path(), "/");
        String path = RouteTemplate.requestPath(context.normalizedPath());
        this.pathLength = path.length();
        this.offset = RouteMatcher.mountedPathStart(context, path);
        String base = PathHandler.normalizePath(context.get(OperationRegistry.APPLICATION_PATH, "/"));
        this.applicationEnd = base.equals("/") ? 0 : base.length();
    }

    static ResourceMatches get(RoutingContext context) {
        return context.get(KEY);
    }

    static void matchPath(RoutingContext context, RouteTemplate.Match match) {
        ResourceMatches tracker = get(context);
        if (tracker == null) {
            tracker = new ResourceMatches(context);
            context.put(KEY, tracker);
            // The first hop also records its root end, so the resource's own root path appears as
            // a matched URI next to the full match.
            tracker.addBoundary(tracker.offset + match.rootEnd());
        }
        // matchedEnd is relative to the previous offset and the sum is clamped, e.g. offset 4,
        // matchedEnd 6, pathLength 8 gives 8.
        tracker.offset = Math.min(tracker.pathLength, tracker.offset + match.matchedEnd());
        tracker.addBoundary(tracker.offset);
    }

    private void addBoundary(int boundary) {
        boundary = Math.min(pathLength, boundary);
        // A boundary equal to the last one is skipped; a new one clears the cached URIs so they
        // are rebuilt.
        if (boundaries.isEmpty() || boundaries.getLast() != boundary) {
            boundaries.add(boundary);
            encodedUris = null;
        }
    }

    void matchResource(Object instance) {
        resources.add(instance);
    }

    List<Object> resources() {
        // Newest resource first, as an unmodifiable copy.
        return List.copyOf(resources.reversed());
    }

    List<String> uris(boolean decode) {
        if (encodedUris == null)
            encodedUris = collectUris();
        // Only the encoded form is cached; the decoded list is rebuilt on each call.
        return decode
                ? encodedUris.stream()
                        .map(uri -> RFC3986.decodeURIComponent(uri, false))
                        .toList()
                : encodedUris;
    }

    private List<String> collectUris() {
        // Resolve dot segments of the raw path while keeping each segment's original encoding
        ArrayList<String> segments = new ArrayList<>();
        for (String segment : rawPath.split("/")) {
            // Encoded dots count as dots when resolving, but the segment kept is the original
            // encoded text.
            String dots = segment.replace("%2e", ".").replace("%2E", ".");
            switch (dots) {
                case "" , "." -> {}
                case ".." -> {
                    if (!segments.isEmpty())
                        segments.removeLast();
                }
                default -> segments.add(segment);
            }
        }
        ArrayList<String> matched = new ArrayList<>();
        StringBuilder relative = new StringBuilder();
        int index = 0;
        int end = 0;
        for (int boundary : boundaries) {
            for (; index < segments.size(); index++) {
                String segment = segments.get(index);
                // Each segment is measured as "/" plus its normalized form, so running lengths
                // line up with the normalized path the boundaries came from.
                int nextEnd = end + RouteTemplate.requestPath(RFC3986.normalizePath("/" + segment)).length();
                // Segments are never split; one that would cross this boundary waits for the next
                // one.
                if (nextEnd > boundary)
                    break;
                // Segments ending inside the application prefix are counted for length but left
                // out of the URI.
                if (nextEnd > applicationEnd) {
                    if (!relative.isEmpty())
                        relative.append('/');
                    relative.append(segment);
                }
                end = nextEnd;
            }
            String uri = relative.toString();
            // Consecutive equal URIs collapse to one; the final reversal puts the longest, most
            // recent match first.
            if (matched.isEmpty() || !matched.getLast().equals(uri))
                matched.add(uri);
        }
        return List.copyOf(matched.reversed());
    }
}
