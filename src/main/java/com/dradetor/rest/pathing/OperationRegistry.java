/*
 * Mounts one catch-all Vert.x handler that picks a Jakarta REST resource method for each request
 * and runs it. builder scans the application once, builds a RouteMatcher and, per request, turns
 * its Decision into either a finished failure response or a selection stored in the
 * RoutingContext. That selection is replayed through a private dispatcher router that
 * authenticates, authorizes, and then invokes the method or resolves a subresource locator, whose
 * result is matched again and fed back through applyDecision. Per-request state travels between
 * these steps only through the context keys declared below, and the method call runs inside a call
 * scope on the Vert.x context.
 */
package com.dradetor.rest.pathing;

import com.google.inject.Inject;
import com.dradetor.client.Environment;
import com.dradetor.client.IGuiceContext;
import com.dradetor.client.scopes.CallScopeProperties;
import com.dradetor.client.scopes.CallScopeSource;
import com.dradetor.client.scopes.CallScoper;
import com.dradetor.telemetry.GuicedTelemetry;
import com.dradetor.vertx.web.spi.VertxRouterConfigurator;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;
import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.NotAcceptableException;
import jakarta.ws.rs.NotAllowedException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.NotSupportedException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Routes Jakarta REST requests through Vert.x.
 * <p>
 * The discovered resources are served through a single route that uses RouteMatcher to determine
 * which method to invoke based on HTTP method, path, and media types.
 * 
 * @see RouteMatcher
 * @see JakartaWsScanner
 * @see ParameterExtractor
 */
public class OperationRegistry implements VertxRouterConfigurator<OperationRegistry> {
    private static final Logger logger = LogManager.getLogger(OperationRegistry.class);
    /**
     * Context key for the RouteMatcher.Selection of the current hop; authenticate and dispatch
     * read it without a null check, so the dispatcher router must only be entered through
     * applyDecision.
     */
    private static final String SELECTION = OperationRegistry.class.getName() + ".selection";
    /**
     * Context key for the path parameters gathered across locator hops; each hop's values are
     * merged in, so a later hop overwrites an earlier parameter of the same name.
     */
    private static final String PATH_PARAMETERS = OperationRegistry.class.getName() + ".pathParameters";
    /**
     * Context key for the set of LocatorPosition entries already visited in this request, used to
     * stop locator cycles.
     */
    private static final String LOCATOR_POSITIONS = OperationRegistry.class.getName() + ".locatorPositions";
    /**
     * Only written when the selected produced type is fully concrete; a wildcard type or subtype
     * leaves it unset.
     */
    static final String NEGOTIATED_MEDIA_TYPE = OperationRegistry.class.getName() + ".mediaType";
    /**
     * Holds the context's mount point joined with the application or deployment path;
     * ResourceMatches reads it to know which leading part of the path belongs to the application
     * and is left out of matched URIs.
     */
    static final String APPLICATION_PATH = OperationRegistry.class.getName() + ".applicationPath";
    
    @Inject
    private Vertx vertx;
    
    /**
     * Read only when builder runs, so it has to be set before the router is built to affect
     * scanning.
     */
    private String packageFilter;

    @Override
    public Integer sortOrder() {

        return 200;
    }

    public OperationRegistry setPackageFilter(String packageFilter) {
        this.packageFilter = packageFilter;
        return this;
    }

