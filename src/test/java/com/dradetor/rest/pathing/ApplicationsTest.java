/*
 * Starts a REST host over the test deployment and checks, by status and body, which paths each
 * application serves. ShopApplication lists its classes, so it serves Catalog only, with the
 * ClientErrors mapper; PlainApplication serves the whole deployment without one. System properties
 * name a configured application, its path and a context path; they are set before RestHost.start
 * and cleared after each test.
 */
package com.dradetor.rest.pathing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Application;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Applications of src/test/deployment: /shop (explicit, with a mapper) and /plain (implicit). */
class ApplicationsTest
{
    /**
     * It has no classes or singletons, so like PlainApplication it is implicit.
     */
    public static class ImplicitApplication extends Application
    {
    }

    public static class SingletonApplication extends Application
    {
        @Override
        public Set<Object> getSingletons()
        {
            return Set.of(new Counter());
        }
    }

    @Path("counter")
    public static class Counter
    {
        /**
         * The count lives in each instance, so the answers show whether one instance serves every
         * request.
         */
        private int count;

        @GET
        public String next()
        {
            return String.valueOf(++count);
        }
    }

    @AfterEach
    void clear()
    {
        // Cleared so that one test's configured application or paths don't reach the next test's
        // host.
        System.clearProperty("REST_APPLICATION_CLASS");
        System.clearProperty("REST_APPLICATION_PATH");
        System.clearProperty("REST_CONTEXT_PATH");
    }

    @Test
    void servesApplicationsAndUnclaimedResources() throws Exception
    {
        try (var host = RestHost.start())
        {
            assertEquals("200 catalog", host.get("/shop/catalog"));
            assertEquals("200 catalog", host.get("/plain/catalog"));
            assertEquals("200 hidden", host.get("/plain/hidden"));
            // Hidden is claimed by PlainApplication, so it is not served at its own path.
            assertEquals("299 fallback", host.get("/hidden"));
            assertEquals("200 1", host.get("/counter"));
            // No application here claims Counter, so each request gets a new instance from the
            // Guice context and answers 1.
            assertEquals("200 1", host.get("/counter"));
        }
    }

    @Test
    void mapsRoutingFailuresUnderAMountWithAMapper() throws Exception
    {
        try (var host = RestHost.start())
        {
            // ShopApplication doesn't list Hidden, so the 404 under /shop goes through
            // ClientErrors.
            assertEquals("404 mapped", host.get("/shop/hidden"));
            assertEquals("299 fallback", host.get("/plain/nothing"));
            var notAllowed = host.send("PUT", "/shop/catalog", "x");
            assertEquals("405 mapped GET, HEAD, OPTIONS, POST", notAllowed.statusCode() + " " + notAllowed.body() + " "
                    + notAllowed.headers().firstValue("Allow").orElseThrow());
            assertEquals("406 mapped", host.get("/shop/catalog", "Accept", "image/png"));
            var unsupported = host.send("POST", "/shop/catalog", "<a/>", "Content-Type", "application/xml");
            assertEquals("415 mapped", unsupported.statusCode() + " " + unsupported.body());
            var bare = host.send("PUT", "/plain/catalog", "x");
            // The plain mount has no mapper, so its 405 carries no body.
            assertEquals("405 ", bare.statusCode() + " " + bare.body());
        }
    }

    @Test
    void servesTheConfiguredApplicationUnderTheContextPath() throws Exception
    {
        System.setProperty("REST_APPLICATION_CLASS", SingletonApplication.class.getName());
        System.setProperty("REST_APPLICATION_PATH", "conf");
        System.setProperty("REST_CONTEXT_PATH", "/ctx/");
        try (var host = RestHost.start())
        {
            assertEquals("200 1", host.get("/ctx/conf/counter"));
            // The configured application's single Counter keeps its count between requests.
            assertEquals("200 2", host.get("/ctx/conf/counter"));
            assertEquals("200 catalog", host.get("/ctx/shop/catalog"));
            assertEquals("299 fallback", host.get("/ctx/conf/items/new"));
            // Counter now belongs to the configured application, so it is not served at its own
            // path.
            assertEquals("299 fallback", host.get("/counter"));
        }
    }

    @Test
    void implicitConfiguredApplicationClaimsItsDeployment() throws Exception
    {
        System.setProperty("REST_APPLICATION_CLASS", ImplicitApplication.class.getName());
        try (var host = RestHost.start())
        {
            assertEquals("200 new", host.get("/items/new"));
            assertEquals("200 catalog", host.get("/plain/catalog"));
        }
    }

    @Test
    void servesOnlyThePackageFilter() throws Exception
    {
        try (var host = RestHost.start("com.dradetor.rest.deployment"))
        {
            assertEquals("200 catalog", host.get("/shop/catalog"));
            // Resources outside the filtered package are not served.
            assertEquals("299 fallback", host.get("/items/new"));
        }
    }
}
