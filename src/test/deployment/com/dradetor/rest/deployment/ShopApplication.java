package com.dradetor.rest.deployment;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.Set;

/** Explicit: serves Catalog only, with its ClientErrors mapper. */
@ApplicationPath("shop")
public class ShopApplication extends Application
{
    @Override
    public Set<Class<?>> getClasses()
    {
        return Set.of(Catalog.class, ClientErrors.class);
    }
}
