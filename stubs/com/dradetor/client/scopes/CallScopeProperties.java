/*
 * Stand-in for the framework's call scope properties, which no registry serves: one instance per
 * entered call (bound in CallScoper by IGuiceContext).
 */
package com.dradetor.client.scopes;

import java.util.HashMap;
import java.util.Map;

public class CallScopeProperties
{
    private CallScopeSource source = CallScopeSource.Unknown;
    private final Map<String, Object> properties = new HashMap<>();

    public CallScopeSource getSource()
    {
        return source;
    }

    public void setSource(CallScopeSource source)
    {
        this.source = source;
    }

    public Map<String, Object> getProperties()
    {
        return properties;
    }
}
