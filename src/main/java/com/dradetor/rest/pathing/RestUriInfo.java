/*
 * Supplies @Context UriInfo to resource instances by writing one shared proxy into their fields.
 * Each proxy call is routed to the UriInfo of the request bound to the current thread. inScope
 * binds a RoutingContext for the duration of an action. The matching ResteasyUriInfo is built
 * lazily on first use and reused for the rest of that scope. Outside a scope the proxy throws
 * IllegalStateException, while forRequest falls back to building a fresh instance.
 */
package com.dradetor.rest.pathing;

import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.jboss.resteasy.specimpl.ResteasyUriInfo;

final class RestUriInfo
{
    /**
     * Request bound to this thread. When a scope ends, the value that was there before is restored
     * rather than simply cleared.
     */
    private static final ThreadLocal<RequestUri> CURRENT = new ThreadLocal<>();

    private static final UriInfo PROXY = (UriInfo) Proxy.newProxyInstance(
            UriInfo.class.getClassLoader(), new Class<?>[]
            {
                UriInfo.class
            },
            (proxy, method, args) ->
            {
                // Object methods are answered without a request: equality and hash code use
                // identity, and every other such method, in practice toString, returns a fixed
                // label.
                if (method.getDeclaringClass() == Object.class)
                {
                    return switch (method.getName())
                            {
                        case "equals" -> proxy == args[0];
                        case "hashCode" -> System.identityHashCode(proxy);
                        default -> "Current REST request UriInfo";
                    };
                }
                var request = CURRENT.get();
                if (request == null)
                {
                    throw new IllegalStateException("No active REST request for @Context UriInfo");
                }
                try
                {
                    return method.invoke(request.uriInfo(), args);
                }
                catch (InvocationTargetException failure)
                {
                    // Unwraps the reflection wrapper, so callers see the exception that the
                    // UriInfo itself threw.
                    throw failure.getCause();
                }
            });

    private static final ClassValue<List<Field>> FIELDS = new ClassValue<>()
    {
        @Override
        protected List<Field> computeValue(Class<?> type)
        {
            var fields = new ArrayList<Field>();
            for (var current = type; current != null; current = current.getSuperclass())
            {
                for (var field : current.getDeclaredFields())
                {
                    var modifiers = field.getModifiers();
                    if (field.getType() != UriInfo.class
                            || !field.isAnnotationPresent(Context.class)
                            || Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers))
                    {
                        continue;
                    }
                    // A package that is not opened makes the first lookup for that class fail,
                    // with a message naming the package to open.
                    if (!field.trySetAccessible())
                    {
                        throw new IllegalStateException("Open " + current.getPackageName()
                                + " to com.dradetor.rest to inject @Context UriInfo into "
                                + field);
                    }
                    fields.add(field);
                }
            }
            return List.copyOf(fields);
        }
    };

    private RestUriInfo()
    {
    }

    /**
     * Classes without qualifying fields return immediately. A field is written only when it does
     * not already hold the proxy, so injecting a reused instance again changes nothing.
     */
    static void inject(Object resource) throws IllegalAccessException
    {
        var fields = FIELDS.get(resource.getClass());
        if (fields.isEmpty())
        {
            return;
        }
        // Serialize concurrent injections into the same instance.
        synchronized (resource)
        {
            for (var field : fields)
            {
                if (field.get(resource) != PROXY)
                {
                    field.set(resource, PROXY);
                }
            }
        }
    }

    static void inScope(RoutingContext context, OperationRegistry.ScopedAction action) throws Exception
    {
        var previous = CURRENT.get();
        // Re-entering with the same context keeps the existing binding and its cached UriInfo.
        // Nothing needs restoring, because nothing was changed.
        if (previous != null && previous.context == context)
        {
            action.run();
            return;
        }
        // A new or different context gets a fresh binding. The finally block puts back the outer
        // one, so a nested scope for another request unwinds correctly.
        CURRENT.set(new RequestUri(context));
        try
        {
            action.run();
        }
        finally
        {
            if (previous == null)
            {
                CURRENT.remove();
            }
            else
            {
                CURRENT.set(previous);
            }
        }
    }

    static ResteasyUriInfo forRequest(RoutingContext context)
    {
        var current = CURRENT.get();
        return current != null && current.context == context ? current.uriInfo() : create(context);
    }

    private static ResteasyUriInfo create(RoutingContext context)
    {
        // The application path stored on the context, defaulting to "/", becomes the base path of
        // the UriInfo.
        var applicationPath = context.<String> get(OperationRegistry.APPLICATION_PATH, "/");
        // Matches are captured once at creation. Both overrides return empty lists when none were
        // recorded.
        var matches = ResourceMatches.get(context);
        var uriInfo = new ResteasyUriInfo(context.request().absoluteURI(),
                PathHandler.normalizePath(applicationPath))
        {
            @Override
            public List<String> getMatchedURIs(boolean decode)
            {
                return matches == null ? List.of() : matches.uris(decode);
            }

            @Override
            public List<Object> getMatchedResources()
            {
                return matches == null ? List.of() : matches.resources();
            }
        };
        // Path parameter values are registered in their URI-encoded form.
        context.pathParams().forEach((name, value) ->
        {
            // Each value is encoded by expanding a one-variable path template; for example, "a b"
            // is stored as "a%20b".
            var encoded = UriBuilder.fromPath("{value}")
                    .build(value)
                    .toString();
            uriInfo.addEncodedPathParameter(name, encoded);
        });
        return uriInfo;
    }

    /**
     * Pairs a context with its lazily built UriInfo. It is reachable only through the ThreadLocal,
     * so no locking is used.
     */
    private static final class RequestUri
    {
        private final RoutingContext context;

        private ResteasyUriInfo uriInfo;

        private RequestUri(RoutingContext context)
        {
            this.context = context;
        }

        private ResteasyUriInfo uriInfo()
        {
            if (uriInfo == null)
            {
                uriInfo = RestUriInfo.create(context);
            }
            return uriInfo;
        }
    }
}
