/*
 * Builds, once per injector, the resource registrations and the mount table for every Jakarta REST
 * Application it can find. Applications are the class named by REST_APPLICATION_CLASS plus every
 * scanned Application subclass carrying @ApplicationPath. Each one's resources come either from
 * its own getClasses and getSingletons or, when both are empty, from every @Path class in the same
 * deployment. Resource classes that no application claims are registered on their own, with
 * providers from their own deployment. Mounts are sorted longest path first, so a caller scanning
 * them in order meets the most specific prefix first.
 */
package com.dradetor.rest.pathing;

import com.google.inject.Singleton;
import com.dradetor.client.Environment;
import com.dradetor.client.IGuiceContext;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Application;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

@Singleton
final class RestApplications
{
    /**
     * Immutable list of all registrations. Scoped resources carry their application type, path and
     * providers; leftover ones carry only what getResourceInfo sets.
     */
    private final List<JakartaWsScanner.ResourceInfo> resources;

    /**
     * One mount per application, ordered by descending path length.
     */
    private final List<Mount> mounts;

    RestApplications()
    {
        // The scanned set also contains the Application classes themselves; they are picked out
        // below and are skipped by the leftover pass at the end.
        var allResources = JakartaWsScanner.discoverResourceClasses(null);
        var applicationClass = configuredApplication();
        // Insertion order keeps the configured application first, and the set drops it if the scan
        // finds it again.
        var applicationClasses = new LinkedHashSet<Class<? extends Application>>();
        if (applicationClass != null)
        {
            applicationClasses.add(applicationClass);
        }
        for (var candidate : allResources)
        {
            if (isApplication(candidate))
            {
                applicationClasses.add(candidate.asSubclass(Application.class));
            }
        }
        var providerClasses = RestProviders.discover();
        var resources = new ArrayList<JakartaWsScanner.ResourceInfo>();
        var mounts = new ArrayList<Mount>();
        var scopedResourceClasses = new HashSet<Class<?>>();
        for (var applicationType : applicationClasses)
        {
            // Same-deployment @Path classes are computed for every application, even one that
            // lists its classes explicitly. Because they are all marked scoped, such classes are
            // not registered again as leftovers, even when the explicit list omits them.
            var applicationResources = allResources.stream()
                    .filter(resource -> resource.isAnnotationPresent(Path.class)
                            && sameDeployment(applicationType, resource))
                    .toList();
            scopedResourceClasses.addAll(applicationResources);
            // The Application instance is taken from the injector rather than constructed
            // directly.
            var application = IGuiceContext.get(applicationType);
            var applicationResourceClasses = application.getClasses();
            var singletons = application.getSingletons();
            // Only the configured application takes its path from REST_APPLICATION_PATH,
            // defaulting to "/". Its own @ApplicationPath is ignored and may be absent. Scanned
            // applications always carry the annotation, because isApplication required it.
            var path = applicationType == applicationClass
                    ? Environment.getSystemPropertyOrEnvironment(
                            "REST_APPLICATION_PATH",
                            "/")
                    : applicationType.getAnnotation(ApplicationPath.class).value();
            RestProviders providers;
            // Implicit mode: an application that names no classes and no singletons gets every
            // same-deployment @Path class, with providers limited to that deployment.
            if (applicationResourceClasses.isEmpty() && singletons.isEmpty())
            {
                providers = RestProviders.implicit(providerClasses, applicationType);
                for (var resource : applicationResources)
                {
                    resources.add(registration(
                            resource,
                            applicationType,
                            path,
                            null,
                            providers));
                }
            }
            else
            {
                // Explicit mode maps each class to its instance, with null for classes listed by
                // getClasses. A singleton whose class is also listed replaces the null but keeps
                // the class's first position.
                var classes = new LinkedHashMap<Class<?>, Object>();
                applicationResourceClasses.forEach(type -> classes.put(type, null));
                singletons.forEach(singleton -> classes.put(singleton.getClass(),
                        singleton));
                // Providers are built from the same map, so provider classes the application lists
                // are honoured. Only entries with @Path also become resources.
                providers = RestProviders.registered(classes);
                classes.forEach((resourceClass, singleton) ->
                {
                    if (resourceClass.isAnnotationPresent(Path.class))
                    {
                        scopedResourceClasses.add(resourceClass);
                        resources.add(registration(
                                resourceClass,
                                applicationType,
                                path,
                                singleton,
                                providers));
                    }
                });
            }
            // Every application contributes a mount, even one that ends up with no resources.
            mounts.add(new Mount(PathHandler.normalizePath(path), providers));
        }
        // Leftover pass: each scanned class that is neither scoped nor an application gets
        // providers drawn from its own deployment.
        for (var resourceClass : allResources)
        {
            if (!scopedResourceClasses.contains(resourceClass)
                    && !applicationClasses.contains(resourceClass))
            {
                resources.add(JakartaWsScanner.getResourceInfo(
                        resourceClass,
                        RestProviders.implicit(providerClasses, resourceClass)));
            }
        }
        this.resources = List.copyOf(resources);
        // Descending length with a stable sort, so "/api/v2" comes before "/api", which comes
        // before "/". Ties keep application order.
        this.mounts = mounts.stream()
                .sorted(Comparator.comparingInt((Mount mount) -> mount.path().length()).reversed())
                .toList();
    }

