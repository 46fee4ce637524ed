/*
 * Gives the values of a resource method's parameters for one request: path, query, header, cookie
 * and form parameters converted as Jakarta REST defines, @Context objects, and the entity read as
 * text, bytes or JSON.
 */
package com.dradetor.rest.pathing;

import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.RoutingContext;

import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.CookieParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.UriInfo;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

final class ParameterExtractor
{
    /**
     * Used for JSON entities where no ContextResolver<Jsonb> gives one.
     */
    static final Jsonb DEFAULT_JSONB = JsonbBuilder.create();

    private ParameterExtractor()
    {
    }

    /**
     * Builds one value per declared parameter, in declaration order, so the array lines up with
     * the method's parameters. A value that won't convert is thrown as a WebApplicationException,
     * and no array is returned.
     */
    static Object[] extractParameters(Method method, RoutingContext context, JsonbResolvers resolvers)
    {
        var parameters = method.getParameters();
        var values = new Object[parameters.length];
        for (int index = 0; index < parameters.length; index++)
        {
            values[index] = extract(parameters[index], context, resolvers);
        }
        return values;
    }

    private static Object extract(Parameter parameter, RoutingContext context, JsonbResolvers resolvers)
    {
        var request = context.request();
        if (parameter.getAnnotation(PathParam.class) instanceof PathParam path)
        {
            // A name missing from the route gives an empty list, which convert turns into the
            // @DefaultValue, null or a primitive zero.
            var value = context.pathParam(path.value());
            // Path and query values that won't convert become 404, as Jakarta REST asks; header,
            // cookie and form values become 400.
            return convert(parameter, value == null ? List.of() : List.of(value), NotFoundException::new);
        }
        if (parameter.getAnnotation(QueryParam.class) instanceof QueryParam query)
        {
            // Every value sent for the name is kept, so ?tag=a&tag=b fills a List<String>
            // parameter with both.
            return convert(parameter, context.queryParam(query.value()), NotFoundException::new);
        }
        if (parameter.getAnnotation(HeaderParam.class) instanceof HeaderParam header)
        {
            return convert(parameter, request.headers().getAll(header.value()), BadRequestException::new);
        }
        if (parameter.getAnnotation(CookieParam.class) instanceof CookieParam cookie)
        {
            // Only the cookie's value is converted; its other attributes are dropped.
            var value = request.getCookie(cookie.value());
            return convert(parameter, value == null ? List.of() : List.of(value.getValue()),
                    BadRequestException::new);
        }
        if (parameter.getAnnotation(FormParam.class) instanceof FormParam form)
        {
            return convert(parameter, request.formAttributes().getAll(form.value()), BadRequestException::new);
        }
        if (parameter.isAnnotationPresent(Context.class))
        {
            var type = parameter.getType();
            // Only these four @Context types get an object; any other @Context type gets null.
            return type == UriInfo.class ? RestUriInfo.forRequest(context)
                    : type == RoutingContext.class ? context
                    : type == HttpServerRequest.class ? request
                    : type == HttpServerResponse.class ? context.response()
                    : null;
        }
        return entity(parameter, context, resolvers);
    }

    private static Object entity(Parameter parameter, RoutingContext context, JsonbResolvers resolvers)
    {
        // The body is null when no BodyHandler ran on the route.
        var body = context.body() == null ? null : context.body().buffer();
        var type = parameter.getType();
        if (type == byte[].class)
        {
            // A byte[] parameter is never null: it is empty when there is no body.
            return body == null ? new byte[0] : body.getBytes();
        }
        if (type == String.class)
        {
            // A String parameter is null with no body, but "" with an empty body.
            return body == null ? null : body.toString();
        }
        // For any other type an empty body gives null, so it never reaches the JSON parser.
        if (body == null || body.length() == 0)
        {
            return null;
        }
        // The ContextResolver is chosen by the parameter type and the request's Content-Type. When
        // none answers, DEFAULT_JSONB is used.
        var jsonb = resolvers.resolve(type, context.request().getHeader("Content-Type"));
        try
        {
            // The generic type is passed so that a List<Item> parameter binds Item elements rather
            // than plain maps.
            return (jsonb == null ? DEFAULT_JSONB : jsonb).fromJson(body.toString(), parameter.getParameterizedType());
        }
        catch (RuntimeException failure)
        {
            throw new BadRequestException("Unreadable entity", failure);
        }
    }

    /**
     * Converts the sent values, or the @DefaultValue when none was sent, to the parameter's type;
     * a value that won't convert becomes the given failure.
     */
    private static Object convert(Parameter parameter, List<String> sent,
            Function<Throwable, WebApplicationException> failure)
    {
        var values = sent;
        // The default applies only when nothing was sent. ?n= sends "", which is converted as a
        // value, so for an Integer it fails with 404.
        if ((values == null || values.isEmpty()) && parameter.getAnnotation(DefaultValue.class) instanceof DefaultValue fallback)
        {
            values = List.of(fallback.value());
        }
        var type = parameter.getType();
        try
        {
            if (type == List.class || type == Set.class)
            {
                // The element must be a plain class; a nested type argument fails the cast, and
                // the catch below turns that into the given failure.
                var element = (Class<?>) ((ParameterizedType) parameter.getParameterizedType())
                        .getActualTypeArguments()[0];
                var converted = new ArrayList<Object>();
                for (var value : values)
                {
                    converted.add(convert(value, element));
                }
                // The Set keeps first-seen order and drops duplicates: ?id=2&id=1&id=2 gives [2,
                // 1].
                return type == Set.class ? new LinkedHashSet<>(converted) : converted;
            }
            if (values == null || values.isEmpty())
            {
                // Absent without a default: null, or zero for a primitive.
                return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
            }
            // A single-valued parameter takes the first value sent: ?n=3&n=4 gives 3.
            return convert(values.getFirst(), type);
        }
        catch (ReflectiveOperationException | RuntimeException cause)
        {
            throw failure.apply(cause);
        }
    }

    /**
     * String as it is; else a static fromString or valueOf, then a String constructor, of the type
     * or, for a primitive, of its wrapper.
     */
    private static Object convert(String value, Class<?> type) throws ReflectiveOperationException
    {
        if (type == String.class)
        {
            return value;
        }
        // A primitive is looked up on its wrapper, so int uses Integer.valueOf(String).
        var target = type.isPrimitive() ? MethodType.methodType(type).wrap().returnType() : type;
        // fromString is tried before valueOf, so a type that has both is built by fromString.
        for (var name : List.of("fromString", "valueOf"))
        {
            try
            {
                var factory = target.getMethod(name, String.class);
                // A non-static method of that name is skipped, and the next way is tried.
                if (Modifier.isStatic(factory.getModifiers()))
                {
                    return factory.invoke(null, value);
                }
            }
            catch (NoSuchMethodException ignored)
            {
                // the next way is tried
            }
        }
        // This is the last way. A type with none of the three throws NoSuchMethodException, which
        // the caller turns into its failure.
        return target.getConstructor(String.class).newInstance(value);
    }
}
