/*
 * Stand-in for the framework's router plug-in contract, which no registry serves: written from
 * OperationRegistry and the host that loads it as a service.
 */
package com.dradetor.vertx.web.spi;

import io.vertx.ext.web.Router;

public interface VertxRouterConfigurator<J extends VertxRouterConfigurator<J>>
{
    Router builder(Router builder);

    Integer sortOrder();
}
