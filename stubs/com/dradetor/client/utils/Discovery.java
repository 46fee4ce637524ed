/*
 * Stand-in for the framework's class path discovery, which no registry serves: the scan is handed
 * to ClassGraph.
 */
package com.dradetor.client.utils;

import io.github.classgraph.ClassGraph;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.util.List;

public final class Discovery
{
    private Discovery()
    {
    }

    /**
     * The classes on the class path that carry the annotation. RESTEasy's packages are left out:
     * it serves here as a library, and its own @Path and @Provider classes (such as its
     * AsynchronousDispatcher at "/") belong to no application of this host.
     */
    public static List<Class<?>> annotatedClasses(Class<? extends Annotation> annotation)
    {
        try (var scan = new ClassGraph().enableClassInfo().enableAnnotationInfo()
                .rejectPackages("org.jboss.resteasy").scan())
        {
            return List.copyOf(scan.getClassesWithAnnotation(annotation).loadClasses());
        }
    }

    /**
     * Neither an interface nor abstract.
     */
    public static boolean isConcrete(Class<?> type)
    {
        return !type.isInterface() && !Modifier.isAbstract(type.getModifiers());
    }
}
