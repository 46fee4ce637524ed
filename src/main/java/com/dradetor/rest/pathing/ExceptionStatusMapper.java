/*
 * The status of a failure that neither an exception mapper nor its own response answers.
 */
package com.dradetor.rest.pathing;

import jakarta.ws.rs.WebApplicationException;

public final class ExceptionStatusMapper
{
    private ExceptionStatusMapper()
    {
    }

    /**
     * The status of a WebApplicationException among the causes, else 500.
     */
    static int status(Throwable failure)
    {
        for (var cause = failure; cause != null; cause = cause.getCause())
        {
            if (cause instanceof WebApplicationException application)
            {
                return application.getResponse().getStatus();
            }
        }
        return 500;
    }

    /**
     * Nothing here is kept between requests, so there is no static state to clear.
     */
    public static void reset()
    {
    }
}
