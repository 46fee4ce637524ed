/*
 * Stand-in for the framework's class path discovery, which no registry serves: the scan is handed
 * to ClassGraph.
 */
package com.dradetor.client.utils;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.util.List;

public final class Discovery
{
    private Discovery()
    {
    }

    /**
     * One scan of the class path, made on first use and kept: the class path does not change while
     * the process runs, and every annotation is looked up in it.
     */
    private static final class Scan
    {
        private static final ScanResult RESULT = new ClassGraph().enableClassInfo().enableAnnotationInfo()
                .rejectPackages("org.jboss.resteasy").scan();
    }

    /**
     * The classes on the class path that carry the annotation. RESTEasy's packages are left out:
     * it serves here as a library, and its own @Path and @Provider classes (such as its
     * AsynchronousDispatcher at "/") belong to no application of this host.
     */
    public static List<Class<?>> annotatedClasses(Class<? extends Annotation> annotation)
    {
        return List.copyOf(Scan.RESULT.getClassesWithAnnotation(annotation).loadClasses());
    }

    /**
     * Neither an interface nor abstract.
     */
    public static boolean isConcrete(Class<?> type)
    {
        return !type.isInterface() && !Modifier.isAbstract(type.getModifiers());
    }
}
