/*
 * Stand-in for the framework's shutdown hook contract, which no registry serves: written from
 * RestPreDestroy and IGuiceContext.destroy.
 */
package com.dradetor.client.services.lifecycle;

public interface IGuicePreDestroy<J extends IGuicePreDestroy<J>>
{
    void onDestroy();

    Integer sortOrder();
}
