/*
 * Runs JAX-RS response filters over a response produced from a Vert.x route. The constructor takes
 * the filter classes from a provider map, records each one's priority and name bindings, and
 * orders them. `apply` copies the response into a mutable `BuiltResponse` and wraps it in RESTEasy
 * request and response contexts backed by an in-memory `FilterOutput`. It then runs, inside the
 * request scope, every filter whose bindings appear on the selected resource class or method. The
 * caller passes the serialized entity to `Filtered.finish`, which sends it through any stream a
 * filter installed and returns the collected body.
 */
package com.dradetor.rest.pathing;

import com.dradetor.client.IGuiceContext;
import com.dradetor.client.utils.Discovery;
import com.dradetor.rest.implementations.GuicedRuntimeDelegate;

import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Priority;
import jakarta.ws.rs.NameBinding;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jboss.resteasy.core.Headers;
import org.jboss.resteasy.core.interception.jaxrs.ContainerResponseContextImpl;
import org.jboss.resteasy.core.interception.jaxrs.ResponseContainerRequestContext;
import org.jboss.resteasy.specimpl.BuiltResponse;
import org.jboss.resteasy.specimpl.RequestImpl;
import org.jboss.resteasy.spi.HttpResponse;

final class ResponseFilters {
    /**
     * Built from no providers, so `apply` on it always returns null.
     */
    static final ResponseFilters EMPTY = new ResponseFilters(Map.of());
    /**
     * Routing-context key set to true once filters have run, so a second `apply` on the same
     * request returns null.
     */
    private static final String APPLIED = ResponseFilters.class.getName();
    private final List<Registration> filters;

    ResponseFilters(Map<Class<?>, Object> providers) {
        filters = providers.entrySet().stream()
                .filter(e -> ContainerResponseFilter.class.isAssignableFrom(e.getKey()) && Discovery.isConcrete(e.getKey()))
                .map(e -> new Registration(e.getKey(), e.getValue(), priority(e.getKey()), bindings(e.getKey())))
                .sorted(Comparator.comparingInt(Registration::priority).reversed()).toList();
    }

    boolean isEmpty() {
        return filters.isEmpty();
    }

    /**
     * Returns null when there are no filters, filters already ran, or none is eligible; the caller
     * then keeps the original response.
     */
    Filtered apply(RoutingContext context, Response response, String mediaType, Method method) throws Exception {
        if (filters.isEmpty() || Boolean.TRUE.equals(context.get(APPLIED))) {
            return null;
        }
        var names = new HashSet<Class<? extends Annotation>>();
        var resource = OperationRegistry.selectedResource(context);
        if (resource != null) {
            names.addAll(bindings(resource));
        }
        if (method != null) {
            names.addAll(bindings(method));
        }
        // A filter is eligible when all its name bindings appear on the resource class or method.
        // A filter with no bindings has an empty set, so it always runs.
        var eligible = filters.stream().filter(filter -> names.containsAll(filter.names())).toList();
        if (eligible.isEmpty()) {
            return null;
        }
        // Header values are copied into fresh lists, so filters editing headers never change the
        // original response's lists.
        var headers = new Headers<Object>();
        if (response.getHeaders() != null) {
            response.getHeaders().forEach((name, values) -> headers.put(name, new ArrayList<>(values)));
        }
        // The negotiated media type becomes `Content-Type` only when there is an entity or media
        // type and no explicit header, so bodiless responses are not given one.
        if (mediaType != null && (response.hasEntity() || response.getMediaType() != null) && !headers.containsKey(HttpHeaders.CONTENT_TYPE)) {
            headers.putSingle(HttpHeaders.CONTENT_TYPE, MediaType.valueOf(mediaType));
        }
        var statusInfo = response.getStatusInfo();
        var filtered = new BuiltResponse(response.getStatus(), statusInfo == null ? null : statusInfo.getReasonPhrase(),
                headers, response.getEntity(), GuicedRuntimeDelegate.responseEntityAnnotations(response));
        // Passes the resource method's annotations to the built response along with the entity
        // annotations.
        if (method != null) {
            filtered.addMethodAnnotations(method.getAnnotations());
        }
        var output = new FilterOutput(filtered);
        var request = new ResponseFilterRequest(context);
        // `getRequest` is built over the in-memory output, and `getSecurityContext` is derived
        // from the Vert.x user.
        var requestContext = new ResponseContainerRequestContext(request) {
            @Override
            public Request getRequest() {
                return new RequestImpl(request, output);
            }

            @Override
            public SecurityContext getSecurityContext() {
                return security(context);
            }
        };
        var responseContext = new ContainerResponseContextImpl(request, output, filtered) {
            @Override
            public Type getEntityType() {
                // With no generic type known, falls back to the entity's class.
                var type = super.getEntityType();
                return type == null ? getEntityClass() : type;
            }

            @Override
            public void setStatus(int status) {
                // Clears the reason phrase so a stale one does not survive; changing 200 to 404
                // would otherwise keep the old phrase.
                super.setStatus(status);
                filtered.setReasonPhrase(null);
            }

            @Override
            public void setStatusInfo(Response.StatusType statusInfo) {
                super.setStatusInfo(statusInfo);
                // Unlike `setStatus`, this takes the phrase from the new status info.
                filtered.setReasonPhrase(statusInfo.getReasonPhrase());
            }
        };
        // Set before running, so the marker stays set even if a filter throws.
        context.put(APPLIED, true);
        OperationRegistry.invokeInRequestScope(context, () -> {
            for (var registration : eligible) {
                // Each filter gets `RestUriInfo` injected before its `filter` call, in the sorted
                // order.
                var instance = registration.instanceForRequest();
                RestUriInfo.inject(instance);
                instance.filter(requestContext, responseContext);
            }
        });
        return new Filtered(filtered, output);
    }