    /**
     * Builds and configures the Vert.x router with JAX-RS resources.
     * <p>
     * This method discovers the application resources and mounts, and adds a route
     * that selects the matching resource method and dispatches the request to it
     * after authentication and authorization.
     * 
     * @param builder the router to configure
     * @return the configured router
     */
    @Override
    public Router builder(Router builder) {
        // Discovery runs once per builder call; the matcher and mounts captured here are shared by
        // every request the handler below serves.
        var application = JakartaWsScanner.discoverApplicationRoutes(packageFilter);
        RouteMatcher matcher = new RouteMatcher(application.resources());
        // With neither resources nor mounts no route is added and the router is returned
        // unchanged.
        if (matcher.isEmpty() && application.mounts().isEmpty())
            return builder;

        // Falls back to "/" when REST_CONTEXT_PATH is not set; used as the application path only
        // when no mount covers the request.
        var deploymentPath = PathHandler
                .normalizePath(Environment.getSystemPropertyOrEnvironment("REST_CONTEXT_PATH", "/"));
        // Separate router so authentication handlers and dispatch form an ordinary handler chain;
        // it is never mounted and is driven by handleContext in applyDecision.
        Router dispatcher = Router.router(vertx);
        dispatcher.route()
                .handler(this::authenticate)
                .handler(context -> dispatch(context, dispatcher));

        // Catch-all route: requests that neither match a method nor fall under a mount continue to
        // later routes through next.
        builder.route().handler(context -> {
            String path = RouteMatcher.requestPath(context);
            RouteMatcher.Decision decision;
            try {
                decision = matcher.select(context, path);
            } catch (IllegalArgumentException ignored) {
                context.response().setStatusCode(400).end();
                return;
            }
            // A mount counts only if it covers the path and, when a method matched, holds the same
            // provider set by identity, so the application path comes from the application that
            // matched.
            var mount = application.mounts().stream()
                    .filter(candidate -> candidate.contains(path) && (decision == null
                            || decision.providers() == candidate.providers()))
                    .findFirst();
            if (decision == null && mount.isEmpty()) {
                context.next();
                return;
            }
            var applicationPath = mount.map(RestApplications.Mount::path).orElse(deploymentPath);
            context.put(APPLICATION_PATH, PathHandler.appendPath(PathHandler.normalizePath(context.mountPoint()),
                    applicationPath));
            if (decision == null) {
                // A covered path with no method gets a 404 only if that mount has a mapper for
                // NotFoundException; otherwise the request falls through to later routes.
                if (!mapRoutingFailure(context, 404, null, mount.get().providers()))
                    context.next();
            } else {
                applyDecision(context, decision, dispatcher);
            }
        });
        return builder;
    }

    /**
     * Returns null while the selection is a locator, so callers only ever see the final resource
     * method, not the locator leading to it.
     */
    static Method selectedMethod(RoutingContext context) {
        RouteMatcher.Selection selection = context.get(SELECTION);
        return selection == null || selection.match().route().locator() ? null : selection.match().route().method();
    }

    static Class<?> selectedResource(RoutingContext context) {
        RouteMatcher.Selection selection = context.get(SELECTION);
        return selection == null || selection.match().route().locator() ? null : selection.match().route().resource().getResourceClass();
    }

    /**
     * A decision without a selection already carries the failure status and Allow value; otherwise
     * this records the path match, merges parameters, stores the selection and negotiated type,
     * then re-enters the dispatcher.
     */
    private static void applyDecision(RoutingContext context, RouteMatcher.Decision decision, Router dispatcher) {
        RouteMatcher.Selection selected = decision.selection();
        if (selected == null) {
            endRoutingDecision(context, decision.status(), decision.allow(), decision.providers());
            return;
        }
        // Runs for every hop so ResourceMatches advances its offset; the first call creates the
        // tracker for this request.
        ResourceMatches.matchPath(context, selected.match().path());
        Map<String, String> parameters = context.get(PATH_PARAMETERS);
        if (parameters == null) {
            parameters = new LinkedHashMap<>();
            context.put(PATH_PARAMETERS, parameters);
        }
        parameters.putAll(selected.match().path().parameters());
        context.put(SELECTION, selected);
        if (selected.produced() != null) {
            MediaType type = selected.produced().result();
            if (!type.isWildcardType() && !type.isWildcardSubtype())
                context.put(NEGOTIATED_MEDIA_TYPE, type.toString());
        }
        // Drives authenticate then dispatch on this same context; in a locator chain this is
        // re-entered once per hop.
        dispatcher.handleContext(context);
    }

    private static void endRoutingDecision(RoutingContext context, int status, String allow,
            RestProviders providers) {
        // 200 is never mapped; any other status first tries an exception mapper and only without
        // one ends with the bare status and optional Allow header.
        if (status != 200 && mapRoutingFailure(context, status, allow, providers))
            return;
        if (allow != null)
            context.response().putHeader("Allow", allow);
        context.response().setStatusCode(status).end();
    }

