/*
 * Decides from the jakarta.annotation.security annotations, the method's over the class's, whether
 * a resource method needs an authenticated user and which users it admits, and hands out the
 * Vert.x authentication handler that the application set.
 */
package com.dradetor.rest.pathing;

import io.vertx.ext.auth.User;
import io.vertx.ext.auth.authorization.RoleBasedAuthorization;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.AuthenticationHandler;

import jakarta.annotation.security.DenyAll;
import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

public final class SecurityHandler
{
    private static final List<Class<? extends Annotation>> ANNOTATIONS = List.of(DenyAll.class,
            RolesAllowed.class, PermitAll.class);

    /**
     * Set by the application; cleared by reset when the Guice context is destroyed.
     */
    private static volatile AuthenticationHandler authenticationHandler;

    private SecurityHandler()
    {
    }

    public static void setAuthenticationHandler(AuthenticationHandler handler)
    {
        authenticationHandler = handler;
    }

    public static void reset()
    {
        authenticationHandler = null;
    }

    /**
     * The method's security annotation, else the class's, else null.
     */
    private static Annotation securityAnnotation(Class<?> resource, Method method)
    {
        for (AnnotatedElement element : List.of(method, resource))
        {
            for (var type : ANNOTATIONS)
            {
                var annotation = element.getAnnotation(type);
                if (annotation != null)
                {
                    return annotation;
                }
            }
        }
        return null;
    }

    static boolean requiresAuthentication(Class<?> resource, Method method)
    {
        var annotation = securityAnnotation(resource, method);
        return annotation instanceof RolesAllowed || annotation instanceof DenyAll;
    }

    static boolean isAuthorized(RoutingContext context, Class<?> resource, Method method)
    {
        return switch (securityAnnotation(resource, method))
        {
            case DenyAll ignored -> false;
            case RolesAllowed roles -> hasAnyRole(context.user(), Set.of(roles.value()));
            case null, default -> true;
        };
    }

    static boolean hasAnyRole(User user, Set<String> roles)
    {
        return user != null && roles.stream()
                .anyMatch(role -> RoleBasedAuthorization.create(role).match(user));
    }

    /**
     * Null where the method needs no authentication or the application set no handler.
     */
    static AuthenticationHandler createAuthenticationHandler(Class<?> resource, Method method)
    {
        return requiresAuthentication(resource, method) ? authenticationHandler : null;
    }
}