    private static int priority(Class<?> type) {
        var priority = type.getAnnotation(Priority.class);
        // Unannotated filters default to `Priorities.USER`.
        return priority == null ? Priorities.USER : priority.value();
    }

    private static Set<Class<? extends Annotation>> bindings(AnnotatedElement element) {
        // Only annotation types that are themselves marked `@NameBinding` count as bindings.
        return Arrays.stream(element.getAnnotations()).map(Annotation::annotationType)
                .filter(type -> type.isAnnotationPresent(NameBinding.class)).collect(Collectors.toUnmodifiableSet());
    }

    private static SecurityContext security(RoutingContext context) {
        return new SecurityContext() {
            @Override
            public Principal getUserPrincipal() {
                var user = context.user();
                if (user == null) {
                    return null;
                }
                // Uses the principal's `sub` and falls back to `username`; if neither is present,
                // there is no principal.
                var name = user.principal().getString("sub", user.principal().getString("username"));
                return name == null ? null : () -> name;
            }

            @Override
            public boolean isUserInRole(String role) {
                // Checks the single requested role through the shared role check.
                return SecurityHandler.hasAnyRole(context.user(), Set.of(role));
            }

            @Override
            public boolean isSecure() {
                return context.request().isSSL();
            }

            @Override
            public String getAuthenticationScheme() {
                // No authentication scheme is reported.
                return null;
            }
        };
    }

    record Filtered(BuiltResponse response, FilterOutput output) {
        /**
         * Writes the serialized entity through the current stream, which may be a filter's
         * wrapper, then closes it so a wrapper finishes its output, and returns what reached the
         * buffer. Returns null only when there was no entity and nothing was written.
         */
        byte[] finish(byte[] entity) throws IOException {
            if (entity != null) {
                output.stream.write(entity);
            }
            output.stream.close();
            return output.body.size() == 0 && entity == null ? null : output.body.toByteArray();
        }
    }

    private record Registration(Class<?> type, Object instance, int priority, Set<Class<? extends Annotation>> names) {
        ContainerResponseFilter instanceForRequest() {
            // With no preset instance, the filter is resolved from `IGuiceContext` on every call.
            return (ContainerResponseFilter) (instance == null ? IGuiceContext.get(type) : instance);
        }
    }

    /**
     * `HttpResponse` view whose status and headers go straight to the built response, while the
     * body is buffered in memory.
     */
    private static final class FilterOutput implements HttpResponse {
        private final BuiltResponse response;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        /**
         * Starts as the buffer; filters may replace it with a wrapper, and whatever the wrapper
         * passes on ends up in `body`.
         */
        private OutputStream stream = body;

        private FilterOutput(BuiltResponse response) {
            this.response = response;
        }

        @Override
        public int getStatus() {
            return response.getStatus();
        }

        @Override
        public void setStatus(int status) {
            response.setStatus(status);
        }

        @Override
        public MultivaluedMap<String, Object> getOutputHeaders() {
            return response.getHeaders();
        }

        @Override
        public OutputStream getOutputStream() {
            return stream;
        }

        @Override
        public void setOutputStream(OutputStream outputStream) {
            stream = Objects.requireNonNull(outputStream);
        }

        @Override
        public void addNewCookie(NewCookie cookie) {
            response.getHeaders().add(HttpHeaders.SET_COOKIE, cookie);
        }

        @Override
        public boolean isCommitted() {
            // Never reports committed, so filters can still change status and headers.
            return false;
        }

        @Override
        public void flushBuffer() throws IOException {
            stream.flush();
        }

        @Override
        public void sendError(int status) {
            setStatus(status);
            response.setEntity(null);
        }

        @Override
        public void sendError(int status, String message) {
            // The message becomes the response entity.
            setStatus(status);
            response.setEntity(message);
        }

        @Override
        public void reset() {
            // Clears the buffer, restores the plain stream, and sets status 200 with no headers
            // and no entity.
            body.reset();
            stream = body;
            response.setStatus(200);
            response.getHeaders().clear();
            response.setEntity(null);
        }
    }
}
