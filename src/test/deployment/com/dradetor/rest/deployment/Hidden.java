/*
 * Claimed by PlainApplication: served at /plain/hidden, not at /hidden.
 */
package com.dradetor.rest.deployment;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

@Path("hidden")
public class Hidden
{
    @GET
    public String get()
    {
        return "hidden";
    }
}
