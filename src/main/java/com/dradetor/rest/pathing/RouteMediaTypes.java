package com.dradetor.rest.pathing;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

record RouteMediaTypes(List<MediaType> consumes, List<MediaType> produces)
{
    RouteMediaTypes(Class<?> resource, Method method)
    {
        this(consumes(resource, method), produces(resource, method));
    }

    private static List<MediaType> consumes(Class<?> resource, Method method)
    {
        var declaration = method.getAnnotation(Consumes.class);
        if (declaration == null)
        {
            declaration = resource.getAnnotation(Consumes.class);
        }
        return parse(declaration == null ? null : declaration.value());
    }

    private static List<MediaType> produces(Class<?> resource, Method method)
    {
        var declaration = method.getAnnotation(Produces.class);
        if (declaration == null)
        {
            declaration = resource.getAnnotation(Produces.class);
        }
        return parse(declaration == null ? null : declaration.value());
    }

    private static List<MediaType> parse(String[] values)
    {
        if (values == null || values.length == 0)
        {
            return List.of(MediaType.WILDCARD_TYPE);
        }
        // Each annotation value may hold a comma-separated list, so "application/json, text/plain"
        // yields two types.
        return Arrays.stream(values)
                .flatMap(value -> Arrays.stream(value.split(",")))
                .map(String::trim)
                .map(MediaType::valueOf)
                .toList();
    }

    Match consume(MediaType requestType)
    {
        return consumes.stream()
                .filter(requestType::isCompatible)
                .map(declaration -> Match.combine(requestType, declaration))
                .max(Match.ORDER)
                .orElse(null);
    }

    /**
     * Every declared type is tried against every accepted type. Pairs with q=0 or qs=0 are
     * discarded, and an empty result gives null.
     */
    Match produce(List<MediaType> acceptable)
    {
        return produces.stream()
                .flatMap(declaration -> acceptable.stream()
                        .filter(declaration::isCompatible)
                        .map(requested -> Match.combine(requested, declaration)))
                .filter(match -> match.quality() > 0 && match.serverQuality() > 0)
                .max(Match.ORDER)
                .orElse(null);
    }

    record Match(MediaType result, int specificity, double quality,
            double serverQuality, int distance)
    {
        /**
         * A more concrete result ranks higher, then a higher client q, then a higher server qs,
         * then a smaller gap in specificity between the two sides.
         */
        static final Comparator<Match> ORDER = Comparator
                .comparingInt(Match::specificity)
                .thenComparingDouble(Match::quality)
                .thenComparingDouble(Match::serverQuality)
                .thenComparingInt(match -> -match.distance());

        static Match combine(MediaType client, MediaType server)
        {
            var type = server.isWildcardType() ? client.getType() : server.getType();
            var subtype = server.isWildcardSubtype() ? client.getSubtype() : server.getSubtype();
            var parameters = new LinkedHashMap<String, String>(client.getParameters());
            parameters.putAll(server.getParameters());
            parameters.remove("q");
            parameters.remove("qs");
            var result = new MediaType(type, subtype, parameters);
            return new Match(result, mediaSpecificity(result), weight(client, "q"),
                    weight(server, "qs"),
                    Math.abs(mediaSpecificity(client) - mediaSpecificity(server)));
        }

        private static int mediaSpecificity(MediaType type)
        {
            if (type.isWildcardType())
            {
                return 0;
            }
            return type.isWildcardSubtype() ? 1 : 2;
        }

        private static double weight(MediaType type, String parameter)
        {
            var value = type.getParameters().get(parameter);
            // An absent weight counts as 1. A non-numeric value makes Double.parseDouble throw
            // NumberFormatException.
            return value == null ? 1D : Double.parseDouble(value);
        }
    }
}
