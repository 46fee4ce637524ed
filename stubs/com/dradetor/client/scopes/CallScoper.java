/*
 * Stand-in for the framework's call scope, which no registry serves: a Guice scope holding one
 * store per entered call on the current thread.
 */
package com.dradetor.client.scopes;

import com.google.inject.Key;
import com.google.inject.OutOfScopeException;
import com.google.inject.Provider;
import com.google.inject.Scope;

import java.util.HashMap;
import java.util.Map;

public class CallScoper implements Scope
{
    private final ThreadLocal<Map<Key<?>, Object>> store = new ThreadLocal<>();

    public boolean isStartedScope()
    {
        return store.get() != null;
    }

    public void enter()
    {
        store.set(new HashMap<>());
    }

    public void exit()
    {
        store.remove();
    }

    @Override
    public <T> Provider<T> scope(Key<T> key, Provider<T> unscoped)
    {
        return () ->
        {
            var values = store.get();
            if (values == null)
            {
                throw new OutOfScopeException("No call scope entered for " + key);
            }
            @SuppressWarnings("unchecked")
            var value = (T) values.computeIfAbsent(key, ignored -> unscoped.get());
            return value;
        };
    }
}
