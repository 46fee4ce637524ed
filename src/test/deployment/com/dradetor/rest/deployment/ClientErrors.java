/*
 * Maps every ClientErrorException to its own status and headers with the text/plain entity
 * "mapped".
 */
package com.dradetor.rest.deployment;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

public class ClientErrors implements ExceptionMapper<ClientErrorException>
{
    @Override
    public Response toResponse(ClientErrorException failure)
    {
        return Response.fromResponse(failure.getResponse()).entity("mapped").type("text/plain").build();
    }
}
