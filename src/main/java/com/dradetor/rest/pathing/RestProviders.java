/*
 * Groups the JSON-B resolvers, exception mappers and response filters that apply to one
 * application or resource, all built from a single class-to-instance map. discover finds concrete
 * @Provider classes. implicit keeps those in the application's deployment, each with a null
 * instance, and registered builds the three groups from any map.
 */
package com.dradetor.rest.pathing;

import com.dradetor.client.utils.Discovery;

import jakarta.ws.rs.ext.Provider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

record RestProviders(JsonbResolvers jsonb,
        ExceptionMappers exceptions,
        ResponseFilters responseFilters)
{
    /**
     * Shared instance in which all three groups are empty.
     */
    static final RestProviders EMPTY = new RestProviders(JsonbResolvers.EMPTY,
            ExceptionMappers.EMPTY,
            ResponseFilters.EMPTY);

    static List<Class<?>> discover()
    {
        return Discovery.annotatedClasses(Provider.class).stream()
                .filter(Discovery::isConcrete)
                .toList();
    }

    static RestProviders implicit(List<Class<?>> discovered, Class<?> applicationType)
    {
        var classes = new LinkedHashMap<Class<?>, Object>();
        // Discovery order is preserved in the map handed to the three groups.
        discovered.stream()
                .filter(type -> RestApplications.sameDeployment(applicationType, type))
                .forEach(type -> classes.put(type, null));
        return registered(classes);
    }

    static RestProviders registered(Map<Class<?>, Object> classes)
    {
        return new RestProviders(JsonbResolvers.explicit(classes),
                new ExceptionMappers(classes),
                new ResponseFilters(classes));
    }
}
