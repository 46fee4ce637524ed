package com.dradetor.rest.deployment;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

/** Implicit: serves every @Path class of this deployment, with no exception mapper. */
@ApplicationPath("plain")
public class PlainApplication extends Application
{
}
