/*
 * Stand-in for the framework's Environment helper, which no registry serves: written from its
 * callers in com.dradetor.rest.
 */
package com.dradetor.client;

public final class Environment
{
    private Environment()
    {
    }

    /**
     * The system property of that name, else the environment variable, else the default.
     */
    public static String getSystemPropertyOrEnvironment(String name, String defaultValue)
    {
        var property = System.getProperty(name);
        if (property != null)
        {
            return property;
        }
        var variable = System.getenv(name);
        return variable != null ? variable : defaultValue;
    }
}
