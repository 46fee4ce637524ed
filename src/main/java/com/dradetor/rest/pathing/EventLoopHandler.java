/*
 * Event-loop state of the REST layer, cleared when the Guice context is destroyed.
 */
package com.dradetor.rest.pathing;

public final class EventLoopHandler
{
    private EventLoopHandler()
    {
    }

    /**
     * Requests run on the Vert.x context that OperationRegistry is given, and no job keeps
     * event-loop state between them, so there is no static state to clear.
     */
    public static void reset()
    {
    }
}
