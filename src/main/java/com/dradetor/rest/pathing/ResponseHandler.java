/*
 * Writes what a resource method gave, or the failure it raised, to the Vert.x response: a Response,
 * a plain value or a Uni's item, after the response filters ran, with the entity as text, bytes or
 * JSON. Failures go to the nearest exception mapper, else to their own or a mapped status.
 */
package com.dradetor.rest.pathing;

import io.smallrye.mutiny.Uni;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class ResponseHandler
{
    private static final Logger logger = LogManager.getLogger(ResponseHandler.class);

    private ResponseHandler()
    {
    }

    /**
     * A Response as it is, null as 204 and any other value as 200 with itself as entity; a Uni is
     * written the same way when it completes.
     */
    static void processResponse(RoutingContext context, Object result, Method method, RestProviders providers)
    {
        if (result instanceof Uni<?> uni)
        {
            uni.subscribe().with(item -> processResponse(context, item, method, providers),
                    failure -> handleException(context, failure, providers));
            return;
        }
        var response = result instanceof Response built ? built
                : result == null ? Response.noContent().build() : Response.ok(result).build();
        try
        {
            write(context, response, method, providers);
        }
        catch (Exception failure)
        {
            handleException(context, failure, providers);
        }
    }

    static void handleException(RoutingContext context, Throwable error, RestProviders providers)
    {
        var failure = error;
        while ((failure instanceof InvocationTargetException || failure instanceof CompletionException)
                && failure.getCause() != null)
        {
            failure = failure.getCause();
        }
        if (context.response().ended())
        {
            return;
        }
        var mapper = providers.exceptions().find(failure.getClass());
        if (mapper != null)
        {
            writeMappedResponse(context, failure, providers, mapper);
            return;
        }
        var response = failure instanceof WebApplicationException application
                ? application.getResponse()
                : Response.status(ExceptionStatusMapper.status(failure)).build();
        writeSafely(context, response, providers);
    }

    static void writeMappedResponse(RoutingContext context, Throwable exception, RestProviders providers,
            ExceptionMappers.Registration mapper)
    {
        Response response;
        try
        {
            response = mapper.toResponse(exception);
        }
        catch (RuntimeException failure)
        {
            logger.error("Exception mapper {} failed", mapper.type().getName(), failure);
            response = Response.serverError().build();
        }
        writeSafely(context, response, providers);
    }

    private static void writeSafely(RoutingContext context, Response response, RestProviders providers)
    {
        try
        {
            write(context, response, OperationRegistry.selectedMethod(context), providers);
        }
        catch (Exception failure)
        {
            logger.error("Error writing the response", failure);
            if (!context.response().ended())
            {
                context.response().setStatusCode(500).end();
            }
        }
    }

    /**
     * Runs the response filters, then writes the status, headers and serialized entity; a HEAD
     * request gets no body. The Response's own Content-Type stands, as in ResponseFilters; without
     * one an entity gets the negotiated type, else text/plain for a String and JSON for the rest.
     */
    private static void write(RoutingContext context, Response response, Method method, RestProviders providers)
            throws Exception
    {
        String negotiated = context.get(OperationRegistry.NEGOTIATED_MEDIA_TYPE);
        var filtered = providers.responseFilters().apply(context, response, negotiated, method);
        if (filtered != null)
        {
            response = filtered.response();
        }
        var entity = response.getEntity();
        var headers = response.getStringHeaders();
        var type = headers.getFirst(HttpHeaders.CONTENT_TYPE);
        if (entity != null && type == null)
        {
            type = negotiated != null ? negotiated
                    : entity instanceof String ? MediaType.TEXT_PLAIN : MediaType.APPLICATION_JSON;
        }
        var body = serialize(entity, type, providers);
        if (filtered != null)
        {
            body = filtered.finish(body);
        }
        var out = context.response();
        if (out.ended())
        {
            return;
        }
        headers.forEach((name, values) -> out.headers().set(name, values));
        if (type != null)
        {
            out.headers().set(HttpHeaders.CONTENT_TYPE, type);
        }
        out.setStatusCode(response.getStatus());
        var reason = response.getStatusInfo().getReasonPhrase();
        if (reason != null)
        {
            out.setStatusMessage(reason);
        }
        if (body == null || context.request().method() == HttpMethod.HEAD)
        {
            out.end();
        }
        else
        {
            out.end(Buffer.buffer(body));
        }
    }

    private static byte[] serialize(Object entity, String mediaType, RestProviders providers)
    {
        if (entity == null)
        {
            return null;
        }
        if (entity instanceof byte[] bytes)
        {
            return bytes;
        }
        if (entity instanceof String text)
        {
            return text.getBytes(StandardCharsets.UTF_8);
        }
        var jsonb = providers.jsonb().resolve(entity.getClass(), mediaType);
        return (jsonb == null ? ParameterExtractor.DEFAULT_JSONB : jsonb).toJson(entity)
                .getBytes(StandardCharsets.UTF_8);
    }
}
