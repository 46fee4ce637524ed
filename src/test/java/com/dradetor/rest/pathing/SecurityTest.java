/*
 * Checks that @RolesAllowed, @PermitAll and @DenyAll on resource classes and methods are enforced.
 * Before each host start, an authentication handler is installed that builds the user from request
 * headers, so every request states its own identity and roles. Anonymous calls to protected
 * methods get 401, and users lacking the role get 403.
 */
package com.dradetor.rest.pathing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.auth.User;
import io.vertx.ext.auth.authorization.RoleBasedAuthorization;
import io.vertx.ext.web.impl.UserContextInternal;

import jakarta.annotation.security.DenyAll;
import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SecurityTest
{
    /**
     * The class-level admin role applies to admin(), and method annotations override it.
     */
    @Path("secure")
    @RolesAllowed("admin")
    public static class Secure
    {
        @GET
        @ProvidersTest.Stamped
        public String admin()
        {
            return "admin";
        }

        /**
         * PermitAll overrides the class role, so an anonymous request gets 200.
         */
        @GET
        @Path("open")
        @PermitAll
        public String open()
        {
            return "open";
        }

        /**
         * DenyAll refuses even an admin, with 403.
         */
        @GET
        @Path("deny")
        @DenyAll
        public String deny()
        {
            return "deny";
        }
    }

    /**
     * With no class annotation, get is open, and staff accepts either role.
     */
    @Path("unsecured")
    public static class Unsecured
    {
        @GET
        public String get()
        {
            return "unsecured";
        }

        @GET
        @Path("staff")
        @RolesAllowed({"staff", "admin"})
        public String staff()
        {
            return "staff";
        }
    }

    /**
     * A new host for each test, since destroyClearsTheAuthenticationHandler closes and restarts
     * it.
     */
    private RestHost host;

    /** The user named by X-User (and X-Sub), holding the roles of X-Roles. */
    @BeforeEach
    void start()
    {
        // Must be set before RestHost.start, which picks it up. X-Roles must come with X-User,
        // since it is split without a null check.
        SecurityHandler.setAuthenticationHandler(context ->
        {
            var name = context.request().getHeader("X-User");
            if (name != null)
            {
                var principal = new JsonObject().put("username", name);
                var sub = context.request().getHeader("X-Sub");
                // When X-Sub is present it joins the principal, and the test expects X-Principal
                // to report it instead of the username.
                var user = User.create(sub == null ? principal : principal.put("sub", sub));
                for (var role : context.request().getHeader("X-Roles").split(","))
                {
                    user.authorizations().put("test", RoleBasedAuthorization.create(role));
                }
                ((UserContextInternal) context.userContext()).setUser(user);
            }
            // Always continues, so anonymous requests proceed and the role checks decide between
            // 401 and 403.
            context.next();
        });
        host = RestHost.start();
    }

    @AfterEach
    void stop()
    {
        host.close();
    }

    @Test
    void requiresAuthenticationAndRoles() throws Exception
    {
        assertEquals("401 Authentication required", host.get("/secure"));
        assertEquals("403 Not authorized", host.get("/secure", "X-User", "bo", "X-Roles", "staff"));
        var admin = host.send("GET", "/secure", null, "X-User", "ann", "X-Roles", "staff,admin");
        assertEquals("200 admin ann true", admin.statusCode() + " " + admin.body() + " "
                + admin.headers().firstValue("X-Principal").orElseThrow());
        var sub = host.send("GET", "/secure", null, "X-User", "ann", "X-Sub", "a-1", "X-Roles", "admin");
        assertEquals("a-1 true", sub.headers().firstValue("X-Principal").orElseThrow());
        assertEquals("200 open", host.get("/secure/open"));
        assertEquals("403 Not authorized", host.get("/secure/deny", "X-User", "ann", "X-Roles", "admin"));
        assertEquals("200 unsecured", host.get("/unsecured"));
        assertEquals("200 staff", host.get("/unsecured/staff", "X-User", "bo", "X-Roles", "staff"));
    }

    @Test
    void destroyClearsTheAuthenticationHandler() throws Exception
    {
        // Closing is expected to clear the handler, so the restarted host ignores the user headers
        // and answers 401.
        host.close();
        host = RestHost.start();
        assertEquals("401 Authentication required", host.get("/secure", "X-User", "ann", "X-Roles", "admin"));
    }
}
