/*
 * Maps a resource method to its Vert.x HTTP verb by finding the first annotation that is itself
 * meta-annotated with jakarta.ws.rs.HttpMethod, such as GET, and converting that annotation's verb
 * name; null means the method has none.
 */
package com.dradetor.rest.pathing;

import io.vertx.core.http.HttpMethod;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class HttpMethodHandler
{
    public static HttpMethod getHttpMethod(Method method)
    {
        for (Annotation annotation : method.getAnnotations())
        {
            jakarta.ws.rs.HttpMethod verb = annotation.annotationType()
                    .getAnnotation(jakarta.ws.rs.HttpMethod.class);
            if (verb != null)
            {
                return HttpMethod.valueOf(verb.value());
            }
        }
        return null;
    }

    public static boolean hasHttpMethodAnnotation(Method method)
    {
        return getHttpMethod(method) != null;
    }
}
