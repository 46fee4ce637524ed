/*
 * Presents a Vert.x RoutingContext as a RESTEasy HttpRequest so response filters can inspect the
 * request. Headers and body bytes are taken into RESTEasy-side objects when the instance is built,
 * while the method and remote address are read live from the Vert.x request. Attributes live in a
 * private ordered map, and operations that would change routing, forward or go asynchronous throw
 * instead.
 */
package com.dradetor.rest.pathing;

import io.vertx.core.buffer.Buffer;
import io.vertx.ext.web.RequestBody;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MultivaluedMap;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jboss.resteasy.core.Headers;
import org.jboss.resteasy.plugins.server.BaseHttpRequest;
import org.jboss.resteasy.specimpl.ResteasyHttpHeaders;
import org.jboss.resteasy.spi.ResteasyAsynchronousContext;

final class ResponseFilterRequest extends BaseHttpRequest {
    private final RoutingContext context;
    private final ResteasyHttpHeaders headers;
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private InputStream entity;

    ResponseFilterRequest(RoutingContext context) {
        // URI information comes from RestUriInfo.forRequest for this same context.
        super(RestUriInfo.forRequest(context));
        this.context = context;
        Headers<String> values = new Headers<>();
        // Each header value is added separately, so repeated headers stay multi-valued; later
        // changes to the Vert.x headers are not seen here.
        context.request().headers().forEach(entry -> values.add(entry.getKey(), entry.getValue()));
        this.headers = new ResteasyHttpHeaders(values);
        RequestBody body = context.body();
        Buffer buffer = body == null ? null : body.buffer();
        // With no body or buffer the stream is empty; otherwise it reads a byte snapshot of the
        // body and can be replaced through setInputStream.
        this.entity = buffer == null ? InputStream.nullInputStream() : new ByteArrayInputStream(buffer.getBytes());
    }

    @Override public HttpHeaders getHttpHeaders() { return headers; }
    @Override public MultivaluedMap<String, String> getMutableHeaders() { return headers.getMutableHeaders(); }
    @Override public InputStream getInputStream() { return entity; }
    @Override public void setInputStream(InputStream entity) { this.entity = entity; }
    @Override public String getHttpMethod() { return context.request().method().name(); }
    @Override public void setHttpMethod(String method) { throw new IllegalStateException("Request method is fixed during response filtering"); }
    /**
     * Attributes are local to this instance and separate from data stored on the RoutingContext.
     */
    @Override public Object getAttribute(String name) { return properties.get(name); }
    @Override public void setAttribute(String name, Object value) { properties.put(name, value); }
    @Override public void removeAttribute(String name) { properties.remove(name); }
    @Override public Enumeration<String> getAttributeNames() { return Collections.enumeration(properties.keySet()); }
    /**
     * Address form of the client's remote address, from the Vert.x request.
     */
    @Override @SuppressWarnings("deprecation") public String getRemoteAddress() {
        return context.request().remoteAddress().hostAddress();
    }
    @Override @SuppressWarnings("deprecation") public String getRemoteHost() {
        return context.request().remoteAddress().host();
    }
    /**
     * Always false, since forward throws.
     */
    @Override public boolean wasForwarded() { return false; }
    @Override public void forward(String path) { throw new IllegalStateException("Cannot forward a request during response filtering"); }
    @Override public ResteasyAsynchronousContext getAsyncContext() {
        throw new UnsupportedOperationException("Response filters run before the Vert.x response is written");
    }
}
