/*
 * The example's resource: GET /hello?name=... answers a greeting.
 */
package com.dradetor.rest.example;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

/**
 * A resource at hello, so GET /hello?name=team answers "Hello, team!" as plain text.
 */
@Path("hello")
public class HelloResource
{
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String hello(@QueryParam("name") @DefaultValue("world") String name)
    {
        return "Hello, " + name + "!";
    }
}
