/*
 * Stand-in for the framework's Guice context, which no registry serves: written from its callers in
 * com.dradetor.rest. One injector is made on first use; it binds one Vertx and the call scope.
 * destroy runs the IGuicePreDestroy services, closes that Vertx and drops the injector.
 */
package com.dradetor.client;

import com.dradetor.client.scopes.CallScopeProperties;
import com.dradetor.client.scopes.CallScoper;
import com.dradetor.client.services.lifecycle.IGuicePreDestroy;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import io.vertx.core.Vertx;

import java.util.Comparator;
import java.util.ServiceLoader;

public final class IGuiceContext
{
    private static Injector injector;

    private IGuiceContext()
    {
    }

    public static <T> T get(Class<T> type)
    {
        return injector().getInstance(type);
    }

    private static synchronized Injector injector()
    {
        if (injector == null)
        {
            var vertx = Vertx.vertx();
            var scoper = new CallScoper();
            injector = Guice.createInjector(new AbstractModule()
            {
                @Override
                protected void configure()
                {
                    bind(Vertx.class).toInstance(vertx);
                    bind(CallScoper.class).toInstance(scoper);
                    bind(CallScopeProperties.class).in(scoper);
                }
            });
        }
        return injector;
    }

    public static synchronized void destroy()
    {
        if (injector == null)
        {
            return;
        }
        ServiceLoader.load(IGuicePreDestroy.class).stream()
                .map(ServiceLoader.Provider::get)
                .sorted(Comparator.comparing(IGuicePreDestroy::sortOrder))
                .forEach(IGuicePreDestroy::onDestroy);
        injector.getInstance(Vertx.class).close().await();
        injector = null;
    }
}
