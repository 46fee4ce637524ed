/*
 * A text resource at catalog: GET answers "catalog", and POST echoes a text/plain body back.
 */
package com.dradetor.rest.deployment;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

@Path("catalog")
public class Catalog
{
    @GET
    @Produces("text/plain")
    public String list()
    {
        return "catalog";
    }

    @POST
    @Consumes("text/plain")
    public String add(String item)
    {
        return item;
    }
}
