/*
 * Reads what RESTEasy's built responses carry beyond the Jakarta REST Response interface.
 */
package com.dradetor.rest.implementations;

import jakarta.ws.rs.core.Response;

import java.lang.annotation.Annotation;

import org.jboss.resteasy.specimpl.BuiltResponse;

public final class GuicedRuntimeDelegate
{
    private GuicedRuntimeDelegate()
    {
    }

    /**
     * The entity annotations of a built Response, else an empty array.
     */
    public static Annotation[] responseEntityAnnotations(Response response)
    {
        return response instanceof BuiltResponse built && built.getAnnotations() != null
                ? built.getAnnotations() : new Annotation[0];
    }
}
