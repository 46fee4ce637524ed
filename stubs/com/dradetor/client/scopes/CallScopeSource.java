/*
 * Stand-in for the framework's call scope sources, which no registry serves: the values
 * OperationRegistry reads and sets.
 */
package com.dradetor.client.scopes;

public enum CallScopeSource
{
    Unknown,
    Rest
}
