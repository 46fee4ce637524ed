/*
 * Starts one RestHost for the whole class, after installing a global OpenTelemetry SDK that reads
 * W3C trace context, then sends HTTP requests and checks the status codes, bodies and headers
 * returned by the nested JAX-RS resources. Items covers parameter injection, entities, template
 * choice, verb rules and the call scope. Media covers content negotiation. Shelf, Book and Looper
 * cover sub-resource locators.
 */
package com.dradetor.rest.pathing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dradetor.client.IGuiceContext;
import com.dradetor.client.scopes.CallScopeProperties;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.trace.SdkTracerProvider;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.CookieParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RoutingTest
{
    /**
     * The assertions expect its JSON fields in alphabetical order, count before name, not in
     * declaration order.
     */
    public record Item(String name, int count)
    {
    }

    @Path("items")
    public static class Items
    {
        /**
         * The id template accepts digits only, so /items/abc falls through to byName. Repeated tag
         * values collect in order, so ?tag=a&tag=b gives [a, b], and no tag gives []. A missing
         * X-Limit header or session cookie takes 10 or none.
         */
        @GET
        @Path("{id: \\d+}")
        @Produces(MediaType.APPLICATION_JSON)
        public Item get(@PathParam("id") int id, @QueryParam("tag") List<String> tags,
                @HeaderParam("X-Limit") @DefaultValue("10") int limit,
                @CookieParam("session") @DefaultValue("none") String session)
        {
            return new Item(tags + " " + limit + " " + session, id);
        }

        /**
         * Any single segment matches here, so this competes with get and fresh. A missing count
         * gives 0, while count=x is expected to give 404.
         */
        @GET
        @Path("{name}")
        public String byName(@PathParam("name") String name, @QueryParam("count") long count)
        {
            return "name " + name + " " + count;
        }

        /**
         * For /items/new the literal template is expected to win over {name}, with or without a
         * trailing slash.
         */
        @GET
        @Path("new")
        public String fresh()
        {
            return "new";
        }

        /**
         * Posted to /items itself; malformed JSON such as {oops is expected to give 400.
         */
        @POST
        @Consumes(MediaType.APPLICATION_JSON)
        @Produces(MediaType.APPLICATION_JSON)
        public Item create(Item item)
        {
            return new Item(item.name(), item.count() + 1);
        }

        /**
         * A form without b falls back to B, so a=1 yields 1B.
         */
        @POST
        @Path("form")
        @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
        public String form(@FormParam("a") String a, @FormParam("b") @DefaultValue("B") String b)
        {
            return a + b;
        }

        /**
         * Builds its own 201 response with the X-Made header; the test expects the Content-Type to
         * come back as text/plain.
         */
        @PUT
        public Response put(String text)
        {
            return Response.status(201).header("X-Made", "yes").entity(text).build();
        }

        /**
         * A void method is expected to answer 204 with no body.
         */
        @DELETE
        public void remove()
        {
        }

        @GET
        @Path("scope")
        public String scope()
        {
            // Resolving CallScopeProperties only works inside an entered call scope, since the
            // scope throws OutOfScopeException otherwise. The test expects source Rest and a
            // RoutingContext entry.
            var properties = IGuiceContext.get(CallScopeProperties.class);
            return properties.getSource() + " " + properties.getProperties().containsKey("RoutingContext") + " "
                    + Span.current().getSpanContext().getTraceId();
        }
    }

    /**
     * The class-level text/plain applies to text and postJson; json overrides it with a lower
     * server preference.
     */
    @Path("media")
    @Produces("text/plain")
    public static class Media
    {
        @GET
        public String text()
        {
            return "text";
        }

        @GET
        @Produces("application/json; qs=0.5")
        public String json()
        {
            return "\"json\"";
        }

        /**
         * Only JSON bodies are accepted, so XML gets 415. The response is text/plain, so Accept
         * image/png gets 406.
         */
        @POST
        @Consumes("application/json")
        public String postJson(String body)
        {
            return "json " + body;
        }
    }

    @Path("shelf")
    public static class Shelf
    {
        /**
         * A locator with no HTTP method: null is expected to give 404, a Class is instantiated
         * through its public constructor, and any other value is used as the resource.
         */
        @Path("{name}")
        public Object book(@PathParam("name") String name)
        {
            return switch (name)
            {
                case "none" -> null;
                case "class" -> Book.class;
                default -> new Book(name);
            };
        }

        @Path("loop")
        public Looper loop()
        {
            return new Looper();
        }
    }

    public static class Book
    {
        private final String name;
        @Context
        private UriInfo uriInfo;

        /**
         * Used when the locator returns Book.class, so /shelf/class answers guice.
         */
        public Book()
        {
            this("guice");
        }

        Book(String name)
        {
            this.name = name;
        }

        @GET
        public String title()
        {
            return name;
        }

        /**
         * The name parameter comes from the parent locator's template, so shelved is dune. Matched
         * URIs and resources are expected deepest first, and uriInfo here is the field injected
         * into the instance the locator made.
         */
        @GET
        @Path("pages/{page}")
        public String page(@PathParam("name") String shelved, @PathParam("page") int page, @Context UriInfo info)
        {
            return shelved + " " + page + " " + uriInfo.getMatchedURIs() + " " + info.getPath() + " "
                    + info.getPathParameters() + " " + info.getMatchedResources().stream()
                            .map(resource -> resource.getClass().getSimpleName()).toList();
        }
    }

    public static class Looper
    {
        /**
         * Matches an empty remainder and returns itself, yet /shelf/loop/x is expected to give
         * 404.
         */
        @Path("/")
        public Looper again()
        {
            return this;
        }
    }

    /**
     * Shared by every test and started once for the class.
     */
    private static RestHost host;

    @BeforeAll
    static void start()
    {
        // GlobalOpenTelemetry can be set only once per process, so it is reset first. The
        // propagator lets a traceparent header parent the server span.
        GlobalOpenTelemetry.resetForTest();
        GlobalOpenTelemetry.set(OpenTelemetrySdk.builder().setTracerProvider(SdkTracerProvider.builder().build())
                .setPropagators(ContextPropagators.create(W3CTraceContextPropagator.getInstance())).build());
        // Started after telemetry is set, so server spans use this SDK.
        host = RestHost.start();
    }

    @AfterAll
    static void stop()
    {
        host.close();
    }

    @Test
    void servesResourceMethodsWithParametersAndEntities() throws Exception
    {
        // send takes method, path, body, then header name and value pairs.
        var json = host.send("GET", "/items/5?tag=a&tag=b", null, "X-Limit", "3", "Cookie", "session=s1");
        assertEquals("{\"count\":5,\"name\":\"[a, b] 3 s1\"}", json.body());
        assertEquals("application/json", json.headers().firstValue("Content-Type").orElseThrow());
        // get returns the status code and body joined by a space, as the assertions read it.
        assertEquals("200 {\"count\":7,\"name\":\"[] 10 none\"}", host.get("/items/7"));
        var created = host.send("POST", "/items", "{\"name\":\"x\",\"count\":1}", "Content-Type", "application/json");
        assertEquals("{\"count\":2,\"name\":\"x\"}", created.body());
        var form = host.send("POST", "/items/form", "a=1", "Content-Type", "application/x-www-form-urlencoded");
        assertEquals("1B", form.body());
        var put = host.send("PUT", "/items", "made", "Content-Type", "text/plain");
        assertEquals("201 made yes text/plain", put.statusCode() + " " + put.body() + " "
                + put.headers().firstValue("X-Made").orElseThrow() + " " + put.headers().firstValue("Content-Type").orElseThrow());
        assertEquals(204, host.send("DELETE", "/items", null).statusCode());
        // The trace id sent in traceparent is expected to be the current span's trace id inside
        // the method.
        assertEquals("200 Rest true 0af7651916cd43dd8448eb211c80319c", host.get("/items/scope",
                "traceparent", "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01"));
    }

    @Test
    void valuesThatWontConvertAreNotFoundOrBadRequest() throws Exception
    {
        // abc fails the digit template, reaching byName, where the unconvertible count query gives
        // 404.
        assertEquals(404, host.send("GET", "/items/abc?count=x", null).statusCode());
        // An unconvertible header, unlike a query value, is expected to give 400.
        assertEquals(400, host.send("GET", "/items/5", null, "X-Limit", "many").statusCode());
        assertEquals(400, host.send("POST", "/items", "{oops", "Content-Type", "application/json").statusCode());
    }

    @Test
    void picksTheMostSpecificTemplate() throws Exception
    {
        assertEquals("200 new", host.get("/items/new"));
        assertEquals("200 name abc 4", host.get("/items/abc?count=4"));
        assertEquals("200 new", host.get("/items/new/"));
        // The matrix parameter is dropped from its segment and %20 is decoded, so name is "a b".
        assertEquals("200 name a b 0", host.get("/items;v=1/a%20b"));
    }

    @Test
    void answersVerbRules() throws Exception
    {
        var notAllowed = host.send("PATCH", "/items/new", null);
        // Allow lists the verbs of the matched path: GET plus the added HEAD and OPTIONS.
        assertEquals("405 GET, HEAD, OPTIONS", notAllowed.statusCode() + " " + notAllowed.headers().firstValue("Allow").orElseThrow());
        var options = host.send("OPTIONS", "/items", null);
        // /items itself has no GET, so none is listed; names are sorted.
        assertEquals("200 DELETE, OPTIONS, POST, PUT", options.statusCode() + " " + options.headers().firstValue("Allow").orElseThrow());
        var head = host.send("HEAD", "/items/new", null);
        // HEAD runs the GET method but sends no body.
        assertEquals("200 ", head.statusCode() + " " + head.body());
    }

    @Test
    void negotiatesMediaTypes() throws Exception
    {
        assertEquals("200 text", host.get("/media", "Accept", "*/*"));
        var json = host.send("GET", "/media", null, "Accept", "text/plain;q=0.5, application/json");
        assertEquals("\"json\" application/json", json.body() + " " + json.headers().firstValue("Content-Type").orElseThrow());
        assertEquals(406, host.send("GET", "/media", null, "Accept", "image/png").statusCode());
        assertEquals(415, host.send("POST", "/media", "<a/>", "Content-Type", "application/xml").statusCode());
        assertEquals(406, host.send("POST", "/media", "1", "Content-Type", "application/json", "Accept", "image/png").statusCode());
        assertEquals("json 1", host.send("POST", "/media", "1", "Content-Type", "application/json").body());
    }

    @Test
    void followsSubResourceLocators() throws Exception
    {
        assertEquals("200 dune", host.get("/shelf/dune"));
        assertEquals("200 guice", host.get("/shelf/class"));
        assertEquals(404, host.send("GET", "/shelf/none", null).statusCode());
        assertEquals(404, host.send("GET", "/shelf/loop/x", null).statusCode());
        assertEquals("200 dune 3 [shelf/dune/pages/3, shelf/dune, shelf] /shelf/dune/pages/3 {name=[dune], page=[3]} [Book, Shelf]",
                host.get("/shelf/dune/pages/3"));
    }
}
