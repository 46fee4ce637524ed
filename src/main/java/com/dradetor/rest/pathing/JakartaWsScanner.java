/*
 * Finds what is served: the @Path resource classes and @ApplicationPath applications on the class
 * path, the resource methods and locators of a class, and the application routes that
 * OperationRegistry.builder mounts, placed under REST_CONTEXT_PATH.
 */
package com.dradetor.rest.pathing;

import com.dradetor.client.Environment;
import com.dradetor.client.IGuiceContext;
import com.dradetor.client.utils.Discovery;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Application;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

final class JakartaWsScanner
{
    private JakartaWsScanner()
    {
    }

    /**
     * The concrete @Path classes and the @ApplicationPath Application subclasses, limited to the
     * filter's package and below when a filter is given.
     */
    static List<Class<?>> discoverResourceClasses(String packageFilter)
    {
        var classes = new LinkedHashSet<Class<?>>();
        Discovery.annotatedClasses(Path.class).stream()
                .filter(Discovery::isConcrete)
                .forEach(classes::add);
        Discovery.annotatedClasses(ApplicationPath.class).stream()
                .filter(type -> Application.class.isAssignableFrom(type) && Discovery.isConcrete(type))
                .forEach(classes::add);
        return classes.stream().filter(type -> inPackage(type, packageFilter)).toList();
    }

    private static boolean inPackage(Class<?> type, String packageFilter)
    {
        return packageFilter == null || type.getPackageName().equals(packageFilter)
                || type.getPackageName().startsWith(packageFilter + ".");
    }

    /**
     * Public methods carrying an HTTP-method annotation or @Path, ordered by their signatures.
     */
    static List<Method> scanForResourceMethods(Class<?> type)
    {
        return Arrays.stream(type.getMethods())
                .filter(method -> !method.isBridge() && !method.isSynthetic())
                .filter(method -> HttpMethodHandler.hasHttpMethodAnnotation(method)
                        || method.isAnnotationPresent(Path.class))
                .sorted(Comparator.comparing(Method::toGenericString))
                .toList();
    }

    /**
     * A resource that no application claims: its own @Path is its base path.
     */
    static ResourceInfo getResourceInfo(Class<?> type, RestProviders providers)
    {
        return new ResourceInfo(type, type.getAnnotation(Path.class).value(),
                scanForResourceMethods(type), null, null, providers);
    }

    /**
     * The resources of the filter's package and every mount, all under REST_CONTEXT_PATH.
     */
    static ApplicationRoutes discoverApplicationRoutes(String packageFilter)
    {
        var applications = IGuiceContext.get(RestApplications.class);
        var contextPath = PathHandler.normalizePath(
                Environment.getSystemPropertyOrEnvironment("REST_CONTEXT_PATH", "/"));
        var resources = applications.resources().stream()
                .filter(resource -> inPackage(resource.getResourceClass(), packageFilter))
                .map(resource -> new ResourceInfo(resource.resourceClass,
                        PathHandler.appendPath(contextPath, resource.basePath), resource.methods,
                        resource.applicationClass, resource.instance, resource.providers))
                .toList();
        var mounts = applications.mounts().stream()
                .map(mount -> mount.atContext(contextPath))
                .toList();
        return new ApplicationRoutes(resources, mounts);
    }

    record ApplicationRoutes(List<ResourceInfo> resources, List<RestApplications.Mount> mounts)
    {
    }

    static final class ResourceInfo
    {
        private final Class<?> resourceClass;
        private final String basePath;
        private final List<Method> methods;
        private final Class<?> applicationClass;
        private final Object instance;
        private final RestProviders providers;

        ResourceInfo(Class<?> resourceClass, String basePath, List<Method> methods,
                Class<?> applicationClass, Object instance, RestProviders providers)
        {
            this.resourceClass = resourceClass;
            this.basePath = basePath;
            this.methods = methods;
            this.applicationClass = applicationClass;
            this.instance = instance;
            this.providers = providers;
        }

        Class<?> getResourceClass()
        {
            return resourceClass;
        }

        String getBasePath()
        {
            return basePath;
        }

        List<Method> getResourceMethods()
        {
            return methods;
        }

        Class<?> getApplicationClass()
        {
            return applicationClass;
        }

        /**
         * The registered singleton, else a new instance from the Guice context on each call.
         */
        Object getResourceInstance()
        {
            return instance != null ? instance : IGuiceContext.get(resourceClass);
        }

        RestProviders providers()
        {
            return providers;
        }

        JsonbResolvers jsonbResolvers()
        {
            return providers.jsonb();
        }
    }
}
