/*
 * Stand-in for the framework's telemetry helper, which no registry serves: server spans on the
 * OpenTelemetry API (GlobalOpenTelemetry), written from OperationRegistry's calls.
 */
package com.dradetor.telemetry;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.smallrye.mutiny.Uni;
import io.vertx.core.MultiMap;

public final class GuicedTelemetry
{
    private static final TextMapGetter<MultiMap> HEADERS = new TextMapGetter<>()
    {
        @Override
        public Iterable<String> keys(MultiMap carrier)
        {
            return carrier.names();
        }

        @Override
        public String get(MultiMap carrier, String key)
        {
            return carrier == null ? null : carrier.get(key);
        }
    };

    private GuicedTelemetry()
    {
    }

    /**
     * A server span whose parent the global propagator reads from the request headers.
     */
    public static Span startServerSpan(String method, String path, MultiMap headers)
    {
        var parent = GlobalOpenTelemetry.getPropagators().getTextMapPropagator()
                .extract(Context.current(), headers, HEADERS);
        return GlobalOpenTelemetry.getTracer("com.dradetor.rest")
                .spanBuilder(method + " " + path)
                .setSpanKind(SpanKind.SERVER)
                .setParent(parent)
                .setAttribute("http.request.method", method)
                .setAttribute("url.path", path)
                .startSpan();
    }

    public static void end(Span span, Throwable error)
    {
        if (error != null)
        {
            span.recordException(error);
            span.setStatus(StatusCode.ERROR);
        }
        span.end();
    }

    public static Scope makeCurrent(Span span)
    {
        return span.makeCurrent();
    }

    /**
     * Subscribes to the Uni with the span current, so its synchronous work runs under it.
     */
    public static <T> Uni<T> withSpan(Span span, Uni<T> uni)
    {
        return Uni.createFrom().emitter(emitter ->
        {
            try (Scope ignored = span.makeCurrent())
            {
                uni.subscribe().with(emitter::complete, emitter::fail);
            }
        });
    }
}
