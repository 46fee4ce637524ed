/*
 * Chooses a Jsonb instance for an entity type and content type from registered
 * ContextResolver<Jsonb> classes. explicit keeps only concrete resolvers whose ContextResolver
 * argument is exactly Jsonb, and records each one's @Produces media types and priority. resolve
 * ranks the resolvers that are compatible with a JSON content type by how specific their declared
 * media type is, then by priority. It returns the first non-null context, creating a resolver
 * through the Guice context when no instance was registered.
 */
package com.dradetor.rest.pathing;

import com.google.inject.TypeLiteral;
import com.dradetor.client.IGuiceContext;
import com.dradetor.client.utils.Discovery;

import jakarta.annotation.Priority;
import jakarta.json.bind.Jsonb;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.ext.ContextResolver;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class JsonbResolvers
{
    private static final TypeLiteral<ContextResolver<Jsonb>> CONTRACT = new TypeLiteral<>()
    {
    };
    static final JsonbResolvers EMPTY = new JsonbResolvers(List.of());

    private final List<Resolver> resolvers;

    private JsonbResolvers(List<Resolver> resolvers)
    {
        this.resolvers = resolvers;
    }

    static JsonbResolvers explicit(Map<Class<?>, Object> registrations)
    {
        return new JsonbResolvers(registrations.entrySet().stream()
                .filter(entry -> isResolver(entry.getKey()))
                .map(entry -> new Resolver(entry.getKey(), entry.getValue()))
                .toList());
    }

    private static boolean isResolver(Class<?> type)
    {
        return Discovery.isConcrete(type)
                && ContextResolver.class.isAssignableFrom(type)
                && CONTRACT.equals(TypeLiteral.get(type).getSupertype(ContextResolver.class));
    }

    Jsonb resolve(Class<?> entityType, String contentType)
    {
        // Null tells the caller no custom Jsonb applies; an empty resolver list or a missing
        // content type returns before any parsing.
        if (resolvers.isEmpty() || contentType == null)
        {
            return null;
        }
        MediaType mediaType = MediaType.valueOf(contentType);
        String subtype = mediaType.getSubtype().toLowerCase(Locale.ROOT);
        // Only the subtype json or a structured suffix such as vnd.api+json is served, so
        // application/xml returns null here.
        if (!subtype.equals("json") && !subtype.endsWith("+json"))
        {
            return null;
        }
        List<Match> matches = resolvers.stream()
                .map(resolver -> new Match(resolver, resolver.specificity(mediaType)))
                .filter(candidate -> candidate.specificity() >= 0)
                .sorted(Comparator.comparingInt(Match::specificity).reversed()
                        .thenComparingInt(candidate -> candidate.resolver().priority()))
                .toList();
        // A resolver may decline an entity type by returning null, in which case the next match is
        // tried.
        for (Match match : matches)
        {
            Jsonb context = match.resolver().resolve(entityType);
            if (context != null)
            {
                return context;
            }
        }
        return null;
    }

    private record Match(Resolver resolver, int specificity)
    {
    }

    private record Resolver(Class<?> type, Object instance, List<MediaType> produces, int priority)
    {
        Resolver(Class<?> type, Object instance)
        {
            this(type, instance, mediaTypes(type),
                    type.isAnnotationPresent(Priority.class)
                            ? type.getAnnotation(Priority.class).value()
                            : Priorities.USER);
        }

        private static List<MediaType> mediaTypes(Class<?> type)
        {
            Produces annotation = type.getAnnotation(Produces.class);
            // Without @Produces a resolver matches every media type, at the lowest specificity.
            return annotation == null
                    ? List.of(MediaType.WILDCARD_TYPE)
                    : Arrays.stream(annotation.value()).map(MediaType::valueOf).toList();
        }

        int specificity(MediaType actual)
        {
            // Returns the best score among the compatible declared types, or -1 when none is
            // compatible so the caller drops this resolver.
            return produces.stream()
                    .filter(media -> media.isCompatible(actual))
                    .mapToInt(media -> media.isWildcardType() ? 0 : media.isWildcardSubtype() ? 1 : 2)
                    .max()
                    .orElse(-1);
        }

        Jsonb resolve(Class<?> entityType)
        {
            @SuppressWarnings("unchecked")
            ContextResolver<Jsonb> resolver = (ContextResolver<Jsonb>) (instance == null
                    ? IGuiceContext.get(type) : instance);
            return resolver.getContext(entityType);
        }
    }
}
