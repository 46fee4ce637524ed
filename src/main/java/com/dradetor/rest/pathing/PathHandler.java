/*
 * Path strings of resources and applications: the normalized form that Mount.contains and
 * RouteTemplate rely on, joins of two paths, and a method's full path below its resource.
 */
package com.dradetor.rest.pathing;

import jakarta.ws.rs.Path;

import java.lang.reflect.Method;

final class PathHandler
{
    private PathHandler()
    {
    }

    /**
     * "/" for null or blank; otherwise one leading slash, repeated slashes folded and no trailing
     * slash, so "api//v1/" becomes "/api/v1".
     */
    static String normalizePath(String path)
    {
        if (path == null || path.isBlank())
        {
            return "/";
        }
        var normalized = ("/" + path.trim()).replaceAll("/{2,}", "/");
        return normalized.length() > 1 && normalized.endsWith("/")
                ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    /**
     * The two joined by exactly one slash: "/api/" and "/users" give "/api/users".
     */
    static String appendPath(String base, String path)
    {
        var head = base == null ? "" : base.replaceAll("/+$", "");
        var tail = path == null ? "" : path.replaceAll("^/+", "");
        return head + "/" + tail;
    }

    /**
     * The base path with the method's own @Path appended, or the base path alone.
     */
    static String getFullPath(String basePath, Method method)
    {
        var path = method.getAnnotation(Path.class);
        return path == null ? basePath : appendPath(basePath, path.value());
    }
}
