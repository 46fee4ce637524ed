/*
 * Clears the static state held by the security, event-loop and exception-status handlers when the
 * Guice context is destroyed.
 */
package com.dradetor.rest.services;

import com.dradetor.client.services.lifecycle.IGuicePreDestroy;
import com.dradetor.rest.pathing.EventLoopHandler;
import com.dradetor.rest.pathing.ExceptionStatusMapper;
import com.dradetor.rest.pathing.SecurityHandler;

public class RestPreDestroy implements IGuicePreDestroy<RestPreDestroy>
{
    @Override
    public void onDestroy()
    {
        SecurityHandler.reset();
        EventLoopHandler.reset();
        ExceptionStatusMapper.reset();
    }

    @Override
    public Integer sortOrder()
    {
        // This is 900 above Integer.MIN_VALUE, placing the hook near the low end of the sort
        // range.
        return Integer.MIN_VALUE + 900;
    }
}