    private static boolean mapRoutingFailure(RoutingContext context, int status, String allow,
            RestProviders providers) {
        // With no exception mappers at all, routing failures always end as bare statuses.
        if (providers.exceptions().isEmpty())
            return false;
        RuntimeException exception = switch (status) {
            case 404 -> new NotFoundException();
            case 405 -> new NotAllowedException(Response.status(405).header("Allow", allow).build());
            case 406 -> new NotAcceptableException();
            case 415 -> new NotSupportedException();
            // Only 404, 405, 406 and 415 are expected here; any other status throws when mappers
            // exist.
            default -> throw new IllegalArgumentException("Unexpected routing failure " + status);
        };
        // The lookup uses the concrete exception class, e.g. NotAllowedException for 405, whose
        // built response already carries the Allow header.
        ExceptionMappers.Registration mapper = providers.exceptions().find(exception.getClass());
        if (mapper == null)
            return false;
        ResponseHandler.writeMappedResponse(context, exception, providers, mapper);
        return true;
    }

    private void authenticate(RoutingContext context) {
        RouteMatcher.Selection selection = context.get(SELECTION);
        RouteMatcher.Route route = selection.match().route();
        // Copies the accumulated parameters into Vert.x pathParams so authentication handlers see
        // them; relies on applyDecision having created PATH_PARAMETERS.
        context.pathParams().putAll(context.get(PATH_PARAMETERS));
        var handler = SecurityHandler.createAuthenticationHandler(
                route.resource().getResourceClass(), route.method());
        // No authentication handler for this resource and method means the chain goes straight on
        // to dispatch.
        if (handler == null)
            context.next();
        else
            handler.handle(context);
    }

    private void dispatch(RoutingContext context, Router dispatcher) {
        RouteMatcher.Selection selection = context.get(SELECTION);
        RouteMatcher.Route route = selection.match().route();
        // authorize has already ended the response when it refuses, so dispatch just stops.
        if (!authorize(context, route.resource().getResourceClass(), route.method()))
            return;
        if (route.locator())
            locate(context, selection, dispatcher);
        else
            handleRequest(context, route.resource(), route.method());
    }

    /**
     * Missing user gives 401 before any role check; only an authenticated but refused user gets
     * 403, and resources needing no authentication skip both.
     */
    private static boolean authorize(RoutingContext context, Class<?> resource, Method method) {
        if (!SecurityHandler.requiresAuthentication(resource, method))
            return true;
        if (context.user() == null) {
            context.response().setStatusCode(401).end("Authentication required");
            return false;
        }
        if (!SecurityHandler.isAuthorized(context, resource, method)) {
            context.response().setStatusCode(403).end("Not authorized");
            return false;
        }
        return true;
    }

    private void locate(RoutingContext context, RouteMatcher.Selection selection, Router dispatcher) {
        RouteMatcher.Route route = selection.match().route();
        RestProviders providers = route.resource().providers();
        String remaining = selection.match().path().remaining();
        // Created lazily on the first locator and kept for every later hop of the same request.
        Set<LocatorPosition> positions = context.get(LOCATOR_POSITIONS);
        if (positions == null) {
            positions = new HashSet<>();
            context.put(LOCATOR_POSITIONS, positions);
        }
        // A locator reached again at the same position would loop, so it ends as not found
        if (!positions.add(new LocatorPosition(route.resource().getResourceClass(), remaining, route.method()))) {
            endRoutingDecision(context, 404, null, providers);
            return;
        }
        // The locator runs as a separate task on the Vert.x context; any error there is answered
        // through handleException with the locator's providers.
        vertx.runOnContext(ignored -> {
            try {
                invokeInRequestScope(context, () -> {
                    var parameters = ParameterExtractor.extractParameters(route.method(), context,
                            route.resource().jsonbResolvers());
                    var locator = route.resource().getResourceInstance();
                    ResourceMatches.get(context).matchResource(locator);
                    RestUriInfo.inject(locator);
                    var instance = route.method().invoke(locator, parameters);
                    // A locator may return a class instead of an instance; the class is resolved
                    // through IGuiceContext.
                    if (instance instanceof Class<?> type)
                        instance = IGuiceContext.get(type);
                    if (instance == null) {
                        endRoutingDecision(context, 404, null, providers);
                        return;
                    }
                    Class<?> type = instance.getClass();
                    // The returned object is scanned afresh on every call and treated as a
                    // resource rooted at "/", inheriting the locator's application class and
                    // providers.
                    var resource = new JakartaWsScanner.ResourceInfo(type, "/", JakartaWsScanner.scanForResourceMethods(type), route.resource().getApplicationClass(), instance,
                            providers);
                    // Only the unmatched remainder is matched against the subresource; a non-null
                    // decision goes back through applyDecision and so through authenticate and
                    // dispatch again.
                    RouteMatcher.Decision decision = new RouteMatcher(List.of(resource)).select(context, remaining);
                    if (decision == null)
                        endRoutingDecision(context, 404, null, providers);
                    else
                        applyDecision(context, decision, dispatcher);
                });
            } catch (Throwable error) {
                logger.error("Error invoking subresource locator", error);
                ResponseHandler.handleException(context, error, providers);
            }
        });
    }

