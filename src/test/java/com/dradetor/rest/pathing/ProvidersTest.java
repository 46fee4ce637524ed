package com.dradetor.rest.pathing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.smallrye.mutiny.Uni;

import jakarta.annotation.Priority;
import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;
import jakarta.json.bind.JsonbConfig;
import jakarta.json.bind.config.PropertyNamingStrategy;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NameBinding;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.io.ByteArrayInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProvidersTest
{
    public static class BaseFailure extends RuntimeException
    {
    }

    public static class NearFailure extends BaseFailure
    {
    }

    public static class FarFailure extends NearFailure
    {
    }

    public abstract static class Mapper<E extends Throwable> implements ExceptionMapper<E>
    {
        @Override
        public Response toResponse(E failure)
        {
            return Response.status(410).entity(getClass().getSimpleName()).build();
        }
    }

    @Provider
    public static class BaseMapper extends Mapper<BaseFailure>
    {
    }

    @Provider
    public static class NearMapper extends Mapper<NearFailure>
    {
    }

    @Provider
    @Priority(100)
    public static class PreferredNearMapper extends Mapper<NearFailure>
    {
    }

    @NameBinding
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Stamped
    {
    }

    @NameBinding
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Loud
    {
    }

    @Provider
    @Stamped
    @Priority(10)
    public static class First implements ContainerResponseFilter
    {
        @Override
        public void filter(ContainerRequestContext request, ContainerResponseContext response)
        {
            var principal = request.getSecurityContext().getUserPrincipal();
            response.getHeaders().add("X-Order", "first " + request.getUriInfo().getPath());
            response.getHeaders().add("X-Principal", (principal == null ? "none" : principal.getName())
                    + " " + request.getSecurityContext().isUserInRole("admin"));
        }
    }

    @Provider
    @Stamped
    @Priority(20)
    public static class Second implements ContainerResponseFilter
    {
        @Override
        public void filter(ContainerRequestContext request, ContainerResponseContext response)
        {
            response.getHeaders().add("X-Order", "second");
        }
    }

    @Provider
    @Stamped
    @Loud
    public static class Upper implements ContainerResponseFilter
    {
        @Override
        public void filter(ContainerRequestContext request, ContainerResponseContext response)
        {
            response.setStatus(202);
            response.setEntityStream(new FilterOutputStream(response.getEntityStream())
            {
                @Override
                public void write(int b) throws IOException
                {
                    super.write(Character.toUpperCase(b));
                }
            });
        }
    }

    @NameBinding
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Zipped
    {
    }

    @Provider
    @Zipped
    public static class Gzip implements ContainerResponseFilter
    {
        @Override
        public void filter(ContainerRequestContext request, ContainerResponseContext response) throws IOException
        {
            response.getHeaders().putSingle("Content-Type", "text/plain;charset=ISO-8859-1");
            response.setEntityStream(new GZIPOutputStream(response.getEntityStream()));
        }
    }

    public record Label(String labelText)
    {
    }

    public static class Resolver implements ContextResolver<Jsonb>
    {
        private final Jsonb jsonb;

        Resolver(String naming)
        {
            jsonb = JsonbBuilder.create(new JsonbConfig().withPropertyNamingStrategy(naming));
        }

        @Override
        public Jsonb getContext(Class<?> type)
        {
            return type == Label.class ? jsonb : null;
        }
    }

    @Provider
    public static class AnyResolver extends Resolver
    {
        public AnyResolver()
        {
            super(PropertyNamingStrategy.LOWER_CASE_WITH_UNDERSCORES);
        }
    }

    @Provider
    @Produces("application/json")
    @Priority(200)
    public static class JsonResolver extends Resolver
    {
        public JsonResolver()
        {
            super(PropertyNamingStrategy.UPPER_CAMEL_CASE);
        }
    }

    @Provider
    @Produces("application/json")
    @Priority(100)
    public static class PreferredJsonResolver extends Resolver
    {
        public PreferredJsonResolver()
        {
            super(PropertyNamingStrategy.LOWER_CASE_WITH_DASHES);
        }
    }

    @Path("providers")
    public static class Resource
    {
        @GET
        @Path("{kind}")
        public Uni<String> fail(@PathParam("kind") String kind)
        {
            switch (kind)
            {
                case "base" -> throw new BaseFailure();
                case "far" -> throw new FarFailure();
                case "web" -> throw new WebApplicationException(Response.status(409).entity("conflict").build());
                case "plain" -> throw new IllegalStateException();
                case "async" -> {
                    return Uni.createFrom().failure(new NearFailure());
                }
                default -> {
                    return Uni.createFrom().item(kind).onItem().delayIt().by(Duration.ofMillis(20));
                }
            }
        }

        @Path("locator/{any}")
        public Object locator()
        {
            throw new FarFailure();
        }

        @GET
        @Path("filtered/stamped")
        @Stamped
        public String stamped()
        {
            return "stamped";
        }

        @GET
        @Path("filtered/loud")
        @Stamped
        @Loud
        public String loud()
        {
            return "loud";
        }

        @GET
        @Path("filtered/zipped")
        @Zipped
        public String zipped()
        {
            return "zipped";
        }

        @GET
        @Path("labels")
        @Produces("application/json")
        public Label label()
        {
            return new Label("x");
        }

        @GET
        @Path("labels/any")
        @Produces("application/vnd.label+json")
        public Label anyLabel()
        {
            return new Label("x");
        }

        @POST
        @Path("labels")
        @Consumes("application/json")
        public String read(Label label)
        {
            return label.labelText();
        }
    }

    private static RestHost host;

    @BeforeAll
    static void start()
    {
        host = RestHost.start();
    }

    @AfterAll
    static void stop()
    {
        host.close();
    }

    @Test
    void mapsExceptions() throws Exception
    {
        assertEquals("410 BaseMapper", host.get("/providers/base"));
        assertEquals("410 PreferredNearMapper", host.get("/providers/far"));
        assertEquals("409 conflict", host.get("/providers/web"));
        assertEquals("500 ", host.get("/providers/plain"));
        assertEquals("410 PreferredNearMapper", host.get("/providers/locator/x"));
    }

    @Test
    void answersUniResults() throws Exception
    {
        assertEquals("200 later", host.get("/providers/later"));
        assertEquals("410 PreferredNearMapper", host.get("/providers/async"));
    }

    @Test
    void runsBoundResponseFiltersInPriorityOrder() throws Exception
    {
        var stamped = host.send("GET", "/providers/filtered/stamped", null);
        assertEquals("200 stamped [second, first /providers/filtered/stamped] none false", stamped.statusCode() + " "
                + stamped.body() + " " + stamped.headers().allValues("X-Order") + " "
                + stamped.headers().firstValue("X-Principal").orElseThrow());
        var loud = host.send("GET", "/providers/filtered/loud", null);
        assertEquals("202 LOUD", loud.statusCode() + " " + loud.body());
        assertEquals(List.of(), host.send("GET", "/providers/later", null).headers().allValues("X-Order"));
        var zipped = host.send("GET", "/providers/filtered/zipped", null).body().getBytes(StandardCharsets.ISO_8859_1);
        try (var in = new GZIPInputStream(new ByteArrayInputStream(zipped)))
        {
            assertEquals("zipped", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    void resolvesJsonbBySpecificityThenPriority() throws Exception
    {
        assertEquals("200 {\"label-text\":\"x\"}", host.get("/providers/labels"));
        assertEquals("200 {\"label_text\":\"x\"}", host.get("/providers/labels/any"));
        var read = host.send("POST", "/providers/labels", "{\"label-text\":\"y\"}", "Content-Type", "application/json");
        assertEquals("y", read.body());
    }
}
