/*
 * Builds a lookup from each exception class to the single ExceptionMapper registration that
 * handles it, from a map of registered classes to optional instances. The constructor filters the
 * mappers and settles priority conflicts once. find then walks the thrown type's superclass chain
 * so that the nearest mapped ancestor wins. Registration.toResponse produces the response, taking
 * the mapper from the Guice context when no instance was registered.
 */
package com.dradetor.rest.pathing;

import com.google.inject.TypeLiteral;
import com.dradetor.client.IGuiceContext;
import com.dradetor.client.utils.Discovery;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

final class ExceptionMappers
{
    static final ExceptionMappers EMPTY = new ExceptionMappers(Map.of());

    private final Map<Class<?>, Registration> mappers;

    ExceptionMappers(Map<Class<?>, Object> registrations)
    {
        LinkedHashMap<Class<?>, Registration> selected = new LinkedHashMap<>();
        registrations.forEach((type, instance) ->
        {
            if (!ExceptionMapper.class.isAssignableFrom(type) || !Discovery.isConcrete(type))
            {
                return;
            }
            // Resolves the ExceptionMapper type argument through the class hierarchy, so a mapper
            // that inherits its generic parameter from a superclass is still seen; a raw
            // implementation yields no ParameterizedType and is skipped.
            Type contract = TypeLiteral.get(type).getSupertype(ExceptionMapper.class).getType();
            if (!(contract instanceof ParameterizedType parameterized))
            {
                return;
            }
            Type typeArgument = parameterized.getActualTypeArguments()[0];
            if (!(typeArgument instanceof Class<?> handled) || !Throwable.class.isAssignableFrom(handled))
            {
                return;
            }
            Priority priority = type.getAnnotation(Priority.class);
            Registration registration = new Registration(type, instance,
                    priority == null ? Priorities.USER : priority.value());
            // When two mappers handle the same exception class, the lower priority value wins and
            // a tie keeps the one seen first; for example, priority 100 beats the default USER for
            // the same IOException key.
            selected.merge(handled, registration, (first, second) ->
                    first.priority() <= second.priority() ? first : second);
        });
        mappers = Map.copyOf(selected);
    }

    Registration find(Class<?> type)
    {
        // Only the superclass chain is walked, not interfaces, so the most specific mapped
        // ancestor wins; null results once the chain passes Object without a match.
        for (Class<?> candidate = type; candidate != null; candidate = candidate.getSuperclass())
        {
            Registration mapper = mappers.get(candidate);
            if (mapper != null)
            {
                return mapper;
            }
        }
        return null;
    }

    boolean isEmpty()
    {
        return mappers.isEmpty();
    }

    record Registration(Class<?> type, Object instance, int priority)
    {
        Response toResponse(Throwable failure)
        {
            @SuppressWarnings("unchecked")
            ExceptionMapper<Throwable> mapper = (ExceptionMapper<Throwable>) (instance == null
                    ? IGuiceContext.get(type)
                    : instance);
            return mapper.toResponse(failure);
        }
    }
}