    List<JakartaWsScanner.ResourceInfo> resources()
    {
        return resources;
    }

    List<Mount> mounts()
    {
        return mounts;
    }

    record Mount(String path, RestProviders providers)
    {
        /**
         * Appends this mount's path to contextPath and normalizes the result; the providers are
         * shared, not copied.
         */
        Mount atContext(String contextPath)
        {
            return new Mount(
                    PathHandler.normalizePath(PathHandler.appendPath(contextPath, path)),
                    providers);
        }

        /**
         * The argument must already be normalized. "/" contains every path, and "/api" contains
         * "/api" and "/api/x" but not "/apix".
         */
        boolean contains(String normalizedPath)
        {
            return path.equals("/")
                    || normalizedPath.equals(path)
                    || normalizedPath.startsWith(path + "/");
        }
    }

    static boolean isApplication(Class<?> candidate)
    {
        return Application.class.isAssignableFrom(candidate)
                && candidate.isAnnotationPresent(ApplicationPath.class);
    }

    static String configuredApplicationName()
    {
        return Environment.getSystemPropertyOrEnvironment("REST_APPLICATION_CLASS", "").trim();
    }

    /**
     * Returns null when the setting is blank. The class is loaded through the context class loader
     * without being initialized. An unknown name, or a class that is not an Application, becomes
     * an IllegalArgumentException that aborts construction.
     */
    private static Class<? extends Application> configuredApplication()
    {
        var name = configuredApplicationName();
        if (name.isEmpty())
        {
            return null;
        }
        try
        {
            var contextLoader = Thread.currentThread().getContextClassLoader();
            return Class.forName(name, false, contextLoader)
                    .asSubclass(Application.class);
        }
        catch (ClassNotFoundException | ClassCastException cause)
        {
            throw new IllegalArgumentException("Invalid REST_APPLICATION_CLASS " + name,
                    cause);
        }
    }

    /**
     * Classes in different modules never match, and a named module alone is enough. In the unnamed
     * module, classes match only when their code sources are equal. Objects.equals treats two null
     * code sources as the same deployment.
     */
    static boolean sameDeployment(Class<?> applicationType,
            Class<?> resource)
    {
        var applicationModule = applicationType.getModule();
        if (applicationModule != resource.getModule())
        {
            return false;
        }
        return applicationModule.isNamed() || Objects.equals(
                applicationType.getProtectionDomain().getCodeSource(),
                resource.getProtectionDomain().getCodeSource());
    }

    private static JakartaWsScanner.ResourceInfo registration(Class<?> resource,
            Class<?> applicationType, String applicationPath, Object singleton,
            RestProviders providers)
    {
        var path = PathHandler.appendPath(PathHandler.normalizePath(applicationPath),
                resource.getAnnotation(Path.class).value());
        return new JakartaWsScanner.ResourceInfo(
                resource,
                path,
                JakartaWsScanner.scanForResourceMethods(resource),
                applicationType,
                singleton,
                providers);
    }
}