    /**
     * Record equality on type, remaining path and method is what lets the visited set detect a
     * repeat.
     */
    private record LocatorPosition(Class<?> type, String path, Method method) {
    }

    /**
     * Handles a REST request by invoking the corresponding method.
     *
     * @param context the routing context
     * @param resourceInfo the resource information
     * @param method the method to invoke
     */
    private void handleRequest(RoutingContext context, JakartaWsScanner.ResourceInfo resourceInfo, Method method) {
        // Wall-clock start, used only for the trace message when the response ends.
        long startTime = System.currentTimeMillis();

        // The span is started before invocation and ended in the response end handler, so it spans
        // asynchronous results as well.
        Span span = GuicedTelemetry.startServerSpan(context.request().method().name(), context.request().path(), context.request().headers());

        logger.trace("Handling request: {} {}", context.request().method(), context.request().path());

        // Registered before the call so the span ends however the response finishes, including
        // through handleException.
        context.response().endHandler(v -> {
            long duration = System.currentTimeMillis() - startTime;
            span.setAttribute("http.response.status_code", context.response().getStatusCode());
            GuicedTelemetry.end(span, null);
            logger.trace("Finished response for {} {} in {}ms",
                    context.request().method(), context.request().path(), duration);
        });

        vertx.runOnContext(v -> {
            // Makes the span current for the synchronous part only; the scope closes when this
            // task returns.
            try (Scope ignored = GuicedTelemetry.makeCurrent(span)) {
                try {
                    invokeInRequestScope(context, () -> {
                        logger.trace("Executing method: {} on class: {}",
                                method.getName(), resourceInfo.getResourceClass().getName());

                        logger.trace("Extracting parameters for method: {}", method.getName());
                        var callParameters = ParameterExtractor.extractParameters(method, context,
                                resourceInfo.jsonbResolvers());

                        var resourceInstance = resourceInfo.getResourceInstance();
                        ResourceMatches.get(context).matchResource(resourceInstance);
                        RestUriInfo.inject(resourceInstance);
                        logger.trace("Resource instance: {}",
                                resourceInstance != null ? resourceInstance.getClass().getName() : "null");
                        logger.trace("Invoking method: {}", method.getName());

                        var result = method.invoke(resourceInstance, callParameters);

                        logger.trace("Method execution completed, result: {}", result);
                        logger.trace("Processing response");
                        // Uni results are wrapped so their later work still runs under this span;
                        // other results pass through unchanged.
                        if (result instanceof Uni<?> uni)
                            result = GuicedTelemetry.withSpan(span, uni);
                        ResponseHandler.processResponse(context, result, method, resourceInfo.providers());
                    });
                } catch (Throwable e) {
                    logger.error("Error handling request", e);
                    // Any Throwable, including reflection failures from invoke, goes to
                    // handleException with this resource's providers.
                    ResponseHandler.handleException(context, e, resourceInfo.providers());
                }
            }
        });
    }

    @FunctionalInterface
    interface ScopedAction {
        void run() throws Exception;
    }

    static void invokeInRequestScope(RoutingContext context, ScopedAction action) throws Exception {
        var scoper = IGuiceContext.get(CallScoper.class);
        // Enters a call scope only when none is active; a nested call reuses the outer scope, and
        // only the caller that entered exits it.
        boolean started = !scoper.isStartedScope();
        if (started) {
            scoper.enter();
        }
        try {
            var properties = IGuiceContext.get(CallScopeProperties.class);
            // Source is set to Rest only when unset or Unknown, keeping a source chosen by an
            // outer scope.
            if (properties.getSource() == null || properties.getSource() == CallScopeSource.Unknown) {
                properties.setSource(CallScopeSource.Rest);
            }
            // Exposes the Vert.x request objects to scoped code under fixed string keys.
            properties.getProperties().put("RoutingContext", context);
            properties.getProperties().put("HttpServerRequest", context.request());
            properties.getProperties().put("HttpServerResponse", context.response());
            RestUriInfo.inScope(context, action);
        } finally {
            if (started) {
                scoper.exit();
            }
        }
    }
}
