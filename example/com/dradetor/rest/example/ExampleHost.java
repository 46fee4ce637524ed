/*
 * The example host: does the part of the Vert.x web host that loads this plug-in. It serves a
 * Router with a BodyHandler, configured by every VertxRouterConfigurator service in sortOrder, on
 * HTTP_PORT, and destroys the Guice context at shutdown.
 */
package com.dradetor.rest.example;

import com.dradetor.client.Environment;
import com.dradetor.client.IGuiceContext;
import com.dradetor.vertx.web.spi.VertxRouterConfigurator;

import io.vertx.core.Vertx;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;

import java.util.Comparator;
import java.util.ServiceLoader;

public final class ExampleHost
{
    public static void main(String[] args)
    {
        var vertx = IGuiceContext.get(Vertx.class);
        var router = Router.router(vertx);
        router.route().handler(BodyHandler.create());
        ServiceLoader.load(VertxRouterConfigurator.class).stream()
                .map(provider -> (VertxRouterConfigurator<?>) IGuiceContext.get(provider.type()))
                .sorted(Comparator.comparing(VertxRouterConfigurator::sortOrder))
                .forEach(configurator -> configurator.builder(router));
        var port = Integer.parseInt(Environment.getSystemPropertyOrEnvironment("HTTP_PORT", "8080"));
        Runtime.getRuntime().addShutdownHook(new Thread(IGuiceContext::destroy));
        var server = vertx.createHttpServer().requestHandler(router).listen(port).await();
        System.out.println("Serving on port " + server.actualPort());
    }
}
